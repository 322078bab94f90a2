/*
 * Resolver that turns a boolean, or a Scala Option holding one, into text chosen by a bool(...)
 * option; any other option leaves the value as it is.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Some;
import scala.collection.immutable.StringOps;

/**
 * Boolean formatter
 */
final class BoolFormatter implements Resolver {

    public static BoolFormatter instance = new BoolFormatter();

    private final char[] keyword = "bool(".toCharArray();
    private final Some<Object> trueOption = new Some<Object>(true);
    private final Some<Object> falseOption = new Some<Object>(false);

    private BoolFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        String optionValue = TextUtil.extractArgument(option, keyword);
        if (optionValue.isEmpty()) {
            return value;
        }
        // texts for true, false and a missing value, separated by ',' or '/'
        String[] values = new StringOps(optionValue).split(",/".toCharArray());
        // Example: bool(yes/no/-) splits into [yes, no, -]; true or Some(true) gives yes, and
        // false or Some(false) gives no.
        if(Boolean.TRUE.equals(value) || trueOption.equals(value)) {
            return values[0];
        }
        else if(Boolean.FALSE.equals(value) || falseOption.equals(value)) {
            return values[1];
        }
        else if(None$.MODULE$.equals(value) || value == null) {
            return values[values.length - 1];
        }
        // Values that are neither booleans nor missing, such as a number, pass through unchanged.
        return value;
    }
}
