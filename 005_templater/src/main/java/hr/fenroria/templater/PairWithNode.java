/*
 * Pairs one fixed (String, NodeStack) tuple with each ValueRenderer it gets, yielding ((string,
 * stack), renderer); every result shares the same tuple instance.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class PairWithNode extends AbstractFunction1<ValueRenderer, Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer>> implements Serializable {
   private final Tuple2 pair;

   @Override
   public final Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer> apply(final ValueRenderer node) {
      return new Tuple2(this.pair, node);
   }

   public PairWithNode(final Tuple2 pair) {
      this.pair = pair;
   }
}
