/*
 * For a given cell span, collects every touched range in the RangeSet that overlaps it and
 * combines them through CellRefs.unionOf when there are several. It yields that span only if it
 * reaches outside the constructor's range horizontally, and yields nothing otherwise, so flatMap
 * callers gather only outward-reaching spans.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class SpanOverlapFinder extends AbstractFunction1<CellInfo, scala.collection.Iterable<CellInfo>> implements Serializable {
    private final RangeSet rangeSet;
    private final CellInfo range;

    @Override
    public final scala.collection.Iterable<CellInfo> apply(CellInfo v1) {
        ArrayList overlapping = ListOps.filter(ListConversions.wrap(rangeSet.touchedRanges), new RangeOverlapFilter(v1));
        // With exactly one match, that match itself is used rather than a union built from it.
        CellInfo thisOverlap = overlapping.size() > 1
                ? CellRefs.MODULE$.unionOf(overlapping)
                : (CellInfo) overlapping.get(0);
        // Only spans reaching outside the given range are reported
        if (thisOverlap.startCol >= range.startCol && thisOverlap.endCol <= range.endCol) {
            return Option$.MODULE$.option2Iterable((Option) None$.MODULE$);
        }
        return Option$.MODULE$.option2Iterable(new Some(thisOverlap));
    }

    public SpanOverlapFinder(RangeSet rangeSet, CellInfo range) {
        if (rangeSet == null) {
            throw new NullPointerException();
        }
        this.rangeSet = rangeSet;
        this.range = range;
    }
}
