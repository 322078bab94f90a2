/*
 * Supplies the fixed Element captured at construction; unlike dl$51, every call returns that same
 * instance with no shared reference involved.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class dl$59 extends AbstractFunction0<Element> implements Serializable {
   private final Element element;

   @Override
   public final Element apply() {
      return this.element;
   }

   public dl$59(Element element) {
      this.element = element;
   }
}
