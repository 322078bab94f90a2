package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a part to its fallback element, which may be empty.
 */
final class PartFallbackGetter extends AbstractFunction1<TemplatePart, Option<Element>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((TemplatePart) v1).info.fallback;
    }

    public PartFallbackGetter() {
    }
}
