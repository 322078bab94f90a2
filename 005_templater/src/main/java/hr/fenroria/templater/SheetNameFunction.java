/*
 * Maps a TemplateCell to the closeTag string of its context.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetNameFunction extends AbstractFunction1<TemplateCell, String> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((TemplateCell) v1).context.closeTag;
    }

    public SheetNameFunction() {
    }
}
