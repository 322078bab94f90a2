/*
 * Supplies cell values from an element group: row r picks a group item through Lookups, and column
 * c picks that item's child.
 */
package hr.fenroria.templater;

final class AeiCellAccessor implements SheetTemplater.CellValueSource {
   private final ElementGroup elements;

   @Override
   public final Object valueAt(final int r, final int c) {
      return ((ElementGroupItem)Lookups.get((ElementGroupItem)this.elements, r)).child(c);
   }

   public AeiCellAccessor(final ElementGroup elements) {
      this.elements = elements;
   }
}
