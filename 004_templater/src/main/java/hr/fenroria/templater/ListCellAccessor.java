/*
 * Supplies cell values from a list of row arrays: the entry at r is cast to Object[] and indexed
 * at column c.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ListCellAccessor implements SheetTemplater.CellValueSource {
   private final ArrayList rows;

   @Override
   public final Object valueAt(final int r, final int c) {
      return ((Object[])this.rows.get(r))[c];
   }

   public ListCellAccessor(final ArrayList rows) {
      this.rows = rows;
   }
}
