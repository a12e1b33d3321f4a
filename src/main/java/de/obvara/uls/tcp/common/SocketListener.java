package de.obvara.uls.tcp.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on one port, on a thread of its own, and passes each to
 * {@link #handleConnection(SocketConnection)}. A failure of the accept loop ends it and goes to
 * {@link #handleException(Exception)}, unless the listener was stopped.
 */
public abstract class SocketListener implements Runnable {

	/**
	 * Held while blocked in accept; see {@link #stop()}.
	 */
	private final Object acceptLock = new Object();

	private int port;

	private volatile ServerSocket serverSocket;

	private volatile boolean stopped = false;

	public SocketListener(int port) {
		super();
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Handle an accepted connection; the receiver owns it from now on.
	 */
	public abstract void handleConnection(SocketConnection c);

	public abstract void handleException(Exception e);

	@Override
	public void run() {
		while (!stopped) {
			try {
				Socket socket;
				synchronized (acceptLock) {
					socket = serverSocket.accept();
				}
				handleConnection(new SocketConnection(socket));
			} catch (Exception e) {
				// closing the server socket in stop() ends accept with an exception
				if (!stopped) {
					handleException(e);
				}
				return;
			}
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Bind the port and start accepting.
	 * 
	 * @throws java.net.BindException
	 *             when the port is in use
	 * @throws IllegalArgumentException
	 *             when the port is out of range
	 */
	public void start() throws IOException {
		serverSocket = new ServerSocket(port);
		// port 0 binds any free port
		port = serverSocket.getLocalPort();
		stopped = false;
		Thread thread = new Thread(this, "SocketListener-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		stopped = true;
		ServerSocket s = serverSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore in cleanup
			}
			// the port stays bound until a thread blocked in accept has returned from it, so wait
			// for that; a restart on the same port would fail otherwise
			synchronized (acceptLock) {
			}
		}
	}
}
