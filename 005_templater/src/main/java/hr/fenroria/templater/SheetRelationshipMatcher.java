/*
 * Predicate that is true when a relationship element's Id equals the relationship-id attribute of
 * the captured sheet element. findSheetPart uses it to get from a sheet entry to its relationship
 * Target; the sheet's attribute is read on each call.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetRelationshipMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final Element sheet;

  @Override
  public final Object apply(Object v1) {
    Element rel = (Element)v1;
    String id = rel.getAttribute("Id");
    String sheetRelId = this.sheet.getAttribute(DocxXmlUtils.INSTANCE.relIdAttribute);
    return BoxesRunTime.boxToBoolean(id == null ? sheetRelId == null : id.equals(sheetRelId));
  }

  public SheetRelationshipMatcher(Element sheet) {
    this.sheet = sheet;
  }
}
