/*
 * Maps a SheetTable to its name field, as a Scala function for collecting table names.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class BindingValueGetter extends AbstractFunction1<SheetTable, String> implements Serializable {
    @Override
    public final String apply(SheetTable table) {
        return table.name;
    }

    public BindingValueGetter() {
    }
}
