/*
 * Converts text to and from the _xHHHH_ escape form. unescape decodes each escape to its
 * character, while escape prefixes escape-like sequences with _x005F so they survive a later
 * unescape. Both reuse a caller's StringBuilder, clearing it only when a match is found, and
 * return the input unchanged otherwise. A single instance, created in the static block, also holds
 * cached index strings and a set of cell type names.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import scala.Predef$;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq$;
import scala.reflect.ClassTag$;
import scala.runtime.RichInt$;

// XML escaping utility
final class XmlEscaper {
    public static XmlEscaper instance;
    private final Pattern escapePattern;
    final String[] indexStrings;
    final HashSet<String> cellTypes;

    static {
        new XmlEscaper();
    }

    // Decodes _xHHHH_ escapes; an _x005F prefix keeps the following escape as literal text
    public final String unescape(String str, StringBuilder buf)
    {
        int start;
        int index;
        Matcher m;
        // Null becomes the empty string, and text without "_x" skips the regex entirely.
        if (str == null) {
            str = "";
        } else if (str.contains("_x")) {
            m = escapePattern.matcher((CharSequence) str);
            if (m.find()) {
                buf.setLength(0);
                start = 0;
                do {
                    index = m.start();
                    int indexEnd = m.end();
                    // A match not followed by '_' is not an escape; it stays in the pending span
                    // and is copied later.
                    if (indexEnd < str.length() && str.charAt(indexEnd) == '_') {
                        buf.append(str, start, index);
                        // An escaped escape such as "_x005F_x0041_" drops the prefix and copies
                        // "_x0041" literally; the trailing '_' goes out with the next span, giving
                        // "_x0041_".
                        if (str.startsWith("_x005F", index) && m.region(indexEnd, str.length()).lookingAt()) {
                            buf.append(str, m.start(), m.end());
                            start = m.end();
                        } else {
                            // The four hex digits after "_x" give the code unit, so "_x0041_"
                            // becomes 'A'; start then skips past the trailing '_', and the search
                            // resumes after it.
                            int cc = Integer.parseInt(str.substring(index + 2, index + 6), 16);
                            buf.append((char) cc);
                            start = indexEnd + 1;
                            m.region(start, str.length());
                        }
                    }
                } while (m.find());
                // Copies the text after the last handled escape.
                buf.append(str, start, str.length());
                str = buf.toString();
            }
        }
        return str;
    }
    // Prefixes every _xHHHH_ sequence with _x005F so it is kept as literal text
    public final String escape(String str, StringBuilder buf)
    {
        int start;
        Matcher m;
        if (str.contains("_x")) {
            m = escapePattern.matcher((CharSequence) str);
            if (m.find()) {
                start = 0;
                buf.setLength(0);
                do {
                    int indexEnd = m.end();
                    if (indexEnd < str.length() && str.charAt(indexEnd) == '_') {
                        int index = m.start();
                        buf.append(str, start, index);
                        // The '_' after the match is left for the next span, so "_x0041_" becomes
                        // "_x005F_x0041_", which unescape turns back into the original.
                        start = indexEnd;
                        buf.append("_x005F");
                        buf.append(str, index, indexEnd);
                    }
                } while (m.find());
                buf.append(str, start, str.length());
                str = buf.toString();
            }
        }
        return str;
    }
    /**
     * Sums the element hash codes with int overflow wrapping, so the result ignores order; a null
     * element throws NullPointerException.
     */
    public static int arrayHash(String[] arr)
    {
        int code = 0;
        for (int idx = 0; idx < arr.length; ++idx) {
            code += arr[idx].hashCode();
        }
        return code;
    }
    private XmlEscaper()
    {
        instance = this;
        // Only uppercase hex digits match, so "_x004a_" is neither decoded nor escaped.
        escapePattern = Pattern.compile("_x[0-9A-F]{4}");
        // String forms of the numbers 0 to 511
        indexStrings = (String[]) ((TraversableOnce) RichInt$.MODULE$.until$extension0(Predef$.MODULE$.intWrapper(0), 512).map(new IntToStringFunction(), IndexedSeq$.MODULE$.canBuildFrom())).toArray(ClassTag$.MODULE$.apply(String.class));
        cellTypes = new HashSet<String>(Arrays.asList("n", "b", "str", "inlineStr"));
    }
}
