/*
 * Acts as a predicate over relationship elements. It is true only when the Type attribute equals
 * DocxUtils$.HEADER_REL_TYPE, and the null check keeps equals off a null attribute.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HeaderRelTypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
   @Override
   public final Object apply(Element it) {
      String attribute = it.getAttribute("Type");
      String relType = DocxUtils$.HEADER_REL_TYPE;
      return BoxesRunTime.boxToBoolean(attribute != null && attribute.equals(relType));
   }

   public HeaderRelTypeMatcher() {}
}
