package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Matches elements whose node name equals the configured tag name.
 */
final class TagNameElementFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        String nodeName = ((Element) v1).getNodeName();
        String tagName = XmlNames.INSTANCE.tagName;
        // Null names never match.
        return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(tagName));
    }

    public TagNameElementFilter() {
    }
}
