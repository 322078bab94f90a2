/*
 * Turns Boolean values into words taken from tags such as bool(yes,no) or bool(yes/no/unknown),
 * caching the parsed word list per tag string. Non-matching tags pass through unchanged, and so do
 * values that are neither Boolean nor null.
 */
package hr.fenroria.templater;

import java.util.concurrent.ConcurrentHashMap;

final class BoolPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new BoolPlugin();
    private final static char[] BOOL_PREFIX = "bool(".toCharArray();
    /**
     * Holds the parsed words keyed by the full tag text and is shared by all callers.
     */
    private final static ConcurrentHashMap<String, String[]> CACHE = new ConcurrentHashMap<>();


    public BoolPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        if (!TemplaterUtil.startsWithIgnoreCase(tag, BOOL_PREFIX)) {
            return value;
        }
        String[] words;
        if ((words = CACHE.get(tag)) == null) {
            // A comma anywhere in the tag takes precedence over '/', so bool(a/b,c) splits on the
            // comma. The substring drops the prefix and the final character.
            if (tag.indexOf(',') != -1) {
                words = Utils.splitOn(tag.substring(BOOL_PREFIX.length, tag.length() - 1), ',');
            } else {
                words = Utils.splitOn(tag.substring(BOOL_PREFIX.length, tag.length() - 1), '/');
            }
            CACHE.put(tag, words);
        }
        // This check runs after caching, so a one-word tag throws on every call.
        if (words.length == 1) {
            throw new IllegalArgumentException("Invalid bool configuration. Use either ',' or '/' as separators. Alternatively use a custom plugin instead of: " + tag);
        }
        if (value instanceof Boolean b) {
            if (Boolean.TRUE.equals(b)) {
                return words[0];
            }
            if (Boolean.FALSE.equals(b)) {
                return words[1];
            }
        } else if (value == null) {
            // null maps to the last word: bool(Y/N/?) gives "?", while bool(Y/N) gives "N".
            return words[words.length - 1];
        }
        return value;
    }
}
