/*
 * Cuts the value's text for substring(index) or substring(index,count) queries. The query must
 * start with "substring(" in any letter case. The numbers between the prefix and the last
 * character are read with ParseUtil.parseDigits; if either is missing or not all digits, the value
 * comes back unchanged.
 */
package hr.fenroria.templater;

/**  Returns substring: <code>substring(index)</code> or <code>substring(index,count)</code>. */
final class SubstringTagHandler implements Resolver {

    public static SubstringTagHandler MODULE$ = new SubstringTagHandler();

    private final char[] prefix;
    private final int prefixLength;

    @Override
    public final Object resolve(Object value, String query) {
        if (!ParseUtil.startsWithIgnoreCase(query, prefix)) {
            return value;
        } else {
            final int sep = query.indexOf(',', prefixLength);
            if (sep == -1) {
                // Reads from after the prefix up to, but not including, the last character. So
                // "substring(2)" gives 2, and "hello" becomes "llo".
                final int begin = ParseUtil.parseDigits(prefixLength, query.length() - 1, query);
                if (begin < 0) {
                    return value;
                } else {
                    final String whole = value.toString();
                    return whole.substring(Math.min(begin, whole.length()));
                }
            } else {
                final String text = value.toString();
                final int begin = ParseUtil.parseDigits(prefixLength, sep, query);
                final int count = ParseUtil.parseDigits(sep + 1, query.length() - 1, query);
                if (begin < 0 || count < 0) {
                    return value;
                } else {
                    // For "substring(1,3)" and "hello", end is 4 and the result is "ell". An end
                    // past the text returns everything from begin.
                    int end = begin + count;
                    if (text.length() < end) {
                        return text.substring(Math.min(begin, text.length()));
                    } else {
                        return text.substring(begin, end);
                    }
                }
            }
        }
    }

    private SubstringTagHandler() {
        prefix = "substring(".toCharArray();
        prefixLength = prefix.length;
    }

}
