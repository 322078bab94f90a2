/*
 * Defines a no-argument function that always throws IllegalArgumentException naming the header
 * that could not be found.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class HeaderNotFound extends AbstractFunction0<Nothing$> implements Serializable {
   private final String headerName;

   @Override
   public final Nothing$ apply() {
      // The message is the fixed prefix "Can't find header " followed directly by the stored
      // header name; this call never returns normally.
      throw new IllegalArgumentException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find header ", ""}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{this.headerName})));
   }

   public HeaderNotFound(String headerName) {
      this.headerName = headerName;
   }
}
