/*
 * Stores each TableInfo in context.tables under its name and returns put's result cast to
 * TableInfo. A later table with the same name replaces the earlier entry.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final  class PutEntryByKey extends AbstractFunction1<SheetTable.TableInfo, SheetTable.TableInfo>
    implements Serializable {
  @Override
  public final SheetTable.TableInfo apply(SheetTable.TableInfo v1) {
    final SheetTable.TableInfo table = (SheetTable.TableInfo)v1;
    return (SheetTable.TableInfo) context.tables.put(table.name, table);
  }

  public PutEntryByKey(TableContext context) {
    if (context == null) {
      throw new NullPointerException();
    } else {
    this.context = context;
    }
  }
  private final TableContext context;
}
