/*
 * Predicate that keeps a SheetRefIndex only when its entries collection is not empty. Here
 * isEmpty() ^ true is just the negation of isEmpty().
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NonEmptyRowFilter extends AbstractFunction1<SheetRefIndex, Object> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(((SheetRefIndex)v1).entries.isEmpty() ^ true);
    }

    public NonEmptyRowFilter() {
    }
}
