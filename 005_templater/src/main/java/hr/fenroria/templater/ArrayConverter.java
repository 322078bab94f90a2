/*
 * Copies any JVM array, whether of objects or primitives, into an ArrayList through ScalaRunTime,
 * which boxes primitive elements. The list gets one spare slot of capacity. A static instance is
 * created when the class loads.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.runtime.ScalaRunTime$;

final class ArrayConverter {
    public static <T> ArrayList<T> arrayToList(final Object array /* T[] */) {
        final ArrayList<T> list = new ArrayList<T>(ScalaRunTime$.MODULE$.array_length(array) + 1);
        int i = 0;
        while (i < ScalaRunTime$.MODULE$.array_length(array)) {
            list.add((T) ScalaRunTime$.MODULE$.array_apply(array, i));
            i = i + 1;
        }
        return list;
    }

    public ArrayConverter() {
        instance = this;
    }

    public static ArrayConverter instance;

    static {
        new ArrayConverter();
    }
}
