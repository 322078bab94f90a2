package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the range of each column info. */
final class RkFieldExtractor extends AbstractFunction1<ColumnInfo, CellRef> implements Serializable {
    /**
     * Function that yields each column info's range, for use in collection mapping.
     */
    public RkFieldExtractor() {
    }

    @Override
    public final CellRef apply(ColumnInfo v1) {
        return v1.range;
    }
}
