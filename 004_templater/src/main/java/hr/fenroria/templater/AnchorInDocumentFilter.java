/*
 * Keeps triples whose third component is a node that still has an owner document; a null triple
 * throws MatchFailure rather than returning false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

final class AnchorInDocumentFilter extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object value)
    {
        Triple z;
        if((z = (Triple)value) != null)
        {
            Node n = (Node)z.third;
            return n.getOwnerDocument() != null;
        }
        else throw new MatchFailure(z);
    }
    public AnchorInDocumentFilter()
    {
    }
}
