package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Detaches an element from its parent and returns the removed node.
 */
final class DetachElement extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        Element node = (Element) v1;
        Node parent = node.getParentNode();
        // A detached element is left as it is and yields UNIT instead of throwing.
        if (parent == null) {
            return BoxedUnit.UNIT;
        }
        return parent.removeChild(node);
    }

    public DetachElement() {
    }
}
