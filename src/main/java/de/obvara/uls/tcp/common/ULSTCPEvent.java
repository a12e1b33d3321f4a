/*
 * Wraps an accepted socket connection as a kernel event whose input is read from the connection
 * and, when tracing is on, copied into a temporary trace file as it is read. The trace file exists
 * only after createInputStream ran with tracing on, and writeEvent replays nothing without it;
 * final termination stops the connection.
 */
package de.obvara.uls.tcp.common;

import de.obvara.tools.file.FileTools;
import de.obvara.tools.stream.LogInputStream;
import de.obvara.uls.kernel.ULSEvent;
import de.obvara.uls.kernel.ULSListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handling of an open tcp connection.
 */
public abstract class ULSTCPEvent extends ULSEvent {

	private static int TCPTerminationDelay = -1;

	private SocketConnection connection;

	private boolean traceInput = false;

	private File traceFile;

	public ULSTCPEvent(ULSListener eventSource, SocketConnection c) {
		super(eventSource);
		setConnection(c);
	}

	@Override
	protected InputStream createInputStream() throws IOException {
		// The flag must be set before the input stream is created, because a later change has no
		// effect on this event.
		if (isTraceInput()) {
			traceFile = FileTools.createTempFile("tcp_trace_.dat");
			OutputStream traceStream = new FileOutputStream(traceFile);
			return new LogInputStream(getConnection().getInput(), traceStream);
		}
		return getConnection().getInput();
	}

	public SocketConnection getConnection() {
		return connection;
	}

	public int getEventLength() {
		return -1;
	}

	@Override
	public String getRemoteAddr() {
		return getConnection().getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return getConnection().getRemoteAddr();
	}

	public String getRemoteUser() {
		return getConnection().getRemoteAddr();
	}

	public boolean isTraceInput() {
		return traceInput;
	}

	private void setConnection(SocketConnection connection) {
		this.connection = connection;
	}

	public void setTraceInput(boolean traceInput) {
		this.traceInput = traceInput;
	}

	@Override
	protected void terminateFinallyFinally() {
		super.terminateFinallyFinally();
		getConnection().stop();
	}

	/**
	 * Copies only the bytes the trace file holds at call time, which are the bytes read from the
	 * connection so far.
	 */
	@Override
	protected void writeEvent(OutputStream os) throws IOException {
		// only traced input is written back
		if (traceFile != null) {
			try (InputStream is = new FileInputStream(traceFile)) {
				is.transferTo(os);
			}
		}
	}
}
