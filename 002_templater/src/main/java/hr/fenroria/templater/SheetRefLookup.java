/*
 * Finds the table that holds a reference within one fixed sheet by delegating to the processor's
 * touched cells.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

// used to find table by reference
final class SheetRefLookup extends AbstractFunction1<String, Option<TableWriter>> implements Serializable {


    private final CellProcessor context;
    private final Sheet sheetKey;

    @Override
    public final Option<TableWriter> apply(String ref) {
        // Returns the result of findTable unchanged, so an unknown reference produces whatever
        // empty result that store gives back.
        return this.context.this$0.touchedCells.findTable(this.sheetKey, ref);

    }

    public SheetRefLookup(CellProcessor processor, Sheet sheet) {
        this.context = processor;
        this.sheetKey = sheet;
    }
}
