/*
 * Defines a no-argument function whose every call throws IllegalArgumentException saying the body
 * element was not found; its Nothing$ result never returns.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class BodyNotFound3 extends AbstractFunction0<Nothing$> implements Serializable {
   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException("Unable to find body element");
   }

   public BodyNotFound3() {}
}
