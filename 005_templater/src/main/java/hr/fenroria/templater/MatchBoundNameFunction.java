/*
 * Predicate that is true when a TemplateCell's sheet equals the captured target DocumentSource,
 * used to restrict cells to one sheet.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MatchBoundNameFunction extends AbstractFunction1<TemplateCell, Object> implements Serializable {
    private final DocumentSource target;

    @Override
    public final Object apply(Object v1) {
        TemplateCell cell = (TemplateCell) v1;
        DocumentSource documentSource = cell.sheet;
        DocumentSource documentSource2 = this.target;
        // A null sheet matches only a null target; otherwise the result comes from equals called
        // on the cell's sheet.
        return BoxesRunTime.boxToBoolean(documentSource == null ? documentSource2 == null : documentSource.equals(documentSource2));
    }

    public MatchBoundNameFunction(DocumentSource target2) {
        this.target = target2;
    }
}
