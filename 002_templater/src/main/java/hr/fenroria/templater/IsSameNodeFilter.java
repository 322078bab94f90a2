/*
 * Predicate that returns true only for the exact TemplateSource instance captured at construction.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsSameNodeFilter extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    private final TemplateSource source;

    @Override
    public final Object apply(TemplateSource candidate) {
        // Uses reference identity, not equals, so an equal but distinct source does not match.
        return BoxesRunTime.boxToBoolean(candidate == this.source);
    }

    public IsSameNodeFilter(TemplateSource source) {
        super();
        this.source = source;
    }
}
