package de.obvara.tools.file;

public class PathTools {

	/**
	 * path without trailing '/' or '\' ("a/b/" gives "a/b"); null stays null.
	 */
	public static String withoutTrailingSeparator(String path) {
		if (path == null) {
			return null;
		}
		int end = path.length();
		while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) {
			end--;
		}
		return path.substring(0, end);
	}

	private PathTools() {
	}
}
