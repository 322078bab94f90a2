/*
 * Reapplies the template held as the pair's first element to one CloneData's elements and part
 * name, passing None and DocxTemplater's noFilter.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ListRenderer extends AbstractFunction1<CloneData, BoxedUnit> implements Serializable {
   private final Tuple2 pair;

   @Override
   public final BoxedUnit apply(final CloneData cd) {
      // The pair's first element must be a DocxTemplater, or this cast throws ClassCastException.
      DocxTemplater templater = (DocxTemplater)this.pair._1();
      ArrayList elements = cd.elements;
      None$ none = None$.MODULE$;
      String partName = cd.partName;
      this.pair._1();
      // Runs only for its effect on the elements; the Unit result satisfies the function type.
      templater.applyTemplate(elements, (Option)none, partName, DocxTemplater.noFilter());
      return BoxedUnit.UNIT;
   }

   public ListRenderer(final Tuple2 pair) {
      this.pair = pair;
   }
}
