/*
 * For one resolved tag name, files the held placeholder under that name when the tag's cell range
 * contains the placeholder's range. It also records the row offset between the two ranges in the
 * placeholder's own map.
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
import scala.runtime.BoxesRunTime;

final class BucketCollector extends AbstractFunction1<Tuple2<String, Option<CellRange>>, Object> implements Serializable {
  private final TemplateSheet sheet;
  private final TemplateSheet.Placeholder entry;

  @Override
  public final Object apply(Tuple2<String, Option<CellRange>> x) {
    if (x != null) {
      // Names whose range is absent or does not enclose the placeholder are skipped and yield
      // Unit.
      if (x._2().isDefined() && x._2().get().containsRange(this.entry.range)) {
        ArrayList emptyValues;
        // A list found empty is stored back under the name before the add, so the placeholder
        // lands in the list the map holds.
        if ((emptyValues = (ArrayList) ((HashMap) this.sheet.placeholdersByName).getOrElse(x._1(), new ArrayListSupplier())).size() == 0) {
          ((HashMap) this.sheet.placeholdersByName).put(x._1(), emptyValues);
        }
        emptyValues.add(this.entry);
        // The offset is the tag's start row minus the placeholder's; for example, 3 minus 5 gives
        // -2. The map's previous value for the name is returned.
        return ((HashMap) this.entry.rowOffsets).put(x._1(),
            BoxesRunTime.boxToInteger(x._2().get().startRow - this.entry.range.startRow));
      }
      return BoxedUnit.UNIT;
    }
    // Only a null pair reaches this line.
    throw new MatchError(x);
  }

  public BucketCollector(TemplateSheet sheet, TemplateSheet.Placeholder entry) {
    this.sheet = sheet;
    this.entry = entry;
  }
}
