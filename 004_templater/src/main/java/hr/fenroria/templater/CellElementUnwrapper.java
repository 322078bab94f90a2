/*
 * Maps a pair to the CellRange held in its second element's value holder; a null pair raises
 * MatchError.
 */
package hr.fenroria.templater;

final class CellElementUnwrapper extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      Tuple2 pair = (Tuple2) o;
      if (pair != null) {
         CellRange x = (CellRange)((ValueHolder)pair._2()).value();
         return x;
      } else {
         throw new MatchError(pair);
      }
   }
}
