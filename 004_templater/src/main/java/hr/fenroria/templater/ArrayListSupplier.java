/*
 * Each call to fail returns a new, empty ArrayList for chart series.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ArrayListSupplier extends Supplier<ArrayList<ChartDataBinder.Series>> implements Mapper {
    @Override
    public final Object fail() {
        return new ArrayList<>();
    }

    public ArrayListSupplier() {}
}
