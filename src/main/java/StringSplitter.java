/*
 * Splits a string on one character into a Vector of substrings, keeping empty fields: "a,,b" gives
 * "a", "", "b", and "a," gives "a", "". A null or all-whitespace input gives null rather than an
 * empty vector.
 */
import java.util.Vector;

public final class StringSplitter {

	public static Vector split(String str, char c) {
		if (str == null || str.trim().length() == 0)
			return null;
		Vector arr = new Vector(5);
		int begin = 0;
		for (int next; (next = str.indexOf(c, begin)) != -1; begin = next + 1) {
			arr.addElement(str.substring(begin, next));
		}
		arr.addElement(str.substring(begin, str.length()));
		if (arr.size() == 1 && arr.elementAt(0).toString().length() == 0)
			return null;
		return arr;
	}
}
