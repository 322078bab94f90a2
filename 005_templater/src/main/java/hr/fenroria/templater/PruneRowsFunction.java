/*
 * Filters the pivot table list that the workbook returns for a part. Each entry's references are
 * judged by ReferenceMatchFunction built over the keep$1 set.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PruneRowsFunction extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
   private final Workbook writer$3;
   private final HashSet keep$1;

   @Override
   public final BoxedUnit apply(DocumentSource part) {
      ArrayList pivots = this.writer$3.getPivotTables(part);
      int i = 0;

      // entries without any kept reference are removed in place
      while(i < pivots.size()) {
         FormulaCell ft = (FormulaCell)pivots.get(i);
         HashSet var10000 = this.keep$1;
         // The index advances only when an entry stays, because a removal slides the next entry
         // into position i. For three entries where only the second stays, i ends at 1 with one
         // entry left.
         if(Predef$.MODULE$.refArrayOps(ft.references).exists(new ReferenceMatchFunction(var10000))) {
            ++i;
         } else {
            pivots.remove(i);
         }
      }

      return BoxedUnit.UNIT;
   }

   public PruneRowsFunction(Workbook writer$3, HashSet keep$1) {
      this.writer$3 = writer$3;
      this.keep$1 = keep$1;
   }
}
