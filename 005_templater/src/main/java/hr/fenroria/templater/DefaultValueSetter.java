/*
 * Implements a function that replaces the current text of the held page reference with a decoded
 * value, working on the page's children and the outer templater's shared text buffer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DefaultValueSetter extends AbstractFunction1<String, BoxedUnit> implements Serializable {
   private final DocxTemplater outer;
   private final Some value;

   @Override
   public final BoxedUnit apply(final String decodedValue) {
      // The old text is read from the page reference at call time, so each call replaces whatever
      // the previous call left behind.
      DocxXmlUtils.replaceText(((Pages.PageRef)this.value.x()).children, ((Pages.PageRef)this.value.x()).getText(), decodedValue, true, this.outer.textBuffer);
      return BoxedUnit.UNIT;
   }

   public DefaultValueSetter(final DocxTemplater outer, final Some value) {
      if (outer == null) {
         throw null;
      } else {
         this.outer = outer;
         this.value = value;
      }
   }
}
