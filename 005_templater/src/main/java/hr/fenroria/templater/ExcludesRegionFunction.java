/*
 * Predicate that is true when a field's column overlaps the captured region only partly, so fields
 * nested in the region, or holding it, are rejected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ExcludesRegionFunction extends AbstractFunction1<TemplateField, Object> implements Serializable {
    private final CellRange region;

    @Override
    public final Object apply(Object v1) {
        TemplateField j = (TemplateField) v1;
        // All three tests are needed: overlaps alone would also accept fields nested inside the
        // region or containing it.
        return BoxesRunTime.boxToBoolean(j.column.overlaps(this.region) && !j.column.isWithin(this.region) && !this.region.isWithin(j.column));
    }

    public ExcludesRegionFunction(CellRange region2) {
        this.region = region2;
    }
}
