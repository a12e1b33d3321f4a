/*
 * Writes each report as one slf4j log line: errors at error level with their throwable, all other
 * reports at info. The style is ignored and no progress monitor is given.
 */
package de.obvara.tools.reporter;

import de.obvara.tools.message.IMessage;
import de.obvara.tools.progress.IProgressMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application wide reporter. It writes the reports to the log.
 */
public class Reporter implements IReporter {

	private static final Logger Log = LoggerFactory.getLogger(Reporter.class);

	/**
	 * Created when the class is initialized; get always returns this instance, though subclasses
	 * may create others.
	 */
	private static final Reporter Instance = new Reporter();

	public static Reporter get() {
		return Instance;
	}

	protected Reporter() {
		super();
	}

	@Override
	public IProgressMonitor reportActivityStart(IMessage activity, int style) {
		Log.info("{}", activity); //$NON-NLS-1$
		// Logging tracks no progress, so callers such as the dispatchers take another reporter's
		// monitor or none.
		return null;
	}

	@Override
	public void reportError(String title, String message, Throwable t, int style) {
		// The throwable comes after the two placeholders' arguments, so slf4j logs it with its
		// stack trace.
		Log.error("{}: {}", title, message, t); //$NON-NLS-1$
	}

	@Override
	public void reportMessage(String title, String message, int style) {
		Log.info("{}: {}", title, message); //$NON-NLS-1$
	}

	@Override
	public void reportStatus(String message, int style) {
		Log.info("{}", message); //$NON-NLS-1$
	}

}
