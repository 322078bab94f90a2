/*
 * Value source backed by a list of row arrays: each list element must be an Object[], and indexing
 * past a row or a column throws.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class RowListValueSource implements RangeTextBuilder.ValueSource {
    private final ArrayList list;

    @Override
    public final Object valueAt(int row, int column) {
        return ((Object[]) this.list.get(row))[column];
    }

    public RowListValueSource(ArrayList list) {
        this.list = list;
    }
}
