package de.obvara.tools.file;

/**
 * Matches text against a wildcard pattern: '*' stands for any sequence of characters (also
 * none), '?' for exactly one character, and every other character for itself (case sensitive).
 */
public class WildcardMatch {

	public WildcardMatch() {
	}

	/**
	 * True if the whole text matches pattern.
	 */
	public boolean match(String pattern, String text) {
		int p = 0;
		int t = 0;
		// where the last '*' was seen, and the text position it matched up to
		int star = -1;
		int starText = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				starText = t;
			} else if (star >= 0) {
				// let the last '*' take one more character
				p = star + 1;
				t = ++starText;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
