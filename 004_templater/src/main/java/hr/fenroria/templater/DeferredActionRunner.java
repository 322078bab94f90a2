/*
 * Callback over map entries that, for a ChartDataBinder marked changed, runs
 * NumericSeriesCacheConverter over each entry of its seriesByRef and skips unchanged binders.
 */
package hr.fenroria.templater;

import java.util.Map;

final class DeferredActionRunner extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        ChartDataBinder value = (ChartDataBinder) ((Map.Entry) v1).getValue();
        if (value.changed) {
            value.seriesByRef.forEach(new NumericSeriesCacheConverter());
        }
        return UnitValue.VALUE;
    }

    public DeferredActionRunner() {}
}
