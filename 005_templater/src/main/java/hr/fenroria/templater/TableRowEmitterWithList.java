/*
 * For each table row element, filters a separate nodes list with FirstElementChecker for that row
 * and passes the result to the outer templater's emitRows with the fixed index, table name and
 * flag.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class TableRowEmitterWithList extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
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
      // Here rows only feeds lazyTableRef, while the entries emitted come from nodes. An empty
      // filter result is still passed to emitRows.
      this.outer.emitRows(this.outer.lazyTableRef(this.rows, this.tableRef, this.lazyInit), this.index, ListOps.filterList(TextUtils.asArrayList(this.nodes), new FirstElementChecker(row)), this.tableName, this.flag);
      return BoxedUnit.UNIT;
   }

   public TableRowEmitterWithList(final DocxTemplater outer, final int index, final ArrayList rows, final ObjectRef tableRef, final String tableName, final boolean flag, final ArrayList nodes, final VolatileByteRef lazyInit) {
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
