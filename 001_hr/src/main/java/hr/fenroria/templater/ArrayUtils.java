/*
 * Static helpers for shared empty arrays, collecting items from a source, copying between arrays
 * of possibly different types, and comparing object arrays element by element.
 */
package hr.fenroria.templater;

import java.io.Serializable;

final class ArrayUtils implements Serializable {

    /**
     * Single shared instance; the private constructor keeps any other from being made.
     */
    public static final ArrayUtils INSTANCE
            = new ArrayUtils();

    private final static int[] EMPTY_INTS = new int[0];

    private final static Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtils() {
    }

    /**
     * The same zero-length array is returned on every call, which is harmless because it has no
     * elements to change.
     */
    public static int[] getEmptyInts() {

        return EMPTY_INTS;
    }

    public static Object[] getEmptyObjects() {

        return EMPTY_OBJECTS;
    }

    @SuppressWarnings("unchecked")
    public static <A> Object resolve(ItemSource<A> source,
                                                   ItemCollector<A> collector) {

        // A DirectSource collects itself; any other source is collected through a fresh cursor.
        return (source instanceof DirectSource) ?
                ((DirectSource) source).collect(collector) :
                source.cursor().collect(collector);
    }

    public static void copyArray(Object source,
                                 int startA,
                                 Object target,
                                 int startB,
                                 int length) {

        Class<?> ca = source.getClass();

        // The fast path needs the source class to be assignable to the target class, such as
        // String[] into Object[]; an int[] into Object[] takes the element loop.
        if (ca.isArray() && target.getClass().isAssignableFrom(ca)) {
            System.arraycopy(source, startA, target, startB, length);
        } else {
            // With startA 2, startB 0 and length 3, source[2], [3] and [4] land in target[0], [1]
            // and [2].
            for (int i = startA,
                 j = startB,
                 a = startA + length; i < a; i++, j++) {
                ArrayAccess.INSTANCE.set(target,
                        j,
                        ArrayAccess.INSTANCE.get(source, i));
            }
        }
    }

    @SuppressWarnings({"RedundantIfStatement", "EqualsReplaceableByObjectsCall"})
    public static boolean arraysEqual(Object[] a,
                                      Object[] b) {

        // The same reference, including both null, is equal; otherwise both arrays must be
        // non-null, and the scan stops at the first pair ProgressListener.areEqual rejects.
        if (a != b) {
            if (a.length == b.length) {
                int i = 0;
                while (i < a.length && ProgressListener.areEqual(a[i], b[i])) {
                    i++;
                }
                if (i < a.length) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
