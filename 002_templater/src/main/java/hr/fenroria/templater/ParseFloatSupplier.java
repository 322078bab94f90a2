/*
 * Deferred computation that parses the stored text as a float each time it is invoked. A parse
 * error therefore surfaces only when the value is actually requested.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class ParseFloatSupplier extends AbstractFunction0<Object> implements Serializable {
    private String text;

    public final float parse() {
        // Float.parseFloat throws NumberFormatException for non-numeric text and
        // NullPointerException for null.
        return Float.parseFloat(this.text);
    }

    public final float apply$mcF$sp() {
        return Float.parseFloat(this.text);
    }

    @Override
    public final Object apply() {
        return BoxesRunTime.boxToFloat(this.parse());
    }

    public ParseFloatSupplier(String text) {
        this.text = text;
    }
}
