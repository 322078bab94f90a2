/*
 * Keeps a container element's "count" attribute equal to its number of child elements and removes
 * the container once it has none; it also holds a shared empty entry list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.runtime.BoxesRunTime;

final class ElementPruner {
    public static ElementPruner INSTANCE;
    final ArrayList<CellRegistry.CellEntry> emptyList;

    static {
        new ElementPruner();
    }

    /**
     * An empty element must have a parent, since it is detached from that parent instead of being
     * given a count of 0.
     */
    public static void pruneEmptyElement(Element element) {
        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;

        int count;
        if ((count = xmlElements.childElements(docxXmlUtils.asNode((Node) element)).size()) > 0) {
            element.setAttribute("count", BoxesRunTime.boxToInteger(count).toString());
        } else {
            element.getParentNode().removeChild(element);
        }
    }

    private ElementPruner() {
        INSTANCE = this;
        // This one empty list is shared by every CellRegistry lookup made while nothing is
        // registered.
        this.emptyList = new ArrayList(0);
    }
}
