/*
 * A Scala function object that builds a tuple of a CellTemplate's part and the position its
 * rangeSource supplies. The rangeSource is invoked on each apply, so the position is produced
 * fresh for every template.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SheetIndexPairMapperAlt extends AbstractFunction1<CellTemplate, Tuple2<TemplateSource, CellRange.CellPosition>> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return new Tuple2(Predef$.MODULE$.ArrowAssoc(c.part), c.rangeSource.apply());
    }

    public SheetIndexPairMapperAlt()
    {
    }
}
