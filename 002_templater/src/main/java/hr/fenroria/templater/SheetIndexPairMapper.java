/*
 * A Scala function object that pairs a CellTemplate's part with the position from calling its
 * rangeSource. This yields the (TemplateSource, CellPosition) tuple shape the pair filters and
 * index mappers here accept.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SheetIndexPairMapper extends AbstractFunction1<CellTemplate, Tuple2<TemplateSource, CellRange.CellPosition>> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return new Tuple2(Predef$.MODULE$.ArrowAssoc(c.part), c.rangeSource.apply());
    }

    public SheetIndexPairMapper()
    {
    }
}
