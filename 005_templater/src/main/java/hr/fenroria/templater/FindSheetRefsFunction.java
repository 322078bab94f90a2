/*
 * Maps a sheet name to the TemplateField array that findColumns returns for the captured
 * DocumentSource.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class FindSheetRefsFunction extends AbstractFunction1<String, TemplateField[]> implements Serializable {
    private final SheetRenameScope renameScope;
    private final DocumentSource key;

    @Override
    public final Object apply(Object v1) {
        String sheet = (String) v1;
        // Uses the same renameScope.this$0.scope that rename updates, so names changed by
        // RenameSheetAction are looked up in their current form.
        return this.renameScope.this$0.scope.findColumns(this.key, sheet);
    }

    public FindSheetRefsFunction(SheetRenameScope sheetRenameScope, DocumentSource key2) {
        this.renameScope = sheetRenameScope;
        this.key = key2;
    }
}
