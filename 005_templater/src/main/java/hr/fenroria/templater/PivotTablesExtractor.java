/*
 * Returns the bundle's own pivot tables set with no copy, so a caller that changes the returned
 * set changes the bundle.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.HashSet;
import scala.runtime.AbstractFunction1;

final class PivotTablesExtractor extends AbstractFunction1<WorkbookTemplater.SheetBundle, HashSet<DocumentSource>> implements Serializable {
    @Override
    public final HashSet<DocumentSource> apply(WorkbookTemplater.SheetBundle v1) {
        return v1.pivotTables;
    }

    public PivotTablesExtractor() {}
}
