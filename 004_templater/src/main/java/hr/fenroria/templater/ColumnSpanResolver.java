/*
 * Maps a cell range to an optional bounding range of the outer templater's shifted ranges that
 * match it. The option is empty when that span falls within the captured range's columns.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ColumnSpanResolver extends AbstractFunction implements Function1 {
   private final SheetTemplater $outer;
   private final CellRange range$1;

   @Override
   public final Object apply(final Object o) {
      CellRange col = (CellRange) o;
      ArrayList colRanges = Names$.filter(JavaCollections.wrap(this.$outer.shiftedRanges), new CellRangeMatch(col));
      // With zero or one match, get(0) is used directly, so an empty match list throws
      // IndexOutOfBoundsException; several matches merge through boundingRange.
      CellRange ranges = colRanges.size() <= 1 ? (CellRange)colRanges.get(0) : RangeParser$.MODULE$.boundingRange(colRanges);
      // For example, columns 2 to 5 inside a captured 1 to 6 yield empty, while 0 to 5 yields the
      // range.
      if (ranges.startColumnIndex >= this.range$1.startColumnIndex && ranges.endColumnIndex <= this.range$1.endColumnIndex) {
         return OptionUtil$.toOption(None$.MODULE$);
      } else {
         return OptionUtil$.toOption(new Some(ranges));
      }
   }

   public ColumnSpanResolver(final SheetTemplater $outer, final CellRange range$1) {
      if ($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.range$1 = range$1;
      }
   }
}
