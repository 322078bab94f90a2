/*
 * Finds the table that contains a cell reference, using the current table and the table list held
 * in a build state. The current table is tried first. After that the list is searched in order and
 * the first table that contains the cell wins.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

// finds the table which contains the given cell reference
final class RuleLookup extends AbstractFunction1<String, Option<TableWriter>> implements Serializable {

    private final RangeTextBuilder.BuildState matcherState;

    @Override
    public final Option<TableWriter> apply(String c) {

        final RangeTextBuilder.BuildState state = matcherState;

        // With no candidate tables, the lookup returns None without parsing the reference.
        if (state.table.isEmpty() && state.tables.length == 0)
            return (Option) None$.MODULE$;

        final CellRange.RangeEndpoint ref = CellRange.RangeEndpoint.parse(c);

        // All containment checks use the sheet of the state's range, not a sheet named in the
        // reference.
        if (state.table.isDefined() && ((TableWriter) state.table.get()).containsCell(state.range.sheet, ref))
            return state.table;

        Option<TableWriter> lookup = (Option) None$.MODULE$;
        // The loop stops once a match is found, so an earlier table takes priority over a later
        // one that also contains the cell.
        for (int i = 0; (lookup.isEmpty() && i < state.tables.length); i++) {
            final TableWriter tab = state.tables[i];

            if (tab.containsCell(state.range.sheet, ref))
                lookup = new Some<>(tab);
        }

        return lookup;
    }

    public RuleLookup(RangeTextBuilder.BuildState state) {
        this.matcherState = state;
    }
}
