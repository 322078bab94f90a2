/*
 * Cuts the value's text with substring(start) or substring(start,length), clamping the end to the
 * text's length. Arguments that are not plain digits leave the value unchanged.
 */
package hr.fenroria.templater;

final class SubstringPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new SubstringPlugin();
    private final static char[] SUBSTRING_PREFIX = "substring(".toCharArray();
    private final static int SUBSTRING_PREFIX_LENGTH = SUBSTRING_PREFIX.length;


    public SubstringPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        if (!TemplaterUtil.startsWithIgnoreCase(tag, SUBSTRING_PREFIX)) {
            return value;
        }
        // The comma search starts after the prefix, so only a comma inside the arguments splits
        // them.
        var p1 = tag.indexOf(',', SUBSTRING_PREFIX_LENGTH);

        if (p1 == -1) {
            // substring() parses an empty range as 0 and returns the whole text.
            final var n = ArgParser.parseDigits(SUBSTRING_PREFIX_LENGTH, tag.length() - 1, tag);
            if (n >= 0) {
                // value must not be null here, because toString is called on it.
                final var s = value.toString();
                final var x0 = n;

                // A start equal to the length yields "" through substring.
                if (x0 > s.length()) {
                    return "";
                }
                return s.substring(x0);
            }
        } else {
            final var s = value.toString();
            final var x0 = ArgParser.parseDigits(SUBSTRING_PREFIX_LENGTH, p1, tag);
            final var len = ArgParser.parseDigits(p1 + 1, tag.length() - 1, tag);

            if (x0 >= 0 && len >= 0) {
                // substring(2,3) on "abcdefg" gives x0 = 2 and x1 = 5, so the result is "cde". On
                // "abc", x1 exceeds the length, so the tail "c" is returned.
                final var x1 = x0 + len;
                if (x0 > s.length()) {
                    return "";
                }
                if (s.length() < x1) {
                    return s.substring(x0);
                }
                return s.substring(x0, x1);
            }
        }
        return value;
    }
}
