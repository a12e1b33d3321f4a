package de.obvara.tools.reporter;

import de.obvara.tools.message.IMessage;
import de.obvara.tools.progress.IProgressMonitor;

/**
 * Receives reports for the user. The style is an implementation-defined hint, 0 by default.
 */
public interface IReporter {

	/**
	 * @return A monitor for the progress of the activity, or null.
	 */
	IProgressMonitor reportActivityStart(IMessage activity, int style);

	void reportError(String title, String message, Throwable t, int style);

	void reportMessage(String title, String message, int style);

	void reportStatus(String message, int style);

}
