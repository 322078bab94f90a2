/*
 * Reads the part's source field directly, with no lookup or check, so whatever the field holds is
 * returned unchanged.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a part to its source.
 */
final class PartSourceGetter extends AbstractFunction1<TemplatePart, TemplateSource> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((TemplatePart) v1).source;
    }

    public PartSourceGetter() {
    }
}
