/*
 * Looks up a table by name inside one fixed DocumentSource and returns the Option that findTable
 * produces.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FindSheetFunction extends AbstractFunction1<String, Option<SheetTable>> implements Serializable {
    private final SheetRenameScope renameScope;
    private final DocumentSource key;

    @Override
    public final Object apply(Object v1) {
        String tableName = (String) v1;
        // Reaches the scope through renameScope.this$0, the same scope that RenameSheetAction
        // updates with rename, so lookups see sheet renames already applied.
        return this.renameScope.this$0.scope.findTable(this.key, tableName);
    }

    public FindSheetFunction(SheetRenameScope sheetRenameScope, DocumentSource key2) {
        this.renameScope = sheetRenameScope;
        this.key = key2;
    }
}
