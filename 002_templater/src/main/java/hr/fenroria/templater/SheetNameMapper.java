/*
 * Maps a sheet id to its display name by finding the sheet in the owning RowProcessor's workbook
 * and reading its name attribute.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetNameMapper extends AbstractFunction1<String, String> implements Serializable {
    private final RowProcessor owner;

    @Override
    public final String apply(String v1) {
        final String id = v1;
        return (String) owner.context.parent.workbook.findSheet(id).getAttribute("name");
    }

    public SheetNameMapper(RowProcessor owner) {
        this.owner = owner;
    }
}
