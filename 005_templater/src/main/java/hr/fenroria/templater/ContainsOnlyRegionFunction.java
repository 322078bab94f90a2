/*
 * Predicate that is true when a field's column lies within the captured region but is not the same
 * range as the region, meaning strictly nested.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainsOnlyRegionFunction extends AbstractFunction1<TemplateField, Object> implements Serializable {
    private final CellRange region;

    @Override
    public final Object apply(Object v1) {
        TemplateField j = (TemplateField) v1;
        // sameAs is checked first, so a field covering exactly the region is excluded even though
        // it lies within it.
        return BoxesRunTime.boxToBoolean(!j.column.sameAs(this.region) && j.column.isWithin(this.region));
    }

    public ContainsOnlyRegionFunction(CellRange region2) {
        this.region = region2;
    }
}
