/*
 * Locates and edits the XML elements that carry template metadata in a DOM tree. collectTargets
 * works in stages: it gathers the root's children whose names match the tx, cat or val tags, then
 * the numRef and strRef descendants of those, and finally the first formula child of each.
 * replaceMarkerValue rewrites a pivot source's series name in place. Both read tag names from
 * XmlNames.INSTANCE.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stateless helpers for finding and rewriting the XML elements that carry
 * template metadata.
 */
final class TemplateNodes {

    public static TemplateNodes INSTANCE;

    static {
        new TemplateNodes();
    }

    /**
     * The static initializer runs this once when the class loads, so INSTANCE is set before any
     * static method can read it.
     */
    private TemplateNodes() { INSTANCE = this; }

    /**
     * Collects the formula elements found under the `numRef` and `strRef`
     * descendants of the text/category/value containers below the given root.
     */
    public static ArrayList<Element> collectTargets(Element root)
    {
        // The matcher accepts any of the three container tag names.
        Predicate matcher = (Predicate) ArrayOps.INSTANCE.predicateFactory.apply(
                ArrayOps.toSeq((Object[]) new String[]{XmlNames.INSTANCE.txTag, XmlNames.INSTANCE.catTag, XmlNames.INSTANCE.valTag})
        );
        ArrayList containers = new ArrayList();
        DomUtil.INSTANCE.collectChildrenMatching(root, matcher, containers);

        ArrayList nodes = new ArrayList();
        // All numRef nodes are appended before all strRef nodes, so numeric references come first
        // rather than in document order.
        DomUtil.INSTANCE.collectNamedDescendants(containers, XmlNames.INSTANCE.numRefTag, nodes);
        DomUtil.INSTANCE.collectNamedDescendants(containers, XmlNames.INSTANCE.strRefTag, nodes);

        // Each reference yields at most one formula, and references without a formula child are
        // skipped.
        ArrayList targets = new ArrayList(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            Element formulaNode = XmlNodes.firstChildNamed(
                DomUtil.identityNode((Node) nodes.get(i)),
                XmlNames.INSTANCE.formulaRefTag
            );
            if (ElementOps.isNotNull(formulaNode)) {
                targets.add(ElementOps.wrap(formulaNode));
            }
        }
        return targets;
    }

    /**
     * Finds the series name under the chart's pivot source and, when the text
     * between the first `]` and the last `!` equals the marker value, replaces
     * that part with the replacement.
     */
    public static void replaceMarkerValue(Element chart, String markerValue, String replacement)
    {
        Element pivotNode = XmlNodes.firstChildNamed(
                DomUtil.identityNode((Node) chart), XmlNames.INSTANCE.pivotSourceTag);
        // A chart with no pivot source is left unchanged.
        if (!ElementOps.isNotNull(pivotNode)) return;

        Element nameNode = XmlNodes.firstChildNamed(
                DomUtil.identityNode((Node) ElementOps.wrap(pivotNode)), XmlNames.INSTANCE.seriesNameTag);
        if (ElementOps.isNotNull(nameNode)) {
            Element nameEl = ElementOps.wrap(nameNode);
            String text = nameEl.getTextContent();
            // Example: "[1]Sheet1!$A$1" gives start 2, end 9 and current "Sheet1"; replacement
            // "Data" gives "[1]Data!$A$1". Without a ']', start is -1 and the slice begins at 0;
            // without a '!', or with the '!' before the ']', substring throws
            // StringIndexOutOfBoundsException.
            int start = text.indexOf(']');
            int end = text.lastIndexOf('!');
            String current = text.substring(start + 1, end);
            if (current == null ? markerValue == null : current.equals(markerValue)) {
                ElementOps.wrap(nameNode).setTextContent(
                        new TextBuilder().append(text.substring(0, start + 1)).append(replacement).append(text.substring(end)).toString());
            }
        }
    }
}
