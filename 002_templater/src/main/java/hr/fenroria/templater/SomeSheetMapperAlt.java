/*
 * A Scala function object that maps each CellTemplate to Some of its part, building a new Some on
 * every call without checking the part.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class SomeSheetMapperAlt extends AbstractFunction1<CellTemplate, Some<TemplateSource>> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        CellTemplate c = (CellTemplate) input;
        return new Some(c.part);
    }

    public SomeSheetMapperAlt()
    {
    }
}
