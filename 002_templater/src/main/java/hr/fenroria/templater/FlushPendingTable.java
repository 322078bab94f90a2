/*
 * For a TableWriter flagged as refreshed, runs PendingColumnFlush over each of its pending
 * columns, and always leaves the flag false afterwards.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class FlushPendingTable extends AbstractFunction1<TableWriter, BoxedUnit> implements Serializable {
  public final BoxedUnit apply(TableWriter value) {
    TableWriter t = (TableWriter) value;
    if(t.refreshed) {
      CollectionSupport.ListUtil.forEach(TextUtil.identityCollection(t.pendingColumns), new PendingColumnFlush());
    }

    // The flag is reset outside the if, so a writer that was not refreshed stays false and is not
    // flushed.
    t.refreshed = false;
    return BoxedUnit.UNIT;
  }

  public FlushPendingTable() {
  }
}
