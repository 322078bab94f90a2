/*
 * Predicate true when an element's node name equals the table name held by WordXmlNames.instance;
 * a null node name gives false instead of throwing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsNamedElement extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        String nodeName = ((Element) v1).getNodeName();
        String table = WordXmlNames.instance.table;
        return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(table));
    }

    public IsNamedElement() {}
}
