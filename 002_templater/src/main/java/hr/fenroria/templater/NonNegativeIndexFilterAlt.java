/*
 * A Scala predicate over pairs of template source and cell position that passes only rows of at
 * least zero; a row of -1 is filtered out.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class NonNegativeIndexFilterAlt extends AbstractFunction1<Tuple2<TemplateSource, CellRange.CellPosition>, Object> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        Tuple2 p = (Tuple2) input;
        return ((CellRange.CellPosition) p._2()).row >= 0;
    }

    public NonNegativeIndexFilterAlt()
    {
    }
}
