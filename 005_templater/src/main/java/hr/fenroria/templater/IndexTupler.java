/*
 * Pairs each DOM element with its position in the parent ElementList's elements, giving (element,
 * index) tuples that TupleSwapper can reverse into (index, element).
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IndexTupler extends AbstractFunction1<Element, Tuple2<Element, Object>> implements Serializable {
   private final ElementList parent;

   public final Tuple2<Element, Object> indexOf(final Element el) {
      // For elements [a, b, c], b yields (b, 1); an element not in the list gives index -1.
      int index = this.parent.elements.indexOf(el);
      return new Tuple2(el, BoxesRunTime.boxToInteger(index));
   }

   @Override
   public final Tuple2<Element, Object> apply(final Element v1) {
      // Same as indexOf; apply lets the class serve as a Scala function.
      return this.indexOf(v1);
   }

   public IndexTupler(final ElementList parent) {
      if (parent == null) {
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
