/*
 * Implements a predicate that keeps renderers whose nameStackPushed flag is false, returning the
 * negated flag boxed as a Boolean.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NotDisabledFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
   @Override
   public final Object apply(final ValueRenderer rend) {
      return BoxesRunTime.boxToBoolean(!rend.nameStackPushed);
   }

   public NotDisabledFilter() {}
}
