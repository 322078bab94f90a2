/*
 * Turns a character code into a percent-escape: two uppercase hex digits after a percent sign.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PercentEncoder extends AbstractFunction1<Object, String> implements Serializable {
    @Override
    public final String apply(final Object ch) {
        final String toUpperCase = Integer.toHexString(BoxesRunTime.unboxToInt(ch)).toUpperCase();
        // A single digit gets a leading zero, and longer hex strings keep only their last two
        // digits. For example, 10 gives "A" and then "%0A", 0x1F4 gives "%F4", and -1 gives
        // "FFFFFFFF" and then "%FF".
        return "%" + (toUpperCase.length() == 1 ? "0" + toUpperCase : toUpperCase.substring(toUpperCase.length() - 2));
    }
}
