package de.obvara.uls.kernel;

import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.concurrent.AbstractFutureTask;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TemplateEvaluator;
import de.obvara.tools.file.FileAttachmentTools;
import de.obvara.tools.file.FileTools;
import de.obvara.tools.functor.Args;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An event runs as a future task. taskStarted prepares a request/response pair, compute hands the
 * event to its source, and taskFailed/taskFinally handle termination. A retry runs taskStarted
 * again with fresh objects.
 */
public abstract class ULSEvent extends AbstractFutureTask {
	final static private Logger Log = LoggerFactory.getLogger(ULSEvent.class);

	final private ULSListener eventSource;

	private boolean initialized = false;

	private String remoteAddr = "0.0.0.0";

	private String remoteHost = "0.0.0.0";

	private ULSRequest request = null;

	private IStringEvaluator expressionEvaluator;

	private ULSResponse response = null;

	private String serverName = "";

	private int serverPort = 0;

	/**
	 * Counts from 1; willRetry increments it before the source is asked to retry.
	 */
	private int attempt = 1;

	private int status = 200;

	protected ULSEvent(ULSListener eventSource) {
		super();
		this.eventSource = eventSource;
	}

	@Override
	protected Object compute() throws Exception {
		if (isHandleEventOk()) {
			getEventSource().handleEvent(this);
		}
		return null;
	}

	protected IStringEvaluator createExpressionEvaluator() {
		return new ULSEventResolver(this);
	}

	public File createFile(File root, String filename) throws IOException {
		// The filename is a template evaluated with "event" bound to this event. If evaluation
		// throws, the raw filename is used. The result is trimmed and resolved under root, and
		// missing parent directories are created.
		IStringEvaluator evaluator = TemplateEvaluator.get(Mode.UNTRUSTED);
		Args args = Args.create();
		args.put("event", getExpressionEvaluator());
		String tempName;
		try {
			tempName = (String) evaluator.evaluate(filename, args);
		} catch (Exception ee) {
			tempName = filename;
		}
		tempName = FileTools.trimPath(tempName);
		File tempFile = FileTools.resolvePath(root, tempName);
		File parentFile = tempFile.getParentFile();
		if (parentFile != null) {
			FileTools.checkDirectory(parentFile, true, true, true);
		}
		Log.debug("{} created file '{}'", getLabel(), tempFile.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
		return tempFile;
	}

	protected abstract InputStream createInputStream() throws IOException;

	protected abstract ULSRequest createRequest();

	protected abstract ULSResponse createResponse();

	protected void defineParameters(Map variables) {
		variables.put("mayRetry", mayRetry());
	}

	/**
	 * Runs only the discard hook and the common cleanup; no processed or deferred termination
	 * takes place.
	 */
	public final void discard() {
		try {
			terminateDiscardedFinally();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event termination after processing failed", getLabel(),
					e);
		}
		try {
			terminateFinallyFinally();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event cleanup failed", getLabel(), e);
		}
	}

	public int getAttempt() {
		return attempt;
	}

	public File getErrorDir() {
		return null;
	}

	public String getErrorFileName() {
		return "${counters.uls-error}.error";
	}

	public String getErrorFileNameCollision() {
		return null;
	}

	protected ULSListener getEventSource() {
		return eventSource;
	}

	public IStringEvaluator getExpressionEvaluator() {
		if (expressionEvaluator == null) {
			expressionEvaluator = createExpressionEvaluator();
		}
		return expressionEvaluator;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public ULSRequest getRequest() {
		if (request == null) {
			request = createRequest();
		}
		return request;
	}

	public ULSResponse getResponse() {
		if (response == null) {
			response = createResponse();
		}
		return response;
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @return The status code for this event.
	 */
	public int getStatus() {
		return status;
	}

	public String getURIPrefix() {
		return getEventSource().getUriPrefix();
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isChanged() {
		return false;
	}

	protected boolean isDeleteAttachments() {
		return true;
	}

	/**
	 * If false, the event is not passed to the event source for handling.
	 * <code>true</code> by default.
	 * 
	 * @return <code>true</code> if the event source should handle the event.
	 */
	protected boolean isHandleEventOk() {
		return true;
	}

	public boolean isLost() {
		return false;
	}

	/**
	 * The event has to be retried if the status is 503 (service unavailable)
	 * and more attempts are allowed.
	 * 
	 * @return <code>true</code> if the event should be retried.
	 */
	public boolean isRetry() {
		if (getStatus() != 503) {
			return false;
		}
		return mayRetry();
	}

	protected boolean isTerminateCancelled() {
		return isCancelled();
	}

	/**
	 * If true, termination is deferred: {@link #terminateFinallyRegister()} is
	 * called instead of {@link #terminateFinallyProcessed()} and
	 * {@link #terminateDeferred()} has to be called later for cleanup.
	 * 
	 * @return <code>true</code> if termination is deferred.
	 */
	protected boolean isTerminateDeferred() {
		return false;
	}

	protected boolean isTerminateError() {
		return isFailed();
	}

	/**
	 * A retry count of -1 means unlimited. Otherwise attempts = retries + 1; with retryCount 2,
	 * attempts 1 and 2 may retry and attempt 3 may not.
	 */
	protected boolean mayRetry() {
		int maxRetries = getEventSource().getRetryCount();
		if (maxRetries == -1) {
			return true;
		}
		int maxAttempts = maxRetries + 1;
		return getAttempt() < maxAttempts;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	public void setRemoteAddr(String newRemoteAddr) {
		this.remoteAddr = newRemoteAddr;
	}

	public void setRemoteHost(String newRemoteHost) {
		this.remoteHost = newRemoteHost;
	}

	public void setServerName(String newServerName) {
		this.serverName = newServerName;
	}

	public void setServerPort(int newServerPort) {
		this.serverPort = newServerPort;
	}

	/**
	 * Set the status for the current request/response.
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	protected void taskFailed() {
		super.taskFailed();
		// Cancellation also arrives through taskFailed and is routed to its own hook.
		if (isCancelled()) {
			terminateCancelled();
		} else {
			terminateFailed();
		}
	}

	@Override
	protected void taskFinally() {
		super.taskFinally();
		// A retry skips termination processing, but terminateFinallyFinally still runs. It
		// releases this attempt's request, response and attachments; taskStartedAlways builds new
		// ones.
		if (isRetry()) {
			willRetry();
			getEventSource().taskRetry(this);
		} else {
			terminateFinallyPrepare();
			if (isTerminateDeferred()) {
				terminateFinallyRegister();
			} else {
				terminateFinallyProcessed();
			}
		}
		try {
			terminateFinallyFinally();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event cleanup failed", getLabel(), e);
		}
	}

	@Override
	protected void taskStarted() throws Exception {
		super.taskStarted();
		// taskStartedOnce runs only on the first attempt, taskStartedAlways on every attempt
		// including retries.
		if (initialized) {
			taskStartedAlways();
			return;
		}
		initialized = true;
		taskStartedOnce();
		taskStartedAlways();
	}

	protected void taskStartedAlways() throws IOException {
		// Resetting status and nulling the fields makes getRequest/getResponse create fresh
		// objects for this attempt. Otherwise a 503 from the previous attempt would carry over.
		status = 200;
		request = null;
		response = null;
		ULSRequest request = getRequest();
		request.prepare();
		ULSResponse response = getResponse();
		response.prepare();
		request.setResponse(response);
		response.setRequest(request);
		// Opens the attachment scope that terminateFinallyFinally closes and
		// terminateProcessedFinally cleans up.
		AttachmentTools.attach();
	}

	protected void taskStartedOnce() throws IOException {
	}

	protected void terminateCancelled() {
	}

	/**
	 * The event was handled using deferred processing.
	 */
	public final void terminateDeferred() {
		Log.info("{} event termination", getLabel()); //$NON-NLS-1$
		try {
			terminateDeferredInit();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event deferred termination failed", getLabel(), e); //$NON-NLS-1$
		}
		// Same order as terminateFinallyProcessed: init, then the error, success or cancel hook,
		// then finally, each isolated from the others' failures.
		if (isTerminateError()) {
			try {
				terminateDeferredError();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event deferred termination failed", getLabel(), e); //$NON-NLS-1$
			}
		} else if (isComputed()) {
			try {
				terminateDeferredSuccess();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event deferred termination failed", getLabel(), e); //$NON-NLS-1$
			}
		} else if (isTerminateCancelled()) {
			try {
				terminateDeferredCancelled();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event deferred termination failed", getLabel(), e); //$NON-NLS-1$
			}
		}
		try {
			terminateDeferredFinally();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event deferred termination failed", getLabel(), e); //$NON-NLS-1$
		}
	}

	protected void terminateDeferredCancelled() throws IOException {
		terminateProcessedCancelled();
	}

	protected void terminateDeferredError() throws IOException {
		terminateProcessedError();
	}

	protected void terminateDeferredFinally() {
		terminateProcessedFinally();
	}

	protected void terminateDeferredInit() {
		terminateProcessedInit();
	}

	protected void terminateDeferredSuccess() throws IOException {
		terminateProcessedSuccess();
	}

	protected void terminateDiscardedFinally() {
	}

	protected void terminateFailed() {
		// Uses the fields rather than the getters, so a failure before start does not create a
		// request or response just to report the error.
		if (response != null) {
			response.handleError(getException());
		}
		if (request != null) {
			request.handleError(getException());
		}

		Log.warn("{} failed ({})", //$NON-NLS-1$
				getLabel(), ExceptionTools.getMessage(getException()),
				getException());
		getEventSource().handleError(this, getException());
	}

	protected void terminateFinallyFinally() {
		// Termination errors are swallowed, so detach always runs and the attachment scope is
		// closed even if request or response cleanup throws.
		if (response != null) {
			try {
				response.terminate();
			} catch (Exception e) {
			}
		}
		if (request != null) {
			try {
				request.terminate();
			} catch (Exception e) {
			}
		}
		AttachmentTools.detach();
	}

	protected void terminateFinallyPrepare() {
	}

	/**
	 * The event was handled. Perform post processing of the event in a
	 * synchronous way.
	 */
	public final void terminateFinallyProcessed() {
		// Error takes precedence over success; a task that neither failed nor computed is logged
		// as cancel.
		String state = isTerminateError() ? "error" : isComputed() ? "success"
				: "cancel";
		Log.info("{} event termination ({})", getLabel(), state); //$NON-NLS-1$
		try {
			terminateProcessedInit();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event termination failed", getLabel(), e); //$NON-NLS-1$
		}
		// Each hook has its own try, so a failing init or outcome hook never skips
		// terminateProcessedFinally, which deletes attachments.
		if (isTerminateError()) {
			try {
				terminateProcessedError();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event termination failed", getLabel(), e); //$NON-NLS-1$
			}
		} else if (isComputed()) {
			try {
				terminateProcessedSuccess();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event termination failed", getLabel(), e); //$NON-NLS-1$
			}
		} else if (isTerminateCancelled()) {
			try {
				terminateProcessedCancelled();
			} catch (Exception e) {
				// log it but do not propagate
				Log.warn("{} event termination failed", getLabel(), e); //$NON-NLS-1$
			}
		}
		try {
			terminateProcessedFinally();
		} catch (Exception e) {
			// log it but do not propagate
			Log.warn("{} event termination failed", getLabel(), e); //$NON-NLS-1$
		}
	}

	protected void terminateFinallyRegister() {
	}

	protected void terminateProcessedCancelled() throws IOException {
	}

	protected void terminateProcessedError() throws IOException {
	}

	protected void terminateProcessedFinally() {
		if (isDeleteAttachments()) {
			List<Attachment> tempAttachments = AttachmentTools.getAttachments();
			FileAttachmentTools.deleteAttachments(tempAttachments);
		}
	}

	protected void terminateProcessedInit() {
	}

	protected void terminateProcessedSuccess() throws IOException {
	}

	protected void willRetry() {
		attempt++;
	}

	/**
	 * Write the encoded event to <code>file</code>. Write failures are logged
	 * and not propagated.
	 */
	protected void writeEvent(File file) throws FileNotFoundException {
		Log.info("{} write file '{}' ...", getLabel(), file); //$NON-NLS-1$
		// Failure to open the file is caught here as well, since FileNotFoundException is an
		// IOException. The stream is closed even when writing fails.
		try (OutputStream os = new FileOutputStream(file);) {
			writeEvent(os);
			Log.trace("{} write file '{}' finished", getLabel(), file); //$NON-NLS-1$
		} catch (IOException ex) {
			// log message but do not stop processing
			Log.warn("{} write file '{}' failed", getLabel(), file, ex); //$NON-NLS-1$
		}
	}

	abstract protected void writeEvent(OutputStream os) throws IOException;

}
