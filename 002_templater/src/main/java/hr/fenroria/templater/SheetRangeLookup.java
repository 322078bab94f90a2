/*
 * Finds, by name, the column infos recorded in the processor's touched cells for one fixed sheet.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

// used to find range by name
final class SheetRangeLookup extends AbstractFunction1<String, ColumnInfo[]> implements Serializable {


    private final CellProcessor context;
    private final Sheet sheetKey;

    @Override
    public final ColumnInfo[] apply(String name) {
        // The sheet is fixed when the object is built, so each instance answers lookups for a
        // single sheet only.
        return this.context.this$0.touchedCells.findRows(this.sheetKey, name);
    }

    public SheetRangeLookup(CellProcessor processor, Sheet sheet) {
        this.context = processor;
        this.sheetKey = sheet;
    }
}
