/*
 * Maps a template cell to its sheet wrapped in Some, so every cell yields a defined sheet option.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class CellSheetFunction extends AbstractFunction1<TemplateCell, Some<DocumentSource>> implements Serializable {
   @Override
   public final Some<DocumentSource> apply(TemplateCell v1) {
      return new Some(v1.sheet);
   }

   public CellSheetFunction() {}
}
