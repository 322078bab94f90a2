/*
 * Resolver for substring(from) and substring(from,length) options that cuts a piece out of the
 * value's text; options whose numbers fail to parse leave the value unchanged.
 */
package hr.fenroria.templater;

/**
 * Substring formatter
 */
final class SubstringFormatter implements Resolver {

    public static SubstringFormatter instance = new SubstringFormatter();

    private final char[] keyword = "substring(".toCharArray();
    /**
     * Relies on keyword being declared first, since fields initialise in order; it is the index
     * just after the opening parenthesis.
     */
    private final int startIndex = keyword.length;

    private SubstringFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        if(TextUtil.startsWithIgnoreCase(option, keyword)) {
            int index = option.indexOf(',', startIndex);
            if(index == -1) {
                    // Example: substring(3) parses the digits between index 10 and the closing
                    // character, giving 3.
                    int from = TextUtil.parseDigits(startIndex, option.length() - 1, option);
                    if(from >= 0) {
                        String content = value.toString();
                        return content.substring(Math.min(from, content.length()));
                    } else {
                        return value;
                    }
            } else {
                String content = value.toString();
                int from = TextUtil.parseDigits(startIndex, index, option);
                int length = TextUtil.parseDigits(index + 1, option.length() - 1, option);
                if(from < 0 || length < 0) {
                    return value;
                } else {
                    // Example: substring(2,3) on abcdef gives from 2, to 5 and the result cde; on
                    // abcd the end is clipped and cd is returned.
                    int to = from + length;
                    if (content.length() < to) {
                        return content.substring(Math.min(from, content.length()));
                    }
                    return content.substring(from, to);
                }
            }
        } else {
            return value;
        }
    }

}
