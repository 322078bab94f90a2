/*
 * Works as a one-argument function that writes a string into the RefCell's owner under the
 * captured match's name, then refreshes the cell.
 */
package hr.fenroria.templater;

/**
 * Writes the given value under the match's name into the owner node and marks the text as modified
 *
 */
final class RefCellWriter extends AbstractFunction implements Mapper {
    private final Match match;
    private final CellReferences.RefCell $outer;

    @Override
    public final Object apply(Object v) {
        String v_1 = (String) v;
        RefCellWriter $outer1 = this;
        CellReferences.RefCell $outer2 = this.$outer;
        String value = $outer1.match.name;
        String value_1 = v_1;
        String name = value;
        CellReferences.RefCell $outer3 = $outer2;

        // A null argument is written as an empty string.
        DomUtil.MODULE$.replaceText($outer3.owner, name, value_1 == null ? "" : value_1.toString(), true, $outer3.textBuffer.delegate);
        // update runs after the text is replaced and before the buffer is flagged as modified.
        $outer3.update();
        $outer3.textBuffer.modified = true;

        return UnitValue.VALUE;
    }

    public RefCellWriter(final Match match, final CellReferences.RefCell $outer) {
        this.match = match;
        this.$outer = $outer;
    }
}
