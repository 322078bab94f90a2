/*
 * Converts between raw text and the _xHHHH_ escape form used in shared-string text, and sums
 * string hash codes for grouping. Only matches of _x and four uppercase hex digits followed by
 * character code 95 count as escapes; all other text is copied unchanged. Both directions return
 * the input itself when nothing matches, and otherwise clear the caller's scratch builder and
 * build the result there.
 */
package hr.fenroria.templater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EscapeCodec {
    public static EscapeCodec instance;
    private final Pattern pattern;

    static {
        // Creating the object here is what assigns instance, through the constructor.
        new EscapeCodec();
    }

    public final String unescape(String input, StringBuilder scratch) {
        String var10000;
        if(input.contains("_x")) {
            Matcher m = this.pattern.matcher(input);
            if(m.find()) {
                scratch.setLength(0);
                int pos = 0;
                do {
                    int start = m.start();
                    int end = m.end();
                    // Matches not followed by code 95 stay in place and are copied later with the
                    // surrounding text.
                    if(end < input.length() && input.charAt(end) == 95) {
                        scratch.append(input, pos, start);
                        // A _x005F match followed by another match keeps that next match
                        // literally, e.g. "_x005F_x0041_" gives "_x0041_", undoing escape.
                        if(input.startsWith("_x005F", start) && m.region(end, input.length()).lookingAt()) {
                            pos = m.end();
                            scratch.append(input, m.start(), pos);
                        } else {
                            // Otherwise the six-char match is replaced by the character whose code
                            // is its four hex digits.
                            int code = Integer.parseInt(input.substring(start + 2, start + 6), 16);
                            scratch.append((char)code);
                            pos = end + 1;
                            m.region(pos, input.length());
                        }
                    }
                } while(m.find());

                scratch.append(input, pos, input.length());
                var10000 = scratch.toString();
            } else {
                var10000 = input;
            }
        } else {
            var10000 = input;
        }

        return var10000;
    }

    /**
     * Inserts _x005F before every match followed by code 95, e.g. "_x0041_" becomes
     * "_x005F_x0041_", so unescape restores the original text.
     */
    public final String escape(String input, StringBuilder scratch) {
        String var10000;
        if(input.contains("_x")) {
            Matcher m = this.pattern.matcher(input);
            if(m.find()) {
                scratch.setLength(0);
                int pos = 0;
                do {
                    int end = m.end();
                    if(end < input.length() && input.charAt(end) == 95) {
                        int start = m.start();
                        scratch.append(input, pos, start);
                        pos = end;
                        scratch.append("_x005F");
                        scratch.append(input, start, end);
                    }
                } while(m.find());

                scratch.append(input, pos, input.length());
                var10000 = scratch.toString();
            } else {
                var10000 = input;
            }
        } else {
            var10000 = input;
        }

        return var10000;
    }

    /**
     * Order-independent sum that wraps on int overflow; a null element throws
     * NullPointerException.
     */
    public static int hashStrings(String[] strings) {
        int hash = 0;

        for(int i = 0; i < strings.length; ++i) {
            hash += strings[i].hashCode();
        }

        return hash;
    }

    private EscapeCodec() {
        instance = this;
        this.pattern = Pattern.compile("_x[0-9A-F]{4}");
    }
}
