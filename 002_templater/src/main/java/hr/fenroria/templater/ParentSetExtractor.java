/*
 * Returns the parents set held by a SheetPartInfo record, the same object rather than a copy, for
 * mapping over records.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the parent set from each info record. */
final class ParentSetExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, HashSet<Sheet>> implements Serializable {
    public ParentSetExtractor() {
    }

    @Override
    public final HashSet<Sheet> apply(ImageContext.SheetPartInfo v1) {
        return v1.parents;
    }
}
