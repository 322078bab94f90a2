/*
 * Keeps table writers whose range contains the selected cell position. The option is read with
 * get, so applying this with an empty option throws NoSuchElementException.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OptionSheetFilter extends AbstractFunction1<TableWriter, Object> implements Serializable {
    private final Option selected;

    public OptionSheetFilter(Option option) {
        this.selected = option;
    }

    @Override
    public final Object apply(Object v1) {
        TableWriter tableWriter = (TableWriter) v1;
        return BoxesRunTime.boxToBoolean(tableWriter.range.containsPosition((CellRef.CellPosition) this.selected.get()));
    }
}
