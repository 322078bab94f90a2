/*
 * Maps a SheetBundle to its charts set; the bundle's own mutable HashSet is returned, so any
 * change the caller makes also alters the bundle.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.HashSet;
import scala.runtime.AbstractFunction1;

final class ExtractSetBFunction extends AbstractFunction1<WorkbookParts.SheetBundle, HashSet<DocumentSource>> implements Serializable {

    @Override
    public final Object apply(Object v1) {
        return ((WorkbookParts.SheetBundle) v1).charts;
    }

    public ExtractSetBFunction() {
    }
}
