/*
 * Tests whether a part's fileName equals the stored name and returns the answer as a boxed
 * Boolean; two nulls count as a match, a null against a non-null does not.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NameMatchPredicate extends AbstractFunction1<TemplateSource, Object> implements Serializable {
   private final String name;

   public NameMatchPredicate(String name) {
      this.name = name;
   }

   @Override
   public final Object apply(TemplateSource source) {
      String value = source.fileName;
      return BoxesRunTime.boxToBoolean(value == null ? this.name == null : value.equals(this.name));
   }
}
