/*
 * Acts as a predicate that matches elements whose Id attribute equals the expected id given at
 * construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IdMatcher2 extends AbstractFunction1<Element, Object> implements Serializable {
   private final String expectedId;

   @Override
   public final Object apply(Element it) {
      String attribute = it.getAttribute("Id");
      String expected = this.expectedId;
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

   public IdMatcher2(String expectedId) {
      this.expectedId = expectedId;
   }
}
