/*
 * Tests whether a table writer is the one the pivot cache reads. Its name must equal the cache
 * name, it must have a header row with a name containing the template's placeholder, and its start
 * row must equal the template's column value.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PivotCacheTableMatcher extends AbstractFunction1<TableWriter, Object> implements Serializable {
    private final PageBinding outer;
    private final CellTemplate template;

    @Override
    public final Object apply(TableWriter table) {
        PivotCacheTableMatcher self = this;
        // When cacheName is None, contains is false and no table matches.
        return BoxesRunTime.boxToBoolean(self.outer.cacheName.contains(table.tableName) && table.hasHeaderRow && table.hasNameContaining(self.template.context.placeholder) && table.range.startRow == self.template.getColumn());
    }

    public PivotCacheTableMatcher(PageBinding binding, CellTemplate template) {
        outer = binding;
        this.template = template;
    }
}
