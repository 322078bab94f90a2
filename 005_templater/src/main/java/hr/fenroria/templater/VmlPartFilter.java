/*
 * Keeps document parts whose name ends in ".vml". The name is lower-cased first, so ".VML" matches
 * too.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class VmlPartFilter extends AbstractFunction1<DocumentSource, Object> implements Serializable {
   @Override
   public final Object apply(DocumentSource part) {
      return BoxesRunTime.boxToBoolean(part.name.toLowerCase().endsWith(".vml"));
   }

   public VmlPartFilter() {}
}
