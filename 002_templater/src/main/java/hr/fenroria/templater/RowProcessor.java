/*
 * Rewrites one table at a time through TableRewriter, passing the table part's root, the three
 * maps shared with the rest of the sheet pass, and the iterator context's settings and options.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RowProcessor extends AbstractFunction1<Tables.TableInfo, BoxedUnit> implements Serializable {
   private final HashMap sourceMap;
   private final HashMap nameMap;
   private final HashMap targetMap;
   public final SheetIterator iterator;

   public RowProcessor(SheetIterator iterator, HashMap sourceMap, HashMap nameMap, HashMap targetMap) {
      this.sourceMap = sourceMap;
      this.nameMap = nameMap;
      this.targetMap = targetMap;
      this.iterator = iterator;
   }

   @Override
   public final BoxedUnit apply(Tables.TableInfo table) {
      // Both resolvers wrap this processor, so they can reach the iterator and through it the
      // context.
      TableRewriter.INSTANCE.rewrite(table.part.root(), table.part, this.nameMap, this.targetMap, this.sourceMap,
            this.iterator.context.settings, new TableSheetResolver(this), new TableNameResolver(this), this.iterator.context.options);
      return BoxedUnit.UNIT;
   }
}
