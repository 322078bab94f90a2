/*
 * Predicate that tells whether a document part belongs to a linked hash set fixed at construction.
 * Membership follows the parts' own equals and hashCode.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainsInSetFunction extends AbstractFunction1<DocumentSource, Object> implements Serializable {
   private final LinkedHashSet allowed$1;

   @Override
   public final Object apply(DocumentSource part) {
      return BoxesRunTime.boxToBoolean(this.allowed$1.contains(part));
   }

   public ContainsInSetFunction(LinkedHashSet allowed$1) {
      this.allowed$1 = allowed$1;
   }
}
