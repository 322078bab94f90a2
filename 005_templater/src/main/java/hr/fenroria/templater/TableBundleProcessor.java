/*
 * Rewrites the formula elements inside each copied table part, using the same round maps as the
 * sheet formulas.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TableBundleProcessor extends AbstractFunction1<TableModel.SheetInfo, BoxedUnit> implements Serializable {
    final SheetRangeBody body;
    private final HashMap definedNames;
    private final HashMap partNames;
    private final HashMap tableNames;

    @Override
    public final BoxedUnit apply(TableModel.SheetInfo sheetInfo) {
        // Shares body.elements with SheetBundleProcessor, so it is cleared before this table's tag
        // elements are collected.
        this.body.elements.clear();
        DocxXmlUtils.instance.collectElements(sheetInfo.part.getRootElement(), TemplateResources.INSTANCE.tableTag, this.body.elements);
        int i = 0;
        // Each table element's text is passed through PivotTable.rewrite with the table-specific
        // resolver and renamer and the table's own part, and the result replaces the text.
        while (i < this.body.elements.size()) {
            Element element = (Element) this.body.elements.get(i);
            i++;
            element.setTextContent(new PivotTable(element, element.getTextContent(), this.body.lookup, new TableReferenceResolver(this), sheetInfo.part, new TableReferenceRenamer(this)).rewrite(this.partNames, this.tableNames, this.definedNames));
        }
        return BoxedUnit.UNIT;
    }

    public TableBundleProcessor(SheetRangeBody sheetRangeBody, HashMap hashMap, HashMap hashMap2, HashMap hashMap3) {
        this.body = sheetRangeBody;
        this.definedNames = hashMap;
        this.partNames = hashMap2;
        this.tableNames = hashMap3;
    }
}
