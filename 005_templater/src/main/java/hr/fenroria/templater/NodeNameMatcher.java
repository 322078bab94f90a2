/*
 * Boxed predicate, true when the template cell's element has the node name that XmlNames defines
 * as hyperlink; a null node name never matches.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NodeNameMatcher extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    @Override
    public final Object apply(TemplateCell cell) {
        String nodeName = cell.element.getNodeName();
        String str = XmlNames.MODULE$.hyperlink;
        return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(str));
    }

    public NodeNameMatcher() {
    }
}
