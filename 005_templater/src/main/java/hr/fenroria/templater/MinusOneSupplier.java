/*
 * Implements a zero-argument function that always yields -1.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class MinusOneSupplier extends AbstractFunction0<Object> implements Serializable {
   /**
    * applyAsInt and apply$mcI$sp return the plain int; only apply boxes it to an Integer.
    */
   public final int applyAsInt() {
      return this.apply$mcI$sp();
   }

   public final int apply$mcI$sp() {
      return -1;
   }

   @Override
   public final Object apply() {
      return BoxesRunTime.boxToInteger(this.applyAsInt());
   }

   public MinusOneSupplier() {}
}
