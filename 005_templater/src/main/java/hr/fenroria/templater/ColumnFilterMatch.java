/*
 * Predicate over (part, indexed cell) pairs that keeps a pair when its cell lies inside the filter
 * range; the part is ignored.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnFilterMatch extends AbstractFunction1<Tuple2<DocumentSource, IndexedCell>, Object>
        implements Serializable {

  private final CellRange2 filter;

  @Override
  public final Object apply(Tuple2<DocumentSource, IndexedCell> v1) {
    return BoxesRunTime.boxToBoolean(filter.containsIndexed(v1._2()));
  }

  public ColumnFilterMatch(CellRange2 filter) {
    super();
    this.filter = filter;
  }
}
