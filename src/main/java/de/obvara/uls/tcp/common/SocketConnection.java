package de.obvara.uls.tcp.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One accepted connection. It stays open until {@link #stop()}, which the event handling it calls
 * when done.
 */
public class SocketConnection {

	private final Socket socket;

	public SocketConnection(Socket socket) {
		super();
		this.socket = socket;
	}

	public InputStream getInput() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutput() throws IOException {
		return socket.getOutputStream();
	}

	public String getRemoteAddr() {
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * Close the connection.
	 */
	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// ignore in cleanup
		}
	}
}
