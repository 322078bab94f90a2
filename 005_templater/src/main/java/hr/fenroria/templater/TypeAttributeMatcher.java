/*
 * Tests whether an element's "Type" attribute equals DocxXmlUtils.INSTANCE.chartType, giving a
 * boolean filter over elements. The null branch makes a null type match only a null chartType.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class TypeAttributeMatcher extends AbstractFunction1<Element, Object>
    implements Serializable {
  @Override
  public final Object apply(Element v1) {
    final String type = ((Element)v1).getAttribute("Type");
    final String chartType = DocxXmlUtils.INSTANCE.chartType;
    return BoxesRunTime.boxToBoolean(type == null ? chartType == null : type.equals(chartType));
  }

  public TypeAttributeMatcher() {}
}
