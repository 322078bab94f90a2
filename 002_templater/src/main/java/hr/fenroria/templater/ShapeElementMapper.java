/*
 * Maps each node to its paragraph's body element, passed through ElementUtil.same.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ShapeElementMapper extends AbstractFunction1<NodeInfo,Element> implements Serializable {
    @Override
    public final Element apply(NodeInfo node) {
        // bodyElement is absent when the paragraph has no body child.
        return ElementUtil.same(node.paragraph.bodyElement);
    }

    public ShapeElementMapper() {}
}
