/*
 * Scala function used as a filter: it keeps CellInfo ranges on the same sheet as the captured
 * range whose rows overlap it. Columns are not compared.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RangeOverlapFilter extends AbstractFunction1<CellInfo, Object> implements Serializable {
    private final CellInfo range;

    // True when both ranges are on the same sheet and their row spans overlap.
    @Override
    public final Object apply(Object v1) {
        CellInfo r2 = (CellInfo) v1;
        CellInfo cellInfo = this.range;
        CellInfo cellInfo2 = r2;
        DocumentSource sheet = r2.sheet;
        DocumentSource sheet2 = cellInfo.sheet;
        // Row bounds are inclusive, so rows 3-5 and 5-8 count as overlapping. Sheets compare with
        // equals, and two null sheets count as the same.
        return Boolean.valueOf((sheet == null ? sheet2 == null : sheet.equals(sheet2)) && ((cellInfo2.endRow >= cellInfo.startRow && cellInfo2.startRow <= cellInfo.endRow) || (cellInfo.endRow >= cellInfo2.startRow && cellInfo.startRow <= cellInfo2.endRow)));
    }

    public RangeOverlapFilter(CellInfo range) {
        this.range = range;
    }
}
