/*
 * Predicate that is true when a sheet element's relationship-id attribute equals relId.
 * findSheetElement uses it to get from a workbook relationship Id back to the sheets child that
 * refers to it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetRelIdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String relId;

  @Override
  public final Object apply(Object v1) {
    Element elem = (Element)v1;
    String attribute = elem.getAttribute(DocxXmlUtils.INSTANCE.relIdAttribute);
    String expected = this.relId;
    return BoxesRunTime.boxToBoolean(attribute == null ? expected == null : attribute.equals(expected));
  }

  public SheetRelIdMatcher(String relId) {
    this.relId = relId;
  }
}
