/*
 * Base for listeners that poll for input: a monitor thread repeatedly asks the subclass for the
 * events of one poll, drops those whose input is already in work, and hands each new one to a
 * change tracker. The tracker rechecks the event every 100 ms until it is unchanged and available,
 * then executes it. basicStart creates the tracker and the monitor thread, and may schedule
 * periodic cleanup of the temp directory on a daemon shared by all instances. basicStop undoes all
 * three and cancels the events in work. The monitor thread, the tracker and the active list are
 * guarded by the inherited lock.
 */
package de.obvara.uls.polling;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.concurrent.ThreadTools;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSListener;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public abstract class ULSPollingListener extends ULSListener {

	/**
	 * Polling loop: each round runs doMonitor, then sleeps monitorDelay seconds. An interrupt ends
	 * the loop. Any other exception or an OutOfMemoryError is logged and the loop goes on; because
	 * the failure skips the sleep, the next round starts at once.
	 */
	protected class ULSListenerTask implements Runnable {

		public ULSListenerTask() {
			super();
		}

		@Override
		public void run() {
			// basicStop and halt set the thread to null and interrupt it. This check ends the loop
			// even when the interrupt lands outside the sleep.
			while (getMonitorThread() != null) {
				try {
					doMonitor();
					// monitorDelay is in seconds, e.g. 5 gives a 5000 ms sleep.
					Thread.sleep(getMonitorDelay() * 1000);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					Log.error("error in FSMListener.run", e);
				} catch (OutOfMemoryError e) {
					Log.error("out of memory in FSMListener.run", e);
				}
			}
		}
	}

	static private Logger Log = LoggerFactory.getLogger(ULSPollingListener.class);

	/**
	 * The {@link ScheduledExecutorService} for house keeping tasks.
	 */
	private static ScheduledExecutorService cleanupDaemon;

	static {
		// One daemon thread serves all instances. Each instance schedules its own cleanup task on
		// it and cancels that task in basicStop.
		cleanupDaemon = Executors.newSingleThreadScheduledExecutor(
				ThreadTools.newThreadFactoryDaemon("FSM listener temp cleanup thread"));
	}

	private boolean reprocessOnStart;

	private int monitorDelay;

	private int testDelay;

	private String errorFileName;

	private String outputFileName;

	private int deleteAfter;

	/**
	 * Events found by a poll and not yet finished. The monitor thread and the task callbacks both
	 * touch it, so every access holds the lock.
	 */
	private List<ULSEvent> active = new ArrayList<ULSEvent>();

	private Thread monitorThread;

	/**
	 * Created anew in each basicStart and set to null in basicStop; while it is null, trackChange
	 * schedules nothing.
	 */
	private ScheduledExecutorService changeTracker;

	/**
	 * The temp cleanup task of this listener on the shared daemon, between basicStart and basicStop.
	 */
	private ScheduledFuture<?> cleanupTask;

	private boolean deleteImmediately;

	/**
	 * Resolves against the process directory until configureDirectories resolves the configured
	 * value against getWorkingDir.
	 */
	private File tempDir = new File("temp");

	private File outputDir;

	private File errorDir;

	/**
	 * Output and error directories start from the global defaults and are replaced when
	 * configureDirectories runs.
	 */
	public ULSPollingListener() {
		super();
		// initialize target directories from global, if set
		if (CPropertyNames.DEFAULT_OUTPUTDIR == null) {
			outputDir = null;
		} else {
			outputDir = new File(CPropertyNames.DEFAULT_OUTPUTDIR);
		}
		if (CPropertyNames.DEFAULT_ERRORDIR == null) {
			errorDir = null;
		} else {
			errorDir = new File(CPropertyNames.DEFAULT_ERRORDIR);
		}
	}

	/**
	 * Cancels every event in work without interrupting it. The list itself is left as is;
	 * basicStart clears it on the next start.
	 */
	protected void activeCancel() {
		synchronized (lock) {
			for (Iterator i = active.iterator(); i.hasNext();) {
				ULSPollingEvent event = (ULSPollingEvent) i.next();
				event.cancel(false);
			}
		}
	}

	protected void activeClear() {
		synchronized (lock) {
			active.clear();
		}
	}

	/**
	 * Matching uses equalsInput, so a new event object for the same input as an active one counts
	 * as a duplicate. activeRemove instead goes through List.remove, which matches by equals.
	 */
	protected boolean activeContains(ULSPollingEvent e) {
		synchronized (lock) {
			for (Iterator i = active.iterator(); i.hasNext();) {
				ULSPollingEvent active = (ULSPollingEvent) i.next();
				if (active.equalsInput(e)) {
					return true;
				}
			}
			return false;
		}
	}

	protected void activeInsert(ULSPollingEvent e) {
		synchronized (lock) {
			active.add(e);
		}
	}

	protected void activeRemove(ULSEvent e) {
		synchronized (lock) {
			active.remove(e);
		}
	}

	/**
	 * Returns the events found in one poll. doMonitor iterates the result directly, so it must not
	 * be null; return an empty collection for no events.
	 */
	abstract protected Collection<ULSPollingEvent> basicMonitor();

	protected void basicReprocessOnStart() {
	}

	@Override
	protected void basicStart() {
		// Cleanup runs only when deleteAfter is positive and a temp directory is set. It runs at
		// once, then with a 600000 ms (10 minute) delay between runs.
		if (getDeleteAfter() > 0 && getTempDir() != null) {
			long interval = 600000L;
			cleanupTask = cleanupDaemon.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					doClearTemp();
				}
			}, 0, interval, TimeUnit.MILLISECONDS);
		}
		super.basicStart();
		activeClear();
		changeTracker = Executors.newSingleThreadScheduledExecutor(
				ThreadTools.newThreadFactoryDaemon("FSM change tracker"));
		// Guards against a second thread when one is already running, e.g. one started by release.
		if (getMonitorThread() == null) {
			Runnable task = new ULSListenerTask();
			setMonitorThread(new Thread(task, getLabel()));
			getMonitorThread().start();
		}
		Log.info(getLabel() + " active at " + getMonitorLabel());
		// Reprocessing runs after the tracker and the thread exist, so the events it produces can
		// be tracked.
		doReprocessOnStart();
	}

	@Override
	protected void basicStop() {
		// The interrupt wakes the thread from its sleep, and the null ends its loop.
		if (getMonitorThread() != null) {
			getMonitorThread().interrupt();
		}
		setMonitorThread(null);
		if (changeTracker != null) {
			// shutdownNow drops the pending checks, so events still waiting for a stable input are
			// not executed.
			changeTracker.shutdownNow();
			changeTracker = null;
		}
		if (cleanupTask != null) {
			cleanupTask.cancel(false);
			cleanupTask = null;
		}

		super.basicStop();

		// Events in work are cancelled after the superclass has stopped.
		activeCancel();
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// monitorDelay, testDelay and deleteAfter fall back to the global defaults when the
		// element leaves them out.
		setMonitorDelay(ElementTools.getPathInt(element, "monitorDelay", CPropertyNames.DEFAULT_MONITORDELAY));
		setTestDelay(ElementTools.getPathInt(element, "testDelay", CPropertyNames.DEFAULT_TESTDELAY));
		setReprocessOnStart(ElementTools.getPathBoolean(element, "reprocessOnStart", true));
		setDeleteAfter(ElementTools.getPathInt(element, "deleteAfter", CPropertyNames.DEFAULT_DELETEAFTER));
		setDeleteImmediately(ElementTools.getPathBoolean(element, "deleteImmediately", false));
		setErrorFileName(ElementTools.getPathString(element, "errorFilename",
				"${event.RELATIVEPATH}${time.uniquemillis:?collision}${\".\":?collision}${event.INPUTFILENAME}"));
		setOutputFileName(ElementTools.getPathString(element, "outputFilename",
				"${event.RELATIVEPATH}${time.uniquemillis:?collision}${\".\":?collision}${event.INPUTFILENAME}"));
		// Directories are set up last. configureDirectories reads getElement rather than the
		// element passed here.
		configureDirectories();
	}

	protected void configureDirectories() {
		IElement element = getElement();
		String value = ElementTools.getPathString(element, "tempDir", "temp");
		// An empty tempDir sets it to null, which turns off temp cleanup. Relative paths resolve
		// against the working directory.
		if (StringTools.isEmpty(value)) {
			tempDir = null;
		} else {
			tempDir = FileTools.resolvePath(getWorkingDir(), value);
		}

		value = ElementTools.getPathString(element, "outputDir", CPropertyNames.DEFAULT_OUTPUTDIR);
		if (StringTools.isEmpty(value)) {
			outputDir = null;
		} else {
			outputDir = FileTools.resolvePath(getWorkingDir(), value);
		}
		value = ElementTools.getPathString(element, "errorDir", CPropertyNames.DEFAULT_ERRORDIR);
		if (StringTools.isEmpty(value)) {
			errorDir = null;
		} else {
			errorDir = FileTools.resolvePath(getWorkingDir(), value);
		}
		// do a quick test for availability. We do not throw an exception
		// here, unavailable directories are only logged.
		if (getTempDir() != null) {
			try {
				FileTools.checkDirectory(getTempDir(), true, true, true);
			} catch (IOException e) {
				Log.warn("temp directory " + getTempDir().getAbsolutePath() + " not available");
			}
		}
		if (getOutputDir() != null) {
			try {
				FileTools.checkDirectory(getOutputDir(), true, true, true);
			} catch (IOException e) {
				Log.warn("output directory " + getOutputDir().getAbsolutePath() + " not available");
			}
		}
		if (getErrorDir() != null) {
			try {
				FileTools.checkDirectory(getErrorDir(), true, true, true);
			} catch (IOException e) {
				Log.warn("error directory " + getErrorDir().getAbsolutePath() + " not available");
			}
		}
	}

	protected void doClearTemp() {
		if (getTempDir() == null) {
			return;
		}
		try {
			Log.info(getLabel() + " cleaning temp directory " + getTempDir());
			// Converts hours to milliseconds, e.g. 24 gives 24*60*60*1000 = 86400000. The 60L
			// keeps the product in long arithmetic, so a large deleteAfter cannot overflow int.
			long timeToLive = getDeleteAfter() * 60L * 60 * 1000;
			FileTools.deleteAfter(getTempDir(), timeToLive, true);
		} catch (Exception e) {
			Log.warn(getLabel() + " cleaning temp directory '" + getTempDir() + "' failed (" + e.getMessage() + ")");
		}
	}

	protected void doMonitor() throws InterruptedException {
		Collection<ULSPollingEvent> events = basicMonitor();
		for (ULSPollingEvent e : events) {
			// Every event gets these settings before the duplicate check, whether it is kept or
			// skipped.
			e.setDeleteImmediately(isDeleteImmediately());
			e.setServerName(getServerName());
			// The check and the insert happen under one hold of the lock, so no other thread can
			// add the same input in between. The nested synchronized calls reenter the same lock.
			synchronized (lock) {
				if (!activeContains(e)) {
					trackChange(e);
					activeInsert(e);
				} else {
					if (Log.isEnabledForLevel(Level.DEBUG)) {
						Log.debug(getLabel() + " file " + e.getFileName() + " already in work");
					}
					// Skips only the event already in work; the remaining events of this batch are
					// still handled in this round.
					continue;
				}
			}
		}
	}

	protected void doReprocessOnStart() {
		if (isReprocessOnStart()) {
			basicReprocessOnStart();
		}
	}

	/**
	 * @return Returns the deleteAfter.
	 */
	public int getDeleteAfter() {
		return deleteAfter;
	}

	/**
	 * @return Returns the errorDir.
	 */
	public File getErrorDir() {
		return errorDir;
	}

	public String getErrorFileName() {
		return errorFileName;
	}

	/**
	 * @return Returns the monitorDelay.
	 */
	public int getMonitorDelay() {
		return monitorDelay;
	}

	abstract protected String getMonitorLabel();

	/**
	 * Reads and writes of the thread go through the lock, since the monitor thread reads it while
	 * start, stop, halt and release replace it.
	 */
	protected Thread getMonitorThread() {
		synchronized (lock) {
			return monitorThread;
		}
	}

	/**
	 * @return Returns the outputDir.
	 */
	public File getOutputDir() {
		return outputDir;
	}

	/**
	 * The format for the output file name
	 * 
	 * @return The file name
	 */
	public String getOutputFileName() {
		return outputFileName;
	}

	/**
	 * The temp directory.
	 * 
	 * @return The temp directory.
	 */
	public File getTempDir() {
		return tempDir;
	}

	/**
	 * @return Returns the testDelay.
	 */
	public int getTestDelay() {
		return testDelay;
	}

	/**
	 * The working directory. This is used as the base directory for the
	 * relative directory paths in the configuration.
	 * 
	 * @return Returns the workingDir.
	 */
	protected File getWorkingDir() {
		// A handler that offers a file environment supplies the working directory; otherwise the
		// global file environment does.
		if (getHandler() instanceof IFileEnvironment) {
			return ((IFileEnvironment) getHandler()).getWorkingDir();
		} else {
			return FileEnvironment.get().getWorkingDir();
		}
	}

	/**
	 * Halt the processor.
	 * 
	 * @exception ServletException
	 */
	@Override
	public void halt() throws ServletException {
		super.halt();
		// Only polling stops here; the change tracker and the cleanup task keep running until
		// basicStop. release starts a new monitor thread.
		if (getMonitorThread() != null) {
			getMonitorThread().interrupt();
		}
		setMonitorThread(null);
	}

	/**
	 * @return Returns the deleteImmediately.
	 */
	public boolean isDeleteImmediately() {
		return deleteImmediately;
	}

	public boolean isReprocessOnStart() {
		return reprocessOnStart;
	}

	/**
	 * Release the processor.
	 * 
	 * @exception ServletException
	 */
	@Override
	public void release() throws ServletException {
		super.release();
		if (getMonitorThread() == null) {
			Runnable task = new ULSListenerTask();
			setMonitorThread(new Thread(task, getLabel()));
			getMonitorThread().start();
		}
	}

	/**
	 * delete files in temp directory after deleteAfter hours
	 * 
	 * @param newDeleteAfter
	 *            The deleteAfter to set.
	 */
	public void setDeleteAfter(int newDeleteAfter) {
		deleteAfter = newDeleteAfter;
	}

	/**
	 * @param newDeleteImmediately
	 *            The deleteImmediately to set.
	 */
	public void setDeleteImmediately(boolean newDeleteImmediately) {
		deleteImmediately = newDeleteImmediately;
	}

	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}

	/**
	 * @param newMonitorDelay
	 *            The monitorDelay to set.
	 */
	public void setMonitorDelay(int newMonitorDelay) {
		monitorDelay = newMonitorDelay;
	}

	protected void setMonitorThread(Thread newMonitorThread) {
		synchronized (lock) {
			this.monitorThread = newMonitorThread;
		}
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setReprocessOnStart(boolean newReprocessOnStart) {
		reprocessOnStart = newReprocessOnStart;
	}

	/**
	 * @param newTempDir
	 *            The tempDir to set.
	 */
	public void setTempDir(File newTempDir) {
		tempDir = newTempDir;
	}

	/**
	 * @param newTestDelay
	 *            The testDelay to set.
	 */
	public void setTestDelay(int newTestDelay) {
		testDelay = newTestDelay;
	}

	@Override
	protected void taskExecuteFailed(ULSEvent event) {
		// Removing the failed event from the active list lets a later poll pick up its input
		// again.
		activeRemove(event);
		super.taskExecuteFailed(event);
	}

	/**
	 * Retry the task immediately.
	 * 
	 * @param event
	 */
	@Override
	protected boolean taskRetry(ULSEvent event) {
		// Queues the event again at once and always reports the retry as done. The event is reset
		// first, since a task that has run does not run again.
		event.reset();
		taskExecute(event);
		return true;
	}

	protected void trackChange(ULSPollingEvent event) {
		synchronized (lock) {
			// Once stopped, new events and rescheduled checks are neither tracked nor executed.
			if (changeTracker == null) {
				return;
			}
			// The check runs 100 ms later. A file still being written reports changed, so it is
			// rechecked every 100 ms until one check finds it unchanged and available; then it is
			// executed.
			changeTracker.schedule(new Runnable() {
				@Override
				public void run() {
					if (event.isChanged() || !event.isAvailable()) {
						if (Log.isEnabledForLevel(Level.TRACE)) {
							Log.trace(getLabel() + " reschedule change tracking file " + event.getFileName());
						}
						// Rescheduling goes back through this method on the tracker thread, so a
						// stop in the meantime ends the chain of checks.
						trackChange(event);
					} else {
						if (Log.isEnabledForLevel(Level.DEBUG)) {
							Log.debug(getLabel() + " execute file " + event.getInputLabel());
						}
						taskExecute(event);
					}
				}
			}, 100, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	protected void updateValues() {
		super.updateValues();
		// A value update reruns directory resolution and the availability checks.
		configureDirectories();
	}
}
