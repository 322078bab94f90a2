package hr.fenroria.templater;

import java.util.ArrayList;

/**
 * Reads values from a list of row arrays; row and column must be in range.
 */
final class MhClosure19 implements RangeTextBuilder.ValueSource {
    private final ArrayList list;

    @Override
    public final Object valueAt(int row, int column) {
        return ((Object[]) this.list.get(row))[column];
    }

    public MhClosure19(ArrayList list) {
        this.list = list;
    }
}
