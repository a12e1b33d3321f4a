package de.obvara.uls.polling;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.file.FileAttachmentTools;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.stream.StreamTools;
import de.obvara.tools.string.StringTools;
import de.obvara.uls.kernel.ULSEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of filesystem ULS events.
 */
abstract public class ULSPollingEvent extends ULSEvent {
	static private Logger Log = LoggerFactory.getLogger(ULSPollingEvent.class);

	/** flag to delete the work file after processing */
	private boolean deleteImmediately = false;
	/** error dir */
	private File errorDir;
	/** error filename */
	private String errorFileName;
	/*
	 * the associated input (may only be partially transferred to the work file
	 * now).
	 */
	private Object input;
	/** output dir if explicitely defined. May be <code>null</code>. */
	private File outputDir;
	private File outputFile;
	/** output filename */
	private String outputFileName;
	/** the input work file to process */
	private File workFile;

	/**
	 * Directory and file name settings are copied from the listener now, so later listener changes
	 * do not affect this event. A filesystem event has no network peer, so the remote address is
	 * fixed to loopback.
	 */
	protected ULSPollingEvent(ULSPollingListener eventSource, Object newinput) {
		super(eventSource);
		setRemoteAddr("127.0.0.1");
		setRemoteHost("127.0.0.1");
		this.input = newinput;
		this.errorDir = eventSource.getErrorDir();
		this.errorFileName = eventSource.getErrorFileName();
		this.outputDir = eventSource.getOutputDir();
		this.outputFileName = eventSource.getOutputFileName();
	}

	/**
	 * Return the explicitly set output file. If this is called before the file
	 * has actually been set, <code>null</code> is returned.
	 * 
	 * @return The explicitly set output file.
	 */
	protected File basicGetOutputFile() {
		return outputFile;
	}

	/**
	 * Create a error file (if error directory is defined).
	 * 
	 * @return A File instance showing to the error file in the error directory.
	 * @throws IOException
	 */
	protected File createErrorFile() throws IOException {
		// A null directory or an empty file name means no error file, and terminateProcessedError
		// then does nothing.
		File root = getErrorDir();
		if (root == null) {
			return null;
		}
		String filename = getErrorFileName();
		if (StringTools.isEmpty(filename)) {
			return null;
		}

		File tempFile = createFile(root, filename);
		// If the first name already exists, a second name is built by getErrorFileNameCollision.
		// If that name is empty, the existing file is returned as is.
		if (tempFile.exists()) {
			// ensure to produce a file that does not already exist.
			// may happen if somebody adds the expression
			// time.uniquemillis:?collision
			filename = getErrorFileNameCollision();
			if (StringTools.isEmpty(filename)) {
				return tempFile;
			}
			return createFile(root, filename);
		} else {
			return tempFile;
		}
	}

	@Override
	protected InputStream createInputStream() throws IOException {
		// Each call opens a new stream on the work file; the caller must close it.
		return new FileInputStream(getWorkFile());
	}

	/**
	 * Create the output file object.
	 * 
	 * @return The created file object.
	 * @throws IOException
	 */
	protected File createOutputFile() throws IOException {
		// Null means no output location, and terminateProcessedSuccess then moves nothing.
		File root = getOutputDir();
		if (root == null) {
			return null;
		}
		String filename = getOutputFileName();
		if (StringTools.isEmpty(filename)) {
			return null;
		}
		return createFile(root, filename);
	}

	/**
	 * Create a work file (using input input) by copying the input source to a
	 * temp location. If possible, the file system may recognize the operation
	 * as "move" in which case no io takes place.
	 * 
	 * @return The work file (location for processing).
	 * @throws IOException
	 */
	abstract protected File createWorkFile() throws IOException;

	/**
	 * Accumulate the individual parts of parameter from which expression may
	 * use information.
	 * 
	 * @param variables
	 *            The resolver containing the defined variables of the event.
	 */
	@Override
	protected void defineParameters(Map variables) {
		super.defineParameters(variables);
		// the file parameters refer to the work file
		variables.put("FILEPATH", getWorkFile().getPath());
		variables.put("FILENAME", getWorkFile().getName());
		variables.put("FILEBASENAME", FileTools.getBaseName(getWorkFile()));
		variables.put("FILEEXTENSION", FileTools.getExtension(getWorkFile()));
		// and add process specific parameter
		variables.put("WORKFILEPATH", getWorkFile().getPath());
		variables.put("WORKFILENAME", getWorkFile().getName());
		variables.put("WORKFILEBASENAME", FileTools.getBaseName(getWorkFile()));
		variables
				.put("WORKFILEEXTENSION", FileTools.getExtension(getWorkFile()));
	}

	public boolean equalsInput(ULSPollingEvent e) {
		// Compares the sanitized names, so inputs "a/b" and "a\b" both become "a_b" before
		// trimPath and count as equal.
		return getFileName().equals(e.getFileName());
	}

	@Override
	public File getErrorDir() {
		return errorDir;
	}

	@Override
	public String getErrorFileName() {
		return errorFileName;
	}

	/**
	 * Return the event length as the length of the file. The result value is
	 * {@link File#length()} of the work file casted down to int. This method is
	 * not exactly correct for large files.
	 */
	public int getEventLength() {
		// Lengths above Integer.MAX_VALUE wrap around: a 3 GiB file (3221225472 bytes) yields
		// -1073741824.
		return (int) getWorkFile().length();
	}

	public String getFileName() {
		String fileName = getInputLabel();
		// Separators are replaced so the input label cannot add directory levels to the file name.
		fileName = fileName.replace('\\', '_');
		fileName = fileName.replace('/', '_');
		fileName = FileTools.trimPath(fileName);
		return fileName;
	}

	/**
	 * The actual input source associated with the event.
	 * 
	 * @return The actual input source associated with the event.
	 */
	public Object getInput() {
		return input;
	}

	public String getInputLabel() {
		// A null input gives the label "null".
		return String.valueOf(getInput());
	}

	public File getOutputDir() {
		return outputDir;
	}

	/**
	 * The File object associated with the final location of the processed
	 * event. Will be instantiated on-demand. If called after work has started,
	 * final name can't be influenced any more.
	 * 
	 * @return The file object associated with the final location of the
	 *         processed event.
	 * @throws IOException
	 *             Iff instantiating the File object goes wrong.
	 */
	public File getOutputFile() throws IOException {
		// A non-null result is cached; a null result is computed again on the next call.
		if (outputFile == null) {
			outputFile = createOutputFile();
		}
		return outputFile;
	}

	public String getOutputFileName() {
		return outputFileName;
	}

	public File getWorkFile() {
		return workFile;
	}

	public boolean isDeleteImmediately() {
		return deleteImmediately;
	}

	protected ULSPollingListener myEventSource() {
		return (ULSPollingListener) getEventSource();
	}

	public void setDeleteImmediately(boolean deleteImmediately) {
		this.deleteImmediately = deleteImmediately;
	}

	/**
	 * Specifically set the output file for this event. May be used by a derived
	 * event to influence the default behaviour. If this method is called
	 * <b>after</b> processing has started, no effect will be visible.
	 * 
	 * @param outputFile
	 */
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * Specifically set the work file for this event. May be used by a derived
	 * event to influence the default behaviour. If this method is called
	 * <b>before</b> processing has started, another file will be created.
	 * 
	 * @param newWorkFile
	 */
	protected void setWorkFile(File newWorkFile) {
		this.workFile = newWorkFile;
	}

	/**
	 * Transfer the input source to the temp location
	 */
	@Override
	protected void taskStartedOnce() throws IOException {
		// The work file must exist before super.taskStartedOnce() runs, since later steps read
		// from it.
		workFile = createWorkFile();
		super.taskStartedOnce();
	}

	/**
	 * Remove the event from the event source
	 */
	@Override
	protected void terminateDiscardedFinally() {
		super.terminateDiscardedFinally();
		// The listener drops this event from its active set after the superclass cleanup, on both
		// the discarded and the processed path.
		myEventSource().activeRemove(this);
	}

	/**
	 * Handle processing error. Moves work file attachments to the error file
	 * and writes the event data to it.
	 */
	@Override
	protected void terminateProcessedError() {
		// transfer to error location (if provided)
		File errorFile;
		try {
			// If the error file cannot be created, the failure is logged and nothing is moved or
			// written.
			errorFile = createErrorFile();
		} catch (IOException e) {
			// can't create error file. This is an error in the error handling
			Log.warn("error handling can't create error file", e);
			return;
		}
		if (errorFile != null) {
			List<Attachment> tempAttachments = AttachmentTools.getAttachments();
			try {
				// Moving the attachments and writing the event data fail independently; each
				// failure is only logged, so one does not skip the other.
				FileAttachmentTools.moveAttachments(getWorkFile(),
						tempAttachments, errorFile, isDeleteImmediately());
			} catch (IOException ex) {
				Log.warn("error handling move attachments failed", ex);
			}
			try {
				writeEvent(errorFile);
			} catch (IOException ignore) {
				Log.warn("error handling creating error file");
			}
		}
	}

	/**
	 * Remove the event from the event source
	 */
	@Override
	protected void terminateProcessedFinally() {
		super.terminateProcessedFinally();
		myEventSource().activeRemove(this);
	}

	/**
	 * Transfer the processed event to the final destination
	 */
	@Override
	protected void terminateProcessedSuccess() throws IOException {
		super.terminateProcessedSuccess();
		// try to get output file first. If we can not, or if there is
		// no output file, do nothing. That is part of the event
		// contract
		boolean tempDelete = isDeleteImmediately();
		// Takes the output file that was already created or set, or creates it now from the output
		// directory and file name.
		File outputFile = getOutputFile();
		List<Attachment> tempAttachments = AttachmentTools.getAttachments();
		if (outputFile != null) {
			FileAttachmentTools.moveAttachments(getWorkFile(), tempAttachments,
					outputFile, tempDelete);
		}
		// The work file is deleted only when deleteImmediately is set; a failed delete is only
		// logged.
		if (tempDelete) {
			File file = getWorkFile();
			if (file != null) {
				if (!file.delete()) {
					Log.warn("deleting '" + file.getPath() + "' failed");

				}
			}
		}
	}

	/**
	 * Writes the data of the input file to an outputstream.
	 */
	@Override
	protected void writeEvent(OutputStream os) throws IOException {
		InputStream is = createInputStream();
		try {
			// Copies the whole work file. Only the input is closed here; the caller's stream stays
			// open.
			is.transferTo(os);
		} finally {
			StreamTools.close(is);
		}
	}
}
