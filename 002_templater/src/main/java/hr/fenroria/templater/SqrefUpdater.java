/*
 * Function that makes each Row it is applied to rewrite its sqref attribute from its current cell
 * range.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SqrefUpdater extends AbstractFunction1<Row, BoxedUnit> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        ((Row) v1).updateSqref();
        return BoxedUnit.UNIT;
    }

    public SqrefUpdater() {
    }
}
