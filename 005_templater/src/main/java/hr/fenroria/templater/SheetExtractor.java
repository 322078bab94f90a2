/*
 * Accessor function returning a SheetBundle's sheet, for mapping a collection of bundles to their
 * sheet sources.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetExtractor extends AbstractFunction1<WorkbookTemplater.SheetBundle, DocumentSource> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((WorkbookTemplater.SheetBundle) v1).sheet;
    }

    public SheetExtractor() {}
}
