/*
 * Resolves a cell reference to the table containing it on the range's sheet. The range's own
 * rowRef is checked first, then rowsAdded in order. The result is None when nothing matches.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class TableFinder extends AbstractFunction1<String, Option<RowInfo>> implements Serializable {
  private final TableRange source;

  @Override
  public final Option<RowInfo> apply(String ref) {
    TableRange tableRange = source;
    if (
            tableRange.rowRef.isDefined() &&
                    ((RowInfo) tableRange.rowRef.get()).isOnSheetRange(tableRange.range.sheet, ref)
            )
      return tableRange.rowRef;

    Option<RowInfo> table = (Option) None$.MODULE$;

    // The isEmpty check ends the scan at the first hit, so an earlier table wins over a later
    // overlapping one.
    for (int index = 0; table.isEmpty() && index < tableRange.rowsAdded.length; ++index) {
      RowInfo t = tableRange.rowsAdded[index];
      if (t.isOnSheetRange(tableRange.range.sheet, ref)) {
        table = new Some<RowInfo>(t);
      }
    }
    return table;
  }

  public TableFinder(TableRange source) {
    super();
    this.source = source;
  }
}
