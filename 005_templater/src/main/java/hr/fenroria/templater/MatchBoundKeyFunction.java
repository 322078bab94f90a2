/*
 * Predicate that is true when a TemplateCell's sheet equals the captured target DocumentSource,
 * used to keep only cells from one sheet.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchBoundKeyFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    private final DocumentSource target;

    @Override
    public final Object apply(Object v1) {
        TemplateCell cell = (TemplateCell) v1;
        DocumentSource documentSource = cell.sheet;
        DocumentSource documentSource2 = this.target;
        // Null-safe equality: a null sheet matches only a null target; otherwise the cell's sheet
        // equals method decides.
        return BoxesRunTime.boxToBoolean(documentSource == null ? documentSource2 == null : documentSource.equals(documentSource2));
    }

    public MatchBoundKeyFunction(DocumentSource target2) {
        this.target = target2;
    }
}
