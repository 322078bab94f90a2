/*
 * Grows by rows the reference of each match that lies on the given sheet and overlaps range, and
 * marks the renderer as changed.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class OverlappingRefExtender extends AbstractFunction1<SheetRenderer.Match, BoxedUnit> implements Serializable {
    @Override
    public final BoxedUnit apply(SheetRenderer.Match mt)
    {
        // Sheet equality is by identity, so a separate TemplateSource object for the same sheet
        // does not match.
        if (mt.sheet == this.sheet && this.range.overlaps(mt.ref)) {
            mt.ref.extendRows(this.rows);
            this.renderer.changed = true;
        }
        return BoxedUnit.UNIT;
    }

    public OverlappingRefExtender(SheetRenderer renderer, TemplateSource sheet, CellRange range, int rows) {
        this.renderer = renderer;
        this.sheet = sheet;
        this.range = range;
        this.rows = rows;
    }
    private final SheetRenderer renderer;
    private final TemplateSource sheet;
    private final CellRange range;
    private final int rows;
}
