/*
 * Given an element, finds the value child (the valueTag name) among its parent's children and
 * removes it from that parent. Returns the removed node, or unit when the parent has no such
 * child.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RemoveValueNode extends AbstractFunction1<Element, Object> implements Serializable {

  @Override
  public final Object apply(Element e) {
    Node parent = e.getParentNode();
    Element vNode = XmlElements.instance.findChildNamed(
            DocxXmlUtils.instance.asNode(parent),
            XmlNames.INSTANCE.valueTag);
    if (ElementUtil.instance.isNotNull(vNode)) {
      return parent.removeChild(ElementUtil.instance.toElement(vNode));
    }
    else {
      return BoxedUnit.UNIT;
    }
  }

  public RemoveValueNode() {}
}
