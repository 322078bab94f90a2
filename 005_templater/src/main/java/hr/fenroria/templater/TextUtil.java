/*
 * String helpers for the option parsers: reading a run of digits, testing a lower-case keyword
 * prefix without regard to case, and extracting the text between a keyword such as join( and the
 * closing character.
 */
package hr.fenroria.templater;

final class TextUtil {

    public static TextUtil instance = new TextUtil();

    private TextUtil() {
    }

    /**
     * Parse a non-negative decimal number from value,
     * from start (inclusive) to end (exclusive)
     * @return the number, or -1 if the range is empty or holds a non-digit
     */
    public static int parseDigits(int start, int end, String value) {
        int section = 0;
        for(int i = start; i < end; i++) {
            char ch = value.charAt(i);
            if(ch >= '0' && ch <= '9') {
                section *= 10;
                section += ch - '0';
            } else {
                // Setting i to end stops the loop at the first non-digit, so 1a2 yields -1 rather
                // than 1.
                i = end;
                section = -1;
            }
        }
        // An empty range gives -1 even though the loop leaves section at 0.
        return end > start ? section : -1;
    }

    /**
     * Check if string is longer than the lower case keyword
     * and starts with it, allowing upper case letters in string
     */
    public static boolean startsWithIgnoreCase(String string, char[] keyword) {
        // Strictly longer, so the option must hold at least one character past the keyword,
        // normally the closing parenthesis.
        boolean matched = string.length() > keyword.length;
        for (int i = 0; matched && i < keyword.length; i++) {
            char x = string.charAt(i);
            char z = keyword[i];
            // Adding 32 maps an upper-case ASCII letter onto its lower-case form, e.g. 'J' (74)
            // becomes 'j' (106), which is why the keyword must be lower case.
            matched = x == z || x >= 'A' && x + 32 == z;
        }
        return matched;
    }

    /**
     * Extract formatter argument between the keyword and the last character
     * @return the argument, or an empty string if option does not start with keyword
     */
    public static String extractArgument(String option, char[] keyword) {
        if (TextUtils.startsWithIgnoreCase(option, keyword)) {
            // Example: option join(, ) with keyword join( gives the two characters between index 5
            // and the last character.
            return option.substring(keyword.length, option.length() - 1);
        } else {
            return "";
        }
    }

}
