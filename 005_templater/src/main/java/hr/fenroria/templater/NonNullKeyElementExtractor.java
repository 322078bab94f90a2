/*
 * Partial function over ElementKey, defined only where the key's element passes
 * ElementUtil.isNotNull. There it yields that element; otherwise applyOrElse gives the fallback a
 * new ElementKey wrapping the same element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function1;
import scala.Serializable;
import scala.runtime.AbstractPartialFunction;

final class NonNullKeyElementExtractor extends AbstractPartialFunction<ElementKey, Element> implements Serializable {
   public final <A1 extends ElementKey, B1> B1 applyOrElse(A1 x1, Function1<A1, B1> fallback) {
      Element e = x1.element;
      return ElementUtil.isNotNull(e) ? (B1)ElementUtil.toElement(e) : fallback.apply((A1)new ElementKey(e));
   }

   public final boolean isDefinedAt(ElementKey x1) {
      Element e = x1.element;
      return ElementUtil.isNotNull(e);
   }

   public NonNullKeyElementExtractor() {
   }
}
