/*
 * Defines a no-argument function whose every call throws IllegalArgumentException with the message
 * "Missing page"; it never returns normally.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingPageThrower extends AbstractFunction0<Nothing$> implements Serializable {
   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException("Missing page");
   }

   public MissingPageThrower() {}
}
