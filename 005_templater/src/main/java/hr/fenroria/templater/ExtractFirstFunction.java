/*
 * Maps a SheetBundle to its sheet DocumentSource, so a collection of bundles can be projected to
 * their sheet parts with one map call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ExtractFirstFunction extends AbstractFunction1<WorkbookParts.SheetBundle, DocumentSource> implements Serializable {
    @Override
    public final DocumentSource apply(WorkbookParts.SheetBundle v1) {
        return v1.sheet;
    }

    public ExtractFirstFunction() {
    }
}
