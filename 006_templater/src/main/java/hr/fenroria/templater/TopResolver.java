/*
 * Resolves a top(n) operation by keeping only the first n elements of a Java array, a List or a
 * Scala Seq. n is capped at the collection size, and zero or a negative n gives an empty result.
 * Operations without the prefix, null values and values of other types are returned unchanged.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class TopResolver implements Evaluator {
    public static final Evaluator INSTANCE = new TopResolver();

    private static final char[] TOP_PREFIX = "top(".toCharArray();

    public TopResolver() {
    }

    /**
     * Reads the number between "top(" and the final character and caps it at length, so "top(10)"
     * on a 3-element list gives min(10, 3) = 3.
     */
    private static int parseLimit(String expression, int length) {
        return Math.min(Integer.parseInt(expression.substring(4, expression.length() - 1)), length);
    }

    @Override
    public Object evaluate(
        Object invoker,
        Object value,
        String fullTag,
        String operation
    ) {
        if (!TemplaterUtil.startsWithIgnoreCase(operation, TOP_PREFIX)
            || operation.length() < 6
            || value == null)
            return value;

        int limit;
        Class<?> t, componentType;
        if ((t = value.getClass()).isArray()) {
            limit = parseLimit(operation, Array.getLength(value));
            componentType = t.getComponentType();

            // Primitive arrays can't go through Arrays.copyOf(Object[]), so they are copied
            // element by element into a new array of the same component type. The empty result
            // keeps that component type as well.
            if (limit <= 0) return Array.newInstance(componentType, 0);
            else if (value instanceof Object[]) value = Arrays.copyOf((Object[]) value, limit);
            else {
                Object array = Array.newInstance(componentType, limit);

                for (int i = 0; i < limit; i++)
                    Array.set(array, i, Array.get(value, i));

                value = array;
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;

            // subList returns a view backed by the original list, not a copy of it.
            if ((limit = parseLimit(operation, list.size())) <= 0) value = Collections.emptyList();
            else value = list.subList(0, limit);
        } else if (value instanceof scala.collection.Seq) {
            scala.collection.Seq<?> seq = (scala.collection.Seq<?>) value;

            if ((limit = parseLimit(operation, seq.size())) <= 0) value = Collections.emptyList();
            else value = seq.take(limit);
        }

        return value;
    }
}
