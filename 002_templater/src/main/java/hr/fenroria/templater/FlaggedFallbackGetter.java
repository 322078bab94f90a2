/*
 * Maps a template part to an Option of its fallback element, as a Scala function object.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Yields the fallback only for flagged parts; unflagged parts give None.
 */
final class FlaggedFallbackGetter extends AbstractFunction1<TemplatePart, Option<Element>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // The flag is tested first, so an unflagged part yields None even when its fallback holds
        // an element.
        if (!e.info.flagged) {
            return None$.MODULE$;
        }
        return e.info.fallback;
    }

    public FlaggedFallbackGetter() {
    }
}
