/*
 * Formats code points and int arrays as readable text for debug output. Printable ASCII is shown
 * as is, the form feed, carriage return, newline and tab characters as backslash escapes, and any
 * other value as a backslash followed by its decimal number.
 */
package fa;

import regex.ASCII;

public class Print {

	public static String toChar(int i) {
		if (ASCII.isPrint(i)) {
			return "" + (char) i;
		} else {
			if (i == '\f') {
				return "\\f";
			} else if (i == '\r') {
				return "\\r";
			} else if (i == '\n') {
				return "\\n";
			} else if (i == '\t') {
				return "\\t";
			} else {
				// For example, 0 gives "\0" and 27 gives "\27".
				return "\\" + i;
			}
		}
	}

	public static String toCharArray(int[] array) {
		String s = "";
		for (int i : array) {
			s += toChar(i);
		}
		return s;
	}

	public static String toCharArray(String str) {
		String s = "";
		for (int i = 0; i < str.length(); i++) {
			s += toChar(str.charAt(i));
		}
		return s;
	}

	public static String toCharSet(int[] array) {
		IntSet set = new IntSet();
		for (int i : array) {
			set.add(i);
		}
		return set.toString();
	}

	public static String toIntArray(int[] array) {
		String s;

		s = "[";
		for (int i : array) {
			// A comma goes before every element except the first, so {1,2} gives "[1,2]".
			if (s.length() > 1)
				s += ",";
			s += i;
		}
		return s + "]";
	}
}
