/*
 * For each row element, keeps the nodes that SameScopeElementFilter accepts for that row and passes
 * them to the outer templater's emitRowsFromList, together with the lazily obtained table
 * reference, the index, the table name and the flag.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class ListRowEmitter extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   private final DocxTemplater outer;
   private final int index;
   private final ArrayList rows;
   private final ObjectRef tableRef;
   private final String tableName;
   private final boolean flag;
   private final ArrayList nodes;
   private final VolatileByteRef lazyInit;

   @Override
   public final BoxedUnit apply(final Element row) {
      // The nodes are filtered afresh for every row, so one node can reach several rows if
      // SameScopeElementFilter accepts it for each of them.
      final ArrayList found = ListOps.filterList(TextUtils.asArrayList(this.nodes), new SameScopeElementFilter(row));
      // As in the other emitters, rows serves only as the rules for lazyTableRef through the
      // shared holder and init flag.
      this.outer.emitRowsFromList(this.outer.lazyTableRef(this.rows, this.tableRef, this.lazyInit), this.index, found, this.tableName, this.flag);
      return BoxedUnit.UNIT;
   }

   public ListRowEmitter(final DocxTemplater outer, final int index, final ArrayList rows, final ObjectRef tableRef, final String tableName, final boolean flag, final ArrayList nodes, final VolatileByteRef lazyInit) {
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
         this.index = index;
         this.rows = rows;
         this.tableRef = tableRef;
         this.tableName = tableName;
         this.flag = flag;
         this.nodes = nodes;
         this.lazyInit = lazyInit;
      }
   }
}
