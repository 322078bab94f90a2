/*
 * Passes each cell template to the TagGroup given at construction; the result is always Unit, so
 * only the handler's side effects matter.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class EntryDispatcher extends AbstractFunction1<CellTemplate, BoxedUnit> implements Serializable {
    private final TagGroup handler;

    public EntryDispatcher(TagGroup tagGroup) {
        this.handler = tagGroup;
    }

    @Override
    public final Object apply(Object v1) {
        CellTemplate entry = (CellTemplate) v1;
        this.handler.handle(entry);
        return BoxedUnit.UNIT;
    }
}
