/*
 * Builds CellTemplate objects for tag elements and gives them display names. create unwraps a
 * WrappedElement for the TemplateNode, looks up that node's table and columns by the tag's name,
 * and keeps the original element in the CellTemplate. nameOf uses an AttrElement's name, the r
 * attribute of a parent cell, or the parent's node name. The singleton INSTANCE holds
 * defaultRange.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function1;
import scala.MatchError;
import scala.Option;
import scala.runtime.AbstractFunction0;

final class CellTemplateFactory {
    /**
     * For a non-AttrElement with no parent, this throws MatchError.
     */
    public static String nameOf(Element node) {
        String name;
        if (node instanceof AttrElement) {
            name = ((AttrElement) node).name();
        } else {
            Node n;
            if ((n = node.getParentNode()) instanceof Element) {
                Element e;
                String nodeName = (e = (Element) n).getNodeName();
                String cTag = XmlNames.INSTANCE.cellTag;
                if (nodeName != null && nodeName.equals(cTag)) {
                    return e.getAttribute("r");
                }
            }
            if (n == null) {
                throw new MatchError(n);
            }

            name = n.getNodeName();
        }

        return name;
    }
    public static CellTemplate create(final TagInfo context, final Element node,
                                      final TemplateSource part,
                                      final SheetCellWriter writer,
                                      Option<String[]> names,
                                      final Function1<String, Option<TableWriter>> findTableByName,
                                      final Function1<String, ColumnInfo[]> findColumnsByName,
                                      Option<CellRef> parentRange) {
        Element finalNode;
        if (node instanceof WrappedElement) {
            // The TemplateNode receives the inner element, while the CellTemplate keeps the
            // wrapper. This lets the replace methods still detect a WrappedElement.
            finalNode = ((WrappedElement) node).element;
        } else {
            finalNode = node;
        }
        String name = nameOf(node);
        TemplateNode templateNode = new TemplateNode(finalNode, (Option) findTableByName.apply(name), (ColumnInfo[]) findColumnsByName.apply(name), names, parentRange);
        // This runs only when names is absent or empty: each column part then gets
        // context.closeTag added as a listener.
        if (names.isEmpty() || ((String[]) names.get()).length == 0) {
            ColumnInfo[] parts = templateNode.parts;

            for (int i = 0; i < parts.length; ++i) {
                ColumnInfo part2 = parts[i];
                Function1 closeTag = context.closeTag;
                part2.listeners.add(closeTag);
            }
        }

        return new CellTemplate(context, node, part, writer, templateNode);
    }

    /**
     * CellTemplate falls back to this when the parent has no reference attribute. It returns
     * CellRef.headerFooterPosition on every call.
     */
    final Function0<CellRef.CellPosition> defaultRange;
    private CellTemplateFactory() {
        // INSTANCE is assigned inside the constructor, which the static initializer runs, so it is
        // set as soon as the class is initialised.
        INSTANCE = this;
        this.defaultRange = new AbstractFunction0<CellRef.CellPosition>() {
            @Override
            public final CellRef.CellPosition apply() {
                return CellRef.headerFooterPosition;
            }
        };
    }
    public static CellTemplateFactory INSTANCE;

    static {
        new CellTemplateFactory();
    }
}
