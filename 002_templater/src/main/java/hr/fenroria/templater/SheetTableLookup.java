/*
 * Finds the column infos for a name within one fixed sheet, using the processor's touched cells.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

// used to find table by name
final class SheetTableLookup extends AbstractFunction1<String, ColumnInfo[]> implements Serializable {


    private final CellProcessor context;
    private final Sheet sheetKey;

    @Override
    public final ColumnInfo[] apply(String name) {
        // This makes the same call as SheetRangeLookup, so the two classes give the same answer
        // for the same sheet and name.
        return this.context.this$0.touchedCells.findRows(this.sheetKey, name);
    }

    public SheetTableLookup(CellProcessor processor, Sheet sheet) {
        this.context = processor;
        this.sheetKey = sheet;
    }
}
