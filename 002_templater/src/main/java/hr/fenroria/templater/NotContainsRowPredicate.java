/*
 * Predicate over a CellFormula that is true when the formula does not match the shared range of
 * the cell reference held in rowRef$1. The reference is read from the ObjectRef on each call, so
 * reassigning elem changes later results.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class NotContainsRowPredicate extends AbstractFunction1<CellFormula, Object> implements Serializable
{
    private final ObjectRef rowRef$1;

    @Override
    public final Object apply(Object v1) {
        return BoxesRunTime.boxToBoolean(!((CellFormula)v1).matchesSharedRange((CellRef)this.rowRef$1.elem));
    }

    public NotContainsRowPredicate(ObjectRef rowRef$1) {
        this.rowRef$1 = rowRef$1;
    }
}
