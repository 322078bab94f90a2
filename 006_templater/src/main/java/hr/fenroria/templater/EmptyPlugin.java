/*
 * Substitutes the text from empty(text) when the value is null or an empty string, collection,
 * map, array, iterable or Scala collection. Non-empty values and values of unrecognized types pass
 * through unchanged.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import scala.collection.Seq;

final class EmptyPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new EmptyPlugin();
    private final static char[] EMPTY_PREFIX = "empty(".toCharArray();


    public EmptyPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        final var arg = ArgParser.extractArgument(tag, EMPTY_PREFIX);
        // empty() and non-matching tags both yield an empty argument, so nothing is substituted.
        if (arg.isEmpty()) {
            return value;
        }
        if (null == value) {
            return arg;
        }
        if (value instanceof String s) {
            // Only a zero-length string counts as empty, so " " is kept.
            return (s.isEmpty()) ? arg : value;
        } else if (value instanceof Collection c) {
            return (c.isEmpty()) ? arg : value;
        } else if (value instanceof Map m) {
            return (m.isEmpty()) ? arg : value;
        } else if (value instanceof Object[]) {
            // Object[] is tested before the generic array check, which covers primitive arrays
            // through reflection.
            return (((Object[]) value).length == 0) ? arg : value;
        } else if (value instanceof Iterable i) {
            // Asks a fresh iterator for one element, so the Iterable itself is not consumed.
            return (!i.iterator().hasNext()) ? arg : value;
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) == 0 ? arg : value;
        } else if (value instanceof Seq s) {
            return s.isEmpty() ? arg : value;
        } else if (value instanceof scala.collection.Iterable i) {
            return (!i.iterator().hasNext()) ? arg : value;
        }
        return value;
    }
}
