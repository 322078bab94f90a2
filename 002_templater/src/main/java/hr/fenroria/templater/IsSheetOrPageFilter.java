/*
 * A Scala predicate that keeps CellTemplates named sheet or page, and also any template whose
 * element is an AttrElement that Defaults reports as an attribute.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class IsSheetOrPageFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    @Override
    public final Object apply(CellTemplate input)
    {
        CellTemplate ca = (CellTemplate) input;
        return ca.hasName("sheet") || ca.hasName("page") || (ca.element instanceof AttrElement && Defaults.INSTANCE.isAttribute(ca.element));
    }

    public IsSheetOrPageFilter()
    {
    }
}
