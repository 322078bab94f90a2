/*
 * Wraps WorkbookTemplater.findParts as a one-argument Scala function, so a part name can be mapped
 * to the linked set of document sources the outer templater returns for it.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;

final class FindPartsFunction extends AbstractFunction1<String, LinkedHashSet<DocumentSource>> implements Serializable {
   private final WorkbookTemplater $outer;

   @Override
   public final LinkedHashSet<DocumentSource> apply(String v1) {
      return this.$outer.findParts(v1);
   }

   public FindPartsFunction(WorkbookTemplater $outer) {
      this.$outer = $outer;
   }
}
