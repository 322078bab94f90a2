/*
 * Maps a SheetBundle to its pivotCaches set, returning the bundle's own mutable HashSet, so the
 * caller's changes reach the bundle.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.HashSet;
import scala.runtime.AbstractFunction1;

final class ExtractSetDFunction extends AbstractFunction1<WorkbookParts.SheetBundle, HashSet<DocumentSource>> implements Serializable {

    @Override
    public final HashSet<DocumentSource> apply(WorkbookParts.SheetBundle v1) {
        return v1.pivotCaches;
    }

    public ExtractSetDFunction() {
    }
}
