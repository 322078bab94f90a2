/*
 * Runs the onDone callback of each observed element it is applied to and returns unit, fitting a
 * Scala foreach.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RunOnDoneFunction extends AbstractFunction1<ObservedElement, BoxedUnit> implements Serializable {
   @Override
   public final BoxedUnit apply(ObservedElement e) {
      e.onDone.apply$mcV$sp();
      return BoxedUnit.UNIT;
   }

   public RunOnDoneFunction() {}
}
