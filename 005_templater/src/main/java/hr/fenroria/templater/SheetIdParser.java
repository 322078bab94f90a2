/*
 * Maps an element to its sheetId attribute, parsed by DocxXmlUtils.parseDecimal and boxed as an
 * Integer. Running HasSheetIdFilter first keeps out elements that lack the attribute.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetIdParser extends AbstractFunction1<Element, Object> implements Serializable {
  @Override
  public final Object apply(Object v1) {
    Element e = (Element)v1;
    return BoxesRunTime.boxToInteger(DocxXmlUtils.parseDecimal(e.getAttribute("sheetId")));
  }

  public SheetIdParser() {}
}
