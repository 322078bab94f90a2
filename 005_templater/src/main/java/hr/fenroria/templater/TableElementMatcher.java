/*
 * Recognises a table element by comparing getNodeName with XmlNames2 table. It differs from
 * TableTagMatcher by using the node name; a null name gives false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableElementMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final String nodeName = ((Element) v1).getNodeName();
    final String table = XmlNames2$.MODULE$.table;
    return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(table));
  }
public TableElementMatcher() {}
}
