/*
 * Thunk that never returns normally: calling it throws an IllegalArgumentException that names the
 * sheet given at construction. Its Nothing result lets it stand wherever a value of any type is
 * expected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingSheetFunction extends AbstractFunction0<Nothing$> implements Serializable {
   private final String sheetName$1;

   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException((new scala.collection.mutable.StringBuilder()).append("Unable to find sheet: ").append(this.sheetName$1).toString());
   }

   public MissingSheetFunction(String sheetName$1) {
      this.sheetName$1 = sheetName$1;
   }
}
