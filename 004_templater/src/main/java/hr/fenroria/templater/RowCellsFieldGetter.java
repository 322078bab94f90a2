/*
 * Ignores its argument and always returns the part field of the template cell captured at
 * construction.
 */
package hr.fenroria.templater;

final class RowCellsFieldGetter extends AbstractFunction implements Function1 {
   private final TemplateCell cell$1;

   @Override
   public final Object apply(final Object o) {
      return this.cell$1.part;
   }

   public RowCellsFieldGetter(final TemplateCell cell$1) {
      this.cell$1 = cell$1;
   }
}
