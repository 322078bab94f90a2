/*
 * Matcher that, for the option collapse, asks the templater to resize the current tag to zero when
 * the value counts as empty, and returns the templater's answer. Empty means null or None, a
 * zero-length array, an iterable, iterator or enumeration with no elements, a Java enum type or
 * Scala enumeration without constants, an empty Scala traversable, an empty string, or Boolean
 * true. Any other value or option yields false without touching the templater.
 */
package hr.fenroria.templater;

import java.lang.reflect.Method;
import java.util.Iterator;

import scala.None$;
import scala.runtime.ScalaRunTime$;

/**
 * Empty condition matcher
 */
final class CollapseCondition implements Matcher2 {

    public static CollapseCondition instance = new CollapseCondition();

    private final char[] keyword = "collapse".toCharArray();

    private CollapseCondition() {
    }

    @Override
    public final boolean matches(Object value, String option, String tag, ITemplater templater) {
        if (TextUtils.equalsIgnoreCase(option, keyword)) {
            if (None$.MODULE$.equals(value) || value == null) {
                // The tag goes in as a one-element array with 0 as the new size; whatever boolean
                // resize returns becomes the match result.
                return templater.resize(new String[]{tag}, 0);
            } else if (ScalaRunTime$.MODULE$.isArray(value, 1) && ScalaRunTime$.MODULE$.array_length(value) == 0) {
                return templater.resize(new String[]{tag}, 0);
            } else if ((value instanceof java.lang.Iterable<?>) && !((java.lang.Iterable<?>) value).iterator().hasNext()) {
                return templater.resize(new String[]{tag}, 0);
            } else if ((value instanceof Iterator<?>) && !((Iterator<?>) value).hasNext()) {
                return templater.resize(new String[]{tag}, 0);
            } else if ((value instanceof java.util.Enumeration<?>) && !((java.util.Enumeration<?>) value).hasMoreElements()) {
                return templater.resize(new String[]{tag}, 0);
            } else if((value instanceof Class<?>) && ((Class<?>)value).getSuperclass() == Enum.class) {
                Class<?> enumClazz = ((Class<?>)value);
                try {
                    Method enumValues = enumClazz.getMethod("values");
                    if(((Object[])enumValues.invoke(null)).length == 0) {
                        return templater.resize(new String[]{tag}, 0);
                    }
                } catch (Throwable e) {
                    // Reflection failures propagate unchanged through rethrow.
                    throw rethrow(e);
                }
            } else if((value instanceof scala.collection.Traversable<?>) && ((scala.collection.Traversable)value).isEmpty()) {
                return templater.resize(new String[]{tag}, 0);
            } else if((value instanceof scala.Enumeration) && ((scala.Enumeration)value).values().isEmpty()) {
                return templater.resize(new String[]{tag}, 0);
            } else if ((value instanceof String) && ((String) value).isEmpty()) {
                return templater.resize(new String[]{tag}, 0);
            } else if ((value instanceof Boolean) && ((Boolean)value)) {
                return templater.resize(new String[]{tag}, 0);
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
