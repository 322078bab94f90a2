/*
 * Links a binding to the tags whose cells lie inside its reference, and TemplateSheet runs it over
 * every pair of tag and range. A match adds the binding to the owner's list for that tag and
 * records the row offset of the tag cell within the reference. A tag with no range, or one outside
 * the reference, leaves the binding unchanged.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.MatchError;
import scala.Option;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.mutable.HashMap;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final
class SeriesRegistrar extends AbstractFunction1<Tuple2<String, Option<CellRange2>>, Object> implements Serializable {
    private final TemplateSheet owner;
    private final TemplateSheet.Binding binding;

    @Override
    public final Object apply(final Tuple2<String, Option<CellRange2>> tuple2) {
        // A null pair fails with MatchError, as an unmatched pattern would.
        if (tuple2 == null)
            throw new MatchError(tuple2);
        if ((!tuple2._2().isEmpty()) && (tuple2._2().get().isWithin(binding.reference))) {
            ArrayList<TemplateSheet.Binding> ref;
            // A list with no entries is put back into the map, so later adds reach it through the
            // map.
            if ((ref = (ArrayList<TemplateSheet.Binding>) ((HashMap) this.owner.bindingsByTag).getOrElse(tuple2._1(), new ArrayListSupplier())).size() == 0) {
                this.owner.bindingsByTag.put(tuple2._1(), ref);
            }
            ref.add(this.binding);
            // Records the offset: a tag range starting at row 5 inside a reference starting at row
            // 2 stores 3.
            return (this.binding.offsets).put(tuple2._1(), tuple2._2().get().startRow - this.binding.reference.startRow);
        } else
            return BoxedUnit.UNIT;
    }

    SeriesRegistrar(final TemplateSheet owner, final TemplateSheet.Binding binding) {
        this.owner = owner;
        this.binding = binding;
    }
}
