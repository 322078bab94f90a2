/*
 * Resolver for padleft(width) or padleft(width,char) that right-aligns the value's text in a field
 * of the given width, padding with spaces unless a character is given.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

/**
 * Left padding formatter
 */
final class PadLeftFormatter implements Resolver {

    public static PadLeftFormatter instance = new PadLeftFormatter();

    private final char[] keyword = "padleft(".toCharArray();

    private PadLeftFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        String optionValue = TextUtil.extractArgument(option, keyword);
        if(optionValue.isEmpty()) {
            return value;
        }
        String[] padInfo = new StringOps(optionValue).split(',');
        char padChar;
        if(padInfo.length == 1) {
            padChar = ' ';
        } else {
            // Only the first character of the second entry is used as the pad.
            padChar = BoxesRunTime.unboxToChar(new StringOps(padInfo[1]).head());
        }
        // The value must not be null, since its toString is taken; a non-numeric width makes toInt
        // throw NumberFormatException.
        String _value = value.toString();
        // prepend the full padding, then keep only the last width characters
        StringBuilder padding = new StringBuilder();
        padding.append(new StringOps(Character.toString(padChar)).$times(new StringOps((String) Predef$.MODULE$.refArrayOps(padInfo).head()).toInt()));
        padding.append(_value);
        // Example: value 42 with padleft(5,0) builds 0000042 and drops 2 leading characters to
        // give 00042; longer text is cut from the left, so 123456 with width 3 gives 456.
        return padding.toString().substring(_value.length());
    }
}
