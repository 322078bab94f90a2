/*
 * Resolver for padright(width) or padright(width,char) that left-aligns the value's text by
 * appending the pad character up to the given width.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

/**
 * Right padding formatter
 */
final class PadRightFormatter implements Resolver {

    public static PadRightFormatter instance = new PadRightFormatter();

    private final char[] keyword = "padright(".toCharArray();

    private PadRightFormatter() {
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
            padChar = BoxesRunTime.unboxToChar(new StringOps(padInfo[1]).head());
        }
        StringBuilder padding = new StringBuilder();
        padding.append(value.toString());
        // padTo only ever appends, so 42 with padright(5,*) gives 42***, while text already at or
        // past the width is returned whole, unlike PadLeftFormatter, which truncates.
        return new StringOps(padding.toString()).padTo(new StringOps((String) Predef$.MODULE$.refArrayOps(padInfo).head()).toInt(),
                padChar, Predef$.MODULE$.StringCanBuildFrom());
    }
}
