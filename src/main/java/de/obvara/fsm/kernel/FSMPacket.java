package de.obvara.fsm.kernel;

import de.obvara.tools.logging.EnumLogLevel;
import de.obvara.tools.logging.logback.FileAppenderFactory;
import de.obvara.tools.logging.logback.LogSwitcher;
import de.obvara.tools.logging.logback.LogbackTools;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.ULSEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

/**
 * A collection of related FSMFileFoundEvent.
 * 
 */
public class FSMPacket {

	private static final String CONTAINER_ID = "containerId"; //$NON-NLS-1$

	static private final Logger Log = LoggerFactory.getLogger(FSMPacket.class);

	final private static int MAX_ACTIVE = 20;

	final private static int MIN_ACTIVE = 10;

	private static int Counter = 0;

	final private FSMListener listener;

	/** the original location of the packets' elements */
	final private File inputDir;

	/** relative path of the packets' location */
	final private String relativePath;

	/**
	 * A virtual file that is used to detect that all files in a packet are
	 * complete.
	 */
	final private File markerFile;

	final private List<FSMFileFoundEvent> events = new ArrayList<FSMFileFoundEvent>();

	final private Object lock = new Object();

	final private String label = "Packet-" + Counter++; //$NON-NLS-1$

	private org.slf4j.Logger log;

	private int size = 0;

	private boolean buildDone = false;

	private boolean terminated = false;

	private boolean failed = false;

	private EnumLogLevel logLevel = EnumLogLevel.UNDEFINED;

	private FileAppenderFactory fileAppenderFactory;

	private LogSwitcher switcher;

	private File logFile;

	private int plainEvents = 0;

	private int systemEvents = 0;

	/**
	 * 
	 * @param listener
	 * @param inputDir
	 * @param relativePath
	 *            The relative data path for all contained events. If files in
	 *            the event need further processing, their path should be a
	 *            descendant of this path.
	 * @param markerFile
	 *            The marker file of the packet, or null when not in packet
	 *            mode.
	 * 
	 */
	protected FSMPacket(FSMListener listener, File inputDir, String relativePath, File markerFile) {
		super();
		this.log = Log;
		this.listener = listener;
		this.inputDir = inputDir;
		this.markerFile = markerFile;
		this.relativePath = relativePath;

		createLog();

		if (getLog().isEnabledForLevel(Level.INFO)) {
			getLog().info(getLabel() + " created at \"" + relativePath + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Add an event to the packet.
	 * 
	 * The packets processing will be initiated! Only events that have been
	 * added here will have an influence on completion of the packet.
	 * 
	 * It is an technical error to add an event twice (!!), but not detected
	 * here.
	 * 
	 * @param event
	 */
	public void addEvent(FSMFileFoundEvent event) {
		synchronized (lock) {
			events.add(event);
			size++;
			// the packet marker does not participate task schedule
			if (!isPacketMode()) {
				// Without packet mode, the adding thread blocks at 20 active events until
				// removeEvent brings the count down to 10 and wakes it. The gap between the two
				// limits keeps producers from waking on every single removal.
				while (size >= MAX_ACTIVE) {
					try {
						// wait releases the monitor, so removeEvent can take the lock and
						// decrement size while this thread waits.
						lock.wait();
					} catch (InterruptedException e) {
						// The interrupt flag is restored before returning. The event, neither
						// tracked nor executed, leaves the list and size again.
						Thread.currentThread().interrupt();
						events.remove(event);
						size--;
						return;
					}
				}
			}
		}
		if (event.isSystemEvent()) {
			systemEvents++;
		} else {
			plainEvents++;
		}
		getLog().info(getLabel() + " event added " + event); //$NON-NLS-1$
		// Only non-packet events are tracked, and only when the listener asks for it. Packet
		// events are always executed.
		if (!isPacketMode() && getListener().isTrackChanges()) {
			getListener().taskTrack(event);
		} else {
			getListener().taskExecute(event);
		}
	}

	protected void attachLog() {
		if (getSwitcher() != null) {
			getSwitcher().attach();
		}
	}

	public void cancel() {
		synchronized (lock) {
			for (Iterator it = events.iterator(); it.hasNext();) {
				ULSEvent event = (ULSEvent) it.next();
				event.cancel(true);
			}
		}
		if (getLog().isEnabledForLevel(Level.INFO)) {
			getLog().info(getLabel() + " cancelled"); //$NON-NLS-1$
		}
	}

	/**
	 * The packet is cleaned up only after markBuildDone and once every counted event has been
	 * removed. Both conditions must hold.
	 */
	protected void checkCleanup() {
		synchronized (lock) {
			if (buildDone) {
				if (size == 0) {
					cleanup();
				}
			}
		}
		// The listener is called outside the packet lock: its stop holds its own lock while it
		// cancels the packets.
		if (terminated) {
			getListener().packetRemove(this);
		}
	}

	protected void cleanup() {
		// Cleanup runs at most once, even if checkCleanup is reached again.
		if (terminated) {
			return;
		}
		terminated = true;
		try {
			getLog().debug(getLabel() + " cleanup"); //$NON-NLS-1$

			// This runs before the summary because deferred termination can set the packet's
			// failed state through terminateDeferred(event).
			if (isTerminateDeferred()) {
				getLog().debug(getLabel() + " deferred event termination"); //$NON-NLS-1$
				for (FSMFileFoundEvent event : events) {
					event.terminateDeferred();
				}
			}

			// write summary
			getLog().info(getLabel() + " *** summary ***"); //$NON-NLS-1$

			if (isFailed()) {
				getLog().info(getLabel() + " failed"); //$NON-NLS-1$
			} else {
				getLog().info(getLabel() + " success"); //$NON-NLS-1$
			}
			getLog().info(getLabel() + " processed " + systemEvents + " system events"); //$NON-NLS-1$ //$NON-NLS-2$
			getLog().info(getLabel() + " processed " + plainEvents + " plain events"); //$NON-NLS-1$ //$NON-NLS-2$

			for (FSMFileFoundEvent event : events) {
				StringBuilder sb = new StringBuilder();
				sb.append(getLabel());
				sb.append(" "); //$NON-NLS-1$
				sb.append(event);
				sb.append(" "); //$NON-NLS-1$
				if (event.isCancelled()) {
					sb.append(" cancelled"); //$NON-NLS-1$
				} else if (event.isDone()) {
					if (event.isFailed()) {
						sb.append(" failed"); //$NON-NLS-1$
					} else {
						sb.append(" success"); //$NON-NLS-1$
					}
				} else {
					sb.append(" discarded"); //$NON-NLS-1$
				}
				getLog().info(sb.toString());
			}
		} finally {
			// This runs even if the cleanup throws, so the list is emptied, the packet log is
			// closed and the MDC key is removed in every case.
			events.clear();
			destroyLog();
			MDC.remove(CONTAINER_ID);
		}

	}

	public boolean containsFile(File file) {
		synchronized (lock) {
			for (Iterator iterator = events.iterator(); iterator.hasNext();) {
				FSMFileFoundEvent event = (FSMFileFoundEvent) iterator.next();
				if (event.containsFile(file)) {
					return true;
				}
			}
			return false;
		}
	}

	protected FSMFileFoundEvent createEvent(String path, File file, List<File> attachments) {
		return new FSMFileFoundEvent(getListener(), this, getInputDir(), path, file, attachments);
	}

	private void createLog() {
		String logFileName = getListener().getPacketLogFileName();
		// A packet log is created only with a marker file and a non-empty log file name. It lives
		// inside the packet directory inputDir/relativePath.
		if (isPacketMode() && !StringTools.isEmpty(logFileName)) {
			File parent = new File(getInputDir(), getRelativePath());
			setLogFile(new File(parent, logFileName));
			fileAppenderFactory = new FileAppenderFactory();
			fileAppenderFactory.setCount(1);
			fileAppenderFactory.setAppend(true);
			fileAppenderFactory.setPattern("[%d{yyyy.MM.dd-HH:mm:ss.SSS}][%.-1p][%-20.20c{20}][%-15.15t][%X] %msg%n%rEx");
			switcher = new LogSwitcher();
			switcher.setAppenderFactory(fileAppenderFactory);
			initLog();
			// The appender is added to a logger of this packet's own, below the class-wide one,
			// until destroyLog; the cast requires logback as the slf4j binding.
			log = LoggerFactory.getLogger(Log.getName() + "." + getLabel()); //$NON-NLS-1$
			ch.qos.logback.classic.Logger base = (ch.qos.logback.classic.Logger) log;
			base.addAppender(getSwitcher().getAppenderDetached());
		}
	}

	protected void destroyLog() {
		if (getSwitcher() != null) {
			((ch.qos.logback.classic.Logger) log).detachAppender(getSwitcher().getAppenderDetached());
			getSwitcher().close();
		}
	}

	protected void detachLog() {
		if (getSwitcher() != null) {
			getSwitcher().detach();
		}
	}

	public File getInputDir() {
		return inputDir;
	}

	protected String getLabel() {
		return label;
	}

	public FSMListener getListener() {
		return listener;
	}

	/**
	 * The log used by this packet.
	 * 
	 * @return The logger to be used by all events in this packet.
	 */
	public org.slf4j.Logger getLog() {
		return log;
	}

	public File getLogFile() {
		return logFile;
	}

	public EnumLogLevel getLogLevel() {
		return logLevel;
	}

	public File getMarkerFile() {
		return markerFile;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public LogSwitcher getSwitcher() {
		return switcher;
	}

	protected void initLog() {
		if (getSwitcher() != null) {
			// The previous appender is closed before the new file name takes effect.
			getSwitcher().close();
			fileAppenderFactory.setFilename(getLogFile().getAbsolutePath());
		}
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Determine if the events of this packet should handle global error
	 * conditions, as configured at the listener.
	 * 
	 * @return
	 */
	public boolean isGlobalErrorHandling() {
		return getListener().isPacketGlobalErrorHandling();
	}

	protected boolean isPacketMode() {
		return getMarkerFile() != null;
	}

	public boolean isSystemFile(File file) {
		// This is false whenever no packet log file exists.
		return file.equals(getLogFile());
	}

	/**
	 * Event termination is deferred until cleanup only for packets with a
	 * marker file that use global error handling.
	 * 
	 * @return
	 */
	protected boolean isTerminateDeferred() {
		return isPacketMode() && isGlobalErrorHandling();
	}

	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Notify the packet that no further events can be added.
	 */
	public void markBuildDone() {
		// The log and marker events go through addEvent, so they count in size and cleanup cannot
		// run before they are processed too.
		if (getLogFile() != null) {
			FSMFileFoundEvent logEvent = createEvent(getRelativePath(), getLogFile(), Collections.EMPTY_LIST);
			logEvent.setLogEvent(true);
			addEvent(logEvent);
		}
		if (getMarkerFile() != null) {
			FSMFileFoundEvent markerEvent = createEvent(getRelativePath(), getMarkerFile(), Collections.EMPTY_LIST);
			markerEvent.setMarkerEvent(true);
			addEvent(markerEvent);
		}
		if (getLog().isEnabledForLevel(Level.DEBUG)) {
			getLog().debug(getLabel() + " build done"); //$NON-NLS-1$
		}
		synchronized (lock) {
			buildDone = true;
		}
		checkCleanup();
	}

	/**
	 * Remove an event from the pool. This is done after processing was
	 * completed (success, fail, cancel). In packet mode only the count of
	 * active events is decreased, the event itself is kept for the summary.
	 * 
	 * @param event
	 */
	public void removeEvent(FSMFileFoundEvent event) {
		synchronized (lock) {
			// Packet events stay in the list for the cleanup summary. There is no throttle to wake
			// here because addEvent never waits in packet mode.
			if (isPacketMode()) {
				size--;
			} else {
				// Only an event that was really in the list decrements size, so removing the same
				// event twice counts once.
				if (events.remove(event)) {
					size--;
					if (size <= MIN_ACTIVE) {
						lock.notifyAll();
					}
				}
			}
		}
		if (getLog().isEnabledForLevel(Level.DEBUG)) {
			getLog().debug(getLabel() + " event remove " + event); //$NON-NLS-1$
		}
	}

	protected void setFailed(boolean failed) {
		boolean wasFailed = this.failed;
		this.failed = failed;
		if (!wasFailed && failed) {
			getLog().info(getLabel() + " failed"); //$NON-NLS-1$
		}
	}

	protected void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	public void setLogLevel(EnumLogLevel logLevel) {
		this.logLevel = logLevel;
		// This changes the level of the logger shared by all packets, not just this one.
		ch.qos.logback.classic.Logger slf4jLogger = (ch.qos.logback.classic.Logger) getLog();
		slf4jLogger.setLevel(LogbackTools.toLevel(getLogLevel(), ch.qos.logback.classic.Level.OFF));
	}

	public int size() {
		synchronized (lock) {
			return size;
		}
	}

	protected void terminateDeferred(FSMFileFoundEvent event) {
		if (event.isFailed()) {
			// propagate the global failed state
			setFailed(true);
		}
		removeEvent(event);
	}

}
