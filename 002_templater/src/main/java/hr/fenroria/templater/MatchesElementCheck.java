/*
 * A predicate that is true when a node's paragraph parent element is the very element stored at
 * construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchesElementCheck extends AbstractFunction1<NodeInfo,Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(NodeInfo node) {
        MatchesElementCheck checker = this;
        // References are compared with ==, not equals, so a distinct element with equal content
        // does not match.
        return BoxesRunTime.boxToBoolean(ElementUtil.same(node.paragraph.parentElement) == checker.element);
    }

    public MatchesElementCheck(Element element) {
        this.element = element;
    }
}
