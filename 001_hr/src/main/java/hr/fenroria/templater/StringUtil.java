/*
 * Static helpers for templating: set-based removal from string arrays, repeated replacement
 * through a Templater, metadata lookups compared against char arrays, and building strings in a
 * caller-supplied char buffer. The static initializer decodes three char-array constants from one
 * packed string.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;

abstract class StringUtil {
    public static final String[] EMPTY_STRINGS;
    public static final ArrayList<String> EMPTY_LIST;
    public static final char[] firstChars;
    public static final char[] secondChars;
    public static final char[] thirdChars;
    static {
        String[] parts = new String[3];
        int count = 0;
        // The packed string holds three parts: the first is 5 chars long, and each later part is
        // preceded by one char giving its length; every char is XORed with a seven-key cycle
        // restarting at each part.
        String constants = "";
        int length = constants.length();
        // each part is preceded by its length, except the first one
        int partLength = 5;
        int start = -1;
        while (true) {
            // start begins at -1 so the first part starts at 0; after a part, start points at the
            // length char and this increment skips it, e.g. first part at 0..4, length at 5,
            // second part from 6.
            start++;
            char[] chars = constants.substring(start, start + partLength).toCharArray();
            for (int ix = 0; ix < chars.length; ix++) {
                int key;
                switch (ix % 7){
                    case 0:key = 18;break;
                    case 1:key = 119;break;
                    case 2:key = 71;break;
                    case 3:key = 108;break;
                    case 4:key = 24;break;
                    case 5:key = 126;break;
                    default:key = 93;break;
                }
                chars[ix] = (char)(chars[ix] ^ key);
            }
            parts[count++] = new String(chars).intern();
            // Decoding ends when no chars remain after the current part.
            if ((start += partLength) < length) {
                partLength = constants.charAt(start);
                continue;
            }
            break;
        }
        EMPTY_STRINGS = new String[0];
        EMPTY_LIST = new ArrayList<>(0);
        // The parts are assigned out of order: firstChars takes the second part and secondChars
        // the first.
        firstChars = parts[1].toCharArray();
        secondChars = parts[0].toCharArray();
        thirdChars = parts[2].toCharArray();
    }

    public final static LinkedHashSet<String> toSet(final String[] arr) {
        LinkedHashSet<String> set = new LinkedHashSet<>(arr.length);
        for (final String r : arr) {
            set.add(r);
        }
        return set;
    }

    /**
     * Returns localOriginals itself when either array is empty; otherwise duplicates collapse and
     * first-seen order is kept, e.g. {"a","b","a"} without {"b"} gives {"a"}.
     */
    public final static String[] without(final String[] localOriginals, final String[] remote) {
        if (remote.length == 0)
            return localOriginals;
        if (localOriginals.length == 0)
            return localOriginals;
        LinkedHashSet<String> copy = toSet(localOriginals);
        for (final String r : remote) {
            copy.remove(r);
        }
        return copy.toArray(EMPTY_STRINGS);
    }

    public final static String[] withoutAll(final LinkedHashSet<String> originals, final String[] local, final String[] remote) {
        // With nothing to remove, the set is still copied into a new array.
        if ((local.length == 0) && (remote.length == 0))
            return originals.toArray(EMPTY_STRINGS);
        LinkedHashSet<String> copy = new LinkedHashSet<>(originals);
        for (final String r : local) {
            copy.remove(r);
        }
        for (final String r : remote) {
            copy.remove(r);
        }
        return copy.toArray(EMPTY_STRINGS);
    }

    /**
     * Calls replace until it reports false and returns how many calls succeeded.
     */
    public final static int replaceAll(Templater templater, String name, Object value) {
        int count = 0;
        while (templater.replace(name, value)) {
            count++;
        }
        return count;
    }

    private static boolean hasMetadataMatch(final Templater templater, final String key, final char[] name) {
        final String[] array = templater.getMetadata(key, true);
        // A null metadata array counts as no match.
        if (array == null) {
            return false;
        }

        for (int ix = 0; ix < array.length; ix++) {
            final String string = array[ix];
            // The key matches as soon as any one of its metadata values matches.
            if (equalsIgnoreCaseChars(string, name)) {
                return true;
            }
        }
        return false;
    }

    public final static boolean anyMetadataMatch(final Templater templater, final String[] keys, final char[] name) {
        boolean val = false;
        for (int ix = 0; keys.length > ix; ix++) {
            final String key = keys[ix];
            // Stops at the first key whose metadata matches.
            if (hasMetadataMatch(templater, key, name)) {
                val = true;
                break;
            }
        }
        return val;
    }

    public final static boolean anyMetadataMatch(final Templater templater, final LinkedHashSet<String> keys, final char[] name) {
        boolean val = false;
        for (final String key : keys) {
            if (hasMetadataMatch(templater, key, name)) {
                val = true;
                break;
            }
        }
        return val;
    }

    /**
     * Lengths must be equal; an uppercase letter in pre also matches its lowercase form in the
     * array, so "ID" matches {'i','d'}, but "id" does not match {'I','D'}.
     */
    public static boolean equalsIgnoreCaseChars(final String pre, final char[] prefix2) {
        if (pre.length() != prefix2.length) {
            return false;
        }
        for (int ix = 0; prefix2.length > ix; ix++) {
            final char c = pre.charAt(ix);
            final char d = prefix2[ix];
            if (c != d && c >= 'A' && c + 32 != d) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWithChars(final String pre, final char[] prefix2) {
        // pre must be strictly longer than the prefix, so "idx" starts with {'i','d'} but "id"
        // does not.
        if (pre.length() <= prefix2.length) {
            return false;
        }
        for (int ix = 0; prefix2.length > ix; ix++) {
            final char c = pre.charAt(ix);
            final char d = prefix2[ix];
            if (c != d && c >= 'A' && c + 32 != d) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the length of prefix is used: suffix must appear at that offset, and then the
     * expression must either end there or continue with end1 or end2 plus at least one more char.
     * With prefix "ab", suffix "cd" and end1 '.', "xxcd" and "xxcd.e" match but "xxcd." does not.
     */
    public final static boolean matchesAt(String expression, String prefix, String suffix, char end1, char end2) {
        final int start = prefix.length();
        final int last = start + suffix.length();
        if (expression.length() < last) {
            return false;
        }
        if (expression.length() != last && ((expression.charAt(last) != end1) && expression.charAt(last) != end2 || expression.length() <= last + 1)) {
            return false;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (expression.charAt(start + i) != suffix.charAt(i)) {
                return false;
            }
        }
        return true;
    }
    /**
     * chars must hold at least expression.length() + 1 entries, or the write throws
     * ArrayIndexOutOfBoundsException; "ab" with 'c' gives "abc".
     */
    public static String appendChar(String expression, char ch, char[] chars){
        for (int ix = 0; expression.length() > ix; ix++) {
            char c = expression.charAt(ix);
            chars[ix] = c;
        }
        chars[expression.length()] = ch;
        return new String(chars, 0, expression.length() + 1);
    }
    /**
     * chars must hold both strings' combined length; the second string is copied after the first.
     */
    public static String concatChars(String expression, String expression2, char[] chars){
        for (int ix = 0; expression.length() > ix; ix++) {
            char c = expression.charAt(ix);
            chars[ix] = c;
        }
        for (int ix = 0; expression2.length() > ix; ix++) {
            char c = expression2.charAt(ix);
            chars[ix + expression.length()] = c;
        }

        return new String(chars, 0, expression.length() + expression2.length());
    }
    public static Handled max(Handled h1, Handled h2){
        // On equal priority h2 is returned.
        return h1.priority > h2.priority ? h1 : h2;
    }
}
