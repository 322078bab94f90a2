/*
 * Projects an (Element, ValueRenderer) pair to its renderer and drops the element; the cast
 * matches the tuple's declared second type.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SecondOfPair extends AbstractFunction1<Tuple2<Element, ValueRenderer>, ValueRenderer> implements Serializable {
   @Override
   public final ValueRenderer apply(final Tuple2<Element, ValueRenderer> pair) {
      return (ValueRenderer)pair._2();
   }

   public SecondOfPair() {
   }
}
