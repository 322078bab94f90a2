/*
 * Turns boolean-like values into one of the choices listed in a pattern that starts with "bool("
 * in any case. Each pattern's split choices are cached in a concurrent map; other patterns leave
 * the value unchanged.
 */
package hr.fenroria.templater;

import java.util.concurrent.ConcurrentHashMap;

import scala.None$;
import scala.Predef$;
import scala.Some;
import scala.collection.immutable.StringOps;

final class BoolModifier implements hr.fenroria.templater.Filter {
    public static BoolModifier INSTANCE;
    static {
        new BoolModifier();
    }

    private final char[] prefixChars;
    private final Some<Object> trueValue;
    private final Some<Object> falseValue;
    private final ConcurrentHashMap<String, String[]> splitCache;

    @Override
    public final Object format(Object value, String pattern) {
        if(TextUtil.INSTANCE.startsWithIgnoreCase(pattern, prefixChars)){
            String[] values;
            if((values = splitCache.get(pattern)) != null) { }
            else {
                // Drops the prefix and the final character, then splits on ',' or '/', so
                // "bool(yes/no/-)" gives [yes, no, -].
                values = new StringOps(Predef$.MODULE$.augmentString(pattern.substring(prefixChars.length, pattern.length() - 1))).split(",/".toCharArray());
                splitCache.put(pattern, values);
            }

            // Plain and Some-wrapped booleans pick the first or second entry, and null or None
            // pick the last; any other value is returned unchanged. A pattern with one entry makes
            // false throw on values[1].
            if(Boolean.valueOf(true).equals(value) || trueValue.equals(value) || Boolean.TRUE.equals(value)) value = values[0];
            else if(Boolean.valueOf(false).equals(value) || falseValue.equals(value) || Boolean.FALSE.equals(value)) value = values[1];
            else if(None$.MODULE$.equals(value) || value == null) value = values[values.length - 1];

            return value;
        }
        else return value;
    }

    private BoolModifier() {
        INSTANCE = this;
        this.prefixChars = "bool(".toCharArray();
        this.trueValue = new Some<>(true);
        this.falseValue = new Some<>(false);
        this.splitCache = new java.util.concurrent.ConcurrentHashMap<>();
    }
}
