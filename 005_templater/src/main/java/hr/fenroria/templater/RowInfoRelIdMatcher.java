/*
 * Matches a row element to a RowInfo by comparing the element's relIdAttribute value with the id
 * the RowInfo computes for the owning templater's workbook. The comparison handles null, so two
 * nulls match and a single null does not. The id is recomputed on every call.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowInfoRelIdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
   private final SheetTemplater outer;
   private final RowInfo rowInfo;

   @Override
   public final Object apply(Element rowElement) {
      String attribute = rowElement.getAttribute(DocxXmlUtils.MODULE$.relIdAttribute);
      String id = this.rowInfo.getId(this.outer.workbook);
      return BoxesRunTime.boxToBoolean(attribute == null ? id == null : attribute.equals(id));
   }

   public RowInfoRelIdMatcher(SheetTemplater outer, RowInfo rowInfo) {
      this.outer = outer;
      this.rowInfo = rowInfo;
   }
}
