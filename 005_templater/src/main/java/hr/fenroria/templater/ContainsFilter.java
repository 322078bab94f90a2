/*
 * Implements a predicate that reports, boxed as a Boolean, whether a node is in a fixed list;
 * ArrayList.contains compares with equals in a linear scan.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainsFilter extends AbstractFunction1<Object, Object> implements Serializable {
   private final ArrayList allowed;

   @Override
   public final Object apply(final Object node) {
      return BoxesRunTime.boxToBoolean(this.allowed.contains(node));
   }

   public ContainsFilter(final ArrayList allowed) {
      this.allowed = allowed;
   }
}
