/*
 * Represents one input file found by a folder monitor, plus its attachment files, as an event that
 * runs through the ULS request/response cycle. The constructor snapshots the input and attachment
 * files, copies the listener's directory and filename settings, and builds a FileGroup whose
 * master is the input file; each attachment is flagged as input. When processing starts, the group
 * can move to a temp directory, the packet log is attached and the group's attachments are
 * published to AttachmentTools. When processing ends, the group moves to the output or error
 * directory, and the packet's log file is closed before that move and reopened afterwards. Events
 * are equal when their input files are equal.
 */
package de.obvara.fsm.kernel;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.attribute.Attribute;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.ScopedResolver;
import de.obvara.tools.expression.TemplateEvaluator;
import de.obvara.tools.file.CollisionException;
import de.obvara.tools.file.FileGroup;
import de.obvara.tools.file.FileSnapshot;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.file.FilenameResolver;
import de.obvara.tools.file.PathTools;
import de.obvara.tools.stream.StreamTools;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.container.ULSServletRequest;
import de.obvara.uls.container.ULSServletResponse;
import de.obvara.uls.kernel.ULSEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.MDC;

/**
 * An event describing a new file detected by a file monitor.
 * 
 */
public class FSMFileFoundEvent extends ULSEvent {

	/**
	 * Marks attachments that were found together with the input file. terminateProcessedSuccess
	 * uses the mark to pick the attachments to delete when discardInput is set.
	 */
	private static final Attribute ATTR_INPUT = new Attribute("input");

	private final boolean deleteImmediately;

	private final boolean deleteSubdirectories;

	/**
	 * Marker and log events count as system events. They are never retried and isHandleEventOk is
	 * false for them.
	 */
	private boolean markerEvent = false;

	private boolean logEvent = false;

	/**
	 * A transparent event is not retried on that account, but isHandleEventOk is false for it.
	 */
	private boolean transparentEvent = false;

	private final File errorDir;

	private final String errorFileName;

	private final String errorFileNameCollision;

	/**
	 * Holds the input file's state at detection time. isAvailable, isChanged and isLost compare
	 * against it.
	 */
	private final FileSnapshot inputSnapshot;

	private final List<FileSnapshot> attachmentSnapshots;

	private final File inputDir;

	private final File outputDir;

	private final String outputFileName;

	private final String outputFileNameCollision;

	/**
	 * Stored without a trailing separator; defineParameters adds a "/" back for RELATIVEPATH.
	 */
	private final String relativePath;

	private final String responseFileName;

	private final String responseFileNameCollision;

	private final boolean keepLastModified;

	private final FSMPacket packet;

	private final FileGroup fileGroup;

	private final boolean discardInput;

	/**
	 * Stays null until getResponseFile first resolves it.
	 */
	private File responseFile;

	/**
	 * MDC key removed in terminateFinallyFinally once the packet has no marker file.
	 */
	private static final String CONTAINER_ID = "containerId";

	/**
	 * The order matters: attachment snapshots must exist before the FileGroup loop reads them, and
	 * created() runs last, when every field is set.
	 */
	protected FSMFileFoundEvent(FSMListener eventSource, FSMPacket packet,
			File inputDir, String relativePath, File inputFile,
			List<File> attachments) {
		super(eventSource);
		this.packet = packet;
		// The event comes from a local file rather than a network peer, so the remote address and
		// host are set to loopback.
		setRemoteAddr("127.0.0.1");
		setRemoteHost("127.0.0.1");
		this.inputDir = inputDir;
		this.inputSnapshot = new FileSnapshot(inputFile);
		this.relativePath = PathTools.withoutTrailingSeparator(relativePath);
		this.discardInput = myEventSource().isDiscardInput();
		this.errorDir = eventSource.getErrorDir();
		this.errorFileName = eventSource.getErrorFileName();
		this.errorFileNameCollision = eventSource.getErrorFileNameCollision();
		this.outputDir = eventSource.getOutputDir();
		this.outputFileName = eventSource.getOutputFileName();
		this.outputFileNameCollision = eventSource.getOutputFileNameCollision();
		this.responseFileName = eventSource.getResponseFileName();
		this.responseFileNameCollision = eventSource
				.getResponseFileNameCollision();
		this.keepLastModified = eventSource.isKeepLastModified();
		// record all attachment files
		//
		this.attachmentSnapshots = new ArrayList<FileSnapshot>();
		for (File file : attachments) {
			attachmentSnapshots.add(new FileSnapshot(file));
		}

		this.deleteSubdirectories = eventSource.isDeleteSubdirectories();
		this.deleteImmediately = eventSource.isDeleteImmediately();

		setServerName(eventSource.getServerName());

		// The group's root is the monitored directory and its master starts as the input file;
		// later moves change the master.
		this.fileGroup = new FileGroup(getInputDir(), getInputFile());
		// add marked input files as attachments of the file group
		//
		for (FileSnapshot snapshot : attachmentSnapshots) {
			File file = snapshot.getFile();
			Attachment attachment = new Attachment(file.getName(), file);
			attachment.setAttribute(ATTR_INPUT, true);
			getFileGroup().getAttachments().add(attachment);
		}

		// "start" the new event
		//
		created();
	}

	/**
	 * Check if file is part of the event
	 */
	public boolean containsFile(File file) {
		// Compares with File.equals, so the test is by path, against the original input file and
		// attachments, not the current master.
		if (this.getInputFile().equals(file)) {
			return true;
		}
		for (FileSnapshot snapshot : this.attachmentSnapshots) {
			if (snapshot.getFile().equals(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the current master, which may already sit in the temp directory rather than at the
	 * input file's path.
	 */
	protected InputStream createInputStream() throws IOException {
		return new FileInputStream(this.getFileGroup().getMaster());
	}

	@Override
	protected ULSServletRequest createRequest() {
		return new FSMServletRequest(this);
	}

	@Override
	protected ULSServletResponse createResponse() {
		return new FSMServletResponse(this);
	}

	/**
	 * Returns null when there is no output dir or no response template. If the resolved file
	 * exists, the collision template is used instead; when that template is empty, the existing
	 * path is returned.
	 */
	protected File createResponseFile() throws IOException {
		File root = getOutputDir();
		if (root == null) {
			return null;
		}
		String filename = getResponseFileName();
		if (StringTools.isEmpty(filename)) {
			return null;
		}
		File tempFile = createFile(root, filename);
		if (tempFile.exists()) {
			filename = getResponseFileNameCollision();
			if (StringTools.isEmpty(filename)) {
				return tempFile;
			}
			return createFile(root, filename);
		}
		return tempFile;
	}

	/**
	 * Example: relative path "sub\dir" and file "a b.txt" give prefix + "/sub/dir/a+b.txt", since
	 * URLEncoder encodes a space as '+'.
	 */
	protected String createURI() {
		String relPath = getRelativePath();
		String filename = getInputFile().getName();
		// convert file separators to '/'
		relPath = relPath.replace('\\', '/');
		return getURIPrefix() + "/" + relPath + "/"
				+ URLEncoder.encode(filename);
	}

	@Override
	protected void defineParameters(Map variables) {
		super.defineParameters(variables);
		// we add a reference to all directories in the path
		//
		Vector dirNames = new Vector();
		File currentFile = getInputFile();
		String parentName = currentFile.getParent();
		while (true) {
			currentFile = new File(parentName);
			parentName = currentFile.getParent();
			if (parentName == null) {
				break;
			}
			dirNames.addElement(currentFile.getName());
		}
		// PATH[-n] the nth parent {FILENAME={insert n here}}
		// PATH[n] the nth child from the file level
		for (int i = 1; i <= dirNames.size(); i++) {
			variables.put("PATH[-" + i + "]", dirNames.elementAt(i - 1));
			variables.put("PATH[" + i + "]",
					dirNames.elementAt(dirNames.size() - i));
		}

		// FILE* and WORKFILE* both describe the current master, which may be in the temp dir;
		// INPUTFILE* always describes the originally found file.
		File tempFile = getFileGroup().getMaster();
		variables.put("FILEPATH", tempFile.getPath());
		variables.put("FILENAME", tempFile.getName());
		variables.put("FILEBASENAME", FileTools.getBaseName(tempFile));
		variables.put("FILEEXTENSION", FileTools.getExtension(tempFile));
		variables.put("WORKFILEPATH", tempFile.getPath());
		variables.put("WORKFILENAME", tempFile.getName());
		variables.put("WORKFILEBASENAME", FileTools.getBaseName(tempFile));
		variables.put("WORKFILEEXTENSION", FileTools.getExtension(tempFile));

		variables.put("INPUTFILEPATH", this.getInputFile().getPath());
		variables.put("INPUTFILENAME", this.getInputFile().getName());
		variables.put("INPUTFILEBASENAME",
				FileTools.getBaseName(this.getInputFile()));
		variables.put("INPUTFILEEXTENSION",
				FileTools.getExtension(this.getInputFile()));
		// The trailing "/" lets the default templates "${event.params.RELATIVEPATH}${file.name}"
		// resolve to "sub/x.pdf", or to "x.pdf" at top level.
		if (StringTools.isEmpty(this.getRelativePath())) {
			variables.put("RELATIVEPATH", "");
		} else {
			variables.put("RELATIVEPATH", this.getRelativePath() + "/");
		}
		variables.put("workfile", new FilenameResolver(tempFile));
		variables.put("inputfile", new FilenameResolver(this.getInputFile()));
		variables.put("relativepath", this.getRelativePath());
	}

	/**
	 * Only the input file counts, so two events for the same file are equal whatever their packet
	 * or attachments; hashCode matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FSMFileFoundEvent) {
			return ((FSMFileFoundEvent) obj).getInputFile().equals(
					getInputFile());
		}
		return false;
	}

	protected List<FileSnapshot> getAttachmentSnapshots() {
		return attachmentSnapshots;
	}

	public File getErrorDir() {
		return errorDir;
	}

	public String getErrorFileName() {
		return errorFileName;
	}

	public String getErrorFileNameCollision() {
		return errorFileNameCollision;
	}

	/**
	 * Length of the current master, not of the original input.
	 */
	public int getEventLength() {
		return (int) getFileGroup().getMaster().length();
	}

	public FileGroup getFileGroup() {
		return fileGroup;
	}

	public File getInputDir() {
		return this.inputDir;
	}

	public File getInputFile() {
		return inputSnapshot.getFile();
	}

	protected FileSnapshot getInputSnapshot() {
		return inputSnapshot;
	}

	@Override
	public String getLabel() {
		return super.getLabel() + "-'" + getFileGroup().getMaster().getName()
				+ "'";
	}

	public File getOutputDir() {
		return this.outputDir;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public String getOutputFileNameCollision() {
		return outputFileNameCollision;
	}

	public FSMPacket getPacket() {
		return packet;
	}

	public String getRelativePath() {
		return this.relativePath;
	}

	public String getRequestedSessionId() {
		return myEventSource().getSessionId();
	}

	/**
	 * Resolved lazily; if createResponseFile returns null, it is tried again on the next call.
	 */
	public File getResponseFile() throws IOException {
		if (this.responseFile == null) {
			this.responseFile = createResponseFile();
		}
		return this.responseFile;
	}

	public String getResponseFileName() {
		return responseFileName;
	}

	public String getResponseFileNameCollision() {
		return responseFileNameCollision;
	}

	/**
	 * Gives each event its own directory named by a unique millisecond value, so files with the
	 * same name don't clash in the temp dir.
	 */
	protected String getTempFileName() {
		return "${time.uniquemillis}/${file.name}";
	}

	@Override
	public int hashCode() {
		return getInputFile().hashCode();
	}

	/**
	 * Available only when the input and every attachment snapshot report available.
	 */
	@Override
	public boolean isAvailable() {
		if (getAttachmentSnapshots() != null) {
			for (FileSnapshot snapshot : getAttachmentSnapshots()) {
				if (!snapshot.isAvailable()) {
					return false;
				}
			}
		}
		return getInputSnapshot().isAvailable();
	}

	/**
	 * Changed as soon as the input or any one attachment snapshot reports a change.
	 */
	@Override
	public boolean isChanged() {
		if (getAttachmentSnapshots() != null) {
			for (FileSnapshot snapshot : getAttachmentSnapshots()) {
				if (snapshot.isChanged()) {
					return true;
				}
			}
		}
		return getInputSnapshot().isChanged();
	}

	protected boolean isDeleteAttachments() {
		return isDeleteImmediately();
	}

	public boolean isDeleteImmediately() {
		return deleteImmediately;
	}

	public boolean isDeleteSubdirectories() {
		return this.deleteSubdirectories;
	}

	public boolean isDiscardInput() {
		return discardInput;
	}

	/**
	 * Handlers run only for ordinary events, never for marker, log or transparent events.
	 */
	protected boolean isHandleEventOk() {
		return !isSystemEvent() && !isTransparentEvent();
	}

	protected boolean isKeepLastModified() {
		return this.keepLastModified;
	}

	public boolean isLogEvent() {
		return logEvent;
	}

	@Override
	public boolean isLost() {
		return getInputSnapshot().isLost();
	}

	public boolean isMarkerEvent() {
		return markerEvent;
	}

	@Override
	public boolean isRetry() {
		if (isSystemEvent()) {
			return false;
		}
		return super.isRetry();
	}

	public boolean isSystemEvent() {
		return markerEvent || logEvent;
	}

	protected boolean isTerminateDeferred() {
		return getPacket().isTerminateDeferred();
	}

	/**
	 * With packet-wide error handling, one failed event makes every event of that packet terminate
	 * as an error.
	 */
	@Override
	protected boolean isTerminateError() {
		if (getPacket().isGlobalErrorHandling() && getPacket().isFailed()) {
			return true;
		}
		return super.isTerminateError();
	}

	public boolean isTransparentEvent() {
		return transparentEvent;
	}

	/**
	 * When there is no target dir or template, nothing moves and only the master may be deleted,
	 * if deleteImmediately is set and this is not a log event. Templates resolve with "event"
	 * bound to this event's evaluator, with the untrusted expression evaluator as fallback.
	 */
	protected void moveFileGroup(File targetDir, String targetTemplate,
			String collisionTemplate) throws IOException {
		if (targetDir == null || StringTools.isEmpty(targetTemplate)) {
			if (!isLogEvent()) {
				if (isDeleteImmediately()) {
					FileTools.delete(getFileGroup().getMaster());
				}
			}
			return;
		}
		// cope with old style notation
		targetTemplate = translateLegacy(targetTemplate);
		// resolver for getting the parameters of the event
		MapResolver resolver = MapResolver.createStrict().put("event",
				this.getExpressionEvaluator());
		// combine the event resolver with the untrusted expression evaluator
		ScopedResolver scopedResolver = ScopedResolver.create(
				new IStringEvaluator[] { resolver,
						ExpressionEvaluator.get(Mode.UNTRUSTED) });
		// Collision detection is on only when a collision template exists; otherwise the first
		// move does not detect collisions.
		boolean collisionDetect = !StringTools.isEmpty(collisionTemplate);
		try {
			// The subdirectory flag is also set whenever a temp dir is configured, where
			// taskStartedOnce placed the group under a per-event directory.
			getFileGroup().move(targetDir, targetTemplate,
					scopedResolver, isDeleteImmediately(),
					isDeleteSubdirectories()
							|| myEventSource().getTempDir() != null,
					collisionDetect);
		} catch (CollisionException e) {
			// on collision, reinvoke move with the collision template.
			targetTemplate = collisionTemplate;
			// cope with old style notation
			targetTemplate = translateLegacy(targetTemplate);
			// now allow overwrite with resulting file
			getFileGroup().move(targetDir, targetTemplate,
					scopedResolver, isDeleteImmediately(),
					isDeleteSubdirectories()
							|| myEventSource().getTempDir() != null, false);
		}
	}

	protected FSMListener myEventSource() {
		return (FSMListener) getEventSource();
	}

	public void setLogEvent(boolean logEvent) {
		this.logEvent = logEvent;
	}

	public void setMarkerEvent(boolean markerEvent) {
		this.markerEvent = markerEvent;
	}

	public void setTransparentEvent(boolean transparentEvent) {
		this.transparentEvent = transparentEvent;
	}

	/**
	 * Pairs with the attachLog call in taskStartedAlways.
	 */
	@Override
	protected void taskFinally() {
		super.taskFinally();
		getPacket().detachLog();
	}

	@Override
	protected void taskStartedAlways() throws IOException {
		// attach the packet log every time this event is run by the dispatcher
		//
		getPacket().attachLog();
		//
		super.taskStartedAlways();
		// Publishes the group's attachments so that handlers can add to them;
		// terminateFinallyPrepare reads the list back.
		AttachmentTools.addAttachments(getFileGroup().getAttachments());
	}

	@Override
	protected void taskStartedOnce() throws IOException {
		String template = getTempFileName();
		// move the group to the temp directory, if any
		//
		File tempDir = myEventSource().getTempDir();
		if (tempDir != null) {
			// Runs before super.taskStartedOnce, so later steps and defineParameters see the
			// master in the temp dir. Collision detection is off, because the unique-millis
			// directory keeps names apart.
			getFileGroup().move(tempDir, template,
					ExpressionEvaluator.get(Mode.UNTRUSTED), true,
					isDeleteSubdirectories(), false);
		}
		super.taskStartedOnce();
	}

	@Override
	protected void terminateDeferredFinally() {
		// The master is compared with the log file after the move; if they match, the packet log
		// is reopened at the master's new location.
		boolean isLogFile = getFileGroup().getMaster().equals(
				getPacket().getLogFile());
		if (isLogFile) {
			// after moving our logfile to another directory, have to recreate
			// our log file
			getPacket().setLogFile(getFileGroup().getMaster());
			getPacket().initLog();
		}
		super.terminateDeferredFinally();
		getPacket().detachLog();
	}

	@Override
	protected void terminateDeferredInit() {
		super.terminateDeferredInit();
		// attach the packet log
		getPacket().attachLog();
		// The log file must be closed before its move, and is reopened in
		// terminateDeferredFinally.
		boolean isLogFile = getFileGroup().getMaster().equals(
				getPacket().getLogFile());
		if (isLogFile) {
			// before moving our logfile to another directory, close it
			getPacket().destroyLog();
		}
	}

	@Override
	protected void terminateDiscardedFinally() {
		super.terminateDiscardedFinally();
		// Removes the event from its packet's list.
		getPacket().removeEvent(this);
	}

	@Override
	protected void terminateFinallyFinally() {
		super.terminateFinallyFinally();
		// Lets the packet check for cleanup after this event ends.
		getPacket().checkCleanup();
		if (getPacket().getMarkerFile() == null) {
			MDC.remove(CONTAINER_ID);
		}
	}

	@Override
	protected void terminateFinallyPrepare() {
		super.terminateFinallyPrepare();
		// Replaces the group's attachments with the list gathered during processing, so outputs
		// that handlers added are moved with the group.
		List<Attachment> tempAttachments = AttachmentTools.getAttachments();
		getFileGroup().getAttachments().clear();
		getFileGroup().getAttachments().addAll(tempAttachments);
	}

	/**
	 * Termination is handed to the packet, which completes it later through the terminateDeferred*
	 * steps.
	 */
	protected void terminateFinallyRegister() {
		// defer termination to the packet
		getPacket().terminateDeferred(this);
	}

	/**
	 * Moves the group to the error dir only if processing was computed; otherwise nothing is
	 * moved.
	 */
	protected void terminateProcessedCancelled() throws IOException {
		// still the file is in the work area, so we should properly process it.
		//
		if (isComputed()) {
			File targetDir = getErrorDir();
			String targetTemplate = getErrorFileName();
			String collisionTemplate = getErrorFileNameCollision();
			moveFileGroup(targetDir, targetTemplate, collisionTemplate);
		}
	}

	protected void terminateProcessedError() throws IOException {
		File targetDir = getErrorDir();
		String targetTemplate = getErrorFileName();
		String collisionTemplate = getErrorFileNameCollision();
		moveFileGroup(targetDir, targetTemplate, collisionTemplate);
	}

	@Override
	protected void terminateProcessedFinally() {
		boolean isLogFile = getFileGroup().getMaster().equals(
				getPacket().getLogFile());
		if (isLogFile) {
			// after moving our logfile to another directory, have to recreate
			// our log file
			getPacket().setLogFile(getFileGroup().getMaster());
			getPacket().initLog();
		}
		super.terminateProcessedFinally();
		getPacket().removeEvent(this);
	}

	@Override
	protected void terminateProcessedInit() {
		super.terminateProcessedInit();
		boolean isLogFile = getFileGroup().getMaster().equals(
				getPacket().getLogFile());
		if (isLogFile) {
			// before moving our logfile to another directory, close it
			getPacket().destroyLog();
		}
	}

	protected void terminateProcessedSuccess() throws IOException {
		File targetDir = getOutputDir();
		String targetTemplate = getOutputFileName();
		String collisionTemplate = getOutputFileNameCollision();

		// Deletes the master and the input-flagged attachments through a separate group that
		// shares the same Attachment objects; moveFileGroup then runs on the full group.
		if (isDiscardInput()) {
			FileGroup tempGroup = new FileGroup(getFileGroup().getRoot(),
					getFileGroup().getMaster());
			List<Attachment> tempAttachments = new ArrayList<Attachment>(
					getFileGroup().getAttachments());
			Iterator<Attachment> i = tempAttachments.iterator();
			while (i.hasNext()) {
				Attachment attachment = i.next();
				Boolean isInput = (Boolean) attachment
						.getAttribute(ATTR_INPUT);
				if (isInput != null && isInput) {
					tempGroup.getAttachments().add(attachment);
				}
			}
			tempGroup.delete();
		}
		moveFileGroup(targetDir, targetTemplate, collisionTemplate);
	}

	/**
	 * Rewrites old variable names, so a template using event.params.INPUTFILENAME uses file.name
	 * instead.
	 */
	protected String translateLegacy(String template) {
		// cope with old style notation
		Map<String, String> map = new HashMap<String, String>();
		map.put("event.params.INPUTFILENAME", "file.name");
		map.put("event.params.INPUTFILEBASENAME", "file.basename");
		map.put("event.params.INPUTFILEEXTENSION", "file.extension");
		return TemplateEvaluator.translate(template, map);
	}

	/**
	 * Copies the current master into os and closes only the input stream; os stays open for the
	 * caller.
	 */
	protected void writeEvent(OutputStream os) throws IOException {
		InputStream is = createInputStream();
		try {
			is.transferTo(os);
		} finally {
			StreamTools.close(is);
		}
	}
}
