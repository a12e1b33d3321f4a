package de.obvara.tools.file;

import java.io.File;

public class FileTools {

	/**
	 * path resolved against base: an empty path gives base, an absolute path is taken as it is.
	 */
	public static File resolvePath(File base, String path) {
		if (path == null || path.isEmpty()) {
			return base;
		}
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(base, path);
	}

	private FileTools() {
	}
}
