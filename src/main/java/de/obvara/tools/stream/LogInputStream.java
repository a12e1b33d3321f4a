package de.obvara.tools.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that copies every byte read from its source to a log stream. Closing it closes
 * both.
 */
public class LogInputStream extends FilterInputStream {

	private final OutputStream log;

	public LogInputStream(InputStream source, OutputStream log) {
		super(source);
		this.log = log;
	}

	@Override
	public void close() throws IOException {
		try {
			log.close();
		} finally {
			super.close();
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			log.write(b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			log.write(b, off, count);
		}
		return count;
	}
}
