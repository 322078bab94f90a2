/*
 * Implements a function that writes each string it receives into one fixed attribute of one fixed
 * DOM element. A later call overwrites the value set by an earlier one.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class AttributeSetter extends AbstractFunction1<String, BoxedUnit> implements Serializable {
   private final Element element;
   private final String attrName;

   @Override
   public final BoxedUnit apply(final String value) {
      this.element.setAttribute(this.attrName, value);
      return BoxedUnit.UNIT;
   }

   public AttributeSetter(final Element element, final String attrName) {
      this.element = element;
      this.attrName = attrName;
   }
}
