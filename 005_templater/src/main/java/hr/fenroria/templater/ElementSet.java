/*
 * For a (name, stack) pair, keeps the stack's renderers that pass HashSetMembershipPredicate
 * against the shared set. Each kept renderer is paired with the original tuple, giving an array of
 * ((name, stack), renderer).
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Array$;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.mutable.ArrayOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;

final class ElementSet extends AbstractFunction1<Tuple2<String, NodeStack<ValueRenderer>>, ArrayOps<Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer>>>
        implements Serializable {
  /**
   * Set consulted by the membership predicate through this instance.
   */
  public final HashSet set;

  @Override
  public final ArrayOps<Tuple2<Tuple2<String, NodeStack<ValueRenderer>>, ValueRenderer>> apply(
      final Tuple2<String, NodeStack<ValueRenderer>> v1) {
    final Tuple2 tuple = (Tuple2) v1;
    // withFilter selects lazily, so map builds the single result array without an intermediate
    // filtered copy.
    return (ArrayOps) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps(
              (Object[]) ((NodeStack) tuple._2()).toArray()
          )
              .withFilter(new HashSetMembershipPredicate(this))
              .map(
                  new PairWithNode(tuple)
                  ,
                  Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Tuple2.class))
              ));
  }
  ElementSet(final HashSet set) {
    this.set = set;
}
}
