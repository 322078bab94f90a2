/*
 * Unlinks an element from its DOM parent. When that parent is a Word table cell, it records the
 * cell in the shared set, so callers can revisit each affected cell once.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class DetachParents extends AbstractFunction1<Element, Object> implements Serializable {
    private final HashSet parents;

    @Override
    public final Object apply(Element item) {
        Node node;
        // An element that already has no parent is left as it is, and Unit is returned.
        if ((node = item.getParentNode()) != null) {
            node.removeChild(item);
            String name = node.getNodeName();
            String tableCell = WordXmlNames.INSTANCE.tableCell;
            // The parent reference is still usable after removeChild, so its name is compared with
            // WordXmlNames.tableCell. Adding the same cell twice keeps one set entry.
            if (name != null && name.equals(tableCell)) {
                return BoxesRunTime.boxToBoolean(this.parents.add(node));
            }
        }
        return BoxedUnit.UNIT;
    }

    public DetachParents(HashSet parents) {
        this.parents = parents;
    }
}
