/*
 * Maps a renderer to its scope's sheet option, but yields None when no sheet is defined or when
 * the scope's target element is already in the seen set.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;

final class DefinedShareFilter extends AbstractFunction1<ValueRenderer, Option<TemplateSheet>> implements Serializable {
   private final LinkedHashSet seen;

   @Override
   public final Option<TemplateSheet> apply(final ValueRenderer rs) {
      // A null target counts as unseen, so a defined sheet with no target always passes through.
      return (Option)(rs.scope.sheet.isDefined() && (ElementUtil.isNull(rs.scope.target) || !this.seen.contains(ElementUtil.toElement(rs.scope.target))) ? rs.scope.sheet : None$.MODULE$);
   }

   public DefinedShareFilter(final LinkedHashSet seen) {
      this.seen = seen;
   }
}
