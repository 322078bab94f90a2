/*
 * Returns the same element captured at construction on every call.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementValueProvider extends Supplier<Element> implements Function1 {
   private final Element element$2;

   @Override
   public final Element get() {
      return this.element$2;
   }

   public ElementValueProvider(final Element element$2) {
      this.element$2 = element$2;
   }
}
