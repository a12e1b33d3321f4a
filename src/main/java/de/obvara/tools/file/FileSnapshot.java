package de.obvara.tools.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The size and modification time of a file, taken to tell whether the file is still being
 * written.
 */
public class FileSnapshot {

	private final File file;

	private long length;

	private long lastModified;

	public FileSnapshot(File file) {
		this.file = file;
		this.length = file.length();
		this.lastModified = file.lastModified();
	}

	public File getFile() {
		return file;
	}

	/**
	 * True if the file exists and can be opened for reading.
	 */
	public boolean isAvailable() {
		if (!file.isFile()) {
			return false;
		}
		try {
			new FileInputStream(file).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True if size or modification time differ from the snapshot. The snapshot is then taken
	 * again, so the next call compares with the current state.
	 */
	public boolean isChanged() {
		long currentLength = file.length();
		long currentLastModified = file.lastModified();
		if (currentLength == length && currentLastModified == lastModified) {
			return false;
		}
		length = currentLength;
		lastModified = currentLastModified;
		return true;
	}

	/**
	 * True if the file no longer exists.
	 */
	public boolean isLost() {
		return !file.exists();
	}
}
