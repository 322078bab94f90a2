/*
 * Parses the stored text as a decimal int when called. toInt, the specialised apply$mcI$sp and the
 * boxed apply each parse the text again on every call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class StringToInt extends AbstractFunction0<Object> implements Serializable {
    private String text;

    public final int toInt() {
        // StringOps.toInt delegates to Integer.parseInt, so "42" gives 42, while text that is not
        // a number throws NumberFormatException.
        return new StringOps(this.text).toInt();
    }

    @Override
    public final int apply$mcI$sp() {
        return new StringOps(this.text).toInt();
    }

    @Override
    public final Object apply() {
        return BoxesRunTime.boxToInteger(this.toInt());
    }

    public StringToInt(String text) {
        this.text = text;
    }
}
