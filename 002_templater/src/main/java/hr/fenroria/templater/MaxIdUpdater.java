/*
 * Folds template sources into a running maximum id. Each call passes one source's root element and
 * the current value to PartConstants$.maxIdFrom, then stores the result back into the shared
 * IntRef.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.IntRef;

final class MaxIdUpdater extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
   private final IntRef maxId;

   @Override
   public final BoxedUnit apply(TemplateSource src) {
      IntRef ref = this.maxId;
      PartConstants$ constants = PartConstants$.MODULE$;
      // Because the result overwrites elem, the next source is scanned starting from this updated
      // value.
      ref.elem = PartConstants$.maxIdFrom(src.getRootElement(), this.maxId.elem);
      return BoxedUnit.UNIT;
   }

   public MaxIdUpdater(IntRef maxId) {
      this.maxId = maxId;
   }
}
