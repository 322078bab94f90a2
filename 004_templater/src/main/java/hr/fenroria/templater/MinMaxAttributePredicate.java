/*
 * True for a column element only when both its min and max attributes are present.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class MinMaxAttributePredicate extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      Element col = (Element) o;
      return col.hasAttribute("min") && col.hasAttribute("max");
   }
}
