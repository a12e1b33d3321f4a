package de.obvara.uls.kernel;

/**
 * Processes the events of a listener (see {@link IListener#setHandler(IHandler)}).
 */
public interface IHandler {

	String getId();

	void handleEvent(ULSEvent event) throws Exception;

}
