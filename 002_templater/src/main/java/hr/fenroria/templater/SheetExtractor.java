package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the sheet from each part info record. */
final class SheetExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, Sheet> implements Serializable {
    /**
     * The sheet is returned as stored, so null passes through unchanged.
     */
    public SheetExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        return ((ImageContext.SheetPartInfo) v1).sheet;
    }
}
