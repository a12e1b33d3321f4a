/*
 * Polls a monitor directory on a fixed schedule and turns accepted files into events, which are
 * collected in FSMPacket objects. Control runs from basicStart, which resolves and checks the
 * directories, creates the session id, the root packet (only outside packet mode) and both
 * executors, and then schedules temp cleanup. Each pass goes PollingTask, doMonitor,
 * doMonitorDirectory, doMonitorFile, doHandleFile and finally packet.addEvent. The packets list is
 * shared with stop and reprocessing and is guarded by the inherited lock, while lockMonitor
 * serializes polling passes. Directory names are resolved into File objects when their setters
 * run, so configure must come before basicStart.
 */
package de.obvara.fsm.kernel;

import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.concurrent.ThreadTools;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.file.FileAttachmentTools;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.file.WildcardMatch;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSListener;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Uses the inherited lock, getLabel, getHandler and getTemplateEvaluator from ULSListener.
 * Directory File fields are derived from their name fields and kept in step by the setters and by
 * updateValues.
 */
public class FSMListener extends ULSListener {

	/**
	 * Runs one full monitoring pass on each call. Because it is scheduled with a fixed delay on a
	 * single thread, passes never overlap.
	 */
	protected class PollingTask implements Runnable {
		@Override
		public void run() {
			// This catch block is the only barrier around a pass, so nothing thrown by a pass can
			// escape to the executor.
			try {
				doMonitor();
			} catch (InterruptedException e) {
				// shutdownNow in basicStopScheduler interrupts the polling thread. The
				// Thread.interrupted checks in doMonitorFile and doHandleFile turn that interrupt
				// into this exception, which ends the pass quietly.
				return;
			} catch (Exception e) {
				// Exceptions are swallowed after logging because an exception escaping from
				// scheduleWithFixedDelay would cancel every later pass.
				Log.error("error while monitoring", e);
			} catch (OutOfMemoryError e) {
				// Catching the error keeps the periodic task scheduled. System.gc is only a
				// request to the JVM and may do nothing.
				System.gc();
				Log.error("out of memory while monitoring", e);
			}
		}
	}

	private static Logger Log = LoggerFactory.getLogger(FSMListener.class);

	private String attachmentExtension;
	/**
	 * Counted in hours: doClearTemp multiplies it by 3,600,000 to get milliseconds. A value of
	 * zero or less turns off the cleanup task in basicStartCleanup.
	 */
	private int deleteAfter;
	private String sessionId;
	private String packetLogFileName;
	private boolean discardInput = false;
	private boolean deleteImmediately;
	/**
	 * A regular expression that must match a file's whole name (String.matches). An empty or null
	 * value turns packet mode off, as isPacketMode shows.
	 */
	private String packetMarker;
	private boolean packetGlobalErrorHandling = false;
	private String outputMarker;
	private String destinationEncoding;
	private File rootDir;
	private String rootDirName;
	private File errorDir;
	private String errorDirName;
	private String errorFileName;
	private String errorFileNameCollision;
	/**
	 * Counted in seconds, because basicStartScheduler passes it with TimeUnit.SECONDS.
	 */
	private int monitorDelay;
	private File monitorDir;
	private boolean keepLastModified = false;
	private String monitorDirName;
	private String monitorExtension;
	private String monitorPattern;
	/**
	 * A semicolon-separated list of wildcards. Any lowercased file name that matches one of them
	 * is rejected in doHandleFile, even when it passes the monitor filters.
	 */
	private String monitorExcludePattern = "directory.lock";
	/**
	 * Held from basicStartDirectories until basicStop releases it; it is set only when
	 * lockMonitorDir is true.
	 */
	private FileTools.Lock monitorDirLock;
	private boolean lockMonitorDir;
	private String transparentExtension;
	private String transparentPattern;
	private boolean transparentFiles = false;
	private File outputDir;
	private String outputDirName;
	private String outputFileName;
	private String outputFileNameCollision;
	private boolean reprocessOnStart;

	private String responseFileName;
	private String responseFileNameCollision;
	/**
	 * Counted in milliseconds; taskRetry uses it as the delay before an event is executed again.
	 */
	private int retryDelay;
	private boolean scanSubDir;
	/**
	 * Runs temp cleanup, event retries and event tracking. It is created and shut down together
	 * with schedulerPolling, always under lock.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * A separate single-thread executor, so that a long polling pass does not hold up tracking or
	 * retries queued on scheduler.
	 */
	private ScheduledExecutorService schedulerPolling;

	private String sourceEncoding;

	private File tempDir;
	private String tempDirName;
	/**
	 * Counted in milliseconds; it is the interval between tracking checks in taskTrackChecked.
	 */
	private int testDelay;

	/**
	 * Holds the root packet (outside packet mode), the packets created for marker files and the
	 * packet used for reprocessing. It is read and written here only while holding lock.
	 */
	private List<FSMPacket> packets = new ArrayList<>();

	/**
	 * Non-null only outside packet mode, between basicStart and basicStop. In packet mode each
	 * pass starts with no packet and looks for a marker file instead.
	 */
	private FSMPacket rootPacket;

	private boolean deleteSubdirectories = false;

	/**
	 * Kept separate from lock so that a long directory walk does not block the packet and
	 * scheduler methods that synchronize on lock.
	 */
	private Object lockMonitor = new Object();

	private boolean trackChanges = true;

	/**
	 * Each directory setter resolves its name right away through lookupRootDir. updateValues later
	 * re-resolves the names once the root directory or handler is known. Through their
	 * placeholders, the collision templates put a time-based value between the base name and the
	 * extension.
	 */
	public FSMListener() {
		setMonitorDirName("input");
		setTempDirName(CPropertyNames.DEFAULT_TEMPDIR);
		setOutputDirName("output");
		setErrorDirName("error");
		setMonitorExtension(CPropertyNames.DEFAULT_MONITOREXTENSION);
		setMonitorDelay(CPropertyNames.DEFAULT_MONITORDELAY);
		setMonitorPattern(CPropertyNames.DEFAULT_MONITORPATTERN);
		setPacketMarker(CPropertyNames.DEFAULT_PACKETMARKER);
		setAttachmentExtension(CPropertyNames.DEFAULT_ATTACHMENTEXTENSION);
		setTestDelay(CPropertyNames.DEFAULT_TESTDELAY);
		setRetryDelay(CPropertyNames.DEFAULT_RETRYDELAY);
		setKeepLastModified(false);
		setScanSubDir(false);
		setReprocessOnStart(true);
		setDeleteAfter(CPropertyNames.DEFAULT_DELETEAFTER);
		setDeleteImmediately(false);
		setDeleteSubdirectories(false);
		setErrorFileName("${event.params.RELATIVEPATH}${file.name}");
		setErrorFileNameCollision(
				"${event.params.RELATIVEPATH}${file.basename}.${time.uniquemillis:d}.${file.extension}");
		setOutputMarker(CPropertyNames.DEFAULT_OUTPUTMARKER);
		setOutputFileName("${event.params.RELATIVEPATH}${file.name}");
		setOutputFileNameCollision(
				"${event.params.RELATIVEPATH}${file.basename}.${time.uniquemillis:d}.${file.extension}");
		setResponseFileName(CPropertyNames.DEFAULT_RESPONSEFILENAME);
		setResponseFileNameCollision(CPropertyNames.DEFAULT_RESPONSEFILENAMECOLLISION);
	}

	/**
	 * Matches by suffix against a semicolon-separated list, and the filter is lowercased here.
	 * doHandleFile passes a name that is already lowercased. Example: filter ".XML; .txt" becomes
	 * [".xml", ".txt"], so "order.xml" is accepted and "order.csv" is not. An empty entry between
	 * two separators trims to "", and that entry matches every name.
	 */
	protected boolean acceptExtension(String name, String filter) {
		if (StringTools.isEmpty(filter)) {
			return true;
		}
		String[] tempFilters = filter.toLowerCase().split(";");
		for (int i = 0; i < tempFilters.length; i++) {
			String tempFilter = tempFilters[i].trim();
			if (name.endsWith(tempFilter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same list format as acceptExtension, but each entry is a wildcard. defaultAccept sets what
	 * an empty filter means: include patterns pass true so that everything passes, and the exclude
	 * pattern passes false so that nothing is excluded.
	 */
	protected boolean acceptPattern(String name, String filter, boolean defaultAccept) {
		if (StringTools.isEmpty(filter)) {
			return defaultAccept;
		}
		String[] tempFilters = filter.toLowerCase().split(";");
		for (int i = 0; i < tempFilters.length; i++) {
			String tempFilter = tempFilters[i].trim();
			WildcardMatch match = new WildcardMatch();
			if (match.match(tempFilter, name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void basicStart() {
		// Directories are checked, and the monitor lock taken, before the superclass starts. A
		// locked monitor directory therefore aborts start before anything else has been started.
		basicStartDirectories();
		super.basicStart();

		setSessionId(createSessionId());
		// In packet mode no packet exists up front, because doMonitorDirectory creates one for
		// each marker file it finds.
		rootPacket = isPacketMode() ? null : packetCreate(getMonitorDir(), "", null);
		basicStartScheduler();
		Log.info(getLabel() + " active at " + getMonitorDir().getPath());

		// Must come after basicStartScheduler, because the cleanup task is queued on scheduler,
		// which only that method creates.
		basicStartCleanup();
	}

	protected void basicStartCleanup() {
		if (getDeleteAfter() > 0 && getTempDir() != null) {
			// 10 minutes is 600,000 ms. With an initial delay of 0, the first cleanup runs as soon
			// as the listener starts.
			long interval = 10 * 60 * 1000;
			scheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					doClearTemp();
				}
			}, 0, interval, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * A failed check of any directory is only logged, and start goes on. Only an already locked
	 * monitor directory stops start, with an IllegalStateException.
	 */
	protected void basicStartDirectories() {
		try {
			if (getErrorDir() != null) {
				FileTools.checkDirectory(getErrorDir(), true, true, true);
			}
		} catch (IOException e) {
			Log.warn("error directory " + getErrorDir().getAbsolutePath() + " not available");
		}
		try {
			FileTools.checkDirectory(getMonitorDir(), true, true, true);
		} catch (IOException e) {
			Log.warn("monitor directory " + getMonitorDir().getAbsolutePath() + " not available");
		}

		// Checked before this instance takes its own lock, so a lock held by another holder makes
		// this listener refuse to start.
		if (FileTools.isLocked(getMonitorDir())) {
			Log.warn("monitor directory " + getMonitorDir().getAbsolutePath() + " not available");
			throw new IllegalStateException("Monitor dir is locked.");

		}
		if (isLockMonitorDir()) {
			monitorDirLock = FileTools.lock(getMonitorDir());
		}

		try {
			if (getOutputDir() != null) {
				FileTools.checkDirectory(getOutputDir(), true, true, true);
			}
		} catch (IOException e) {
			Log.warn("output directory " + getOutputDir().getAbsolutePath() + " not available");
		}
		try {
			if (getTempDir() != null) {
				FileTools.checkDirectory(getTempDir(), true, true, true);
			}
		} catch (IOException e) {
			Log.warn("temp directory " + getTempDir().getAbsolutePath() + " not available");
		}
	}

	@Override
	protected void basicStartPost() {
		super.basicStartPost();
		// Runs after the superclass post-start step, so reprocessed temp files enter the same
		// event path as polled files.
		doReprocessOnStart();
	}

	protected void basicStartScheduler() {
		synchronized (lock) {
			// Shuts down any executors that are still running, so that calling start again or
			// calling release never leaves two polling loops active.
			basicStopScheduler();
			schedulerPolling = Executors.newSingleThreadScheduledExecutor(
					ThreadTools.newThreadFactoryDaemon(getLabel() + " polling"));
			Runnable task = new PollingTask();
			// The first pass runs at once, then one every monitorDelay seconds after the previous
			// pass ends. A monitorDelay of zero or less makes scheduleWithFixedDelay throw
			// IllegalArgumentException.
			schedulerPolling.scheduleWithFixedDelay(task, 0, getMonitorDelay(), TimeUnit.SECONDS);
			scheduler = Executors.newSingleThreadScheduledExecutor(
					ThreadTools.newThreadFactoryDaemon(getLabel() + " scheduling"));
		}
	}

	@Override
	protected void basicStop() {
		// Executors are stopped first, so no further pass is scheduled and a running pass is
		// interrupted before the packets are cancelled and removed.
		basicStopScheduler();
		super.basicStop();
		packetCancel();
		if (rootPacket != null) {
			packetRemove(rootPacket);
		}
		rootPacket = null;

		setSessionId(null);

		// Releases the monitor directory lock taken in basicStartDirectories. A later start checks
		// the lock again.
		if (monitorDirLock != null) {
			monitorDirLock.release();
			monitorDirLock = null;
		}
	}

	protected void basicStopScheduler() {
		synchronized (lock) {
			if (schedulerPolling != null) {
				// shutdownNow interrupts a running task and drops queued delayed tasks, including
				// pending tracking and retry checks. Setting the fields to null makes taskRetry
				// and taskTrackChecked see that no scheduler is available.
				schedulerPolling.shutdownNow();
				schedulerPolling = null;
			}
			if (scheduler != null) {
				scheduler.shutdownNow();
				scheduler = null;
			}
		}
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		// Every setting reads its current value as the default, so keys missing from the element
		// leave the constructor or earlier values unchanged.
		super.configure(element);
		setMonitorDelay(ElementTools.getPathInt(element, "monitorDelay", getMonitorDelay()));
		setMonitorExtension(ElementTools.getPathString(element, "monitorExtension", getMonitorExtension()));
		setMonitorPattern(ElementTools.getPathString(element, "monitorPattern", getMonitorPattern()));
		setMonitorExcludePattern(
				ElementTools.getPathString(element, "monitorExcludePattern", getMonitorExcludePattern()));
		setPacketMarker(ElementTools.getPathString(element, "monitorMarker", getPacketMarker()));
		// When both keys are present, packetMarker wins because it is read after monitorMarker.
		// serialize writes only packetMarker.
		setPacketMarker(ElementTools.getPathString(element, "packetMarker", getPacketMarker()));
		setPacketGlobalErrorHandling(ElementTools.getPathBoolean(element, "packetGlobalErrorHandling",
				isPacketGlobalErrorHandling()));
		setPacketLogFileName(ElementTools.getPathString(element, "packetLogFile", getPacketLogFileName()));
		setAttachmentExtension(ElementTools.getPathString(element, "attachmentExtension", getAttachmentExtension()));
		setTransparentFiles(ElementTools.getPathBoolean(element, "transparentFiles", isTransparentFiles()));
		setTransparentExtension(ElementTools.getPathString(element, "transparentExtension", getTransparentExtension()));
		setTransparentPattern(ElementTools.getPathString(element, "transparentPattern", getTransparentPattern()));
		setDiscardInput(ElementTools.getPathBoolean(element, "discardInput", isDiscardInput()));
		setTestDelay(ElementTools.getPathInt(element, "testDelay", getTestDelay()));
		setKeepLastModified(ElementTools.getPathBoolean(element, "keepLastModified", isKeepLastModified()));
		setRetryDelay(ElementTools.getPathInt(element, "retryDelay", getRetryDelay()));
		setScanSubDir(ElementTools.getPathBoolean(element, "scanSubDir", isScanSubDir()));
		setReprocessOnStart(ElementTools.getPathBoolean(element, "reprocessOnStart", isReprocessOnStart()));
		setDeleteAfter(ElementTools.getPathInt(element, "deleteAfter", getDeleteAfter()));
		setDeleteImmediately(ElementTools.getPathBoolean(element, "deleteImmediately", isDeleteImmediately()));
		setDeleteSubdirectories(ElementTools.getPathBoolean(element, "deleteSubdirectories", isDeleteSubdirectories()));

		setErrorFileName(ElementTools.getPathString(element, "errorFilename", getErrorFileName()));
		setErrorFileNameCollision(
				ElementTools.getPathString(element, "errorFilenameCollision", getErrorFileNameCollision()));
		setOutputMarker(ElementTools.getPathString(element, "outputMarker", getOutputMarker()));
		setOutputFileName(ElementTools.getPathString(element, "outputFilename", getOutputFileName()));
		setOutputFileNameCollision(
				ElementTools.getPathString(element, "outputFilenameCollision", getOutputFileNameCollision()));
		setResponseFileName(ElementTools.getPathString(element, "responseFilename", getResponseFileName()));
		setResponseFileNameCollision(
				ElementTools.getPathString(element, "responseFilenameCollision", getResponseFileNameCollision()));

		// The directory names are applied last. Each one is resolved against lookupRootDir as it
		// is at this moment.
		String value = ElementTools.getPathString(element, "monitorDir", getMonitorDirName());
		setMonitorDirName(value);
		setLockMonitorDir(ElementTools.getPathBoolean(element, "lockMonitorDir", isLockMonitorDir()));
		value = ElementTools.getPathString(element, "tempDir", getTempDirName());
		setTempDirName(value);
		value = ElementTools.getPathString(element, "outputDir", getOutputDirName());
		setOutputDirName(value);
		value = ElementTools.getPathString(element, "errorDir", getErrorDirName());
		setErrorDirName(value);
	}

	/**
	 * Evaluates the name as a template with empty arguments. If evaluation throws anything, the
	 * raw name is used. A relative result is placed under root. Example: "input" with root
	 * /srv/app becomes /srv/app/input, while "/data/in" stays as it is.
	 */
	protected File createDir(File root, String filename) {
		IStringEvaluator evaluator = getTemplateEvaluator();
		String tempName;
		try {
			tempName = (String) evaluator.evaluate(filename, Args.create());
		} catch (Exception ee) {
			tempName = filename;
		}
		tempName = FileTools.trimPath(tempName);
		File tempFile = new File(tempName);
		if (!tempFile.isAbsolute()) {
			tempFile = new File(root, tempName);
		}
		return tempFile;
	}

	protected void createOutputMarker() throws IOException {
		if (StringTools.isEmpty(getOutputMarker())) {
			return;
		}
		// The marker path is used as configured. A relative path resolves against the process
		// working directory, not against lookupRootDir.
		File tempFile = new File(getOutputMarker());
		FileTools.createEmptyFile(tempFile);
	}

	protected String createSessionId() {
		return UUID.randomUUID().toString();
	}

	protected void doClearTemp() {
		if (getTempDir() == null) {
			return;
		}
		try {
			Log.info(getLabel() + " cleaning temp directory " + getTempDir());
			// Hours become milliseconds, so 24 gives 86,400,000. The 60L factors make the
			// arithmetic long, so large hour counts do not overflow int.
			long timeToLive = getDeleteAfter() * 60L * 60L * 1000L;
			FileTools.deleteAfter(getTempDir(), timeToLive, true);
		} catch (Exception e) {
			Log.warn(getLabel() + " cleaning temp directory '" + getTempDir() + "' failed (" + e.getMessage() + ")");
		}
	}

	protected void doHandleFile(File inputDir, FSMPacket packet, File file, String relativePath, File[] files)
			throws InterruptedException {
		// Checked for each file, so that a shutdown interrupt ends long listings quickly.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		// The listing may be stale by now, so files that were removed or replaced since listFiles
		// are skipped.
		if (!file.exists()) {
			return;
		}
		if (!file.isFile()) {
			return;
		}
		if (FileAttachmentTools.isAttachment(file, getAttachmentExtension())) {
			return;
		}
		if (packet.isSystemFile(file)) {
			return;
		}
		if (Log.isEnabledForLevel(Level.TRACE)) {
			Log.trace(getLabel() + " file found " + file.getPath());
		}
		FSMFileFoundEvent e = null;
		// Lowercased once here, so the extension and pattern filters, which lowercase their
		// filters, compare without regard to case.
		String tempName = file.getName().toLowerCase();
		if (acceptExtension(tempName, getMonitorExtension()) && acceptPattern(tempName, getMonitorPattern(), true)
				&& !acceptPattern(tempName, getMonitorExcludePattern(), false)) {
			// A file that passes the monitor filters gets an event only when existsAttachments is
			// true for it. Otherwise it is rejected in this pass, is seen again in the next pass,
			// and does not fall through to the transparent branch.
			if (FileAttachmentTools.existsAttachments(file, files, getAttachmentExtension())) {
				List<File> attachments = FileAttachmentTools.createAttachments(file, files, getAttachmentExtension());
				e = packet.createEvent(relativePath, file, attachments);
			}
		} else if (isTransparentFiles() && acceptExtension(tempName, getTransparentExtension())
				&& acceptPattern(tempName, getTransparentPattern(), true)) {
			e = packet.createEvent(relativePath, file, Collections.EMPTY_LIST);
			e.setTransparentEvent(true);
		}
		if (e == null) {
			if (Log.isEnabledForLevel(Level.DEBUG)) {
				Log.debug(getLabel() + " file rejected " + file.getPath());
			}
		} else {
			packet.addEvent(e);
		}
	}

	protected void doMonitor() throws InterruptedException {
		synchronized (lockMonitor) {
			// rootPacket is null in packet mode, which makes doMonitorDirectory look for a marker.
			// The relative path starts empty.
			doMonitorDirectory(getMonitorDir(), rootPacket, getMonitorDir(), "");
		}
	}

	/**
	 * Lists one directory and passes each entry to doMonitorFile. Subdirectories come back here
	 * with the relative path extended, for example "" then "a/" then "a/b/".
	 */
	protected void doMonitorDirectory(File inputDir, FSMPacket packet, File directory, String relativePath)
			throws InterruptedException {
		if (Log.isEnabledForLevel(Level.TRACE)) {
			Log.trace(getLabel() + " listing directory " + directory.getPath());
		}
		File[] files = directory.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read. The pass then
		// skips this directory without error.
		if (files == null) {
			if (Log.isEnabledForLevel(Level.TRACE)) {
				Log.trace(getLabel() + " directory content not available");
			}
			return;
		}

		FSMPacket myPacket = packet;

		// check the monitor directory. If there is a marker, create a
		// packet and ignore files without marker.
		//
		if (myPacket == null && isPacketMode()) {
			// Only the first marker in listing order starts a packet. Any other markers in the
			// same directory are skipped later, in doMonitorFile.
			for (int j = 0; j < files.length; j++) {
				File tempFile = files[j];
				if (isPacketMarker(tempFile)) {
					if (packetExists(tempFile)) {
						// we are busy with this packet
						return;
					}
					myPacket = packetCreate(inputDir, relativePath, tempFile);
					break;
				}
			}
		}

		// handle files (only if a packet is available)
		// do nothing if
		// - a packet is mandatory and there is none
		//
		for (int j = 0; j < files.length; j++) {
			File tempFile = files[j];
			doMonitorFile(inputDir, myPacket, tempFile, relativePath, files);
		}

		// Only a packet created in this call is closed here. Packets passed in from a parent
		// directory, and the root packet, are not closed by nested calls.
		if (packet == null && myPacket != null) {
			myPacket.markBuildDone();
		}
	}

	protected void doMonitorFile(File inputDir, FSMPacket packet, File file, String relativePath, File[] files)
			throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		// Directories are never handled as files; with scanSubDir off they are simply skipped.
		if (file.isDirectory()) {
			if (isScanSubDir()) {
				String filename = file.getName();
				doMonitorDirectory(inputDir, packet, file, relativePath + filename + File.separator);
			}
			return;
		}

		if (isPacketMode()) {
			// In packet mode, marker files never become events themselves.
			if (packet == null || isPacketMarker(file)) {
				return;
			}
		} else {
			// Outside packet mode, the root packet stays alive across passes. This check stops a
			// file that is still being handled from producing a second event.
			if (packet.containsFile(file)) {
				if (Log.isEnabledForLevel(Level.TRACE)) {
					Log.trace(getLabel() + " file " + file.getPath() + " already in work");
				}
				return;
			}
		}
		doHandleFile(inputDir, packet, file, relativePath, files);
	}

	/**
	 * If reprocessing is enabled, deleteImmediately is set and tempDir is set,
	 * the temp directory is reprocessed.
	 */
	public void doReprocessOnStart() {
		// Uses the same filter chain as polling, but with a separate packet rooted at tempDir, so
		// scanSubDir applies here as well. The packet is closed even when the listing is null.
		try {
			if (isReprocessOnStart() && isDeleteImmediately() && getTempDir() != null) {
				if (Log.isEnabledForLevel(Level.DEBUG)) {
					Log.info(getLabel() + " reprocess directory " + getTempDir().getPath());
				}
				File tmp = getTempDir();
				File[] files = tmp.listFiles();
				FSMPacket packet = packetCreate(getTempDir(), "", null);
				if (files != null) {
					if (Log.isEnabledForLevel(Level.DEBUG)) {
						Log.debug("restarting...");
					}
					for (int i = 0; i < files.length; i++) {
						doMonitorFile(getTempDir(), packet, files[i], "", files);
					}
				}
				packet.markBuildDone();
			}
		} catch (InterruptedException e) {
		}
	}

	public String getAttachmentExtension() {
		return attachmentExtension;
	}

	public int getDeleteAfter() {
		return deleteAfter;
	}

	public String getDestinationEncoding() {
		return destinationEncoding;
	}

	protected File getErrorDir() {
		return errorDir;
	}

	public String getErrorDirName() {
		return errorDirName;
	}

	public String getErrorFileName() {
		return errorFileName;
	}

	public String getErrorFileNameCollision() {
		return errorFileNameCollision;
	}

	public int getMonitorDelay() {
		return monitorDelay;
	}

	protected File getMonitorDir() {
		return monitorDir;
	}

	public String getMonitorDirName() {
		return monitorDirName;
	}

	public String getMonitorExcludePattern() {
		return monitorExcludePattern;
	}

	public String getMonitorExtension() {
		return monitorExtension;
	}

	public String getMonitorPattern() {
		return monitorPattern;
	}

	protected File getOutputDir() {
		return outputDir;
	}

	public String getOutputDirName() {
		return outputDirName;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public String getOutputFileNameCollision() {
		return outputFileNameCollision;
	}

	public String getOutputMarker() {
		return outputMarker;
	}

	public String getPacketLogFileName() {
		return packetLogFileName;
	}

	public String getPacketMarker() {
		return packetMarker;
	}

	/**
	 * Returns the internal list itself, not a copy. The methods here use it only while holding
	 * lock.
	 */
	public List<FSMPacket> getPackets() {
		return packets;
	}

	public String getResponseFileName() {
		return responseFileName;
	}

	public String getResponseFileNameCollision() {
		return responseFileNameCollision;
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	public File getRootDir() {
		return rootDir;
	}

	public String getRootDirName() {
		return rootDirName;
	}

	public FSMPacket getRootPacket() {
		return rootPacket;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSourceEncoding() {
		return sourceEncoding;
	}

	protected File getTempDir() {
		return tempDir;
	}

	public String getTempDirName() {
		return tempDirName;
	}

	public int getTestDelay() {
		return testDelay;
	}

	public String getTransparentExtension() {
		return transparentExtension;
	}

	public String getTransparentPattern() {
		return transparentPattern;
	}

	@Override
	public void halt() throws ServletException {
		basicStopScheduler();
		super.halt();
	}

	public boolean isDeleteImmediately() {
		return deleteImmediately;
	}

	public boolean isDeleteSubdirectories() {
		return deleteSubdirectories;
	}

	public boolean isDiscardInput() {
		return discardInput;
	}

	public boolean isKeepLastModified() {
		return keepLastModified;
	}

	public boolean isLockMonitorDir() {
		return lockMonitorDir;
	}

	public boolean isPacketGlobalErrorHandling() {
		return packetGlobalErrorHandling;
	}

	/**
	 * The regex must match the whole name. Example: marker "ready\\.txt" matches "ready.txt" but
	 * not "x_ready.txt". It is called here only after isPacketMode has confirmed that a marker is
	 * set.
	 */
	protected boolean isPacketMarker(File file) {
		return file.getName().matches(getPacketMarker());
	}

	protected boolean isPacketMode() {
		return !StringTools.isEmpty(getPacketMarker());
	}

	public boolean isReprocessOnStart() {
		return reprocessOnStart;
	}

	public boolean isScanSubDir() {
		return scanSubDir;
	}

	public boolean isTrackChanges() {
		return trackChanges;
	}

	public boolean isTransparentFiles() {
		return transparentFiles;
	}

	/**
	 * Precedence is an explicit rootDir first, then the working directory of a handler that is an
	 * IFileEnvironment, then the default FileEnvironment.
	 */
	protected File lookupRootDir() {
		if (getRootDir() != null) {
			return getRootDir();
		}
		if (getHandler() instanceof IFileEnvironment) {
			IFileEnvironment fe = (IFileEnvironment) getHandler();
			return fe.getWorkingDir();
		}
		return FileEnvironment.get().getWorkingDir();
	}

	protected void packetCancel() {
		synchronized (lock) {
			for (FSMPacket packet : packets) {
				packet.cancel();
			}
		}
	}

	/**
	 * Registered under lock, so packetExists and packetCancel always see either the whole list or
	 * none of a change.
	 */
	protected FSMPacket packetCreate(File inputDir, String relativePath, File markerFile) {
		synchronized (lock) {
			FSMPacket packet = new FSMPacket(this, inputDir, relativePath, markerFile);
			packets.add(packet);
			return packet;
		}
	}

	protected boolean packetExists(File markerFile) {
		synchronized (lock) {
			for (FSMPacket packet : packets) {
				// The root packet and the reprocessing packet have a null marker, so they never
				// match. File.equals compares abstract paths, so the same file reached by two
				// different path spellings counts as two markers.
				if (markerFile.equals(packet.getMarkerFile())) {
					return true;
				}
			}
			return false;
		}
	}

	protected void packetRemove(FSMPacket packet) {
		synchronized (lock) {
			packets.remove(packet);
		}
	}

	@Override
	public void release() throws ServletException {
		super.release();
		// Polling and the temp cleanup resume only after the superclass release completes; halt
		// stops them before the superclass halts.
		basicStartScheduler();
		basicStartCleanup();
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setAttributeValue("discardInput", String.valueOf(isDiscardInput()));
		element.setAttributeValue("attachmentExtension", getAttachmentExtension());
		element.setAttributeValue("deleteAfter", String.valueOf(getDeleteAfter()));
		element.setAttributeValue("deleteImmediately", String.valueOf(isDeleteImmediately()));
		element.setAttributeValue("deleteSubdirectories", String.valueOf(isDeleteSubdirectories()));
		// A null directory name is written as "". Read back through configure, the setter treats
		// the empty string as null, so the round trip keeps the directory turned off.
		if (getErrorDirName() == null) {
			element.setAttributeValue("errorDir", "");
		} else {
			element.setAttributeValue("errorDir", getErrorDirName());
		}
		element.setAttributeValue("errorFilename", getErrorFileName());
		element.setAttributeValue("errorFilenameCollision", getErrorFileNameCollision());
		element.setAttributeValue("monitorDelay", String.valueOf(getMonitorDelay()));
		element.setAttributeValue("monitorDir", getMonitorDirName());
		element.setAttributeValue("lockMonitorDir", String.valueOf(isLockMonitorDir()));
		element.setAttributeValue("monitorExtension", getMonitorExtension());
		element.setAttributeValue("monitorPattern", getMonitorPattern());
		element.setAttributeValue("monitorExcludePattern", getMonitorExcludePattern());
		element.setAttributeValue("transparentFiles", String.valueOf(isTransparentFiles()));
		element.setAttributeValue("transparentExtension", getTransparentExtension());
		element.setAttributeValue("transparentPattern", getTransparentPattern());
		element.setAttributeValue("packetMarker", getPacketMarker());
		element.setAttributeValue("packetLogFile", getPacketLogFileName());
		element.setAttributeValue("packetGlobalErrorHandling", String.valueOf(isPacketGlobalErrorHandling()));
		if (getOutputDirName() == null) {
			element.setAttributeValue("outputDir", "");
		} else {
			element.setAttributeValue("outputDir", getOutputDirName());
		}
		element.setAttributeValue("outputFilename", getOutputFileName());
		element.setAttributeValue("outputFilenameCollision", getOutputFileNameCollision());
		element.setAttributeValue("outputMarker", getOutputMarker());
		element.setAttributeValue("responseFilename", getResponseFileName());
		element.setAttributeValue("responseFilenameCollision", getResponseFileNameCollision());
		element.setAttributeValue("scanSubDir", String.valueOf(isScanSubDir()));
		if (getTempDirName() == null) {
			element.setAttributeValue("tempDir", "");
		} else {
			element.setAttributeValue("tempDir", getTempDirName());
		}
		element.setAttributeValue("testDelay", String.valueOf(getTestDelay()));
		element.setAttributeValue("retryDelay", String.valueOf(getRetryDelay()));
		element.setAttributeValue("keepLastModified", String.valueOf(isKeepLastModified()));
	}

	public void setAttachmentExtension(String attachmentExtension) {
		this.attachmentExtension = attachmentExtension;
	}

	public void setDeleteAfter(int newDeleteAfter) {
		deleteAfter = newDeleteAfter;
	}

	public void setDeleteImmediately(boolean newDeleteImmediately) {
		deleteImmediately = newDeleteImmediately;
	}

	public void setDeleteSubdirectories(boolean deleteSubdirectories) {
		this.deleteSubdirectories = deleteSubdirectories;
	}

	public void setDestinationEncoding(String newDestinationEncoding) {
		destinationEncoding = newDestinationEncoding;
	}

	public void setDiscardInput(boolean discardInput) {
		this.discardInput = discardInput;
	}

	/**
	 * An empty name turns the directory off: both fields become null and basicStartDirectories
	 * skips it. Otherwise the trimmed name is resolved at once. The other directory setters follow
	 * the same rule.
	 */
	public void setErrorDirName(String value) {
		if (StringTools.isEmpty(value)) {
			errorDir = null;
			errorDirName = null;
		} else {
			errorDirName = value.trim();
			errorDir = createDir(lookupRootDir(), errorDirName);
		}
	}

	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}

	public void setErrorFileNameCollision(String errorFileNameCollision) {
		this.errorFileNameCollision = errorFileNameCollision;
	}

	public void setKeepLastModified(boolean keepLastModified) {
		this.keepLastModified = keepLastModified;
	}

	public void setLockMonitorDir(boolean lockMonitorDir) {
		this.lockMonitorDir = lockMonitorDir;
	}

	public void setMonitorDelay(int newMonitorDelay) {
		monitorDelay = newMonitorDelay;
	}

	public void setMonitorDirName(String value) {
		if (StringTools.isEmpty(value)) {
			monitorDirName = null;
			monitorDir = null;
		} else {
			monitorDirName = value.trim();
			monitorDir = createDir(lookupRootDir(), monitorDirName);
		}
	}

	public void setMonitorExcludePattern(String monitorExclusionPattern) {
		this.monitorExcludePattern = monitorExclusionPattern;
	}

	public void setMonitorExtension(String newMonitorExtension) {
		monitorExtension = newMonitorExtension;
	}

	public void setMonitorPattern(String newMonitorPattern) {
		monitorPattern = newMonitorPattern;
	}

	public void setOutputDirName(String value) {
		if (StringTools.isEmpty(value)) {
			outputDirName = null;
			outputDir = null;
		} else {
			outputDirName = value.trim();
			outputDir = createDir(lookupRootDir(), outputDirName);
		}
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setOutputFileNameCollision(String outputFileNameCollision) {
		this.outputFileNameCollision = outputFileNameCollision;
	}

	public void setOutputMarker(String outputMarker) {
		this.outputMarker = outputMarker;
	}

	public void setPacketGlobalErrorHandling(boolean value) {
		this.packetGlobalErrorHandling = value;
	}

	public void setPacketLogFileName(String packetLogFileName) {
		this.packetLogFileName = packetLogFileName;
	}

	public void setPacketMarker(String value) {
		this.packetMarker = value;
	}

	public void setReprocessOnStart(boolean newReprocessOnStart) {
		reprocessOnStart = newReprocessOnStart;
	}

	public void setResponseFileName(String responseFileName) {
		this.responseFileName = responseFileName;
	}

	public void setResponseFileNameCollision(String responseFileNameCollision) {
		this.responseFileNameCollision = responseFileNameCollision;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	public void setRootDirName(String value) {
		if (StringTools.isEmpty(value)) {
			rootDirName = null;
			rootDir = null;
		} else {
			// lookupRootDir still returns the previous rootDir at this point, so a relative name
			// resolves under it. Example: root /a, then setting "b" gives /a/b, and setting "c"
			// next gives /a/b/c.
			rootDirName = value.trim();
			rootDir = createDir(lookupRootDir(), rootDirName);
		}
		// as other values depend on this...
		updateValues();
	}

	public void setScanSubDir(boolean newScanSubDir) {
		scanSubDir = newScanSubDir;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSourceEncoding(String newSourceEncoding) {
		sourceEncoding = newSourceEncoding;
	}

	public void setTempDirName(String value) {
		if (StringTools.isEmpty(value)) {
			tempDirName = null;
			tempDir = null;
		} else {
			tempDirName = value.trim();
			tempDir = createDir(lookupRootDir(), tempDirName);
		}
	}

	public void setTestDelay(int newTestDelay) {
		testDelay = newTestDelay;
	}

	public void setTrackChanges(boolean trackChanges) {
		this.trackChanges = trackChanges;
	}

	public void setTransparentExtension(String transparentExtension) {
		this.transparentExtension = transparentExtension;
	}

	public void setTransparentFiles(boolean transparentFiles) {
		this.transparentFiles = transparentFiles;
	}

	public void setTransparentPattern(String transparentPattern) {
		this.transparentPattern = transparentPattern;
	}

	@Override
	protected void taskExecute(ULSEvent event) {
		super.taskExecute(event);
	}

	/**
	 * A failed execution ends with the event discarded; it is not retried here.
	 */
	protected void taskExecuteFailed(ULSEvent event) {
		event.discard();
	}

	protected boolean taskRetry(final ULSEvent event) {
		// Holding lock keeps basicStopScheduler from swapping or clearing scheduler between the
		// check and the schedule call.
		synchronized (lock) {
			if (scheduler != null && !scheduler.isShutdown()) {
				if (Log.isEnabledForLevel(Level.DEBUG)) {
					Log.debug(getLabel() + " reschedule event '" + event + "'");
				}
				scheduler.schedule(new Runnable() {
					@Override
					public void run() {
						// The event is reset before each new attempt, which runs retryDelay ms
						// after this call.
						event.reset();
						taskExecute(event);
					}
				}, getRetryDelay(), TimeUnit.MILLISECONDS);
				return true;
			} else {
				// With no running scheduler, for example after stop, the event is discarded at
				// once and false tells the caller that no retry is pending.
				taskRetryFailed(event);
				return false;
			}
		}
	}

	protected void taskRetryFailed(ULSEvent event) {
		event.discard();
	}

	/**
	 * Starts a chain of checks spaced testDelay ms apart. If the first check cannot be queued, the
	 * event is discarded.
	 */
	protected void taskTrack(final ULSEvent event) {
		if (!taskTrackChecked(event)) {
			taskTrackFailed(event);
		}
	}

	/**
	 * Each check runs the event only once it reports unchanged and available. A lost event is
	 * discarded, and any other event is tracked again. Example: with testDelay 500, an event that
	 * reports changed on the first two checks runs on the third, about 1.5 s after tracking began.
	 */
	protected boolean taskTrackChecked(final ULSEvent event) {
		synchronized (lock) {
			if (scheduler != null && !scheduler.isShutdown()) {
				try {
					scheduler.schedule(new Runnable() {
						@Override
						public void run() {
							if (!event.isChanged() && event.isAvailable()) {
								if (Log.isEnabledForLevel(Level.DEBUG)) {
									Log.debug(getLabel() + " execute event " + event);
								}
								taskExecute(event);
							} else {
								if (Log.isEnabledForLevel(Level.TRACE)) {
									Log.trace(getLabel() + " reschedule event " + event);
								}
								if (event.isLost()) {
									taskTrackFailed(event);
								} else {
									taskTrack(event);
								}
							}
						}
					}, getTestDelay(), TimeUnit.MILLISECONDS);
					return true;
				} catch (RuntimeException e) {
					return false;
				}
			}
			return false;
		}
	}

	protected void taskTrackFailed(ULSEvent event) {
		event.discard();
	}

	@Override
	protected void updateValues() {
		super.updateValues();
		setMonitorDirName(getMonitorDirName());
		setTempDirName(getTempDirName());
		setOutputDirName(getOutputDirName());
		setErrorDirName(getErrorDirName());
	}

}
