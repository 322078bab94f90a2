/*
 * A predicate over relationship elements that is true only when the element's "Type" attribute
 * equals DocxUtils.TABLE_REL_TYPE.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasTypeAttribute extends AbstractFunction1<Element, Object> implements Serializable {
  public final Object apply(Element e) {
    String attribute = e.getAttribute("Type");
    String type = DocxUtils.TABLE_REL_TYPE;
    // The result is boxed because the Scala function type returns Object.
    return BoxesRunTime.boxToBoolean(attribute != null && attribute.equals(type));
  }

  public HasTypeAttribute() {
  }
}
