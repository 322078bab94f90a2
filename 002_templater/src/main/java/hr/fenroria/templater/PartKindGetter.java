package hr.fenroria.templater;

import scala.Enumeration;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

/**
 * Wraps the part's kind in Some, so this mapping is never empty.
 */
final class PartKindGetter extends AbstractFunction1<TemplatePart, Some<Enumeration.Value>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        return new Some(part.info.kind);
    }

    public PartKindGetter() {
    }
}
