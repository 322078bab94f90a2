/*
 * Supplies the fixed Element captured at construction; unlike SharedElementSupplier, every call returns that same
 * instance with no shared reference involved.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class ElementSupplier2 extends AbstractFunction0<Element> implements Serializable {
   private final Element element;

   @Override
   public final Element apply() {
      return this.element;
   }

   public ElementSupplier2(Element element) {
      this.element = element;
   }
}
