/*
 * Resolver that applies a Java format string from a format(...) option to a non-string value, e.g.
 * format(%05d) turns 42 into 00042.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;

/**
 * Raw value string formatter
 */
final class ValueFormatter implements Resolver {

    public static ValueFormatter instance = new ValueFormatter();

    private final char[] keyword = "format(".toCharArray();

    private ValueFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        // Strings are returned before the option is even read, so format(...) never alters text
        // values.
        if (value instanceof String) {
            return value;
        }
        String optionValue = TextUtil.extractArgument(option, keyword);
        if (optionValue.isEmpty()) {
            return value;
        }
        // A null value gives empty text rather than reaching the formatter.
        if (value == null) {
            return "";
        }
        return new StringOps(optionValue).format((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{value}));
    }
}
