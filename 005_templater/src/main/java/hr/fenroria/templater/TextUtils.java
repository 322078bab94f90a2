/*
 * String, stream and number helpers shared by the templating code, held by one static instance.
 * Comparisons are plain loops over chars with a one-way case rule. appendDot and concat build
 * strings in a per-thread scratch buffer that only grows. formatNumber writes decimal digits from
 * a 1000-entry table filled in the constructor, each entry packing the three ASCII digits of its
 * index plus a length mark in the top byte.
 */
package hr.fenroria.templater;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import scala.Some;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.BoxesRunTime;

final class TextUtils {
    /**
     * Returns the text after the last dot, or an empty string when there is none; "a.b.c" gives
     * "c".
     */
    public static String simpleName(final String name) {
        final int ix = name.lastIndexOf('.');
        switch (ix) {
            case -1:
                return "";
            default:
                return name.substring(ix + 1);
        }
    }

    /**
     * A char matches if equal, or if the name char is upper case and with holds its lower-case
     * form. The check is one-way, so with should be lower case: "Table" matches "table", but
     * "table" does not match "TABLE".
     */
    public static boolean equalsIgnoreCase(final String name, final char[] with) {
        int i = 0;
        boolean res = name.length() == with.length;
        while (res && i < with.length) {
            final char c1 = name.charAt(i), c2 = with[i];
            res = (c1 == c2 || c1 >= 'A' && c1 + 'a' - 'A' == c2);
            i = i + 1;
        }
        return res;
    }

    /**
     * Same case rule as equalsIgnoreCase, but name must be strictly longer than with, so an exact
     * match returns false.
     */
    public static boolean startsWithIgnoreCase(final String name, final char[] with) {
        int i = 0;
        boolean res = name.length() > with.length;
        while (res && i < with.length) {
            final char c1 = name.charAt(i), c2 = with[i];
            res = (c1 == c2 || c1 >= 'A' && c1 + 'a' - 'A' == c2);
            i = i + 1;
        }
        return res;
    }

    /**
     * Reads the stream to its end into a byte array; the stream is not closed here.
     */
    public static byte[] readAll(final InputStream stream) {
        final BufferedInputStream buffered = new BufferedInputStream(stream);
        final ByteArrayOutputStream output = new ByteArrayOutputStream(512);
        return copyStream(buffered, output);
    }

    public static <T> ArrayBuffer<T> asArrayBuffer(final ArrayBuffer<T> list) {
        return list;
    }

    public static <T> Object asObject(final Object some) {
        return some;
    }

    public static <K, V> HashMap<K, V> asHashMap(final HashMap<K, V> map) {
        return map;
    }

    public static <T> ArrayList<T> asArrayList(final ArrayList<T> list) {
        return list;
    }

    public static <T> Set<T> asSet(final Set<T> set) {
        return set;
    }

    public static <T> LinkedHashSet<T> asLinkedHashSet(final LinkedHashSet<T> set) {
        return set;
    }

    public static <T> Collection<T> asCollection(final Collection<T> set) {
        return set;
    }

    /**
     * Tests whether name continues with fieldName right after the parentName prefix, either ending
     * there or followed by a dot and more text. Only the length of parentName is used; its chars
     * are not compared. With parent "a." and field "b", "a.b" and "a.b.c" match but "a.b." does
     * not.
     */
    public static boolean matchesQualifiedName(
            final String name, final String parentName, final String fieldName) {
        final int pix = parentName.length() + fieldName.length();
        if (name.length() < pix) return false;
        boolean match = name.length() == pix ||
                // or followed by a "." and at least one more character
                name.charAt(pix) == '.' && name.length() > pix + 1;
        int i = 0;
        while (match && i < fieldName.length()) {
            match = name.charAt(parentName.length() + i) == fieldName.charAt(i);
            i = i + 1;
        }
        return match;
    }

    /**
     * Like matchesQualifiedName but requires a child after the dot, so for parent "a." and field
     * "b" an exact "a.b" fails while "a.b.c" passes.
     */
    public static boolean hasQualifiedChild(
            final String name, final String parentName, final String fieldName) {
        final int pix = parentName.length();
        if (name.length() > pix + fieldName.length() + 1) {
            boolean match = name.charAt(pix + fieldName.length()) == '.';
            int i = 0;
            while (match && i < fieldName.length()) {
                match = name.charAt(pix + i) == fieldName.charAt(i);
                i = i + 1;
            }
            return match;
        }
        return false;
    }

    /**
     * The scratch array is replaced with one of exactly the needed length only when it is too
     * short; new String copies the chars, so the returned string does not share the reused buffer.
     */
    public final String appendDot(final String name) {
        final int length = name.length() + 1; // length + 1 for dot
        char[] chars = buffer.get();
        if (chars.length < length) {
            chars = new char[length];
            buffer.set(chars);
        }

        int i = 0;
        while (i < name.length()) {
            chars[i] = name.charAt(i); i = i + 1;
        }
        chars[name.length()] = '.';
        return new String(chars, 0, length);
    }

    /**
     * Same scratch-buffer scheme as appendDot: name1 and then name2 are copied, and a new string
     * of their combined length is returned.
     */
    public final String concat(final String name1, final String name2) {
        final int length = name1.length() + name2.length();
        char[] chars = buffer.get();
        if (chars.length < length) {
            chars = new char[length];
            buffer.set(chars);
        }

        int i = 0;
        while (i < name1.length()) {
            chars[i] = name1.charAt(i); i = i + 1;
        }
        i = 0;
        while (i < name2.length()) {
            chars[i + name1.length()] = name2.charAt(i); i = i + 1;
        }
        return new String(chars, 0, length);
    }

    /**
     * Copies one byte at a time, while the BufferedInputStream reads the source in larger chunks.
     * Any failure is rethrown unchanged through sneakyThrow.
     */
    private static byte[] copyStream(final BufferedInputStream stream, final ByteArrayOutputStream out) {
        try {
            int next = 0;
            while ((next = stream.read()) != -1) out.write(next);
            return out.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the declared
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    // writes the decimal digits of a non-negative number into the buffer and returns their count
    public final int formatNumber(final char[] buffer, final int number) {
        // Splits the number into groups of three digits. 1234567 gives groups 1, 234 and 567: the
        // leading group is written short as "1" and the others padded, so seven chars are written
        // and 7 is returned. The buffer needs room for up to ten chars, and a negative number
        // would index the table out of range.
        final int lessThan1000 = number / 1000;
        if (lessThan1000 == 0) return writeShortNumber(buffer, digitTable[number]);
        final int three = number - lessThan1000 * 1000;
        final int lessThan1M = lessThan1000 / 1000;
        if (lessThan1M == 0) {
            final int parsedThree1 = digitTable[three];
            final int parsed1M = digitTable[lessThan1000];
            final int o1 = writeShortNumber(buffer, parsed1M);
            writeThreeDigits(buffer, parsedThree1, o1);
            return o1 + 3;
        }
        final int lessThan1000_1 = lessThan1000 - lessThan1M * 1000;
        final int lessThan1G = lessThan1M / 1000;
        final int parsedThree1 = digitTable[three];
        final int parsedThree2 = digitTable[lessThan1000_1];
        final int o2;
        if (lessThan1G == 0) {
            o2 = writeShortNumber(buffer, digitTable[lessThan1M]);
        } else {
            // will not fit into int anyway
            final int lessThan1000_1_1 = lessThan1M - lessThan1G * 1000;
            // The billions group of an int is at most 2, so one char holds it and the next three
            // digits follow from index 1.
            buffer[0] = (char) (lessThan1G + '0');
            writeThreeDigits(buffer, digitTable[lessThan1000_1_1], 1);
            o2 = 4;
        }
        writeThreeDigits(buffer, parsedThree2, o2);
        writeThreeDigits(buffer, parsedThree1, o2 + 3);
        return o2 + 6;
    }

    // the top byte of an encoded entry marks the digit count:
    // 0 for three digits, 1 for two digits, otherwise one digit
    private static int writeShortNumber(char[] buffer, int number) {
        // 7 is stored with top byte 2 and writes only "7"; 42 has top byte 1 and writes "4" and
        // "2", dropping the leading zero.
        switch (number >> 24) {
            case 0:
                buffer[0] = (char) ((number >> 16) & 0xff);
                buffer[1] = (char) ((number >> 8) & 0xff);
                buffer[2] = (char) (number & 0xff);
                return 3;
            case 1:
                buffer[0] = (char) ((number >> 8) & 0xff);
                buffer[1] = (char) (number & 0xff);
                return 2;
            default:
                buffer[0] = (char) (number & 0xff);
                return 1;
        }
    }

    // assumes three digits are encoded
    private static void writeThreeDigits(char[] buffer, int number, int index) {
        // Writes all three packed chars, keeping leading zeros, so 5 inside a larger number
        // becomes "005".
        buffer[index] = (char) ((number >> 16) & 0xff);
        buffer[index + 1] = (char) ((number >> 8) & 0xff);
        buffer[index + 2] = (char) (number & 0xff);
    }

    public final scala.Some<java.lang.Object> falseOption;
    public final char[] cloneChars;
    public final char[] tableChars;
    public final char[] fixedChars;
    /**
     * Per-thread scratch array for appendDot and concat, so threads never write to the same array.
     */
    private final ThreadLocal<char[]> buffer;
    private final int[] digitTable;
    public final String[] emptyStrings;
    public final ArrayList<String> emptyList;

    private TextUtils() {
        instance = this;
        this.falseOption = new Some(BoxesRunTime.boxToBoolean(false));
        // Lower-case char arrays, matching the one-way rule of equalsIgnoreCase.
        this.cloneChars = "clone".toCharArray();
        this.tableChars = "table".toCharArray();
        this.fixedChars = "fixed".toCharArray();
        this.buffer = new CharBufferLocal();
        final int[] array = new int[1000];
        int i = 0;
        while (i < 1000) {
            // The top byte marks the digit count (2 below 10, 1 below 100, 0 otherwise), and the
            // lower three bytes hold the hundreds, tens and units chars; 48 is the code of '0'.
            array[i] = (i < 10 ? 2 << 24 : i < 100 ? 1 << 24 : 0) + (((((i / 100 + 48) << 8) + (i / 10 % 10 + 48)) << 8) + (i % 10 + 48));
            i = i + 1;
        }
        this.digitTable = array;
        this.emptyStrings = new String[0];
        this.emptyList = new ArrayList<String>(0);
    }

    public static TextUtils instance;

    static {
        new TextUtils();
    }
}
