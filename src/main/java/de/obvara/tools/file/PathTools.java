package de.obvara.tools.file;

public class PathTools {

	/**
	 * @return name appended to path with a "/" between them ("a/" and "b" give "a/b"); name
	 *         alone if path is null
	 */
	public static String join(String path, String name) {
		if (path == null) {
			return name;
		}
		return withoutTrailingSeparator(path) + "/" + name; //$NON-NLS-1$
	}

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
