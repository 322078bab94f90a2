/*
 * Matcher for the option collapse-nested that works like the plain collapse check but, when the
 * value is empty, resizes to zero both the tag and every tag nested beneath it. Emptiness covers
 * null or None, zero-length arrays, element-less iterables, iterators and enumerations,
 * constant-less Java enum types and Scala enumerations, empty Scala traversables, empty strings
 * and Boolean true. The nested tags are read from the templater at the moment of collapsing, and
 * the templater's boolean answer becomes the result.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.util.Iterator;

import scala.Array$;
import scala.None$;
import scala.Predef$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.ScalaRunTime$;

/**
 * Nested empty object condition matcher
 */
final class CollapseNestedCondition implements Matcher2 {

    public static CollapseNestedCondition instance = new CollapseNestedCondition();

    private final char[] keyword = "collapse-nested".toCharArray();

    private CollapseNestedCondition() {
    }

    /**
     * Removes the tag together with all tags nested under it
     */
    private static boolean collapseWithNested(final String tag, final ITemplater templater) {
        // Appending the dot limits the match to true children: for tag order, order.items matches
        // but orderDate does not.
        final String childTag = tag + '.';
        // Example: with templater tags [order.id, orderDate, order.items] and tag order, resize
        // receives [order, order.id, order.items], the parent placed ahead of the filtered
        // children, together with count 0.
        return templater.resize((String[]) Predef$.MODULE$.refArrayOps(
            (Object[]) Predef$.MODULE$.refArrayOps(templater.tags()).filter(new AbstractFunction1<String, Object>() {
                @Override
                public Object apply(String t) {
                    return t.startsWith(childTag);
                }
            })).$plus$colon(tag, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))), 0);
    }

    @Override
    public final boolean matches(Object value, String option, String tag, ITemplater templater) {
        if (TextUtils.equalsIgnoreCase(option, keyword)) {
            if (None$.MODULE$.equals(value) || value == null) {
                return collapseWithNested(tag, templater);
            } else if (ScalaRunTime$.MODULE$.isArray(value, 1) && ScalaRunTime$.MODULE$.array_length(value) == 0) {
                return collapseWithNested(tag, templater);
            } else if ((value instanceof java.lang.Iterable<?>) && !((java.lang.Iterable<?>) value).iterator().hasNext()) {
                return collapseWithNested(tag, templater);
            } else if ((value instanceof Iterator<?>) && !((Iterator<?>) value).hasNext()) {
                // Peeking with hasNext or hasMoreElements leaves the iterator or enumeration
                // unconsumed.
                return collapseWithNested(tag, templater);
            } else if ((value instanceof java.util.Enumeration<?>) && !((java.util.Enumeration<?>) value).hasMoreElements()) {
                return collapseWithNested(tag, templater);
            } else if((value instanceof Class<?>) && ((Class<?>)value).getSuperclass() == Enum.class) {
                Class<?> enumClazz = ((Class<?>)value);
                try {
                    Method enumValues = enumClazz.getMethod("values");
                    // A non-empty enum type falls out of this branch and the method returns false.
                    if(((Object[])enumValues.invoke(null)).length == 0) {
                        return collapseWithNested(tag, templater);
                    }
                } catch (Throwable e) {
                    throw rethrow(e);
                }
            } else if((value instanceof scala.collection.Traversable<?>) && ((scala.collection.Traversable)value).isEmpty()) {
                return collapseWithNested(tag, templater);
            } else if((value instanceof scala.Enumeration) && ((scala.Enumeration)value).values().isEmpty()) {
                return collapseWithNested(tag, templater);
            } else if ((value instanceof String) && ((String) value).isEmpty()) {
                return collapseWithNested(tag, templater);
            } else if ((value instanceof Boolean) && ((Boolean)value)) {
                return collapseWithNested(tag, templater);
            }
        }
        return false;
    }

    /**
     * Throws a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
