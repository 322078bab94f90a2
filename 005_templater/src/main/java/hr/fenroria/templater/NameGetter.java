/*
 * Maps a ValueRenderer to its context's currentName, read at the moment of the call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class NameGetter extends AbstractFunction1<ValueRenderer, String> implements Serializable {
   @Override
   public final String apply(final ValueRenderer renderer) {
      return renderer.context.currentName;
   }

   public NameGetter() {
   }
}
