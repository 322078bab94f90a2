/*
 * Resolves an at(n) operation by picking the element at index n from a Java array, a List or a
 * Scala Seq, and returns null when n falls outside that collection. Any other operation, a null
 * value or a value of another type passes through unchanged, so the evaluator can sit in a chain
 * with others.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.List;

final class IndexAtResolver implements Evaluator {
    public static final Evaluator INSTANCE = new IndexAtResolver();

    private static final char[] AT_PREFIX = "at(".toCharArray();

    public IndexAtResolver() {
    }

    /**
     * Takes the text between the three-character prefix and the final character, so "at(2)" yields
     * "2". Text that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    private static int parseIndex(String expression) {
        return Integer.parseInt(expression.substring(3, expression.length() - 1));
    }

    @Override
    public Object evaluate(
        Object invoker,
        Object value,
        String fullTag,
        String operation
    ) {
        if (!TemplaterUtil.startsWithIgnoreCase(operation, AT_PREFIX)
            || operation.length() < 5
            || value == null)
            return value;

        Class<?> t;
        int length;
        if ((t = value.getClass()).isArray()) {
            length = Array.getLength(value);

            int idx;
            if ((idx = parseIndex(operation)) >= 0 && idx < length)
                value = Array.get(value, idx);
            else value = null;
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;

            int idx;
            if ((idx = parseIndex(operation)) >= 0 && idx < list.size())
                value = list.get(idx);
            else value = null;
        } else if (value instanceof scala.collection.Seq) {
            scala.collection.Seq<?> seq = (scala.collection.Seq<?>) value;

            int idx;
            if ((idx = parseIndex(operation)) >= 0 && idx < seq.size())
                value = seq.apply(idx);
            else value = null;
        }

        return value;
    }
}
