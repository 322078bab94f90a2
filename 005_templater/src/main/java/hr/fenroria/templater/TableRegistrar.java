/*
 * Callback run per table that renders the template rows bound to that table on one sheet. The
 * resulting ranges are recorded as a ResizedPart in the outer processor's results. The render area
 * spans the table's columns and the rows from the smallest to the largest row index among those
 * template rows.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.math.Ordering;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TableRegistrar extends AbstractFunction1<RowInfo, Object> implements Serializable {
  private final RegionProcessor outer;
  private final DocumentSource sheet;
  private final TemplateCell[] rows;

  @Override
  public final Object apply(RowInfo table) {
    // With a single pending entry, all rows are used unfiltered; otherwise only rows bound to this
    // exact table are kept, which requires every row to carry a table.
    TemplateCell[] tableRows =
            outer.pending.size() == 1 ?
                    rows : (TemplateCell[]) scala.Predef.refArrayOps(rows).filter(new TableMatch(table));
    // A table with no matching rows adds nothing to results.
    if (scala.Predef.refArrayOps(tableRows).nonEmpty()) {
      // Rows at indexes 7, 4 and 5 give a render area from row 4 to row 7 across the table's start
      // and end columns.
      TableRange[] resized = outer.xmlTemplater.renderer.renderRows(
              tableRows,
              outer.depth,
              new CellRange2(
                      table.sheetPart,
                      table.tableRange.startColumn,
                      scala.Predef.refArrayOps(tableRows).minBy(
                              new StartIndexKey(),
                              Ordering.Int$.MODULE$).cellState.getIndex(),
                      table.tableRange.endColumn,
                      scala.Predef.refArrayOps(tableRows).maxBy(
                              new EndIndexKey(),
                              Ordering.Int$.MODULE$).cellState.getIndex()
              ),
              new Some<RowInfo>(table),
              FileNameRules.INSTANCE.empty,
              FileNameRules.INSTANCE.empty
              );
      return outer.results.add(
              new XmlTemplater.ResizedPart(
                      sheet,
                      resized
              ));
    }
    else {
      return BoxedUnit.UNIT;
    }
  }

  public TableRegistrar(RegionProcessor outer, DocumentSource sheet, TemplateCell[] rows) {
    super();
    if (null == outer) {
      throw new NullPointerException();
    } else {
      this.outer = outer;
      this.sheet = sheet;
      this.rows = rows;
    }
  }
}
