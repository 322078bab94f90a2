/*
 * Boxed predicate, true when a SheetTable lies on the sheet range identified by the captured
 * document part and name; the test itself is delegated to isOnSheetRange.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellValueMatcher extends AbstractFunction1<SheetTable, Object> implements Serializable {
    private final DocumentPart part;
    private final String name;

    @Override
    public final Object apply(SheetTable table) {
        return BoxesRunTime.boxToBoolean(table.isOnSheetRange(part, name));
    }

    public CellValueMatcher(DocumentPart part, String name) {
        this.part = part;
        this.name = name;
    }
}
