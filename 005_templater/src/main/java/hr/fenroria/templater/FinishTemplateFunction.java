/*
 * Calls finish on each XmlTemplater it is applied to and returns unit, fitting a Scala foreach
 * over templaters.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class FinishTemplateFunction extends AbstractFunction1<XmlTemplater, BoxedUnit> implements Serializable {
   @Override
   public final BoxedUnit apply(XmlTemplater v1) {
      v1.finish();
      return BoxedUnit.UNIT;
   }

   public FinishTemplateFunction() {}
}
