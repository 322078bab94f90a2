/*
 * Accepts a template only when it comes after the processor's current template in reading order:
 * on a later sheet, or on the same sheet in a later row or the same row and a later column. For
 * example, with the current template at row 2, column 5, a template at row 2, column 6 passes but
 * one at row 2, column 5 does not.
 */
package hr.fenroria.templater;

import scala.runtime.BoxesRunTime;

final class PositionOrderFilter implements TagGroup.Predicate {
    private final Processor processor;

    public PositionOrderFilter(Processor processor) {
        this.processor = processor;
    }

    @Override
    public final boolean accept(Template template) {
        CellTemplate entry = (CellTemplate) template;
        int index = entry.cachedValue == this.processor.currentSheet ? this.processor.currentIndex : BoxesRunTime.unboxToInt(this.processor.context.sheetIndexes.get(entry.cachedValue));
        if (index > this.processor.currentIndex) {
            return true;
        }
        if (index == this.processor.currentIndex) {
            CellTemplate existing = this.processor.currentTemplate;
            CellRef.CellPosition position = (CellRef.CellPosition) entry.rangeSource.apply();
            CellRef.CellPosition existingPosition = (CellRef.CellPosition) existing.rangeSource.apply();
            if (position.row > existingPosition.row || (position.row == existingPosition.row && position.column > existingPosition.column)) {
                return true;
            }
        }
        return false;
    }
}
