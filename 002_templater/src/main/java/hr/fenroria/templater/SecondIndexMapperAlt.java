/*
 * A Scala function object that reduces a (TemplateSource, CellPosition) tuple to the column of its
 * second element; the first element is never read.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SecondIndexMapperAlt extends AbstractFunction1<Tuple2<TemplateSource, CellRange.CellPosition>, Object> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        Tuple2 p = (Tuple2) input;
        return ((CellRange.CellPosition) p._2()).column;
    }

    public SecondIndexMapperAlt()
    {
    }
}
