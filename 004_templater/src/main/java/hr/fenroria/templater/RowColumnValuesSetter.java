/*
 * Hands the one values array held since construction to the setColumnValues method of each row
 * reference, then returns the unit value.
 */
package hr.fenroria.templater;

final class RowColumnValuesSetter extends AbstractFunction implements Mapper {
    private final String[] values;

    @Override
    public final Object apply(Object o) {
        ((SheetProcessor.RowRef) o).setColumnValues(values);
        return UnitValue.value;
    }

    public RowColumnValuesSetter(String[] values) {
        super();
        this.values = values;
    }
}
