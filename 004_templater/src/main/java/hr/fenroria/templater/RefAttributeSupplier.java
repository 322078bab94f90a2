/*
 * Supplies the attribute node named by XmlNames.refAttr from the element given at construction.
 * The node is looked up again on each get.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

final class RefAttributeSupplier extends Supplier<Attr> implements Mapper
{
    private final Element element;

    @Override
    public final Object get()
    {
        RefAttributeSupplier self;
        self = this;
        ElementOps elementOps = ElementOps.MODULE$;
        return ElementOps.wrap(self.element).getAttributeNode(XmlNames.MODULE$.refAttr);
    }

    public RefAttributeSupplier(Element element1)
    {
        super();
        element = element1;
    }
}
