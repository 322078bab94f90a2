/*
 * NodeIndex calls this after removing or copying a child element under a container.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Keeps the count attribute of a container element in sync with its children
 * and removes the container once it has no children left.
 * Also holds a shared empty list.
 */
final class EmptyElementPruner {
    /**
     * Returned by NodeIndex.findEntriesFor when the index is empty, so all such callers share it.
     */
    final ArrayList<NodeIndex.SharedFormulaEntry> emptyList = new ArrayList<>(0);

    /**
     * The count is the number of child elements, so three children give "3"; with none, the
     * element is removed from its parent.
     */
    public static void pruneIfEmpty(Element element) {
        int count = XmlNodes.childElements(DomUtil.INSTANCE.identityNode(element)).size();
        if (count > 0) {
            element.setAttribute("count", Integer.valueOf(count).toString());
        } else {
            element.getParentNode().removeChild(element);
        }
    }

    private EmptyElementPruner() {
        INSTANCE = this;
    }

    static public EmptyElementPruner INSTANCE = new EmptyElementPruner();
}
