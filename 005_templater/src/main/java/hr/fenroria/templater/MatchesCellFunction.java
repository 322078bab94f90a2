/*
 * Predicate that keeps a field whose column equals the expected range, when one is given, or lies
 * strictly inside the range held in cellRef.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class MatchesCellFunction extends AbstractFunction1<TemplateField, Object> implements Serializable {
    private final ObjectRef cellRef;
    private final Option expected;

    @Override
    public final Object apply(Object v1) {
        TemplateField j = (TemplateField) v1;
        boolean z;
        // An exact match with the expected range returns true at once, even when that range is not
        // inside cellRef.
        if (this.expected.isDefined()) {
            CellRange cellRange = j.column;
            Object obj = this.expected.get();
            if (cellRange == null ? obj == null : cellRange.equals(obj)) {
                z = true;
                return BoxesRunTime.boxToBoolean(z);
            }
        }
        // Otherwise the field must lie within cellRef's current range without being the same
        // range, so a field covering exactly that cell range is rejected.
        if (!j.column.sameAs((CellRange) this.cellRef.elem) && j.column.isWithin((CellRange) this.cellRef.elem)) {
            z = true;
        } else {
            z = false;
        }
        return BoxesRunTime.boxToBoolean(z);
    }

    public MatchesCellFunction(ObjectRef cellRef, Option expected) {
        this.cellRef = cellRef;
        this.expected = expected;
    }
}
