/*
 * Holds static helpers for reading whole streams into byte arrays, splitting paths, scanning text
 * for characters, and turning lists or Scala sequences of rows into rectangular Object tables.
 * Stream failures come back as unchecked exceptions through sneakyThrow, so callers need not
 * declare IOException.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import scala.collection.Seq;

abstract class Base64Util {
    /**
     * Matches a colon that is not preceded by a backslash, using a negative lookbehind.
     */
    public static final Pattern COLON_PATTERN = Pattern.compile("(?<!\\\\):");

    /**
     * Reads until read returns zero or less and returns exactly the bytes read.
     */
    public static byte[] readAll(InputStream input) {
        try {
            byte[] buffer = new byte[1024];
            int offset = 0;
            int n = input.read(buffer);

            while (n > 0) {
                offset += n;
                // The buffer doubles once more than half of it is filled; example: with 1024
                // bytes, reading 600 makes offset exceed 512, so it grows to 2048 before the next
                // read.
                if (offset > buffer.length / 2) {
                    buffer = Arrays.copyOf(buffer, buffer.length << 1);
                }
                n = input.read(buffer, offset, buffer.length - offset);
            }

            return Arrays.copyOf(buffer, offset);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A positive expected size reads into a buffer of exactly that size; zero or a negative size
     * falls back to readAll.
     */
    public static byte[] readFully(InputStream input, int expected) {
        try {
            byte[] data;
            if (expected <= 0) {
                data = readAll(input);
            } else {
                byte[] buffer = new byte[expected];
                int n = input.read(buffer);
                int total = Math.max(n, 0);

                // Keeps reading until the buffer is full or a read returns zero or less.
                while (n > 0 && total < expected) {
                    n = input.read(buffer, total, buffer.length - total);
                    total += Math.max(n, 0);
                }

                // A shortfall throws an IOException that reports both the expected and the actual
                // size; sneakyThrow passes it on unchecked.
                if (total != expected) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unable to read stream fully. Expected size: ");
                    sb.append(expected);
                    sb.append(", actual size: ");
                    sb.append(total);
                    throw new IOException(sb.toString());
                }

                data = buffer;
            }

            return data;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the text from the last dot, dot included, so "a/b.txt" gives ".txt"; a path with no
     * dot gives "".
     */
    public static String extension(String path) {
        int dotIndex = path.lastIndexOf('.');
        return dotIndex == -1 ? "" : path.substring(dotIndex);
    }

    /**
     * Returns the text after the last '/', or the whole path when it has none.
     */
    public static String fileName(String path) {
        int slashIndex = path.lastIndexOf('/');
        return slashIndex == -1 ? path : path.substring(slashIndex + 1);
    }

    /**
     * Stops at the first character found in chars; empty text returns false.
     */
    public static boolean containsAny(String text, HashSet<Character> chars) {
        int index = 0;
        int length = text.length();
        boolean found = false;

        while (!found && index < length) {
            found = chars.contains(text.charAt(index));
            index++;
        }

        return found;
    }

    /**
     * Converts a java.util.List, a Scala Seq or an Object[] into an Object[], or returns null for
     * any other type or a size mismatch.
     */
    private static Object[] asObjectArray(Object value, int requiredSize) {
        Object[] result = null;
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            int size = list.size();
            // A requiredSize of zero or less accepts any size.
            boolean validSize = requiredSize <= 0 || size == requiredSize;
            if (validSize) {
                Object[] array = new Object[size];
                int index = 0;
                Iterator<Object> iterator = list.iterator();
                while (iterator.hasNext()) {
                    array[index++] = iterator.next();
                }
                result = array;
            }
        } else if (value instanceof Seq) {
            Seq<?> seq = (Seq<?>) value;
            int size = seq.size();
            boolean validSize = requiredSize <= 0 || size == requiredSize;
            if (validSize) {
                Object[] array = new Object[size];
                int index = 0;
                scala.collection.Iterator<?> iterator = seq.iterator();
                while (iterator.hasNext()) {
                    array[index++] = iterator.next();
                }
                result = array;
            }
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            boolean validSize = requiredSize <= 0 || array.length == requiredSize;
            if (validSize) {
                // An existing Object[] is returned as the same array, not copied.
                result = array;
            }
        }
        return result;
    }

    /**
     * Builds a table whose first row fixes the column count; any later row that is not a supported
     * type or has a different length makes the whole result null.
     */
    public static Object[][] toTable(List rows) {
        Object[][] table = new Object[rows.size()][];
        int rowIndex = 0;
        Iterator<?> rowIterator = rows.iterator();
        int expectedCols = -1;

        // The do-while reads the first row unconditionally, so rows must be non-empty.
        do {
            Object rowValue = rowIterator.next();
            Object[] rowArray = asObjectArray(rowValue, expectedCols);
            if (rowArray == null) {
                return null;
            }
            // Later rows have already been size-checked through asObjectArray, which was given
            // expectedCols.
            if (expectedCols > 0 && expectedCols != rowArray.length) {
                return null;
            }
            expectedCols = rowArray.length;
            table[rowIndex++] = rowArray;
        } while (rowIterator.hasNext());

        return table;
    }

    /**
     * Same conversion as toTable, for a Scala Seq of rows.
     */
    public static Object[][] toTableSeq(Seq rows) {
        Object[][] table = new Object[rows.size()][];
        int rowIndex = 0;
        scala.collection.Iterator<?> rowIterator = rows.iterator();
        int expectedCols = -1;

        do {
            Object rowValue = rowIterator.next();
            Object[] rowArray = asObjectArray(rowValue, expectedCols);
            if (rowArray == null) {
                return null;
            }
            if (expectedCols > 0 && expectedCols != rowArray.length) {
                return null;
            }
            expectedCols = rowArray.length;
            table[rowIndex++] = rowArray;
        } while (rowIterator.hasNext());

        return table;
    }

    /**
     * Delegates to Base64.encode.
     */
    public static String bytesToString(byte[] data) {
        return Base64.encode(data);
    }

    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so a checked exception passes the
        // compiler's checks; the return type lets callers write throw.
        throw (T) thrown;
    }
}
