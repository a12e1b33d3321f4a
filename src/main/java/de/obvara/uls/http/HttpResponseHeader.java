package de.obvara.uls.http;

import java.io.PrintWriter;
import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * Holds the header of an HTTP response: the status, the HTTP version and the
 * header fields.
 */
public class HttpResponseHeader extends HttpHeader {

	private int status = 200;

	private String statusMsg = getStatusMessage(200);

	public HttpResponseHeader() {
		super();
	}

	/**
	 * The standard reason phrase of a status code, null for an unknown code.
	 */
	public static String getStatusMessage(int status) {
		return EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH);
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	/**
	 * Clears the fields and sets the status back to 200.
	 */
	@Override
	public void reset() {
		super.reset();
		setStatus(200);
		setStatusMsg(getStatusMessage(200));
	}

	@Override
	public void sendHeader(PrintWriter writer) {
		writer.print(getVersion());
		writer.print(" ");
		writer.print(getStatus());
		writer.print(" ");
		if (getStatusMsg() != null) {
			writer.print(getStatusMsg());
		}
		writer.print("\r\n");
		super.sendHeader(writer);
	}

	public void setStatus(int newStatus) {
		status = newStatus;
	}

	public void setStatusMsg(String newStatusMsg) {
		statusMsg = newStatusMsg;
	}

}
