/*
 * Runs PartConstants$.indexElement on each element it is applied to, always with the same map and
 * output list given at construction.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ElementIdIndexer extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   /**
    * Both collections persist across calls, so state gathered while indexing one element is
    * visible when the next element is indexed.
    */
   private final HashMap idMap;
   private final ArrayList output;

   @Override
   public final BoxedUnit apply(Element e) {
      PartConstants$.MODULE$.indexElement(this.idMap, e, this.output);
      return BoxedUnit.UNIT;
   }

   public ElementIdIndexer(HashMap idMap, ArrayList output) {
      this.idMap = idMap;
      this.output = output;
   }
}
