/*
 * Maps a formula cell to the part of its reference array that SheetMatchFilter keeps for the
 * captured range's sheet.
 */
package hr.fenroria.templater;

final class ColumnBindingMapper extends AbstractFunction implements Function1 {
   private final CellRange range;

   @Override
   public final Object apply(final Object o) {
      FormulaCell c = (FormulaCell) o;
      DocumentSource sheet = this.range.sheet;
      return NumberChecks$.refArrayOps(c.references).filter(new SheetMatchFilter(sheet));
   }

   public ColumnBindingMapper(final CellRange range) {
      this.range = range;
   }
}
