/*
 * Removes a column's entry from the shared map by its name and returns it, or null when absent, so
 * each name can be claimed only once.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RemoveColumnByNameFunction extends AbstractFunction1<ColumnInfo, ColumnInfo> implements Serializable {
   private final HashMap map;

   @Override
   public final ColumnInfo apply(ColumnInfo columnInfo) {
      return (ColumnInfo)this.map.remove(columnInfo.name);
   }

   public RemoveColumnByNameFunction(HashMap map) {
      this.map = map;
   }
}
