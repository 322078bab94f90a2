/*
 * Implements a predicate that tests, boxed as a Boolean, whether a row element is in a Scala
 * LinkedHashSet, which looks it up by the element's hashCode and equals.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class LinkedSetContainsFilter extends AbstractFunction1<Element, Object> implements Serializable {
   private final LinkedHashSet elements;

   @Override
   public final Object apply(final Element row) {
      return BoxesRunTime.boxToBoolean(this.elements.contains(row));
   }

   public LinkedSetContainsFilter(final LinkedHashSet elements) {
      this.elements = elements;
   }
}
