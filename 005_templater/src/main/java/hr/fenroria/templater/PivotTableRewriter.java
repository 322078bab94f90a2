/*
 * Copies the pivot table behind one relationship of a copied sheet, together with its cache
 * definition, and registers the new cache with the workbook under a new cache id.
 * CacheSourceNameUpdater and CacheSourceSheetUpdater then adjust the copy's cache source. Both
 * updaters receive this object, whose public fields expose the source sheet, the copy and
 * tablesByName.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PivotTableRewriter extends AbstractFunction1<Element, Object> implements Serializable {
    final WorkbookTemplater templater;
    public final PackagePart sourceSheet;
    private final WorkbookTemplater.SheetBundle bundle;
    public final HashMap tablesByName;
    public final PackagePart newSheet;

    @Override
    public final Object apply(Element element) {
        return BoxesRunTime.boxToBoolean(relink(element));
    }

    public final boolean relink(Element element) {
        IdGenerator idGenerator = this.templater.state.idGenerator;
        // The cache id is taken and the counter advanced before any lookup, so a call that later
        // throws still uses up an id, and successive calls get successive ids.
        int cacheId = idGenerator.cacheIndex;
        idGenerator.cacheIndex++;
        PackagePart pivotTable = this.templater.findSheetPartByTarget("xl/pivotTables/", element, "pivot table");
        Option relationships = this.templater.workbook.findPart(pivotTable.name);
        if (!relationships.isEmpty()) {
            PackagePart relationshipsPart = (PackagePart) relationships.get();
            ArrayList childElements = XmlElements.childElements(relationshipsPart.getDocument().getDocumentElement());
            // The pivot table's relationship part must have exactly one child, the cache
            // definition; any other count throws with the count found.
            if (childElements.size() != 1) {
                throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Expected 1 cache definition for pivot table. Found: ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(childElements.size())})));
            }
            PackagePart pivotCache = this.templater.findSheetPartByTarget("xl/pivotCache/", (Element) ListOps.first(TextUtils.asArrayList(childElements)), "pivot cache");
            // The pivot table and its cache definition are copied into new numbered parts; the
            // sheet's relationship is retargeted, and the table copy's cacheId is set to the new
            // id.
            PackagePart addNumberedPart = this.templater.workbook.addNumberedPart("xl/pivotTables", "pivotTable", RelationshipTypes.INSTANCE.pivotTableType, pivotTable.getDocument(), ".xml");
            PackagePart addNumberedPart2 = this.templater.workbook.addNumberedPart("xl/pivotCache", "pivotCacheDefinition", RelationshipTypes.INSTANCE.pivotCacheDefinitionType, pivotCache.getDocument(), ".xml");
            element.setAttribute("Target", new StringBuilder().append("/").append(addNumberedPart.name).toString());
            addNumberedPart.getDocument().getDocumentElement().setAttribute("cacheId", BoxesRunTime.boxToInteger(cacheId).toString());
            // The table copy links to the cache copy with a fresh relationship id. The same id is
            // reused for the workbook-level relationship, so the new pivotCache element's id
            // attribute resolves to that same cache part.
            Element cacheRelationship = this.templater.workbook.addRelationship(addNumberedPart.name, DocxXmlUtils.instance.pivotCacheRelType, new StringBuilder().append("/").append(addNumberedPart2.name).toString(), OpcPackage.generateRelationshipId());
            Workbook workbook = this.templater.state;
            String attribute = cacheRelationship.getAttribute("Id");
            String str = addNumberedPart2.name;
            Element createElement = ((Document) workbook.workbookDocument.get()).createElement("pivotCache");
            workbook.requirePivotCaches().appendChild(createElement);
            createElement.setAttribute("cacheId", BoxesRunTime.boxToInteger(cacheId).toString());
            createElement.setAttribute(DocxXmlUtils.instance.relIdAttribute, attribute);
            workbook.pkg.addRelationship(((PackagePart) workbook.workbookPart.get()).name, DocxXmlUtils.instance.pivotCacheRelType, new StringBuilder().append("/").append(str).toString(), attribute);
            Element cacheRoot = addNumberedPart2.getRootElement();
            // Removing the cache root's relationship attribute and setting saveData 0 and
            // refreshOnLoad 1 leaves the copy without stored records, to be refreshed when the
            // file is opened.
            if (cacheRoot.hasAttribute(DocxXmlUtils.instance.relIdAttribute)) {
                cacheRoot.removeAttribute(DocxXmlUtils.instance.relIdAttribute);
            }
            cacheRoot.setAttribute("saveData", "0");
            cacheRoot.setAttribute("refreshOnLoad", "1");
            Option cacheSource = SourceUtils.findCacheSource(addNumberedPart2.getDocument().getDocumentElement());
            Option sourceName = SourceUtils.sourceName(cacheSource);
            CacheSourceNameUpdater nameUpdater = new CacheSourceNameUpdater(this, cacheSource);
            // Each updater runs only when the cache source yields a name, or a sheet,
            // respectively.
            if (!sourceName.isEmpty()) {
                nameUpdater.update((String) sourceName.get());
            }
            Option cacheSheet = SourceUtils.sourceSheet(cacheSource);
            CacheSourceSheetUpdater sheetUpdater = new CacheSourceSheetUpdater(this, cacheSource);
            if (!cacheSheet.isEmpty()) {
                sheetUpdater.update((String) cacheSheet.get());
            }
            this.bundle.pivotTables.add(addNumberedPart);
            // Returns whether the cache copy was newly added to the bundle's set.
            return this.bundle.pivotCaches.add(addNumberedPart2);
        }
        // A pivot table with no relationship part throws IllegalArgumentException naming the part.
        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find relations for ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{pivotTable.name})));
    }

    public PivotTableRewriter(WorkbookTemplater workbookTemplater, PackagePart packagePart, WorkbookTemplater.SheetBundle sheetBundle, HashMap hashMap, PackagePart packagePart2) {
        this.templater = workbookTemplater;
        this.sourceSheet = packagePart;
        this.bundle = sheetBundle;
        this.tablesByName = hashMap;
        this.newSheet = packagePart2;
    }
}
