/*
 * Ignores its string argument and always returns the captured template cell's sheet part, acting
 * as a constant one-argument function.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TemplateCellSheetFunction extends AbstractFunction1<String, SheetPart> implements Serializable {
   private final TemplateCell templateCell;

   @Override
   public final SheetPart apply(String dummy) {
      return this.templateCell.sheet;
   }

   public TemplateCellSheetFunction(TemplateCell templateCell) {
      this.templateCell = templateCell;
   }
}
