/*
 * Removes and returns the ColumnInfo stored in the shared map under the given boxed key, or null
 * when no entry matches it.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RemoveColumnByKeyFunction extends AbstractFunction1<Object, ColumnInfo> implements Serializable {
   private final HashMap map;

   @Override
   public final ColumnInfo apply(Object index) {
      return (ColumnInfo)this.map.remove(index);
   }

   public RemoveColumnByKeyFunction(HashMap map) {
      this.map = map;
   }
}
