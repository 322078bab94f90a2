/*
 * Provides string and number helpers for the templater. These cover case-insensitive checks
 * against lower-case char arrays, a delimited command match, string building through a per-thread
 * scratch buffer, and decimal encoding of indexes from a 1000-entry table of packed digit triples.
 * The single instance is created in the static block. Field initializers and the instance
 * initializer run before the constructor body fills digitCodes, and encodeIndex depends on that
 * table. Stream reading is forwarded to Base64Util.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import scala.Option;
import scala.Some;

final class TextUtil {
    public static TextUtil INSTANCE;
    static {
        new TextUtil();
    }

    /**
     * These identity helpers return their argument unchanged; only the static type the caller sees
     * differs.
     */
    public static <T> Object identity(final Object a) {
        return a;
    }

    public static <K, V> HashMap<K, V> identityMap(final HashMap<K, V> a) {
        return a;
    }

    public static <T> ArrayList<T> identityList(final ArrayList<T> a) {
        return a;
    }

    public static <T> Set<T> identitySet(final Set<T> a) {
        return a;
    }

    public static <T> LinkedHashSet<T> identityLinkedSet(final LinkedHashSet<T> a) {
        return a;
    }

    public static <T> java.util.Collection<T> identityCollection(final java.util.Collection<T> a) {
        return a;
    }

    // pc is expected in lower case; upper-case letters of a are matched by shifting them by 32
    public static boolean equalsIgnoreCase(final String a, final char[] pc) {
        int i = 0;
        boolean m = a.length() == pc.length;
        while (m && i < pc.length) {
            m = a.charAt(i) == pc[i] || (a.charAt(i) >= 'A' && a.charAt(i) + 32 == pc[i]);
            i++;
        }
        return m;
    }

    /**
     * Requires a to be strictly longer than pc, so a string equal to the prefix does not match;
     * characters are compared as in equalsIgnoreCase.
     */
    public static boolean startsWithIgnoreCase(final String a, final char[] pc) {
        int i = 0;
        boolean m = a.length() > pc.length;
        while (m && i < pc.length) {
            m = a.charAt(i) == pc[i] || (a.charAt(i) >= 'A' && a.charAt(i) + 32 == pc[i]);
            i++;
        }
        return m;
    }

    /**
     * Checks that arg follows the first command.length() characters, and that the text either ends
     * there or continues with opening1 or opening2 plus at least one more character. Only the
     * length of command is used. With command "x", arg "ab" and text "xab(1)", l is 3, text[3] is
     * '(' and 6 exceeds 4, then "ab" is matched against text[1..2].
     */
    public static boolean matchesDelimited(
        final String text,
        final String command,
        final String arg,
        final char opening1,
        final char opening2
    ) {
        final int l = command.length() + arg.length();
        if(text.length() < l) return false;
        boolean r = text.length() == l || (text.charAt(l) == opening1 || text.charAt(l) == opening2) && (text.length() > l + 1);
        int i = 0;
        while(r && i < arg.length()) {
            r = text.charAt(command.length() + i) == arg.charAt(i);
            i++;
        }
        return r;
    }

    // per-thread scratch buffer used to build strings without intermediate copies
    private final ThreadLocal<char[]> buffers = new ThreadLocal<char[]>() {
        @Override
        protected char[] initialValue() {
            return new char[32];
        }
    };

    /**
     * The scratch buffer grows and is stored back when too small; new String copies the chars out,
     * so later reuse of the buffer leaves returned strings intact.
     */
    public final String appendChar(final String s, final char c) {
        final int l = s.length() + 1;
        char[] a = buffers.get();
        if(a.length < l) {
            a = new char[l];
            buffers.set(a);
        }
        for(int i=0;i<s.length();i++) {
            a[i] = s.charAt(i);
        }
        a[s.length()] = c;
        return new String(a, 0, l);
    }

    public final String concat(final String a, final String b) {
        final int l = a.length() + b.length();
        char[] r = buffers.get();
        if(r.length < l) {
            r = new char[l];
            buffers.set(r);
        }
        for(int i=0;i<a.length();i++) {
            r[i] = a.charAt(i);
        }
        for(int i=0;i<b.length();i++) {
            r[i + a.length()] = b.charAt(i);
        }
        return new String(r, 0, l);
    }

    public final char[] cloneChars = "clone".toCharArray();
    public final char[] tableChars = "table".toCharArray();
    public final char[] fixedChars = "fixed".toCharArray();
    private final int[] digitCodes;

    // writes the decimal digits of index into sb and returns the number of chars written
    public final int encodeIndex(char[] sb, final int index) {
        // index must be non-negative and sb must have room for up to 10 chars. For 1234567, f is
        // 1234 and code1 covers 567. f1 is 1 and f2 is 234, so "1" is written unpadded, then "234"
        // at 1 and "567" at 4, returning 7.
        final int f = index / 1000;
        if(f == 0){
            final int code = digitCodes[index];
            return packBytes(sb, code);
        }
        else {
            int code1 = digitCodes[index - f * 1000];
            final int f1 = f / 1000;
            if(f1 == 0){
                final int code2 = digitCodes[f];
                int pos = packBytes(sb, code2);
                writeTriple(sb, code1, pos);
                return pos + 3;
            }
            else {
                final int f2 = f - f1 * 1000;
                final int f3 = f1 / 1000;
                int pos;
                if(f3 == 0){
                    final int code2 = digitCodes[f1];
                    pos = packBytes(sb, code2);
                }
                else {
                    // Values of a billion or more get their single leading digit f3 written
                    // directly, then a zero-padded triple for f1 % 1000.
                    final int code2 = digitCodes[f1 - f3 * 1000];
                    sb[0] = (char)(f3 + '0');
                    writeTriple(sb, code2, 1);
                    pos = 4;
                }
                final int code3 = digitCodes[f2];
                writeTriple(sb, code3, pos);
                writeTriple(sb, code1, pos + 3);
                return pos + 6;
            }
        }
    }

    // writes the digits of a packed code without its leading zeros
    private static int packBytes(final char[] sb, final int code) {
        // The top byte says how many leading zeros to skip: 0 writes three digits, 1 writes two,
        // anything else writes one; 42 has top byte 1 and writes "42".
        final int f = code >> 24;
        if(f == 0) {
            sb[0] = (char) ((code >> 16) & 0xff);
            sb[1] = (char) ((code >> 8) & 0xff);
            sb[2] = (char) (code & 0xff);
            return 3;
        }
        else if(f == 1) {
            sb[0]= (char) ((code >> 8) & 0xff);
            sb[1] = (char) (code & 0xff);
            return 2;
        }
        else {
            sb[0] = (char) (code & 0xff);
            return 1;
        }
    }

    private static void writeTriple(final char[] sb, final int code, final int pos) {
        sb[pos] = (char) ((code >> 16) & 0xff);
        sb[pos+1] = (char) ((code >> 8) & 0xff);
        sb[pos+2] = (char) (code & 0xff);
    }

    public static byte[] readStream(final InputStream s) {
        return Base64Util.readAll(s);
    }

    public static byte[] readStreamLimited(final InputStream s, long limit) {
        // A non-positive limit, or one that does not fit in an int, falls back to reading
        // everything; otherwise the limit is narrowed to int.
        if(limit <= 0 || limit >= Integer.MAX_VALUE) return Base64Util.readAll(s);
        return Base64Util.readFully(s, (int)limit);
    }


    public static Handled max(final Handled a, final Handled b) {
        // On equal codes b is returned.
        if(a.code > b.code) return a;
        else return b;
    }

    public final Option<Object> defaultFlag;

    {
        this.defaultFlag = new Some<>(false);
    }

    private TextUtil() {
        INSTANCE = this;
        // each entry holds three ASCII digits in the low 24 bits and the number of leading zeros in the top byte
        final int[] codes = new int[1000];
        for(int i=0;i<1000;i++){
            codes[i]= (i < 10 ? 1 << 25 : i < 100 ? 1 << 24 : 0) + (((i / 100 + '0') << 16) + ((i / 10 % 10 + '0') << 8) + (i%10 + '0'));
        }
        digitCodes = codes;
    }

    public final String[] emptyNames = new String[0];
    public final ArrayList<String> emptyList = new ArrayList<>(0);
}
