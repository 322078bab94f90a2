/*
 * Wraps a binding's cell element in a new ElementKey, giving each binding a key based on its cell.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class CellBindingKeyMapper extends AbstractFunction1<SheetTemplater.CellBinding, ElementKey> implements Serializable {
   @Override
   public final ElementKey apply(SheetTemplater.CellBinding binding) {
      return new ElementKey(binding.cell);
   }

   public CellBindingKeyMapper() {
   }
}
