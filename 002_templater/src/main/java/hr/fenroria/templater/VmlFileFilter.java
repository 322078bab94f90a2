/*
 * A Scala predicate on TemplateSource that keeps only sources whose directory field equals .vml,
 * ignoring letter case.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class VmlFileFilter extends AbstractFunction1<TemplateSource, Object> implements Serializable
{
    @Override
    public final Object apply(Object input)
    {
        TemplateSource s = (TemplateSource) input;
        return s.directory.equalsIgnoreCase(".vml");
    }

    public VmlFileFilter()
    {
    }
}
