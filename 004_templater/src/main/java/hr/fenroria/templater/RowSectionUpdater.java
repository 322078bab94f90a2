/*
 * Runs the outer templater's section update on one row group of each resized part. The cursor's
 * index, read when apply runs, picks which entry of the part's groups array is used. That group's
 * sections, range, changed flag, base row and text nodes go to updateSections, together with two
 * options fixed at construction.
 */
package hr.fenroria.templater;

/**
 * Updates the sections of the row update selected by the cursor
 *
 */
final class RowSectionUpdater extends AbstractFunction implements Mapper {
    private final XlsxTemplater $outer;
    private final Optional optional;
    private final Cursor cursor;
    private final Optional optional2;

    @Override
    public final Object apply(Object tp) {
        XlsxTemplater.ResizedPart tp_1 = (XlsxTemplater.ResizedPart) tp;
        RowSectionUpdater $outer = this;
        SheetTemplater.CellRowUpdate rpu = tp_1.groups[$outer.cursor.index];
        return $outer.$outer.updateSections(rpu.groups, tp_1.part, $outer.optional,
                new RowUpdateHandler(rpu), new RowUpdateCallback(rpu), $outer.optional2, rpu.range,
                new Box(rpu.changed), rpu.baseRow, rpu.textNodes
        );
    }

    public RowSectionUpdater(final XlsxTemplater $outer, final Optional optional, final Cursor cursor, final Optional optional2) {
        if ($outer == null) throw null;
        this.$outer = $outer;
        this.optional = optional;
        this.cursor = cursor;
        this.optional2 = optional2;
    }
}
