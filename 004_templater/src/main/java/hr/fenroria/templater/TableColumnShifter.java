/*
 * Moves a table template's range by a fixed column count, then refreshes its auto filter. A count
 * of zero or less leaves the table unchanged.
 */
package hr.fenroria.templater;

final class TableColumnShifter extends AbstractFunction implements Mapper {
    private final int amount;

    @Override
    public final Object apply(Object o) {
        TableTemplate input = (TableTemplate) o;
        int amount = this.amount;
        TableTemplate table = input;
        if (amount > 0) {
            table.range.moveColumns(amount);
            // The auto filter is refreshed after the move so that it follows the shifted range.
            table.updateAutoFilter();
        }
        return UnitValue.value;
    }

    public TableColumnShifter(int amount) {
        super();
        this.amount = amount;
    }
}
