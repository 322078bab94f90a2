/*
 * Function over part records that returns the record's references set itself, so changes made
 * through the result reach the record.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the reference set from each info record. */
final class DependentSetExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, HashSet<Sheet>> implements Serializable {
    public DependentSetExtractor() {
    }

    @Override
    public final HashSet<Sheet> apply(ImageContext.SheetPartInfo v1) {
        return v1.references;
    }
}
