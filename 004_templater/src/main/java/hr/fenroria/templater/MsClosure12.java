package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

final class MsClosure12 extends Supplier<Attr> implements Mapper
{
    private final Element element;

    @Override
    public final Object get()
    {
        MsClosure12 self;
        self = this;
        ElementOps elementOps = ElementOps.MODULE$;
        return ElementOps.wrap(self.element).getAttributeNode(XmlNames.MODULE$.refAttr);
    }

    public MsClosure12(Element element1)
    {
        element = element1;
        super();
    }
}
