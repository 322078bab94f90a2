/*
 * Detaches each element from its parent and adds the parent to the shared set when its node name
 * is the cell tag. The method returns the result of that add, or unit otherwise.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class CellChildDetacher extends AbstractFunction implements UnaryFunction
{
    private final HashSet set;
    @Override
    public final Object apply(Object value)
    {
        final Element elem = (Element)value;
        Node parent;
        // An element without a parent is neither removed nor recorded.
        if((parent = elem.getParentNode()) != null)
        {
            parent.removeChild(elem);
            String nodeName = parent.getNodeName();
            String cellTag = WordmlTags.MODULE$.cellTag;
            if(nodeName != null && nodeName.equals(cellTag))
            {
                return set.add(parent);
            }
        }
        return UnitValue.value;
    }
    public CellChildDetacher(HashSet set)
    {
        this.set = set;
    }
}
