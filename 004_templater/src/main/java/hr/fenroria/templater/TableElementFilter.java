/*
 * Predicate over DOM elements: it casts the argument to Element and returns a Boolean that is true
 * only when the node name equals the WordML table tag.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableElementFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object value)
    {
        final Element elem1 = (Element)value;
        final String tagName = elem1.getNodeName();
        final String tag = WordmlTags.MODULE$.tableTag;
        return tagName != null && tagName.equals(tag);
    }
    public TableElementFilter()
    {
    }
}
