/*
 * True for a cache reference builder whose ranges lie below the captured range, as isBelow
 * decides.
 */
package hr.fenroria.templater;

final class CellContainsPredicate extends AbstractFunction implements Function1 {
   private final CellRange range;

   @Override
   public final Object apply(final Object o) {
      return ((CacheRefBuilder) o).ranges.isBelow(this.range);
   }

   public CellContainsPredicate(final CellRange range) {
      this.range = range;
   }
}
