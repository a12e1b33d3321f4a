package de.obvara.tools.reporter;

import de.obvara.tools.message.IMessage;
import de.obvara.tools.progress.IProgressMonitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * Forwards reports to the added reporters, and keeps the latest ones to replay them to a reporter
 * when it is added. Activities are forwarded only.
 */
public class ReplayReporter implements IReporter, IReporterSupport {

	/**
	 * The number of reports kept for replay.
	 */
	private static final int MAX_REPLAY = 100;

	/**
	 * Guarded by this.
	 */
	private final List<IReporter> reporters = new ArrayList<IReporter>();

	/**
	 * Guarded by this.
	 */
	private final Deque<Consumer<IReporter>> replay = new ArrayDeque<Consumer<IReporter>>();

	/**
	 * @param source
	 *            The object whose reports are forwarded.
	 */
	public ReplayReporter(Object source) {
		super();
	}

	@Override
	public void addReporter(IReporter reporter) {
		List<Consumer<IReporter>> reports;
		synchronized (this) {
			reports = new ArrayList<Consumer<IReporter>>(replay);
			reporters.add(reporter);
		}
		for (Consumer<IReporter> report : reports) {
			report.accept(reporter);
		}
	}

	protected void forward(Consumer<IReporter> report) {
		List<IReporter> targets;
		synchronized (this) {
			if (replay.size() == MAX_REPLAY) {
				replay.removeFirst();
			}
			replay.addLast(report);
			targets = new ArrayList<IReporter>(reporters);
		}
		for (IReporter reporter : targets) {
			report.accept(reporter);
		}
	}

	@Override
	public synchronized void removeReporter(IReporter reporter) {
		reporters.remove(reporter);
	}

	/**
	 * @return The monitor of the first reporter that gives one, or null.
	 */
	@Override
	public IProgressMonitor reportActivityStart(IMessage activity, int style) {
		List<IReporter> targets;
		synchronized (this) {
			targets = new ArrayList<IReporter>(reporters);
		}
		IProgressMonitor result = null;
		for (IReporter reporter : targets) {
			IProgressMonitor monitor = reporter.reportActivityStart(activity, style);
			if (result == null) {
				result = monitor;
			}
		}
		return result;
	}

	@Override
	public void reportError(String title, String message, Throwable t, int style) {
		forward(reporter -> reporter.reportError(title, message, t, style));
	}

	@Override
	public void reportMessage(String title, String message, int style) {
		forward(reporter -> reporter.reportMessage(title, message, style));
	}

	@Override
	public void reportStatus(String message, int style) {
		forward(reporter -> reporter.reportStatus(message, style));
	}

}
