/*
 * Extends the row flags of each row binding by a fixed count given at construction, then returns
 * the unit value.
 */
package hr.fenroria.templater;

final class RowBindingExtender extends AbstractFunction implements Mapper {
   private final int count;

   @Override
   public final Object apply(Object o) {
      ((SheetTemplate.RowBinding) o).flags.extendRows(count);
      return Unit.VALUE;
   }

   public RowBindingExtender(int count) {
      this.count = count;
   }
}
