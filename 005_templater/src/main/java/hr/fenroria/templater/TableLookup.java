/*
 * Resolves a sheet name to its worksheet part through the registry's workbook, reached through the
 * linker chain. A PivotLink can use it to find its cache source sheet without holding the registry
 * itself.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TableLookup extends AbstractFunction1<String, Option<DocumentSource>> implements Serializable {
    
    private final PivotLinker linker;
    
    @Override
    public final Option<DocumentSource> apply(String sheetName) {
        return linker.binder.owner.registry.cacheManager.findSheetPart(sheetName);
    }

    public TableLookup(PivotLinker linker) {
        if (linker == null) throw new NullPointerException();
        this.linker = linker;
    }
}
