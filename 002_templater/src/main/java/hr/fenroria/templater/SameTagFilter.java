/*
 * A Scala predicate that keeps a CellTemplate whose part equals the captured TemplateSource,
 * compared with Objects.equals so a null on either side compares without throwing.
 */
package hr.fenroria.templater;

import java.util.Objects;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SameTagFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    private final TemplateSource tag;

    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return Objects.equals(c.part, tag);
    }

    public SameTagFilter(TemplateSource tag)
    {
        this.tag = tag;
    }
}
