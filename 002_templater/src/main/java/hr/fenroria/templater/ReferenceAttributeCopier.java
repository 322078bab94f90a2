/*
 * A Scala unit function that copies a reference onto the target element. It reads the attribute
 * named by XmlNames.refAttr from what ElementUtil.same returns for the source, and writes it to
 * the target as ref. Both apply and applyUnit run through apply$mcV$sp.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class ReferenceAttributeCopier extends AbstractFunction0$mcV$sp implements Serializable
{
    private final Element source;

    private final Element target;

    public final void applyUnit()
    {
        apply$mcV$sp();
    }

    @Override
    public final void apply$mcV$sp()
    {
        target.setAttribute("ref", ElementUtil.same(source).getAttribute(XmlNames.INSTANCE.refAttr));
    }

    @Override
    public final Object apply()
    {
        applyUnit();
        return BoxedUnit.UNIT;
    }

    public ReferenceAttributeCopier(Element source, Element target)
    {
        this.source = source;
        this.target = target;
    }
}
