/*
 * For one sheet, decides whether the rows that StateMatcher accepts for it fit a table. The names
 * of those rows are collected into a String array. That array, together with the lazily obtained
 * table reference, the index, the sheet, the first kept row's path and the table name, is passed
 * to the outer templater's matchesTable, and its answer is boxed as the result.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class SharedTableMatcher extends AbstractFunction1<TemplateSheet, Object> implements Serializable {
   private final DocxTemplater outer;
   private final int index;
   private final ArrayList rules;
   private final ObjectRef tableRef;
   private final String tableName;
   private final ArrayList rows;
   private final VolatileByteRef lazyInit;

   @Override
   public final Object apply(final TemplateSheet sheet) {
      // Only rows that StateMatcher accepts for this sheet are kept.
      ArrayList list = ListOps.filterList(TextUtils.asArrayList(this.rows), new StateMatcher(sheet));
      // At least one row must match the sheet, because list.get(0) throws
      // IndexOutOfBoundsException on an empty result. The first row's path stands in for the whole
      // group.
      return BoxesRunTime.boxToBoolean(this.outer.matchesTable((String[])ListOps.toTypedArray(TextUtils.asArrayList(ListOps.mapList(TextUtils.asArrayList(list), new NameGetter())), ClassTag$.MODULE$.apply(String.class)), this.outer.lazyTableRef(this.rules, this.tableRef, this.lazyInit), this.index, sheet, ((ValueRenderer)list.get(0)).path, this.tableName));
   }

   public SharedTableMatcher(final DocxTemplater outer, final int index, final ArrayList rules, final ObjectRef tableRef, final String tableName, final ArrayList rows, final VolatileByteRef lazyInit) {
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
         this.index = index;
         this.rules = rules;
         this.tableRef = tableRef;
         this.tableName = tableName;
         this.rows = rows;
         this.lazyInit = lazyInit;
      }
   }
}
