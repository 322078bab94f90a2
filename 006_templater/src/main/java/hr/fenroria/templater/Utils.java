/*
 * Static helpers shared across the package cover stream reading, path and string splitting, and
 * conversion of nested arrays, Lists and Scala Seqs into rectangular Object matrices. They also
 * unwrap Scala and Java optional values and format ints into a char buffer. The matrix converters
 * all route rows through toObjectArray, which enforces a required row length and signals a
 * mismatch by returning null rather than throwing. writeNumber relies on DECIMAL_CACHE, filled
 * once in the static initializer, and on its two private writers. readFully turns checked
 * exceptions into unchecked throws through rethrow.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import scala.collection.Seq;

abstract class Utils {
    public static final String[] EMPTY_STRINGS = new String[0];
    /**
     * Matches a colon only when the character before it is not a backslash, so "a\:b" has no
     * match.
     */
    public static final Pattern UNESCAPED_COLON = Pattern.compile("(?<!\\\\):");

    public static byte[] readAll(final InputStream is) throws IOException {
        byte[] bytes = new byte[1024];
        int pos = 0;
        int len = is.read(bytes);
        // The loop stops when read returns 0 or -1. There is always free space for the next read
        // because the buffer doubles once it is more than half full: a first read of 600 bytes
        // passes 512, so the 1024-byte buffer grows to 2048.
        while (len > 0) {
            pos += len;
            if (pos > bytes.length / 2) {
                bytes = Arrays.copyOf(bytes, bytes.length << 1);
            }
            len = is.read(bytes, pos, bytes.length - pos);
        }
        // Trims the result to exactly the pos bytes read.
        return Arrays.copyOf(bytes, pos);
    }

    public static byte[] readFully(final InputStream is, final int size) {
        try {
            // A non-positive size means the length is unknown, so the whole stream is read.
            if (size <= 0) return readAll(is);

            final byte[] result = new byte[size];
            int len = is.read(result);
            int pos = Math.max(len, 0);
            // Loops until size bytes arrive or read reports no more data. A short stream leaves
            // pos different from size and fails below.
            while (len > 0 && pos < size) {
                len = is.read(result, pos, result.length - pos);
                if (len > 0) pos += len;
            }
            if (pos != size) {
                throw new IOException("Unable to read stream fully." +
                        " Expected size: " + size +
                        ", actual size: " + pos);
            }
            return result;
        } catch (final Throwable error) {
            // rethrow lets the IOException escape unchecked without this method declaring it.
            throw rethrow(error);
        }
    }


    public static String getExtension(final String fileName) {
        final int i = fileName.lastIndexOf('.');
        // The result keeps the dot: "report.docx" gives ".docx", and a name without a dot gives
        // "".
        return i == -1 ? "" : fileName.substring(i);
    }

    public static String getFileName(final String path) {
        final int i = path.lastIndexOf('/');
        // Only '/' counts as a separator.
        return i == -1 ? path : path.substring(i + 1);
    }

    public static boolean containsAny(final String str, final HashSet<Character> delimiters) {
        for (int i = 0; i < str.length(); i++) {
            if (delimiters.contains(Character.valueOf(str.charAt(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts one row (a java.util.List, a Scala Seq or an Object[]) to an Object[]. Any other
     * type, including a primitive array, gives null. When reqLen is positive, a row of a different
     * length also gives null.
     */
    private static Object[] toObjectArray(final Object item, final int reqLen) {
        if (item instanceof java.util.List<?>) {
            final List list = ((java.util.List<?>) item);
            final int size = list.size();
            if (reqLen > 0 && size != reqLen) return null;
            final Object[] result = new Object[size];
            int i = 0;
            for (final Object cellValue : ((java.util.List) item)) {
                result[i++] = cellValue;
            }
            return result;
        } else if (item instanceof scala.collection.Seq<?>) {
            final scala.collection.Seq s = ((scala.collection.Seq<?>) item);
            final int size = s.size();
            if (reqLen > 0 && size != reqLen) return null;
            final Object[] result = new Object[size];
            int i = 0;
            scala.collection.Iterator it = s.iterator();
            while (it.hasNext()) {
                result[i++] = it.next();
            }
            return result;
        } else if (item instanceof Object[]) {
            if (reqLen > 0 && ((Object[]) item).length != reqLen) {
                return null;
            }
            // The array is returned as is, not copied, so the matrix shares it with the caller.
            return (Object[]) item;
        }
        return null;
    }

    public static Object[][] arrayToMatrix(final Object o) {
        // Only arrays of arrays are accepted, and they need at least one row, with every row
        // non-null and of equal length. Anything else yields null.
        if (o == null || !o.getClass().isArray()) return null;

        final Class elementClass = o.getClass().getComponentType();
        if (!elementClass.isArray()) return null;

        final Object[] rowArray = (Object[]) o;
        if (rowArray.length == 0 || rowArray[0] == null) return null;
        final int length = Array.getLength(rowArray[0]);
        for (final Object row : rowArray) {
            if (row == null || Array.getLength(row) != length) {
                return null;
            }
        }
        // For an element type such as String[], the input already is an Object[][] and is cast
        // directly. For int[][] the inner type is primitive, so each value is boxed through
        // Array.get into a new matrix.
        boolean fastResult = !elementClass.getComponentType().isPrimitive();
        if (fastResult) {
            return (Object[][]) rowArray;
        } else {
            final Object[][] result = new Object[rowArray.length][length];
            for (int i = 0; i < rowArray.length; i++) {
                final Object row = rowArray[i];
                for (int j = 0; j < length; j++) {
                    result[i][j] = Array.get(row, j);
                }
            }
            return result;
        }
    }

    /**
     * The list must be non-empty, because the first iterator.next call runs before hasNext is
     * checked. The first row's length becomes reqLen, so rows of 3, 3 and 2 items yield null at
     * the third row.
     */
    public static Object[][] listToMatrix(final java.util.List list) {
        final Object[][] result = new Object[list.size()][];
        int count = 0;
        final Iterator iterator = list.iterator();
        int reqLen = -1;
        do {
            final Object rowItem = iterator.next();
            final Object[] row = toObjectArray(rowItem, reqLen);
            if (row == null) return null;
            if (reqLen > 0 && reqLen != row.length) return null;
            reqLen = row.length;
            result[count++] = row;
        } while (iterator.hasNext());
        return result;
    }


    /**
     * Works the same way as listToMatrix, but for a Scala Seq, which must also be non-empty.
     */
    public static Object[][] seqToMatrix(final Seq seq) {
        final Object[][] result = new Object[seq.size()][];
        int count = 0;
        scala.collection.Iterator ai = seq.iterator();
        int reqLen = -1;
        do {
            final Object rowItem = ai.next();
            final Object[] row = toObjectArray(rowItem, reqLen);
            if (row == null) return null;
            if (reqLen > 0 && reqLen != row.length) return null;
            reqLen = row.length;
            result[count++] = row;
        } while (ai.hasNext());
        return result;
    }

    /**
     * Unlike String.split, empty pieces are kept, trailing ones included: "a::b:" split on ':'
     * gives "a", "", "b", "".
     */
    public static String[] splitOn(final String text, final char by) {
        int pos = text.indexOf(by);
        if (pos == -1) return new String[]{text};

        final ArrayList<String> result = new ArrayList<>(2);
        int start = 0;
        while (pos != -1) {
            result.add(text.substring(start, pos));
            start = pos + 1;
            pos = text.indexOf(by, start);
        }

        result.add(text.substring(start));
        return result.toArray(EMPTY_STRINGS);
    }

    /**
     * Each item passes through unwrap first, and a null result becomes empty text between
     * delimiters, so [1, empty Optional, "x"] joined with "," gives "1,,x".
     */
    public static String join(final Object[] items, final String delimiter) {
        if (items.length == 0) return "";

        final StringBuilder builder = new StringBuilder();
        Object simple = unwrap(items[0]);
        if (simple != null) {
            builder.append(simple);
        }
        for (int i = 1; i < items.length; i++) {
            builder.append(delimiter);
            simple = unwrap(items[i]);
            if (simple != null) {
                builder.append(simple);
            }
        }
        return builder.toString();
    }

    public static String bytesToText(final byte[] image) {
        return Base64.encode(image);
    }

    //number writting stuff follows
    private static int[] DECIMAL_CACHE = new int[1000];

    static {
        // Each entry packs the three digit chars of i, with leading zeros, into bits 16 to 23, 8
        // to 15 and 0 to 7. Bits 24 and up hold how many leading chars writePacked must skip: 2
        // when i is below 10, 1 when it is below 100, and 0 otherwise. For example, 42 packs '0',
        // '4', '2' with marker 1.
        for (int i = 0; i < DECIMAL_CACHE.length; i++) {
            int packed = (i / 100 + '0') << 16 |
                    (i / 10 % 10 + '0') << 8 |
                    (i % 10 + '0');
            if (i < 100) {
                packed |= i < 10 ? 33554432 : 16777216;
            }
            DECIMAL_CACHE[i] = packed;
        }
    }

    /**
     * Writes input in decimal starting at buffer[startAt] and returns the number of chars written,
     * working in groups of three digits. It expects a non-negative int and room for up to 10
     * chars. For 1234567: q1 is 1234, r1 567, q2 1, r2 234 and q3 0. The leading group writes "1",
     * then "234" and "567" follow, and the method returns 7.
     */
    public static int writeNumber(final int startAt, final char[] buffer, final int input) {
        final int q1 = input / 1000;
        // Below 1000 the leading group is the whole number, so no zero padding is written.
        if (q1 == 0) {
            return writePacked(startAt, buffer, DECIMAL_CACHE[input]);
        } else {
            final int r1 = input - q1 * 1000;
            final int q2 = q1 / 1000;
            if (q2 == 0) {
                final int p1 = DECIMAL_CACHE[r1];
                final int len0 = writePacked(startAt, buffer, DECIMAL_CACHE[q1]);
                // Lower groups use writeTriple so inner zeros are kept: 1005 writes "1" and then
                // "005".
                writeTriple(buffer, p1, len0 + startAt);
                return len0 + 3;
            } else {
                final int r2 = q1 - q2 * 1000;
                final int q3 = q2 / 1000;
                final int p1 = DECIMAL_CACHE[r1];
                final int p2 = DECIMAL_CACHE[r2];
                int len0 = 0;
                if (q3 == 0) {
                    len0 = writePacked(startAt, buffer, DECIMAL_CACHE[q2]);
                } else {
                    final int r3 = q2 - q3 * 1000;
                    // q3 can only be 0, 1 or 2 because an int stays below 2147483648, so one char
                    // suffices here and len0 is fixed at 4.
                    buffer[startAt] = (char) (q3 + '0');
                    writeTriple(buffer, DECIMAL_CACHE[r3], 1 + startAt);
                    len0 = 4;
                }
                writeTriple(buffer, p2, len0 + startAt);
                writeTriple(buffer, p1, len0 + 3 + startAt);
                return len0 + 6;
            }
        }
    }

    /**
     * Uses the marker in bits 24 and up to drop leading zeros: marker 0 writes three chars, 1
     * writes the last two, and 2 writes only the last.
     */
    private static int writePacked(final int startAt, final char[] buffer, final int i) {
        final int bits0 = i >> 24;
        if (bits0 == 0) {
            buffer[startAt] = (char) ((i >> 16) & 0xFF);
            buffer[startAt + 1] = (char) ((i >> 8) & 0xFF);
            buffer[startAt + 2] = (char) (i & 0xFF);
            return 3;
        } else if (bits0 == 1) {
            buffer[startAt] = (char) ((i >> 8) & 0xFF);
            buffer[startAt + 1] = (char) (i & 0xFF);
            return 2;
        } else {
            buffer[startAt] = (char) (i & 0xFF);
            return 1;
        }
    }

    /**
     * Always writes all three digits, zeros included, for the groups that follow the leading one.
     */
    private static void writeTriple(final char[] buffer, final int i, final int start) {
        buffer[start] = (char) ((i >> 16) & 0xFF);
        buffer[start + 1] = (char) ((i >> 8) & 0xFF);
        buffer[start + 2] = (char) (i & 0xFF);
    }

    /**
     * Peels nested scala.Option and java.util.Optional layers until a plain value remains. Any
     * empty layer yields null, so Some(Optional.empty()) gives null.
     */
    public static Object unwrap(Object input) {
        for (; ; ) {
            if (input instanceof scala.Option<?>) {
                final scala.Option<?> option = ((scala.Option<?>) input);
                if (option.isDefined()) {
                    input = option.get();
                } else {
                    return null;
                }
            } else if (input instanceof Optional<?>) {
                final Optional<?> option = ((Optional<?>) input);
                if (option.isPresent()) {
                    input = option.get();
                } else {
                    return null;
                }
            } else break;
        }

        // Primitive optionals are not unwrapped further. A present value comes back boxed and an
        // empty one as null.
        if (input instanceof OptionalInt) {
            final OptionalInt optionalInt = ((OptionalInt) input);
            return optionalInt.isPresent() ? optionalInt.getAsInt() : null;
        } else if (input instanceof OptionalLong) {
            final OptionalLong optionalLong = ((OptionalLong) input);
            return optionalLong.isPresent() ? optionalLong.getAsLong() : null;
        } else if (input instanceof OptionalDouble) {
            final OptionalDouble optionalDouble = ((OptionalDouble) input);
            return optionalDouble.isPresent() ? optionalDouble.getAsDouble() : null;
        }
        return input;
    }


    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown as is. The
     * RuntimeException return type only lets callers write throw rethrow(error) to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
