/*
 * Gathers, for each element it is applied to, the descendants carrying the data-binding element
 * name into a single list supplied at construction.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DataBindingGatherer extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   /**
    * Held by reference, so results from every call end up in the same caller-owned list.
    */
   private final ArrayList bindings;

   @Override
   public final BoxedUnit apply(Element contents) {
      DocxXmlUtils$.MODULE$.collectDescendantsByName(contents, WordXmlNames$.MODULE$.dataBinding, this.bindings);
      return BoxedUnit.UNIT;
   }

   public DataBindingGatherer(ArrayList bindings) {
      this.bindings = bindings;
   }
}
