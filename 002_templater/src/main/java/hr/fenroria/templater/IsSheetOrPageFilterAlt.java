/*
 * A Scala predicate that keeps a CellTemplate only when hasName matches sheet or page; the
 * element's type is not consulted.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class IsSheetOrPageFilterAlt extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    @Override
    public final Object apply(CellTemplate input)
    {
        CellTemplate ca = (CellTemplate) input;
        return ca.hasName("sheet") || ca.hasName("page");
    }

    public IsSheetOrPageFilterAlt()
    {
    }
}
