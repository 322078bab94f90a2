/*
 * For each table row element, picks the entries of rows that FirstElementMatcher accepts for that
 * row and passes them to the outer templater's emitRows with the fixed index, table name and flag.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class TableRowEmitter extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   private final DocxTemplater outer;
   private final int index;
   private final ArrayList rows;
   private final ObjectRef tableRef;
   private final String tableName;
   private final boolean flag;
   private final VolatileByteRef lazyInit;

   @Override
   public final BoxedUnit apply(final Element row) {
      // The same rows list serves twice: as the rules from which lazyTableRef takes the table
      // reference through the shared holder and init flag, and as the pool filtered for this row.
      this.outer.emitRows(this.outer.lazyTableRef(this.rows, this.tableRef, this.lazyInit), this.index, ListOps.filterList(TextUtils.asArrayList(this.rows), new FirstElementMatcher(row)), this.tableName, this.flag);
      return BoxedUnit.UNIT;
   }

   public TableRowEmitter(final DocxTemplater outer, final int index, final ArrayList rows, final ObjectRef tableRef, final String tableName, final boolean flag, final VolatileByteRef lazyInit) {
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
         this.index = index;
         this.rows = rows;
         this.tableRef = tableRef;
         this.tableName = tableName;
         this.flag = flag;
         this.lazyInit = lazyInit;
      }
   }
}
