package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the list of sheets from each info record. */
final class ReferencesExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, ArrayList<Sheet>> implements Serializable {
    /**
     * Returns the record's own list, so changes through it are visible in the record.
     */
    public ReferencesExtractor() {
    }

    @Override
    public final ArrayList<Sheet> apply(ImageContext.SheetPartInfo v1) {
        return v1.sheets;
    }
}
