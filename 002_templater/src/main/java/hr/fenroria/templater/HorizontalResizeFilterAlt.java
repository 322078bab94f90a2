/*
 * A Scala predicate that passes a CellTemplate only if hasName reports the horizontal-resize name,
 * with apply declared on CellTemplate rather than Object.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class HorizontalResizeFilterAlt extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    @Override
    public final Object apply(CellTemplate input)
    {
        CellTemplate ca = (CellTemplate) input;
        return ca.hasName("horizontal-resize");
    }

    public HorizontalResizeFilterAlt()
    {
    }
}
