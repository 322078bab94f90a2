/*
 * Implements a Scala function that passes each element it receives to
 * DocxXmlUtils.collectElementsInto with one list held for its lifetime, so repeated calls
 * accumulate into that caller-owned list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ElementProcessor extends AbstractFunction1<Element,BoxedUnit> implements Serializable {
   private final ArrayList targets;

   @Override
   public final BoxedUnit apply(final Element element) {
      DocxXmlUtils.MODULE$.collectElementsInto(element, this.targets);
      return BoxedUnit.UNIT;
   }

   public ElementProcessor(final ArrayList targets) {
      this.targets = targets;
   }
}
