/*
 * Rewrites every formula element of one copied sheet so that its references follow the copies made
 * in the same round.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetBundleProcessor extends AbstractFunction1<WorkbookTemplater.SheetBundle, BoxedUnit> implements Serializable {
    final SheetRangeBody body;
    private final HashMap definedNames;
    private final HashMap partNames;
    private final HashMap tableNames;

    @Override
    public final BoxedUnit apply(WorkbookTemplater.SheetBundle sheetBundle) {
        // body.elements is a scratch list shared with TableBundleProcessor, so it is cleared
        // before collecting; the processors run one after another, never interleaved.
        this.body.elements.clear();
        DocxXmlUtils.instance.collectElements(sheetBundle.part.getRootElement(), Constants.INSTANCE.formula, this.body.elements);
        int i = 0;
        // Each formula text goes into a PivotTable along with the sheet lookup, the sheet-specific
        // resolver and renamer, and the copy part; rewrite gets this round's partNames, table
        // display names and definedNames, and its result replaces the text.
        while (i < this.body.elements.size()) {
            Element element = (Element) this.body.elements.get(i);
            i++;
            element.setTextContent(new PivotTable(element, element.getTextContent(), this.body.lookup, new SheetReferenceResolver(this), sheetBundle.part, new SheetReferenceRenamer(this)).rewrite(this.partNames, this.tableNames, this.definedNames));
        }
        return BoxedUnit.UNIT;
    }

    public SheetBundleProcessor(SheetRangeBody sheetRangeBody, HashMap hashMap, HashMap hashMap2, HashMap hashMap3) {
        this.body = sheetRangeBody;
        this.definedNames = hashMap;
        this.partNames = hashMap2;
        this.tableNames = hashMap3;
    }
}
