/*
 * Defines a no-argument function that always throws IllegalArgumentException naming the footer
 * that could not be found.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class FooterNotFound extends AbstractFunction0<Nothing$> implements Serializable {
   private final String footerName;

   @Override
   public final Nothing$ apply() {
      // The message is the fixed prefix "Can't find footer " followed directly by the stored
      // footer name; this call never returns normally.
      throw new IllegalArgumentException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find footer ", ""}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{this.footerName})));
   }

   public FooterNotFound(String footerName) {
      this.footerName = footerName;
   }
}
