/*
 * Tests whether a template cell's element appears in one of two captured sets. A named node that
 * holds a row reference cell is looked up in the entries set. Every other case is looked up in the
 * elements set: by the wrapped delegate when the element is a wrapper, and by the element itself
 * otherwise.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

final class CellElementInSetFilter extends AbstractFunction implements Mapper
{
    private final HashSet elements;
    private final HashSet entries;

    @Override
    public final Object apply(Object v1)
    {
        TemplateCell templatecell = (TemplateCell) v1;
        Element element;
        boolean flag;
        // NamedNode must be tested before the general ElementWrapper branch, because a named node
        // is also treated as a wrapper below.
        if ((element = templatecell.element) instanceof NamedNode)
        {
            NamedNode namednode = (NamedNode) element;
            ElementWrapper wrapper = namednode;
            Object value;
            if ((value = namednode.value) instanceof RowRefSet.RefCell)
            {
                RowRefSet.RefCell refcell = (RowRefSet.RefCell) value;
                flag = entries.contains(refcell);
            } else
            {
                flag = elements.contains(wrapper.delegate);
            }
        } else if (element instanceof ElementWrapper)
        {
            ElementWrapper wrapper = (ElementWrapper) element;
            flag = elements.contains(wrapper.delegate);
        } else
        {
            flag = elements.contains(templatecell.element);
        }
        return flag;
    }

    public CellElementInSetFilter(HashSet hashset, HashSet hashset1)
    {
        super();
        elements = hashset;
        entries = hashset1;
    }
}
