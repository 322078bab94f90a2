/*
 * Acts as a predicate that matches elements whose r:id attribute equals the relationship id given
 * at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelIdAttributeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
   private final String relId;

   @Override
   public final Object apply(Element e) {
      String attribute = e.getAttribute("r:id");
      String expected = this.relId;
      // Uses null-aware equality: a null attribute matches only a null expected id. A non-null
      // attribute is compared with equals, so it never matches a null expected id.
      if (attribute == null) {
         if (expected == null) {
            return BoxesRunTime.boxToBoolean(true);
         }
      } else if (attribute.equals(expected)) {
         return BoxesRunTime.boxToBoolean(true);
      }

      return BoxesRunTime.boxToBoolean(false);
   }

   public RelIdAttributeMatcher(String relId) {
      this.relId = relId;
   }
}
