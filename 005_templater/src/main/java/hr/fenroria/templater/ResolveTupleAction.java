/*
 * Implements a one-argument Scala function over a pair whose first element is a DocxTemplater. It
 * keeps the items in the held list that an IndexMatcher built from the pair accepts, renders each
 * kept item through a ListRenderer built from the same pair, and then resets the templater.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ResolveTupleAction extends AbstractFunction1<Tuple2<DocxTemplater,Object>, BoxedUnit> implements Serializable {
   private final ArrayList items;

   @Override
   public final BoxedUnit apply(final Tuple2<DocxTemplater, Object> tuple) {
      // A null pair cannot be destructured, so it fails with a MatchError instead of being
      // skipped.
      if (tuple != null) {
         IndexMatcher target = new IndexMatcher(tuple);
         ListRenderer dest = new ListRenderer(tuple);
         ListOps.forEachItem(TextUtils.asArrayList(ListOps.filterList(TextUtils.asArrayList(this.items), target)), dest);
         ((DocxTemplater)tuple._1()).reset();
         return BoxedUnit.UNIT;
      } else {
         throw new MatchError(tuple);
      }
   }

   public ResolveTupleAction(final ArrayList items) {
      this.items = items;
   }
}
