/*
 * Predicate that is true only when an element's node name exactly equals W.instance.instrNodeName;
 * the comparison is case-sensitive, and a null node name gives false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NodeNameFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        String nodeName = ((Element) v1).getNodeName();
        String instrNodeName = W.instance.instrNodeName;
        return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(instrNodeName));
    }

    public NodeNameFilter() {}
}
