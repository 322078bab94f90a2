/*
 * Zero-argument function that never returns: invoking it always throws IllegalArgumentException.
 * Its Nothing result type lets it fill any expected type.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class NextSheetMissing extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Can't find next sheet");
    }

    public NextSheetMissing() {
    }
}
