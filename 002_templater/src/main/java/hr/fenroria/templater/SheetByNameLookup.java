/*
 * Wraps the owning table's sheet-template lookup by name as a function, the form PageBinding's
 * constructor takes for its sheet lookup.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetByNameLookup extends AbstractFunction1<String, Option<TemplateSource>> implements Serializable {
    private final ReferenceTable outer;

    public final Option<TemplateSource> apply(String name) {
        return this.outer.sheetTemplate.getSheetByName(name);
    }

    public SheetByNameLookup(ReferenceTable referenceTable) {
        this.outer = referenceTable;
    }
}
