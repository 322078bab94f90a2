/*
 * Copies one worksheet of a template workbook and wires the copy into the package. apply clones
 * the source document under a new part name and registers the part and its workbook relationship.
 * It inserts a new sheet element after the processor's current element. It then copies the sheet's
 * table definitions under generated names and records each old name with its new one in renames.
 * Next it runs four linker closures over filtered child elements of the original, clears tab
 * selection and adds the entry to both streams. Finally it moves the processor to the next element
 * and returns the previous sheetNames value for the source.
 */
package hr.fenroria.templater;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SheetDuplicator extends AbstractFunction<DocumentSource, String> implements Mapper {
    private final SheetProcessor val$processor;
    private final Stream stream;
    private final HashMap renames;
    private final HashMap sheetNames;

    @Override
    public final String apply(DocumentSource source) {
        final TemplateContext context = val$processor.templateContext;
        Element e = (Element) val$processor.current.element;
        HashMap r = renames;
        // Add duplicated sheet
        int sheetCount = Stream2.count(ParseUtil.toStream(Stream2.filter(ParseUtil.toStream(XmlNodes.childElements(DomHelper.asElement((Node) context.workbook.getFirstSheet()))), new HasSheetIdAttribute())), new SheetIdAttributeParser()) + 1;
        Document doc = DomHelper.MODULE$.builder.newDocument();
        // A deep import copies the whole source tree into a fresh document, and the standalone
        // flag is carried over.
        doc.appendChild(doc.importNode(source.getRootElement(), true));
        doc.setXmlStandalone(source.getDocument().getXmlStandalone());

        String name = "xl/worksheets/sheet" + Integer.valueOf(sheetCount) + ".xml";
        DocumentSource newSource = new DocumentSource(doc, name);
        context.documents.sheets.add(newSource);
        // sheetIds must hold an entry for the source, because its index gives the base sheet name.
        final int idx = Unboxing.toInt(context.sheetIds.get(source));
        context.workbook.getSheetNames().get(idx);
        String baseName = context.workbook.getSheetName(idx);

        WorkbookProcessor workbook = context.workbook;
        String part = "/" + newSource.systemId;
        // The relationship created from the workbook to the new part supplies the relationship id
        // stored on the new sheet element.
        String relId = (workbook.zipPackage.getRelationship("xl/workbook.xml", DomHelper.MODULE$.workbookType, part, Workbook.newId()).getAttribute("Id"));
        workbook.zipPackage.addPart(part, Keys.MODULE$.worksheetContentType);

        Element el = workbook.workbookElement.getDocument().createElement(XmlNames.MODULE$.sheetTag);
        XmlNodes.insertAfter(DomHelper.asElement((Node) e), el);

        el.setAttribute("name", "Sheet" + Integer.valueOf(sheetCount).toString());
        el.setAttribute("sheetId", Integer.valueOf(sheetCount).toString());
        el.setAttribute(DomHelper.MODULE$.relationshipIdAttribute, relId);

        Element wbSheetVis = XmlNodes.firstChildMatching(DomHelper.asElement((Node) workbook.sheetsElement().getSheets()), new SheetNameAttributeMatcher(baseName));
        // The copy takes the state attribute of the workbook sheet element named like the source,
        // when that element exists.
        if (ElementOps.isNotNull(wbSheetVis) && ElementOps.wrap(wbSheetVis).hasAttribute("state"))
            el.setAttribute("state", ElementOps.wrap(wbSheetVis).getAttribute("state"));

        // Remember original name
        if (Patterns.matches(baseName, workbook.namePattern))
            el.setAttribute("templater_orig_name", baseName);

        // Link sheets and process named ranges
        TemplateContext.SheetEntry entry = context.new SheetEntry(newSource);
        // Registers the source under the new systemId; the lookup further down uses the same id.
        context.documents.put(newSource.systemId, source);
        HashMap tables = context.workbook.getTables(source);
        String orgSheet = context.workbook.getCanonicalSheetName(newSource.systemId);
        HashMap localTables = new HashMap(tables.size());
        java.util.Iterator it = tables.entrySet().iterator();

        // Each source table gets a fresh generated name. An existing named element is cloned,
        // loses localSheetId and gets the quoted sheet name followed by the range as its text.
        // Otherwise a new reference is built from the range.
        while (it.hasNext()) {
            TableInfo _newTable;
            Map.Entry table = (Map.Entry) it.next();
            TableInfo t = (TableInfo) table.getValue();
            {
                String nm = context.workbook.nameGenerator.next();
                CellRange rng = RangeParser.MODULE$.parseCellRange(newSource, t.formulaCell.getReference());

                if (ElementOps.isNotNull(t.element)) {
                    Element copy = PivotSupport.cloneNamedElement(ElementOps.wrap(t.element), nm);
                    copy.removeAttribute("localSheetId");
                    copy.setTextContent(RangeParser.MODULE$.quoteIfNeeded(orgSheet) + rng.toSheetReference());

                    _newTable = new TableInfo(copy, newSource, t.tableInfo);
                } else {
                    _newTable = PivotSupport.newTableRef(rng, nm);
                }
            }
            TableInfo newTable = _newTable;
            localTables.put(newTable.name, newTable);
            r.put(table.getKey(), newTable.name);
        }

        // Stored under the new DocumentSource, so lookups for the copy find its renamed tables.
        context.workbook.sheetTables.put(newSource, localTables);

        Optional<DocumentSource> originalSourceOpt = context.documents.lookup(newSource.systemId);
        if (originalSourceOpt.isDefined()) {
            DocumentSource originalSource = originalSourceOpt.get();
            Stream2.foreach(ParseUtil.toStream(XmlNodes.childElementsMatching(DomHelper.asElement((Node) originalSource.getRootElement()), new WorksheetTypeFilter())), new IkClosure10(context, newSource, entry));
            Stream2.foreach(ParseUtil.toStream(XmlNodes.childElementsMatching(DomHelper.asElement((Node) originalSource.getRootElement()), new IkClosure())), new DrawingLinker(context, newSource, entry, source));
            Stream2.foreach(ParseUtil.toStream(XmlNodes.childElementsMatching(DomHelper.asElement((Node) originalSource.getRootElement()), new IsSharedStringTypePredicate())), new CommentsLinker(context, entry));
            Stream2.foreach(ParseUtil.toStream(XmlNodes.childElementsMatching(DomHelper.asElement((Node) originalSource.getRootElement()), new TableTypeFilter())), new VmlDrawingLinker(context, entry));
        }

        // Reset selection
        Element sv = XmlNodes.firstChildNamed(DomHelper.asElement((Node) doc.getDocumentElement()), XmlNames.MODULE$.sheetViewsTag);
        // Clears tabSelected on the first sheetView of the copy, when both elements exist.
        if (ElementOps.isNotNull(sv)) {
            Element s = XmlNodes.firstChildNamed(DomHelper.asElement((Node) ElementOps.wrap(sv)), XmlNames.MODULE$.sheetViewTag);
            if (ElementOps.isNotNull(s)) ElementOps.wrap(s).removeAttribute("tabSelected");
        }
        UnitValue unit = UnitValue.VALUE;
        // The entry goes into this duplicator's stream before the check for a next sibling, but
        // into the processor's stream only after that check succeeds.
        this.stream.add(entry);
        Element _next = XmlNodes.nextElementSibling((Element) val$processor.current.element);
        NoNextSheet noNext = new NoNextSheet();
        if (_next == null) {
            throw new IllegalArgumentException("Can't find next sheet");
        }
        Element next = _next;
        val$processor.current.element = next;
        val$processor.stream.add(entry);

        // Records the source id with the copy's id and returns the id previously stored for the
        // source, or null.
        return (String) this.sheetNames.put(source.systemId, entry.sheet.systemId);
    }

    public SheetDuplicator(SheetProcessor processor, Stream stream, HashMap r, HashMap sheetNames) {
        super();
        if (processor == null) {
            throw null;
        }
        val$processor = processor;
        this.stream = stream;
        this.renames = r;
        this.sheetNames = sheetNames;
    }
}
