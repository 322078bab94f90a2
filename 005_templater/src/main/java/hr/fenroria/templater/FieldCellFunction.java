/*
 * Maps a template field to the cell range stored in its column member.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FieldCellFunction extends AbstractFunction1<TemplateField, CellRange2> implements Serializable {
   @Override
   public final CellRange2 apply(TemplateField field) {
      return field.column;
   }

   public FieldCellFunction() {}
}
