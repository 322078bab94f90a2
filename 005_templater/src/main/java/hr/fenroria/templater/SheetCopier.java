/*
 * Copies one source worksheet into a new part and wires the copy into the workbook. copySheet
 * deep-imports the source XML into a new document and registers the new part, its workbook
 * relationship, a content override and a sheet element. It then copies the source's relationships
 * and relinks tables, drawings, comments and VML drawings to fresh copies. Finally it appends the
 * new SheetBundle to this round's copies and to the overall results, advances the shared
 * currentSheet cursor, and records the source-to-copy part name for formula rewriting.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetCopier extends AbstractFunction1<PackagePart, String> implements Serializable {
    private final SheetRangeBody body;
    private final ArrayBuffer copies;
    private final HashMap definedNames;
    private final HashMap partNames;

    @Override
    public final String apply(PackagePart packagePart) {
        return copySheet(packagePart);
    }

    public final String copySheet(PackagePart packagePart) {
        WorkbookTemplater templater = this.body.templater;
        Element currentSheet = (Element) this.body.currentSheet.elem;
        Workbook workbook = templater.state;
        // next free sheet number
        int maxInt = ListOps.maxInt(TextUtils.asArrayList(ListOps.filter(TextUtils.asArrayList(XmlElements.childElements(DocxXmlUtils.asNode((Node) workbook.workbookElement()))), new SheetElementFilter())), new SheetIdExtractor()) + 1;
        Document newDocument = DocxXmlUtils.instance.documentBuilder.newDocument();
        // importNode with deep true copies the whole source tree into the new document, so edits
        // to the copy leave the source document untouched; the standalone flag is carried over.
        newDocument.appendChild(newDocument.importNode(packagePart.getRootElement(), true));
        newDocument.setXmlStandalone(packagePart.getDocument().getXmlStandalone());
        PackagePart packagePart2 = new PackagePart(newDocument, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"xl/worksheets/sheet", ".xml"})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(maxInt)})));
        templater.workbook.parts.$plus$eq(packagePart2);
        // The source part's entry in sheetIndexes gives the source sheet name, which the state and
        // templater_orig_name checks below use.
        int unboxToInt = BoxesRunTime.unboxToInt(templater.sheetIndexes.get(packagePart));
        templater.state.getSheetNames().get(unboxToInt);
        String sheetName = templater.state.getSheetName(unboxToInt);
        Workbook workbook2 = templater.state;
        String target = new StringBuilder().append("/").append(packagePart2.name).toString();
        // The copy gets a workbook relationship and a content-type override; that relationship's
        // id becomes the sheet element's relationship id attribute.
        String addRelationship = workbook2.pkg.addRelationship("xl/workbook.xml", DocxXmlUtils.instance.worksheetRelType, target, OpcPackage.generateRelationshipId()).getAttribute("Id");
        workbook2.pkg.addOverride(target, RelationshipTypes.INSTANCE.worksheetType);
        Element element3 = ((Document) workbook2.workbookDocument.get()).createElement(Constants.INSTANCE.sheet);
        // The sheet element goes right after currentSheet, so copies follow the sources and one
        // another in order.
        XmlElements.insertAfter(DocxXmlUtils.asNode((Node) currentSheet), element3);
        element3.setAttribute("name", new StringBuilder().append("Sheet").append(BoxesRunTime.boxToInteger(maxInt).toString()).toString());
        element3.setAttribute("sheetId", BoxesRunTime.boxToInteger(maxInt).toString());
        element3.setAttribute(DocxXmlUtils.instance.relIdAttribute, addRelationship);
        Element findChild = XmlElements.findChild(DocxXmlUtils.asNode((Node) workbook2.sheets().get()), new SheetNameMatcher(sheetName));
        // A state attribute on the source's sheet element is copied over, so the copy keeps the
        // source's visibility.
        if (ElementUtil.isNotNull(findChild) && ElementUtil.toElement(findChild).hasAttribute("state")) {
            element3.setAttribute("state", ElementUtil.toElement(findChild).getAttribute("state"));
        }
        // Only sheet names containing a tag under sheetPattern keep their source name in
        // templater_orig_name.
        if (TagParser.containsTag(sheetName, workbook2.sheetPattern)) {
            element3.setAttribute("templater_orig_name", sheetName);
        }
        WorkbookTemplater.SheetBundle sheetBundle = templater.new SheetBundle(packagePart2);
        // Relationships are copied before the relinkers run, because the relinkers change the
        // copied relationship elements' Targets to point at new parts.
        templater.workbook.copyRelationships(packagePart2.name, packagePart);
        // Moves the defined names of the source to the copy and records them in definedNames for
        // formula rewriting.
        templater.state.moveDefinedNames(packagePart, packagePart2, this.definedNames);
        Option findPart = templater.workbook.findPart(packagePart2.name);
        // The relinkers run only when findPart returns a part for the copy's name; each relinker
        // takes the children of one relationship type.
        if (findPart.isDefined()) {
            PackagePart relationships = (PackagePart) findPart.get();
            ListOps.forEachItem(TextUtils.asArrayList(XmlElements.childElementsWhere(DocxXmlUtils.asNode((Node) relationships.getRootElement()), new TableTypeMatcher())), new TableRelinker(templater, packagePart2, sheetBundle));
            ListOps.forEachItem(TextUtils.asArrayList(XmlElements.childElementsWhere(DocxXmlUtils.asNode((Node) relationships.getRootElement()), new DrawingTypeMatcher())), new DrawingRelinker(templater, packagePart2, sheetBundle, packagePart));
            ListOps.forEachItem(TextUtils.asArrayList(XmlElements.childElementsWhere(DocxXmlUtils.asNode((Node) relationships.getRootElement()), new CommentsTypeMatcher())), new CommentsRelinker(templater, sheetBundle));
            ListOps.forEachItem(TextUtils.asArrayList(XmlElements.childElementsWhere(DocxXmlUtils.asNode((Node) relationships.getRootElement()), new VmlDrawingTypeMatcher())), new VmlDrawingRelinker(templater, sheetBundle));
        }
        Element findChildNamed = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) newDocument.getDocumentElement()), Constants.INSTANCE.sheetViews);
        if (ElementUtil.isNotNull(findChildNamed)) {
            Element findChildNamed2 = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) ElementUtil.toElement(findChildNamed)), Constants.INSTANCE.sheetView);
            if (ElementUtil.isNotNull(findChildNamed2)) {
                // Removing tabSelected keeps the copy from opening as another selected tab.
                ElementUtil.toElement(findChildNamed2).removeAttribute("tabSelected");
            }
        }
        this.copies.$plus$eq(sheetBundle);
        // The element after currentSheet is the sheet element just inserted, so the cursor moves
        // onto it and the next copy lands after it.
        Element nextSheet = XmlElements.instance.nextElementSibling((Element) this.body.currentSheet.elem);
        if (nextSheet == null) {
            throw new IllegalArgumentException("Can't find next sheet");
        }
        this.body.currentSheet.elem = nextSheet;
        this.body.results.$plus$eq(sheetBundle);
        // Returns the copy name previously mapped for this source, or null if there is none;
        // partNames is created fresh each round.
        return (String) this.partNames.put(packagePart.name, sheetBundle.part.name);
    }

    public SheetCopier(SheetRangeBody sheetRangeBody, ArrayBuffer arrayBuffer, HashMap hashMap, HashMap hashMap2) {
        this.body = sheetRangeBody;
        this.copies = arrayBuffer;
        this.definedNames = hashMap;
        this.partNames = hashMap2;
    }
}
