/*
 * Deferred computation that parses the third entry (index 2) of a string array as a float. Both
 * the boxed and the unboxed entry point re-parse on each call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class ParseFloatAtIndexTwo extends AbstractFunction0<Object> implements Serializable {
    private String[] parts;

    public final float parse() {
        // This throws ArrayIndexOutOfBoundsException when the array has fewer than three entries,
        // and NumberFormatException when entry 2 is not a number.
        return Float.parseFloat(this.parts[2]);
    }

    public final float apply$mcF$sp() {
        return Float.parseFloat(this.parts[2]);
    }

    @Override
    public final Object apply() {
        return BoxesRunTime.boxToFloat(this.parse());
    }

    public ParseFloatAtIndexTwo(String[] parts) {
        this.parts = parts;
    }
}
