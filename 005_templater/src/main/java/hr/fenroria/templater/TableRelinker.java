/*
 * Replaces one table relationship of a copied sheet with a new table built by TableFactory, and
 * records that table in the bundle.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TableRelinker extends AbstractFunction1<Element, Object> implements Serializable {
    private final WorkbookTemplater templater;
    private final PackagePart newSheet;
    private final WorkbookTemplater.SheetBundle bundle;

    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Id");
        // The copy's relationship part is found at the path relsPathFor gives, and the first child
        // whose Id equals this relationship's Id is removed if present.
        String relsPath = PartNames.relsPathFor(this.newSheet.name);
        Option find = this.templater.workbook.parts.find(new PackagePartNameMatcher(relsPath));
        if (!find.isEmpty()) {
            // drop the copied relationship, the table gets a new one
            PackagePart relationships = (PackagePart) find.get();
            Node documentElement = relationships.getDocument().getDocumentElement();
            Element relationship = null;
            for (Node firstChild = documentElement.getFirstChild(); firstChild != null; firstChild = firstChild.getNextSibling()) {
                if (!ElementUtil.isNull(relationship)) {
                    break;
                }
                if (firstChild instanceof Element) {
                    Element candidate = (Element) firstChild;
                    String id = candidate.getAttribute("Id");
                    if (id == null ? attribute == null : id.equals(attribute)) {
                        relationship = candidate;
                    }
                }
            }
            if (ElementUtil.isNotNull(relationship)) {
                relationships.getDocument().getDocumentElement().removeChild(relationship);
            }
        }
        // createTable receives the package, the copy, the source table found under xl/tables/, the
        // shared id generator and the same Id; the relationship's Target is then set to the part
        // it returns.
        TableModel.SheetInfo createTable = TableFactory.createTable(this.templater.workbook, this.newSheet, this.templater.findSheetPartByTarget("xl/tables/", element, "table"), this.templater.state.idGenerator, attribute);
        element.setAttribute("Target", new StringBuilder().append("/").append(createTable.part.name).toString());
        // The new table's SheetInfo goes into the bundle, where SheetBundleIndexer later finds it.
        return BoxesRunTime.boxToBoolean(this.bundle.tables.add(createTable));
    }

    public TableRelinker(WorkbookTemplater workbookTemplater, PackagePart packagePart, WorkbookTemplater.SheetBundle sheetBundle) {
        this.templater = workbookTemplater;
        this.newSheet = packagePart;
        this.bundle = sheetBundle;
    }
}
