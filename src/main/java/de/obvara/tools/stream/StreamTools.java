package de.obvara.tools.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream helpers.
 */
public class StreamTools {

	/**
	 * Closes closeable, ignoring null and any IOException.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Copies all characters from reader to writer. Neither is closed.
	 */
	public static void copy(Reader reader, Writer writer) throws IOException {
		reader.transferTo(writer);
	}

	private StreamTools() {
	}
}
