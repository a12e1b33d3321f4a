package de.obvara.fsm.kernel;

import de.obvara.uls.container.ULSServletContext;
import de.obvara.uls.http.HttpRequestHeader;
import de.obvara.uls.http.HttpServletRequest;
import de.obvara.uls.kernel.ULSEvent;

import java.io.IOException;

/**
 * A (sub)class of {@link HttpServletRequest} that is used to adopt the
 * {@link HttpServletRequest} to the processing of a {@link FSMFileFoundEvent}.
 * Its general use is to hand the request over to a servlet for processing.
 */
public class FSMServletRequest extends HttpServletRequest {

	public static final String ATTRIBUTE_WORKFILE = "de.obvara.fsm.workfile"; //$NON-NLS-1$

	/**
	 * Create a request for the {@link ULSEvent}.
	 * 
	 * @param event
	 *            The {@link ULSEvent} to be processed.
	 * 
	 */
	public FSMServletRequest(ULSEvent event) {
		super(event);
	}

	/**
	 * @return The name used to resolve archive files in responses.
	 */
	public String getArchiveFileName() {
		// For example, an input file "scan.pdf" gives "scan.pdf.archive".
		return getEvent().getInputFile().getName() + ".archive"; //$NON-NLS-1$
	}

	@Override
	public FSMFileFoundEvent getEvent() {
		return (FSMFileFoundEvent) super.getEvent();
	}

	public String getRequestedSessionId() {
		return getEvent().getRequestedSessionId();
	}

	@Override
	public void prepare() throws IOException {
		super.prepare();
		// The master file of the group is published under two attribute names, so servlets reading
		// either name see the same file.
		setAttribute("de.obvara.servlet.request.file", getEvent().getFileGroup().getMaster()); //$NON-NLS-1$
		setAttribute(ATTRIBUTE_WORKFILE, getEvent().getFileGroup().getMaster());
	}

	protected HttpRequestHeader prepareHeaderInformation() throws IOException {
		HttpRequestHeader header = new HttpRequestHeader();
		header.setMethod("POST"); //$NON-NLS-1$
		String uri = getEvent().createURI();
		header.setRequestURL("file://" + uri); //$NON-NLS-1$
		header.setVersion("HTTP/1.0"); //$NON-NLS-1$
		header.putIntHeader("content-length", getEvent().getEventLength()); //$NON-NLS-1$
		return header;
	}

	@Override
	protected void setServletContext(ULSServletContext servletContext) {
		super.setServletContext(servletContext);
	}

}
