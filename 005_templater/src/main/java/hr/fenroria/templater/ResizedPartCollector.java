/*
 * Gathers, from every rendered segment of a resized part, the row elements into names$2 and the
 * formulas into others$1. Both sets belong to the caller and keep growing across calls.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ResizedPartCollector extends AbstractFunction1<XmlTemplater.ResizedPart, BoxedUnit> implements Serializable {
   private final HashSet names$2;
   private final HashSet others$1;

   @Override
   public final BoxedUnit apply(XmlTemplater.ResizedPart part) {
      for(int i = 0; i < part.segments.length; ++i) {
         BlockRenderer.RenderedBlock segment = part.segments[i];
         // addAll on a HashSet ignores duplicates, so a row element that appears in two segments
         // is stored once.
         this.names$2.addAll(segment.rowElements);
         this.others$1.addAll(segment.formulas);
      }

      return BoxedUnit.UNIT;
   }

   public ResizedPartCollector(HashSet names$2, HashSet others$1) {
      this.names$2 = names$2;
      this.others$1 = others$1;
   }
}
