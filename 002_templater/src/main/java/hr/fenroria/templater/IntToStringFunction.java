/*
 * Turns a boxed int into its decimal string, so 42 becomes "42"; XmlEscaper maps it over 0 to 511
 * to fill indexStrings.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IntToStringFunction extends AbstractFunction1<Object, String>
implements Serializable {
    @Override
	public final String apply(final Object value) {
        return BoxesRunTime.boxToInteger(BoxesRunTime.unboxToInt(value)).toString();
    }

    public IntToStringFunction() {}
}
