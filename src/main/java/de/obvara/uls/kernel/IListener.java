package de.obvara.uls.kernel;

import de.obvara.tools.component.IStartStop;

/**
 * A source of events. Started and stopped by its container, it hands each event to the handler
 * set here.
 */
public interface IListener extends IStartStop {

	void setHandler(IHandler handler);

}
