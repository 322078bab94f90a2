/*
 * Copies a Scala ArrayBuffer into a new ArrayList in index order, presizing it one above the
 * buffer's length. The source is left unchanged, and a static instance is set when the class
 * loads.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.collection.mutable.ArrayBuffer;

final class ArrayBufferConverter {
    public static <T> ArrayList<T> bufferToList(final ArrayBuffer<T> array) {
        final ArrayList list = new ArrayList<T>(array.length() + 1);
        int i = 0;
        while (i < array.length()) {
            list.add(array.apply(i));
            i = i + 1;
        }
        return list;
    }

    public ArrayBufferConverter() {
        instance = this;
    }

    public static ArrayBufferConverter instance;

    static {
        new ArrayBufferConverter();
    }
}
