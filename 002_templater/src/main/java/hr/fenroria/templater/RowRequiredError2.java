package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

/**
 * Always throws; used as the default for an item that is not a row.
 */
final class RowRequiredError2 extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Item is not a row");
    }

    public RowRequiredError2() {
    }
}
