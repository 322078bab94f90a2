/*
 * Resolves a sheet name taken from a chart reference to an optional match. The name is lower-cased
 * and looked up in the enclosing finder's byName map, and a hit is passed through
 * AliasSourceMapping and then AliasMatchMapping. A miss at the lookup gives None, which the
 * finder's flatMap drops.
 */
package hr.fenroria.templater;

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class AliasLookup extends AbstractFunction1<String, Option<SheetRenderer.Match>> implements Serializable {
    @Override
    public final Option<SheetRenderer.Match> apply(final String id)
    {
        return lookupMatch(id);
    }
    // Finds the sheet by its lower-cased name and builds the match for it
    public final Option<SheetRenderer.Match> lookupMatch(String id)
    {
        // The map keys were lower-cased when the map was built, so "Sheet1" and "SHEET1" both
        // reach the same entry.
        final Option exp = $outer.byName.get(id.toLowerCase());
        final Function1 toSource = new AliasSourceMapping(this);
        final Option mapped = !exp.isEmpty() ? new Some(toSource.apply(exp.get())) : (Option) None$.MODULE$;
        final Function1 toMatch = new AliasMatchMapping(this);
        if (!mapped.isEmpty()) {
            return new Some(toMatch.apply(mapped.get()));
        }
        return (Option) None$.MODULE$;
    }
    public AliasLookup(SheetReferenceFinder $ttt4, Tuple2 tuple1) {
    $outer = $ttt4;
    tuple = tuple1;
}
    public final SheetReferenceFinder $outer;
    public final Tuple2 tuple;
}
