/*
 * Static helpers for the templater: filtering name arrays and sets while keeping first-seen order,
 * counting repeated replacements, matching template metadata against char keys with a one-way case
 * rule, checking a name after a closing tag, and building strings in a buffer the caller supplies.
 * The three char arrays are built once in the static initializer, and callers pass such arrays as
 * keys to the matching helpers. Templater supplies replace and getMetadata, and Handled supplies
 * the priority that max compares.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;

abstract class TemplateUtils {
	
	/**
	 * Set once by the static block from the decoded chunks: keyChars from the third, openChars
	 * from the first and closeChars from the second.
	 */
	public static final char[] keyChars;
	public static final char[] openChars;
	public static final char[] closeChars;
	public static final String[] EMPTY_NAMES = {};
	public static final ArrayList<String> EMPTY_LIST = new ArrayList<String>(0);
	
	static {
		// packed chunks: each chunk is XOR-encoded, the char after a chunk holds the next chunk's length
		String[] str = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 5;
		int pos = -1;
		while (true) {
			// pos starts at -1 so the first chunk begins at 0; for each later chunk this step
			// moves past the length char.
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				// The XOR key cycles with the char's index inside its chunk, with period seven.
				switch (i % 7) {
					case 0:
						key = 47;
						break;
					case 1:
						key = 93;
						break;
					case 2:
						key = 5;
						break;
					case 3:
						key = 106;
						break;
					case 4:
						key = 33;
						break;
					case 5:
						key = 43;
						break;
					default:
						key = 94;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			str[count++] = new String(chars).intern();
			// pos now points at the char holding the next chunk's length; reaching the end of
			// packed ends the loop.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
			} else {
				break;
			}
		}
		keyChars = str[2].toCharArray();
        openChars = str[0].toCharArray();
        closeChars = str[1].toCharArray();
	}
	
	public static LinkedHashSet<String> toSet(String[] array) {
		LinkedHashSet<String> set = new LinkedHashSet<String>(array.length);
		for (String name : array) {
			set.add(name);
		}		
		return set;
	}
	
	public static String[] exclude(String[] names, String[] excluding) {
		// With nothing to exclude or nothing to filter, the input array itself is returned;
		// otherwise duplicates in names collapse to their first occurrence.
		if (excluding.length == 0 || names.length == 0) {
			return names;
		}
		LinkedHashSet<String> set = toSet(names);
		for (String name : excluding) {
			set.remove(name);
		}
		return set.toArray(EMPTY_NAMES);
	}
	
	public static String[] excludeNames(LinkedHashSet<String> names, String[] included, String[] excluded) {
		// The caller's set is never changed: with both lists empty it is only turned into an
		// array, otherwise a copy is filtered.
		if (included.length == 0 && excluded.length == 0) {
			return names.toArray(EMPTY_NAMES);
		}
		LinkedHashSet<String> set = new LinkedHashSet<String>(names);
		for (String name : included) {
			set.remove(name);
		}
		for (String name : excluded) {
			set.remove(name);
		}
		return set.toArray(EMPTY_NAMES);
	}
	
	public static int replaceCount(Templater template, String name, Object value) {
		int c = 0;
		// replace is called until it returns false, so three true results give c = 3 after four
		// calls.
		while (template.replace(name, value)) {
			c++;
		}
		return c;
	}

	private static boolean hasMetadataMatch(Templater template, String name, char[] key) {
		String[] metas = template.getMetadata(name, true);
		// A name without a metadata array counts as no match.
		if (metas == null) return false;
		for (int i=0; i<metas.length; i++) {
			String meta = metas[i];
			if (equalsIgnoreCaseChars(meta, key)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops at the first handler name whose metadata matches key; an empty array gives false.
	 */
	public static boolean hasAnyMatch(Templater template, String[] handlers, char[] key) {
		for (String name : handlers) {
			if (hasMetadataMatch(template, name, key)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasAnyMatchInSet(Templater template, LinkedHashSet<String> handlers, char[] key) {
		for (String name : handlers) {
			if (hasMetadataMatch(template, name, key)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean equalsIgnoreCaseChars(String str, char[] chars) {
		if (str.length() != chars.length) return false;
		for (int i=0; i<chars.length; i++) {
			char ch = str.charAt(i);
			char ch2 = chars[i];
			// A char of str also matches if adding 32 gives the expected char, so 'T' in str
			// matches 't' in chars, but 't' does not match 'T'.
			if (ch == ch2 || ch < 'A' || ch + 32 == ch2) { // characters below 'A' are not compared
				// ok
			} else {
				return false;
			}
		}
		return true;
	}
	
	public static boolean startsWithChars(String str, char[] chars) {
		// str must be strictly longer than chars, so an exact-length match returns false.
		if (str.length() <= chars.length) return false;
		for (int i=0; i<chars.length; i++) {
			char ch = str.charAt(i);
			char ch2 = chars[i];
			if (ch == ch2 || ch < 'A' || ch + 32 == ch2) { // characters below 'A' are not compared
				// ok
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The first closeTag.length() chars of after are skipped unchecked; name must follow exactly,
	 * then after ends or close1/close2 follows with at least one more char. With a closeTag of
	 * length 2 and name "if", "</if" passes, "</if>" with close1 '>' fails because nothing
	 * follows, and "</if>x" passes.
	 */
	public static boolean isNameAt(final String after, final String closeTag, final String name, char close1, char close2) {
		final int index = closeTag.length();
		final int min = index + name.length();
		if (after.length() < min) {
			return false;
		}
		if (after.length() == min ||
				(after.charAt(min)==close1 || after.charAt(min)==close2) && after.length()>min+1) {
			// ends ok
		} else {
			return false;
		}
		for (int i=0; i<name.length(); i++) {
			if (after.charAt(index + i) == name.charAt(i)) {
				// ok
			} else {
				return false;
			}
		}
		return true;
	}
	
	//NOTE: Unsafe
	public static String appendChar(String str, char ch, char[] reusable) {
		// reusable must hold at least str.length() + 1 chars; only that used prefix goes into the
		// result, so the buffer can be reused.
		for (int i=0; i<str.length(); i++) {
			reusable[i] = str.charAt(i);
		}
		reusable[str.length()] = ch;
		return new String(reusable, 0, str.length() + 1);
	}
	
	//NOTE: Unsafe
	public static String concat(String pre, String post, char[] reusable) {
		// reusable must hold pre.length() + post.length() chars, with post written right after
		// pre.
		for (int i=0; i<pre.length(); i++) {
			reusable[i] = pre.charAt(i);
		}
		for (int i=0; i<post.length(); i++) {
			reusable[pre.length() + i] = post.charAt(i);
		}
		return new String(reusable, 0, pre.length() + post.length());
	}
	
	public static Handled max(Handled h1, Handled h2) {
		// On equal priority h2 is returned.
		if (h1.priority > h2.priority) return h1;
		return h2;
	}
}
