/*
 * Acts as a predicate that matches relationship elements whose Target attribute, after
 * Base64Util$.normalizeTarget, equals the target given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelTargetMatcher2 extends AbstractFunction1<Element, Object> implements Serializable {
   private final String expectedTarget;

   @Override
   public final Object apply(Element it) {
      // Only the attribute is normalized; the expected target is compared as given.
      String target = Base64Util$.normalizeTarget(it.getAttribute("Target"));
      String expected = this.expectedTarget;
      // Uses null-aware equality: a null normalized target matches only a null expected target,
      // and otherwise equals decides.
      if (target == null) {
         if (expected == null) {
            return BoxesRunTime.boxToBoolean(true);
         }
      } else if (target.equals(expected)) {
         return BoxesRunTime.boxToBoolean(true);
      }

      return BoxesRunTime.boxToBoolean(false);
   }

   public RelTargetMatcher2(String expectedTarget) {
      this.expectedTarget = expectedTarget;
   }
}
