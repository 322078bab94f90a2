/*
 * Defines the size, capacity and indexed-access contract for buffer types typed by their own
 * subclass, plus static helpers that return a resized copy of an int array with one element
 * removed or inserted.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;

abstract class AbstractBuffer<T extends AbstractBuffer<T>> {
    private static final String message = "";

    public AbstractBuffer() {
    }

    public abstract boolean isEmpty();

    public abstract int size();

    public abstract T getAt(int i);

    public abstract boolean isFull();

    public abstract int capacity();

    public abstract int indexOf(int i);

    public abstract int depth();

    /**
     * Builds the exception for an out-of-range index from the bad index and the last valid index
     * of the given array.
     */
    private static ArrayIndexOutOfBoundsException indexError(Object obj, int i) {
        return new ArrayIndexOutOfBoundsException(new StringBuilder(30).append(i).append(message).append(Array.getLength(obj) - 1).toString());
    }

    /**
     * Valid indexes run from 0 to length-1; e.g. removing index 1 from [5,6,7] copies [5] and then
     * [7], giving [5,7].
     */
    public static int[] removeAt(int[] array, int i) {
        if (i < 0) {
            throw indexError(array, i);
        } else if (i > array.length - 1) {
            throw indexError(array, i);
        } else {
            int[] result = new int[(array.length - 1)];
            System.arraycopy(array, 0, result, 0, i);
            System.arraycopy(array, i + 1, result, i, (array.length - i) - 1);
            return result;
        }
    }

    /**
     * The index may equal the length, which appends; e.g. inserting 6 at index 1 of [5,7] copies
     * [5], places 6, then copies [7], giving [5,6,7].
     */
    public static int[] insertAt(int[] array, int i, int val) {
        if (i < 0) {
            throw indexError(array, i);
        } else if (i > array.length) {
            throw indexError(array, i);
        } else {
            int[] result = new int[(array.length + 1)];
            System.arraycopy(array, 0, result, 0, i);
            result[i] = val;
            System.arraycopy(array, i, result, i + 1, array.length - i);
            return result;
        }
    }
}
