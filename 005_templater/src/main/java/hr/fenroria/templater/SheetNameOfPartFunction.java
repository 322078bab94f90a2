/*
 * Maps a part name to the sheet name that the Workbook fixed at construction reports for it,
 * delegating on every call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetNameOfPartFunction extends AbstractFunction1<String, String> implements Serializable {
   private final Workbook writer$1;

   @Override
   public final String apply(String partName) {
      return this.writer$1.getSheetNameOfPart(partName);
   }

   public SheetNameOfPartFunction(Workbook writer$1) {
      this.writer$1 = writer$1;
   }
}
