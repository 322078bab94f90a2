/*
 * Effect that copies the source element's attribute named by XmlNames.refAttr onto the target as
 * the attribute ref. get runs the copy and then returns unit.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RefAttributeCopier extends Effect implements Mapper
{
    private final Element source;
    private final Element target;

    @Override
    public final void run()
    {
        Element target = this.target;
        ElementOps elementOps = ElementOps.MODULE$;
        // The read name comes from XmlNames while the written name is the literal "ref".
        target.setAttribute("ref", ElementOps.wrap(source).getAttribute(XmlNames.MODULE$.refAttr));
    }

    @Override
    public final Object get()
    {
        run();
        return UnitValue.UNIT;
    }

    public RefAttributeCopier(Element element, Element element1)
    {
        super();
        source = element;
        target = element1;
    }
}
