/*
 * Deferred failure for a part that has no relations; apply throws IllegalArgumentException reading
 * "Can't find relations for " followed by the part's name field.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class RelationsNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
   public final TemplateSource part;

   public RelationsNotFoundError(TemplateSource part) {
      this.part = part;
   }

   @Override
   public final Nothing$ apply() {
      throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find relations for ", ""}))
            .s(Predef$.MODULE$.genericWrapArray(new Object[]{this.part.name})));
   }
}
