/*
 * A predicate over nodes that is true when the fourth entry of the paragraph's children list is
 * the stored element.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContainsNodeCheck extends AbstractFunction1<NodeInfo,Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(NodeInfo node) {
        // A paragraph with at most three children entries has fourthChild set to None, which makes
        // the result false instead of an error.
        return BoxesRunTime.boxToBoolean(node.paragraph.fourthChild.contains(element));
    }

    public ContainsNodeCheck(Element element) {
        this.element = element;
    }
}
