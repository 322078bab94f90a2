/*
 * Static helpers shared by the tag plugins: removing tag names while keeping their order through a
 * LinkedHashSet, probing a templater's tag metadata for a keyword, matching tags against lowercase
 * char-array tokens while also accepting uppercase letters, building strings inside
 * caller-supplied char buffers, and picking the stronger of two Handled results. The keyword
 * arrays below are lowercase tokens, as the matchers expect. The class is abstract and holds no
 * state other than these shared constants.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;

abstract class TemplaterUtil {

    /**
     * This zero-length array is passed to toArray so that toArray allocates a result of exactly
     * the right size and type.
     */
    public static final String[] EMPTY_STRINGS = new String[0];
    public static final ArrayList<String> EMPTY_LIST = new ArrayList<>(0);
    public static final char[] CLONE_CHARS = "clone".toCharArray();
    public static final char[] TABLE_CHARS = "table".toCharArray();
    public static final char[] FIXED_CHARS = "fixed".toCharArray();


    /**
     * The order follows first appearance, and duplicate entries in the input collapse to one.
     */
    public static LinkedHashSet<String> toSet(String[] strings) {
        final var set = new LinkedHashSet<String>(strings.length);
        for (final var s : strings) {
            set.add(s);
        }
        return set;
    }


    /**
     * When either array is empty, the input array itself is returned, not a copy. Otherwise the
     * result is also deduplicated: {"a","b","a","c"} minus {"b"} gives {"a","c"}.
     */
    public static String[] exclude(String[] strings, String[] exclude) {
        if (exclude.length == 0 || strings.length == 0) {
            return strings;
        }
        final var set = toSet(strings);
        for (final var s : exclude) {
            set.remove(s);
        }
        return set.toArray(EMPTY_STRINGS);
    }


    /**
     * Works on a copy, so the caller's set is never modified. A new array is returned even when
     * nothing is excluded.
     */
    public static String[] excludeAll(LinkedHashSet<String> strings, String[] exclude, String[] exclude2) {
        if (exclude.length == 0 && exclude2.length == 0) {
            return strings.toArray(EMPTY_STRINGS);
        }
        final var set = new LinkedHashSet<String>(strings);
        for (final var s : exclude) {
            set.remove(s);
        }
        for (final var s : exclude2) {
            set.remove(s);
        }
        return set.toArray(EMPTY_STRINGS);
    }


    /**
     * Calls replace until it reports false and returns how many replacements succeeded, or 0 if
     * the tag was absent.
     */
    public static int repeatReplace(Templater templater, String tag, Object value) {
        int n = 0;
        while (templater.replace(tag, value)) {
            n++;
        }
        return n;
    }


    /**
     * A null metadata array counts as no match. Otherwise one entry equal to the token under
     * matchesIgnoreCase is enough.
     */
    private static boolean hasMetadata(Templater templater, String tag, char[] prefix) {
        String[] meta;
        if ((meta = templater.getMetadata(tag, true)) == null) {
            return false;
        }
        for (var i = 0; i < meta.length; i++) {
            if (matchesIgnoreCase(meta[i], prefix)) {
                return true;
            }
        }
        return false;
    }


    public static boolean hasAnyMetadata(Templater templater, String[] tags, char[] prefix) {
        for (var tag : tags) {
            if (hasMetadata(templater, tag, prefix)) {
                return true;
            }
        }
        return false;
    }


    public static boolean hasAnyMetadataSet(Templater templater, LinkedHashSet<String> tags, char[] prefix) {
        for (var t : tags) {
            if (hasMetadata(templater, t, prefix)) {
                return true;
            }
        }
        return false;
    }


    // characters below 'A' are not compared
    public static boolean matchesIgnoreCase(String tag, char[] prefix) {
        // The prefix is expected in lowercase, and an uppercase tag letter matches when adding 32
        // gives the prefix letter: 'H' (72) + 32 = 104 = 'h', so "HIDE" matches "hide". The
        // lengths must be equal, so this is a whole-token match.
        if (tag.length() != prefix.length) {
            return false;
        }
        for (var i = 0; i < prefix.length; i++) {
            final var c0 = tag.charAt(i);
            final var c1 = prefix[i];
            if (c0 != c1) {
                if (c0 >= 'A') {
                    if (c0 + 32 != c1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    public static boolean startsWithIgnoreCase(String tag, char[] prefix) {
        // The tag must be strictly longer than the prefix, so it carries at least one character
        // after it: "format(" alone fails, while "format(x)" passes. Letters are compared as in
        // matchesIgnoreCase.
        if (tag.length() <= prefix.length) {
            return false;
        }
        for (var i = 0; i < prefix.length; i++) {
            final var c0 = tag.charAt(i);
            final var c1 = prefix[i];
            if (c0 != c1) {
                if (c0 >= 'A') {
                    if (c0 + 32 != c1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    public static boolean matchesAtSeparator(String tag, String prefix, String suffix, char sep0, char sep1) {
        // The tag must be exactly prefix plus suffix long, or longer with sep0 or sep1 right after
        // and at least one more character. Only the suffix characters at offset prefixLen are
        // compared. With prefix "a", suffix "bc" and separator '.', "abc.d" matches, but "abc."
        // and "abcd" do not.
        final var prefixLen = prefix.length();
        final var len = prefixLen + suffix.length();

        if (tag.length() < len) {
            return false;
        }
        if (tag.length() != len && ((tag.charAt(len) != sep0 && tag.charAt(len) != sep1) || tag.length() <= len + 1)) {
            return false;
        }
        for (var i = 0; i < suffix.length(); i++) {
            if (tag.charAt(prefixLen + i) != suffix.charAt(i)) {
                return false;
            }
        }
        return true;
    }


    public static String appendChar(String tag, char c, char[] cache) {
        // cache must hold at least tag.length() + 1 chars. The String constructor copies the
        // chars, so the buffer can be reused afterwards.
        for (var i = 0; i < tag.length(); i++) {
            cache[i] = tag.charAt(i);
        }
        cache[tag.length()] = c;
        return new String(cache, 0, tag.length() + 1);
    }


    public static String concatInto(String s1, String s2, char[] dest) {
        // dest must have room for both strings, and s2 is written directly after s1.
        for (var i = 0; i < s1.length(); i++) {
            dest[i] = s1.charAt(i);
        }
        for (var i = 0; i < s2.length(); i++) {
            dest[i + s1.length()] = s2.charAt(i);
        }
        return new String(dest, 0, s1.length() + s2.length());
    }


    public static Handled higherPriority(Handled h0, Handled h1) {
        // Ties go to h1.
        return (h0.code > h1.code) ? h0 : h1;
    }
}
