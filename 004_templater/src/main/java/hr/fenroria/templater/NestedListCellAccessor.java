/*
 * Supplies cell values from a list of row lists, reading element c of the list at index r.
 */
package hr.fenroria.templater;

import java.util.List;

final class NestedListCellAccessor implements SheetTemplater.CellValueSource {
   private final List rows;

   @Override
   public final Object valueAt(final int r, final int c) {
      return ((List)this.rows.get(r)).get(c);
   }

   public NestedListCellAccessor(final List rows) {
      this.rows = rows;
   }
}
