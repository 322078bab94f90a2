/*
 * Maps a cache reference builder to its ranges field.
 */
package hr.fenroria.templater;

final class RowValueGetter extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      return ((CacheRefBuilder) o).ranges;
   }
}
