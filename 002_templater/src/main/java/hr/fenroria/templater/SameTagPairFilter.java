/*
 * A Scala predicate on (TemplateSource, CellPosition) pairs that keeps those whose first element
 * equals the captured source, using null-tolerant Objects.equals; the position is ignored.
 */
package hr.fenroria.templater;

import java.util.Objects;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SameTagPairFilter extends AbstractFunction1<Tuple2<TemplateSource, CellRange.CellPosition>, Object> implements Serializable
{
    private final TemplateSource tag;

    @Override
    public final Object apply(Object input)
    {
        Tuple2 p = (Tuple2) input;
        return Objects.equals(p._1(), tag);
    }

    public SameTagPairFilter(TemplateSource tag)
    {
        this.tag = tag;
    }
}
