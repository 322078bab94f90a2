/*
 * Writes a sheet name onto a workbook element, taking it from the TableInfo that the owning
 * SheetNameApplier's sheetNames map holds for the requested key.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class NameAttributeSetter extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   private final SheetNameApplier $outer;
   /**
    * Key into the applier's sheetNames map; it must be present, because a missing key gives null
    * and setName then fails with NullPointerException.
    */
   private final String desiredName$1;

   public NameAttributeSetter(SheetNameApplier $outer, String desiredName$1) {
      this.$outer = $outer;
      this.desiredName$1 = desiredName$1;
   }

   public final void setName(Element element) {
      element.setAttribute("name", ((Tables.TableInfo)this.$outer.sheetNames.get(this.desiredName$1)).name);
   }

   @Override
   public final BoxedUnit apply(Element element) {
      setName(element);
      return BoxedUnit.UNIT;
   }
}
