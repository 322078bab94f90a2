/*
 * Renders arrays, Java iterables, iterators, enumerations and Scala collections as one string,
 * using the delimiter from join(delim). The elements are first gathered into an Object array,
 * which is then passed to Utils.join. Null values, other types and non-matching tags pass through
 * unchanged.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

final class JoinPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new JoinPlugin();
    private final static char[] JOIN_PREFIX = "join(".toCharArray();


    public JoinPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        final var delim = ArgParser.extractArgument(tag, JOIN_PREFIX);

        // An empty delimiter means the tag is absent or is join(), so there is no way to join
        // elements with nothing between them.
        if (delim.isEmpty() || value == null) {
            return value;
        }
        if (value instanceof Object[] v) {
            // Reference arrays go straight to Utils.join, while primitive arrays are boxed element
            // by element further below.
            return Utils.join(v, delim);
        } else if (value instanceof Iterable i) {
            return joinIterator(i.iterator(), delim);
        } else if (value instanceof Iterator i) {
            // Iterators and enumerations are drained, so the same instance yields no elements
            // afterwards.
            return joinIterator(i, delim);
        } else if (value instanceof Enumeration i) {
            final var result = new ArrayList<>();
            while (i.hasMoreElements()) {
                result.add(i.nextElement());
            }
            return Utils.join(result.toArray(), delim);

        } else if (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) {
            // Only primitive component types reach this branch, because every reference array has
            // already matched Object[].
            final var list = new ArrayList<>();
            for (int i = 0, len = Array.getLength(value); i < len; i++) {
                list.add(Array.get(value, i));
            }
            return Utils.join(list.toArray(), delim);

        } else if (value instanceof scala.collection.Iterable i) {
            return joinIterator(i.iterator(), delim);

        } else if (value instanceof scala.collection.Iterator i) {
            return joinIterator(i, delim);
        }
        return value;
    }


    /**
     * Collects the remaining elements of a Java iterator in order.
     */
    private static String joinIterator(Iterator<?> arg, String delim) {
        final var i = new ArrayList<>();

        while (arg.hasNext()) i.add(arg.next());
        return Utils.join(i.toArray(), delim);
    }


    /**
     * Does the same as the Java overload, for Scala iterators.
     */
    private static String joinIterator(scala.collection.Iterator<?> arg, String delim) {
        final var i = new ArrayList<>();

        while (arg.hasNext()) i.add(arg.next());
        return Utils.join(i.toArray(), delim);
    }
}
