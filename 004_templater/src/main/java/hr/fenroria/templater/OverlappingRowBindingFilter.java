/*
 * Predicate that is true for row bindings that belong to the given sheet and whose flags range
 * overlaps the given range.
 */
package hr.fenroria.templater;

final class OverlappingRowBindingFilter extends AbstractFunction implements Mapper {
   final private DocumentSource sheet;
   final private CellRange range;

   @Override
   public final Object apply(Object o) {
      final SheetTemplate.RowBinding rw = (SheetTemplate.RowBinding) o;
      // The sheet is compared with equals, and a null key matches only a null sheet; the overlap
      // is tested only when the sheet matches.
      return (rw.sheetKey == null ? sheet == null : rw.sheetKey.equals(sheet)) && range.overlaps(rw.flags);
   }

   public OverlappingRowBindingFilter(DocumentSource sheet, CellRange range) {
      this.sheet = sheet;
      this.range = range;
   }
}
