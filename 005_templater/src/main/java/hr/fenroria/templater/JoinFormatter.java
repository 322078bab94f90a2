/*
 * Resolver for join(separator) options that flattens a collection-like value into one string. Each
 * supported source (arrays, Java iterables, iterators and enumerations, Java enum types, Scala
 * traversables and Scala enumerations) is first copied into an Object array, then joinValues
 * renders and concatenates the elements. Values of any other type, and options without the
 * keyword, are returned unchanged.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;

import scala.Array$;
import scala.None$;
import scala.Predef$;
import scala.collection.JavaConverters$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.ScalaRunTime$;

/**
 * Join formatter
 */
final class JoinFormatter implements Resolver {

    public static JoinFormatter instance = new JoinFormatter();

    private final char[] keyword = "join(".toCharArray();

    private JoinFormatter() {
    }

    /**
     * Null and None elements become empty text and all others use toString, so [a, null, 3] with
     * separator , gives a,,3.
     */
    private static String joinValues(Object[] values, String separator) {
        return Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps(values).map(new AbstractFunction1<Object, String>() {
            @Override
            public String apply(Object v) {
                return v == null || v.equals(None$.MODULE$) ? "" : v.toString();
            }
        }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))).mkString(separator);
    }

    @Override
    public final Object resolve(Object value, String option) {
        String optionValue = TextUtil.extractArgument(option, keyword);
        if (optionValue.isEmpty()) {
            return value;
        }
        // Arrays are tested first because they do not implement Iterable.
        if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
            value = joinValues(ScalaRunTime$.MODULE$.toObjectArray(value), optionValue);
        } else if(value instanceof java.lang.Iterable<?>) {
            java.lang.Iterable<?> _arr = ((java.lang.Iterable<?>)value);
            Object[] arr = (Object[]) JavaConverters$.MODULE$.iterableAsScalaIterableConverter(_arr).asScala().toArray(ClassTag$.MODULE$.AnyRef());
            value = joinValues(arr, optionValue);
        } else if(value instanceof java.util.Iterator<?>) {
            Iterator<?> _arr = ((java.util.Iterator<?>)value);
            Object[] arr = (Object[]) JavaConverters$.MODULE$.asScalaIteratorConverter(_arr).asScala().toArray(ClassTag$.MODULE$.AnyRef());
            value = joinValues(arr, optionValue);
        } else if(value instanceof java.util.Enumeration<?>) {
            Enumeration<?> _arr = ((java.util.Enumeration<?>)value);
            Object[] arr = (Object[]) JavaConverters$.MODULE$.enumerationAsScalaIteratorConverter(_arr).asScala().toArray(ClassTag$.MODULE$.AnyRef());
            value = joinValues(arr, optionValue);
        } else if((value instanceof Class<?>) && ((Class<?>)value).getSuperclass() == Enum.class) {
            Class<?> enumClazz = ((Class<?>)value);
            try {
                Method enumValues = enumClazz.getMethod("values");
                Object[] arr = (Object[])enumValues.invoke(null);
                value = joinValues(arr, optionValue);
            } catch (Throwable e) {
                // Reflection failures, such as a missing values method, propagate as they are
                // without being wrapped.
                throw rethrow(e);
            }
        } else if(value instanceof scala.collection.Traversable<?>) {
            scala.collection.Traversable<?> _arr = ((scala.collection.Traversable<?>)value);
            Object[] arr = (Object[]) _arr.toArray(ClassTag$.MODULE$.AnyRef());
            value = joinValues(arr, optionValue);
        } else if(value instanceof scala.Enumeration) {
            scala.Enumeration enm = ((scala.Enumeration)value);
            Object[] arr = (Object[]) enm.values().toArray(ClassTag$.MODULE$.AnyRef());
            value = joinValues(arr, optionValue);
        }
        return value;
    }

    /**
     * Throws a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
