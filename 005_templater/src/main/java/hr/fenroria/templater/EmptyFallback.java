/*
 * Resolver that replaces an empty or missing value with the text of an empty(...) option, such as
 * empty(n/a); values with content, and all other options, pass through.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.collection.immutable.Nil$;
import scala.runtime.ScalaRunTime$;

/**
 * Empty object formatter
 */
final class EmptyFallback implements Resolver {

    public static EmptyFallback instance = new EmptyFallback();

    private final char[] keyword = "empty(".toCharArray();

    private EmptyFallback() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        String optionValue = TextUtil.extractArgument(option, keyword);
        if(optionValue.isEmpty()) {
            return value;
        }
        // None, Nil and null all count as missing.
        if(None$.MODULE$.equals(value) ||
                Nil$.MODULE$.equals(value) ||
                value == null) {
            value = optionValue;
        } else if ((value instanceof String) && ((String)value).isEmpty()) {
            value = optionValue;
        } else if (ScalaRunTime$.MODULE$.isArray(value, 1) && ScalaRunTime$.MODULE$.array_length(value) == 0) {
            value = optionValue;
        } else if ((value instanceof scala.collection.Iterable<?>) && ((scala.collection.Iterable<?>)value).isEmpty()) {
            value = optionValue;
        } else if ((value instanceof java.lang.Iterable) && !((java.lang.Iterable<?>) value).iterator().hasNext()) {
            value = optionValue;
        }
        return value;
    }
}
