/*
 * Query parsing helpers shared by the tag handlers. argumentOf pulls out the text inside
 * name(...); SubstringTagHandler uses startsWithIgnoreCase and parseDigits to read its numbers.
 */
package hr.fenroria.templater;

final class ParseUtil {

    public static ParseUtil MODULE$ = new ParseUtil();

    /** Parses the digits of source between begin and end; -1 when the range is empty or holds a non-digit. */
    public static int parseDigits(int begin, int end, String source) {
        int n = 0;
        int i = begin;
        while (i < end) {
            final char c = source.charAt(i);
            if (c < '0' || c > '9') {
                // Jumping i to end and then incrementing leaves i at end + 1, which makes the
                // final check return -1. For "12" the result is 12; for "1x" it is -1.
                i = end;
            }
            n = n * 10 + c - '0';
            i++;
        }
        return end == i && i > begin ? n : -1;
    }

    /** Checks that source is longer than the lower case prefix and starts with it, ignoring case. */
    public static boolean startsWithIgnoreCase(String source, char[] prefix) {
        boolean match = source.length() > prefix.length;
        int i = 0;
        char s;
        char p;
        while (match && i < prefix.length) {
            s = source.charAt(i);
            p = prefix[i];
            // Adding 'a' - 'A' maps an upper-case letter to lower case, so "SUBSTRING(1)" matches
            // the prefix "substring(".
            match = (s == p) || (s >= 'A' && ((s + 'a') - 'A') == p);
            i++;
        }
        return match;
    }

    /** Returns the text between the prefix and the last character of the query, or an empty string. */
    public static String argumentOf(String query, char[] prefix) {
        String arg;
        if (Names.isCallTo(query, prefix)) {
            // Drops the prefix and the final character, so "join(, )" with prefix "join(" yields
            // ", ".
            arg = query.substring(prefix.length, query.length() - 1);
        } else {
            arg = "";
        }
        return arg;
    }

    private ParseUtil() {
        MODULE$ = this;
    }

}
