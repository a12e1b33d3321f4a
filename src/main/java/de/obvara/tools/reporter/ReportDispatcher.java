package de.obvara.tools.reporter;

import de.obvara.tools.message.IMessage;
import de.obvara.tools.progress.IProgressMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards reports to the added reporters, in the order they were added.
 */
public class ReportDispatcher implements IReporter, IReporterSupport {

	private final List<IReporter> reporters = new CopyOnWriteArrayList<IReporter>();

	/**
	 * @param owner
	 *            The object whose reports are forwarded.
	 */
	public ReportDispatcher(Object owner) {
		super();
	}

	@Override
	public void addReporter(IReporter reporter) {
		reporters.add(reporter);
	}

	@Override
	public void removeReporter(IReporter reporter) {
		reporters.remove(reporter);
	}

	/**
	 * @return The monitor of the first reporter that gives one, or null.
	 */
	@Override
	public IProgressMonitor reportActivityStart(IMessage activity, int style) {
		IProgressMonitor result = null;
		for (IReporter reporter : reporters) {
			IProgressMonitor monitor = reporter.reportActivityStart(activity, style);
			if (result == null) {
				result = monitor;
			}
		}
		return result;
	}

	@Override
	public void reportError(String title, String message, Throwable t, int style) {
		for (IReporter reporter : reporters) {
			reporter.reportError(title, message, t, style);
		}
	}

	@Override
	public void reportMessage(String title, String message, int style) {
		for (IReporter reporter : reporters) {
			reporter.reportMessage(title, message, style);
		}
	}

	@Override
	public void reportStatus(String message, int style) {
		for (IReporter reporter : reporters) {
			reporter.reportStatus(message, style);
		}
	}

}
