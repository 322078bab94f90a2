/*
 * Maps a ValueRenderer to its scope's element wrapped as a Scala Option, leaving the wrapping to
 * ElementUtil.toOption.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class OptionalElementFunction extends AbstractFunction1<ValueRenderer, Option<Element>> implements Serializable {
   @Override
   public final Option<Element> apply(final ValueRenderer renderer) {
      ElementUtil elementUtil = ElementUtil.MODULE$;
      // The scope is read on every call, so the current element is returned.
      return ElementUtil.toOption(renderer.scope.element);
   }

   public OptionalElementFunction() {
   }
}
