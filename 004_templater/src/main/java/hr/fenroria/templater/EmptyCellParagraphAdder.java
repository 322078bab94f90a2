/*
 * Adds a paragraph to each part node that has no body child; parts that already have one are left
 * unchanged and yield unit.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class EmptyCellParagraphAdder extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object value)
    {
        final Node part = (Node)value;
        Element body = XmlNodes.firstChildByTag(DomUtil.wrap(part), WordmlTags.MODULE$.bodyTag);
        if(ElementOps.isNull(body))
        {
            Document ownerDocument;
            // The new elements come from the part's owner document so that they can be inserted
            // into it. The chain nests a text element inside a text set inside the paragraph, and
            // only the paragraph is appended to the part.
            Element para = (ownerDocument = part.getOwnerDocument()).createElement(WordmlTags.MODULE$.paragraphTag);
            para.appendChild(ownerDocument.createElement(WordmlTags.MODULE$.textTagSet)).appendChild(ownerDocument.createElement(WordmlTags.MODULE$.textTag));
            return part.appendChild(para);
        }
        return UnitValue.value;
    }
    public EmptyCellParagraphAdder()
    {
    }
}
