/*
 * Builds a lazily cached, lock-guarded view of a spreadsheet package's workbook, including its
 * sheets container, pivot caches and workbook relationships, and answers sheet lookups by name,
 * index and part against it. The constructor finds the main or macro workbook part, removes the
 * first calcChain relationship, and registers one CacheRefBuilder per defined name that points at
 * an existing sheet. Those builders are grouped by sheet part, and their ids go into the
 * NameRegistry. During templating, callers record formula cells and sqref cells per part, clone
 * pivot table references per generated row block, and then use markSheetDirty and clearDirtyFlags
 * to set or reset the flush state on the recorded formulas.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class WorkbookProcessor {
    final TemplateOptions zipPackage;
    final Optional<DocumentSource> workbookPart;
    final Optional<Document> workbookDocument;
    /**
     * Holds the cacheId of every builder registered by the constructor.
     */
    final NameRegistry referenceTracker;
    private Optional<Element> sheetsElement;
    private Optional<Element> pivotCachesElement;
    private Element workbookElement;
    /**
     * Maps each sheet part to its CacheRefBuilders, keyed by cacheId. Only the constructor fills
     * it; getTables reads it.
     */
    final HashMap<DocumentSource, HashMap<String, CacheRefBuilder>> sheetTables;
    /**
     * Maps each part to the formula cells recorded for it. getSheetFlags creates entries on
     * demand, and markSheetDirty and clearDirtyFlags walk every list.
     */
    private final HashMap<DocumentSource, ArrayList<FormulaCell>> sheetFlags;
    final HashMap<DocumentSource, ArrayList<SqrefCell>> sheetDrawings;
    /**
     * Maps each source part to a map from newly generated relationship ids to the Target of the
     * relationship each one was cloned from. duplicatePivotTables fills it.
     */
    final HashMap<DocumentSource, HashMap<String, String>> sheetRelIds;
    final Workbook context;
    final StringBuilder builder;
    // lazy init bits: 1 = sheets, 2 = pivot caches, 4 = workbook relationships
    private volatile byte initFlags;

    /**
     * Uses double-checked initialisation: the element field is written before its bit is set.
     * Because initFlags is volatile, a thread that sees the bit unlocked in getSheets also sees
     * the stored element.
     */
    private Optional loadSheets() {
        WorkbookProcessor workbookProcessor = this;
        synchronized (workbookProcessor) {
            if ((workbookProcessor.initFlags & 1) == 0) {
                Optional<Document> workbookDoc;
                Optional sheets;
                if (!(workbookDoc = workbookProcessor.workbookDocument).isEmpty()) {
                    Document document = workbookDoc.get();
                    ArrayList list = new ArrayList(1);
                    // Collects the descendants named like the sheets tag and keeps the first one.
                    // If there is no workbook document, the result is cached as None instead.
                    DomUtil.INSTANCE.collectNamed(document.getDocumentElement(), XmlNames.INSTANCE.sheetsTag, list);
                    sheets = new Box((Element) list.get(0));
                } else {
                    sheets = None.INSTANCE;
                }
                workbookProcessor.sheetsElement = sheets;
                workbookProcessor.initFlags = (byte) (workbookProcessor.initFlags | 1);
            }
            return workbookProcessor.sheetsElement;
        }
    }

    /**
     * Fast path: once bit 1 is set, the cached value is returned without taking the lock.
     */
    final Optional<Element> getSheets() {
        if ((initFlags & 1) == 0) {
            return loadSheets();

        } else {
            return sheetsElement;
        }
    }

    /**
     * Returns the sheets container element rather than a single sheet; getSheet, getSheetNames and
     * the lookups iterate its child elements.
     */
    final Element getFirstSheet() {
        Optional<Element> sheets;
        if (!(sheets = getSheets()).isEmpty()) {
            return sheets.get();

        } else {
            throw new IllegalArgumentException("Workbook doesn't have sheets!?");
        }
    }

    /**
     * Mirrors loadSheets, caching the first pivotCaches descendant under bit 2.
     */
    private Optional loadPivotCaches() {
        WorkbookProcessor workbookProcessor = this;
        synchronized (workbookProcessor) {
            if ((workbookProcessor.initFlags & 2) == 0) {
                Optional<Document> workbookDoc;
                Optional pivots;
                if (!(workbookDoc = workbookProcessor.workbookDocument).isEmpty()) {
                    Document document = workbookDoc.get();
                    ArrayList list = new ArrayList(1);
                    DomUtil.INSTANCE.collectNamed(document.getDocumentElement(), "pivotCaches", list);
                    pivots = new Box((Element) list.get(0));
                } else {
                    pivots = None.INSTANCE;
                }
                workbookProcessor.pivotCachesElement = pivots;
                workbookProcessor.initFlags = (byte) (workbookProcessor.initFlags | 2);
            }
            return workbookProcessor.pivotCachesElement;
        }
    }

    final Element getPivotCaches() {
        WorkbookProcessor workbookProcessor = this;
        Optional<Element> pivots;
        // Inlines the same fast-path check as getSheets. It throws when there is no workbook
        // document, so the empty case is an error here rather than a value.
        if (!(pivots = (workbookProcessor.initFlags & 2) == 0 ? workbookProcessor.loadPivotCaches() : workbookProcessor.pivotCachesElement).isEmpty()) {
            return pivots.get();

        } else {
            throw new IllegalArgumentException("Workbook doesn't have pivots!?");
        }
    }

    /**
     * Indexes the child elements of the sheets container, so i is zero-based in document order.
     */
    public final Element getSheet(int i) {
        return XmlNodes.INSTANCE.childElements(DomUtil.INSTANCE.asNode(getFirstSheet())).get(i);
    }

    public final String getSheetName(int i) {
        Element ee;
        String origName;
        // Prefers a non-empty templater_orig_name attribute and falls back to name. A sheet
        // renamed during templating therefore still reports the name recorded in that attribute.
        return (origName = (ee = getSheet(i)).getAttribute("templater_orig_name")) != null && !origName.isEmpty() ? origName : ee.getAttribute("name");
    }

    /**
     * Clones a pivot table reference element once per row update, placing copy k (1-based) at row
     * bounds.row + k * offset. Each copy gets a fresh relationship that clones the original
     * relationship element under the same parent, with the same Target.
     */
    public final void duplicatePivotTables(NamedNode<Element> node, DocumentSource sourcePart, int offset, SheetTemplater.CellRowUpdate[] updatesRow) {
        Element titleElement;
        String relationId;
        // Nothing happens when the element has no relationship id, or when the related part cannot
        // be resolved.
        if ((relationId = (titleElement = node.value).getAttribute(DomUtil.INSTANCE.relationshipIdAttr)).length() > 0) {
            HashMap<String, String> relationshipMap;
            if ((relationshipMap = sheetRelIds.get(sourcePart)) == null) {
                relationshipMap = new HashMap<>();
                sheetRelIds.put(sourcePart, relationshipMap);

            }
            Optional relatedPart;
            if ((relatedPart = context.relatedPart(sourcePart, relationId)) instanceof Box) {
                Box wrapper = (Box) relatedPart;
                String sqref = ((ElementWrapper) node).wrappee.getAttribute(XmlNames.INSTANCE.refAttr);
                // Overwrites the element's own ref with the wrapped element's ref before parsing
                // it, so the original and all clones derive from the same anchor cell.
                titleElement.setAttribute("ref", sqref);
                CellRefs.CellRange bounds = RangeParser.INSTANCE.parseIndex(sqref);
                String columnSpec = RangeParser.INSTANCE.columnName(bounds.column);
                Node lastNode = titleElement.getParentNode();
                int index = 0;
                // index is incremented before the row is computed, so the first clone is already
                // shifted. For example, with bounds.row 5 and offset 3, three updates give rows 8,
                // 11 and 14.
                while (index < updatesRow.length) {
                    SheetTemplater.CellRowUpdate update = updatesRow[index];
                    index++;
                    // Builds the id from RHL followed by 24 hex characters taken from a random
                    // UUID with its dashes removed. This makes collisions with existing ids in the
                    // part unlikely.
                    String relId = new StringAppender().append("RHL").append(UUID.randomUUID().toString().replace("-", "").substring(4, 28)).toString();
                    Element newTitleElement;
                    (newTitleElement = (Element) titleElement.cloneNode(true)).setAttribute(DomUtil.INSTANCE.relationshipIdAttr, relId);
                    newTitleElement.setAttribute("ref", new StringAppender().append(columnSpec).append(bounds.row + index * offset).toString());
                    // Each clone is appended to the end of the original's parent, not inserted
                    // next to it.
                    lastNode.appendChild(newTitleElement);
                    Element titleElementContainer;
                    (titleElementContainer = (Element) ((Node) wrapper.value).cloneNode(true)).setAttribute("Id", relId);
                    ((Node) wrapper.value).getParentNode().appendChild(titleElementContainer);
                    // Records the new id's Target so the relationship clone can be related back to
                    // the part it points to.
                    relationshipMap.put(relId, ((Element) wrapper.value).getAttribute("Target"));
                    // Hands the clone to the row update so later steps can adjust it per generated
                    // block.
                    update.clones.add(newTitleElement);
                }
            }
        }
    }

    /**
     * Returns the shared empty map for parts without builders and does not register it. This
     * differs from getSheetFlags and getDrawings, which create and store a new list.
     */
    public final HashMap<String, CacheRefBuilder> getTables(DocumentSource sheetPart) {
        HashMap tableMap;
        if ((tableMap = sheetTables.get(sheetPart)) == null) {
            return Empties.INSTANCE.empty;

        } else {
            return tableMap;
        }
    }

    /**
     * Lazily creates and stores the list, so callers can append to the returned list and the
     * additions are seen later by markSheetDirty and clearDirtyFlags.
     */
    public final ArrayList<FormulaCell> getSheetFlags(DocumentSource sheetPart) {
        ArrayList formulaCells;
        if ((formulaCells = sheetFlags.get(sheetPart)) == null) {
            formulaCells = new ArrayList();
            sheetFlags.put(sheetPart, formulaCells);

        }
        return formulaCells;
    }

    public final ArrayList<SqrefCell> getDrawings(DocumentSource drawingsPart) {
        ArrayList sparklineCells;
        if ((sparklineCells = sheetDrawings.get(drawingsPart)) == null) {
            sparklineCells = new ArrayList();
            sheetDrawings.put(drawingsPart, sparklineCells);

        }
        return sparklineCells;
    }

    /**
     * Looks up the document whose systemId equals the relationships path derived from
     * xl/workbook.xml, and caches its root under bit 4. If no such document exists,
     * MissingWorkbook throws.
     */
    private Element loadWorkbook() {
        WorkbookProcessor workbookProcessor = this;
        synchronized (workbookProcessor) {
            if ((workbookProcessor.initFlags & 4) == 0) {
                Optional documentEntry = workbookProcessor.context.documents.find(new WorkbookPartMatcher());
                Thunk missingWorkbook = new MissingWorkbook();
                Element documentElement;
                DocumentSource part;
                if (!documentEntry.isEmpty()) {
                    part = (DocumentSource) documentEntry.get();
                } else {
                    part = (DocumentSource) missingWorkbook.get();
                }
                documentElement = part.getRootElement();

                workbookProcessor.workbookElement = documentElement;
                workbookProcessor.initFlags = (byte) (workbookProcessor.initFlags | 4);
            }
            return workbookProcessor.workbookElement;
        }
    }

    final Element getWorkbookElement() {
        if ((initFlags & 4) == 0) {
            return loadWorkbook();

        } else {
            return workbookElement;
        }
    }

    /**
     * Resolves the sheet through the relationships part and returns the name attribute exactly as
     * stored in the sheets container.
     */
    public final String getCanonicalSheetName(String sheetName) {
        return findSheetElement(sheetName).getAttribute("name");
    }

    /**
     * Works in two steps. First it finds the relationship matched by PlClosure8 for the escaped
     * name and takes its Id. Then it finds the sheet whose relationship-id attribute equals that
     * Id. If the second lookup fails, the MissingRelationshipIdAttribute fallback throws.
     */
    public final Element findSheetElement(String sheetName) {
        String escapedName = DomUtil.INSTANCE.escapeName(sheetName);
        String relationId = ElementOps.INSTANCE.getOrElse(XmlNodes.INSTANCE.firstChildMatching(DomUtil.INSTANCE.asNode(getWorkbookElement()), new PlClosure8(escapedName)), (Thunk) new PlClosure9(escapedName)).getAttribute("Id");
        return ElementOps.INSTANCE.getOrElse(XmlNodes.INSTANCE.firstChildMatching(DomUtil.INSTANCE.asNode(getFirstSheet()), new RelationshipIdMatcher(relationId)), (Thunk) new MissingRelationshipIdAttribute(relationId));
    }

    /**
     * Lists the name attribute of every sheet in document order, so list positions match getSheet
     * indexes.
     */
    public final ArrayList<String> getSheetNames() {
        return Stream2.INSTANCE.mapToList(Names.INSTANCE.asCollection(XmlNodes.INSTANCE.childElements(DomUtil.INSTANCE.asNode(getFirstSheet()))), new SheetNameGetter());
    }

    /**
     * Both sides are lowercased with the default locale. Returns null when nothing matches; the
     * constructor relies on that null to skip defined names whose sheet does not exist.
     */
    private Element findSheetIgnoreCase(String sheetName) {
        String lowerName = sheetName.toLowerCase();
        return XmlNodes.INSTANCE.firstChildMatching(DomUtil.INSTANCE.asNode(getFirstSheet()), new LowerCaseNameMatcher(lowerName));
    }

    /**
     * Matches the sheet name case-insensitively, then resolves its Target through the relationship
     * whose Id equals the sheet's relationship-id attribute. For example, if escaping leaves it
     * unchanged, Target worksheets/sheet1.xml is looked up as systemId xl/worksheets/sheet1.xml. A
     * missing sheet or relationship throws; a missing part yields an empty Optional.
     */
    public final Optional<DocumentSource> getSheetPart(String sheetName) {
        Element sheetElement = ElementOps.INSTANCE.getOrElse(findSheetIgnoreCase(sheetName), (Thunk) new SheetNotFound(sheetName));
        String target = ElementOps.INSTANCE.getOrElse(XmlNodes.INSTANCE.firstChildMatching(DomUtil.INSTANCE.asNode(getWorkbookElement()), new RelationshipForSheet(sheetElement)), (Thunk) new MissingRelationship(sheetName)).getAttribute("Target");
        String partName = new StringAppender().append("xl/").append(DomUtil.INSTANCE.escapeName(target)).toString();
        return context.documents.find(new SystemIdMatcher(partName));
    }

    /**
     * Unlike getSheetPart, this lookup is case-sensitive and uses the exact name attribute. When
     * names repeat, the first match wins, and the index is its position among the sheet elements.
     */
    public final int getSheetIndex(String sheetName) {
        Optional<Element> parent;
        if (!(parent = getSheets()).isEmpty()) {
            ArrayList<Element> childElements = XmlNodes.INSTANCE.childElements((Node) parent.get());
            Optional firstElement = CollectionOps.INSTANCE.first(Names.INSTANCE.asCollection((Collection) childElements), new SheetNameMatcher(sheetName));
            MissingSheetNamed missing = new MissingSheetNamed(sheetName);
            Optional firstElement2 = firstElement;
            if (!firstElement.isEmpty()) {
                return childElements.indexOf(firstElement2.get());
            }
            throw new IllegalArgumentException(new StringAppender().append("Can't find sheet named ").append(missing.sheetName).toString());

        } else {
            throw new IllegalArgumentException("Workbook doesn't have sheets!?");
        }
    }

    /**
     * Offsets the referenced sheet by the distance between the two canonical sheets. For example,
     * with the shift sheet at index 1, the among sheet at index 3 and the existing reference at
     * index 2, it returns the name at index 4. An index outside the sheet list makes ArrayList.get
     * throw.
     */
    public final String shiftSheetName(String existingReference, String shiftSheetName, String amongSheetName) {
        int sheetIndex = getSheetIndex(getCanonicalSheetName(shiftSheetName));
        int amongSheetIndex = getSheetIndex(getCanonicalSheetName(amongSheetName));
        int index = getSheetIndex(existingReference);
        return getSheetNames().get((index + (amongSheetIndex - sheetIndex)));
    }

    public final void markSheetDirty(String sheetName, String ref) {
        // Doubles single quotes so the name matches its quoted formula form. For example, Bob's
        // becomes Bob''s.
        String lookupName = sheetName.indexOf(39) != -1 ? sheetName.replace("'", "''") : sheetName;
        // Flushes every recorded formula in every part whose text contains the name, not only
        // formulas in the target sheet.
        CollectionOps.INSTANCE.forEach(Names.INSTANCE.asCollection(sheetFlags.values()), new MarkFormulasReferencing(lookupName));
        Optional<DocumentSource> optional = getSheetPart(ref);
        MissingSheetError missing = new MissingSheetError(ref);
        if (!optional.isEmpty()) {
            // Resets to state 0 every builder registered for the part of ref.
            for (Map.Entry<String, CacheRefBuilder> entry : getTables(optional.get()).entrySet()) {
                entry.getValue().setState(0);
            }
            return;
        }
        // Reached only when the sheet and its relationship exist but no document has the resulting
        // systemId.
        throw new IllegalArgumentException(new StringContext(NumberChecks.INSTANCE.wrapArray(new String[]{"Unable to find sheet ", ""})).interpolate(NumberChecks.INSTANCE.wrapGenericArray(new Object[]{missing.sheetName})));
    }

    public final void clearDirtyFlags() {
        CollectionOps.INSTANCE.forEach(Names.INSTANCE.asCollection(sheetFlags.values()), new ResetFormulas());
    }

    public WorkbookProcessor(Workbook context, TemplateOptions zipPackage) {
        super();
        this.context = context;
        this.zipPackage = zipPackage;
        // Takes the first part registered under either the main or the macro-enabled workbook
        // content type. If there is none, workbookPart and workbookDocument are both empty and the
        // later lookups throw.
        this.workbookPart = context.lookup(NumberChecks.INSTANCE.lookup.get(NumberChecks.INSTANCE.wrapArray(new String[]{ContentTypes.INSTANCE.mainContentType, ContentTypes.INSTANCE.macroWorkbookContentType})), (Optional) None.INSTANCE).firstValue();
        Optional workbookPartRef;
        this.workbookDocument = !(workbookPartRef = this.workbookPart).isEmpty() ? new Box(((DocumentSource) workbookPartRef.get()).getDocument()) : (Optional<Document>) (Optional) None.INSTANCE;
        this.referenceTracker = new NameRegistry(context);
        if (this.workbookPart.isDefined()) {
            Optional relPart;
            // Resolves a part from the workbook part's systemId and scans its root's children for
            // a relationship whose Type is the calcChain relationship type.
            if ((relPart = context.findPart((this.workbookPart.get()).systemId)) instanceof Box) {
                Node documentElement = ((DocumentSource) ((Box) relPart).value).getDocument().getDocumentElement();
                Element calcChain = null;
                Node subElement = documentElement.getFirstChild();
                // only the first calcChain relationship is removed
                while (subElement != null && ElementOps.INSTANCE.isNull(calcChain)) {
                    if (subElement instanceof Element) {
                        String type = ((Element) subElement).getAttribute("Type");
                        if (type != null && type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/calcChain")) {
                            calcChain = (Element) subElement;
                        }
                    }
                    subElement = subElement.getNextSibling();
                }
                if (ElementOps.INSTANCE.isNotNull(calcChain)) {
                    calcChain.getParentNode().removeChild(calcChain);

                }
            }
        }
        // These maps must exist before the defined-names pass below, which writes into
        // sheetTables.
        this.sheetTables = new HashMap();
        this.sheetFlags = new HashMap();
        this.sheetDrawings = new HashMap();
        this.sheetRelIds = new HashMap();
        if (this.workbookDocument.isDefined()) {
            Optional findFirst;
            // Only the first definedNames-tagged child of the workbook root is read. Each child
            // name whose text parses to a reference to an existing sheet gets a builder.
            if ((findFirst = Stream2.INSTANCE.findFirst(Names.INSTANCE.asCollection(DomUtil.INSTANCE.childrenNamed(this.workbookDocument.get().getDocumentElement(), XmlNames.INSTANCE.definedNamesTag)))) instanceof Box) {
                for (Element element : XmlNodes.INSTANCE.childElements((Node) ((Box) findFirst).value)) {
                    Optional refName;
                    if ((refName = PivotSupport.INSTANCE.parseNameRef(element.getTextContent())).isDefined()
                            && ElementOps.INSTANCE.isNotNull(this.findSheetIgnoreCase((String) refName.get()))) {
                        Optional sheetPart;
                        if ((sheetPart = this.getSheetPart((String) refName.get())) instanceof Box) {
                            Box partBox = (Box) sheetPart;
                            CacheRefBuilder builder = new CacheRefBuilder(element, (DocumentSource) partBox.value, new HashSet<String>());
                            HashMap tables;
                            if ((tables = this.sheetTables.get(partBox.value)) == null) {
                                tables = new HashMap();
                                ((HashMap) this.sheetTables).put(partBox.value, tables);
                            }
                            // A later builder with the same cacheId for the same part replaces the
                            // earlier one in the map. Both ids are still added to the registry.
                            tables.put(builder.cacheId, builder);
                            this.referenceTracker.names.add(builder.cacheId);
                        }
                    }
                }
            }
        }
        this.builder = new StringBuilder();
    }

    /**
     * Compares a part's systemId to the expected string with null-safe equality; two nulls count
     * as a match.
     */
    private static final class SystemIdMatcher extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object it) {
            String systemId = ((DocumentSource) it).systemId;
            return systemId == null ? expected == null : systemId.equals(expected);
        }

        private final String expected;

        SystemIdMatcher(String expected) {
            super();
            this.expected = expected;
        }
    }

    private static final class MissingWorkbook extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            throw new IllegalArgumentException("Can't find workbook");
        }

        MissingWorkbook() {
            super();
        }
    }

    /**
     * Recomputes the relationships path of xl/workbook.xml on every call and matches the part
     * whose systemId equals it.
     */
    private static final class WorkbookPartMatcher extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object entry) {
            String systemId = ((DocumentSource) entry).systemId;
            String relsPath = RelsPaths.INSTANCE.relsPathFor("xl/workbook.xml");
            return systemId == null ? relsPath == null : systemId.equals(relsPath);
        }

        WorkbookPartMatcher() {
            super();
        }
    }

    private static final class MissingSheetError extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            // Interpolates the sheet name between the two literal parts to form the message.
            throw new IllegalArgumentException(new StringContext(NumberChecks.INSTANCE.wrapArray(new String[]{"Unable to find sheet ", ""})).interpolate(NumberChecks.INSTANCE.wrapGenericArray(new Object[]{sheetName})));
        }

        public final String sheetName;

        MissingSheetError(String sheetName) {
            super();
            this.sheetName = sheetName;
        }
    }

    private static final class SheetNotFound extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            throw new IllegalArgumentException(new StringAppender().append("Can't find sheet named ").append(sheetName).toString());
        }

        private final String sheetName;

        SheetNotFound(String sheetName) {
            super();
            this.sheetName = sheetName;
        }
    }

    /**
     * Reads the sheet's relationship-id attribute on every call and matches the relationship whose
     * Id equals it.
     */
    private static final class RelationshipForSheet extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object rel) {
            String id = ((Element) rel).getAttribute("Id");
            String sheetRelId = sheetElement.getAttribute(DomUtil.INSTANCE.relationshipIdAttr);
            return id == null ? sheetRelId == null : id.equals(sheetRelId);
        }

        private final Element sheetElement;

        RelationshipForSheet(Element sheetElement) {
            super();
            this.sheetElement = sheetElement;
        }
    }

    private static final class MissingRelationship extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            throw new IllegalArgumentException(new StringAppender().append("Cant find relationship for ").append(sheetName).toString());
        }

        private final String sheetName;

        MissingRelationship(String sheetName) {
            super();
            this.sheetName = sheetName;
        }
    }

    private static final class LowerCaseNameMatcher extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object it) {
            String lowerName = ((Element) it).getAttribute("name").toLowerCase();
            // The target name was lowercased by the caller, so both sides compare in lower case.
            return lowerName == null ? name == null : lowerName.equals(name);
        }

        private final String name;

        LowerCaseNameMatcher(String name) {
            super();
            this.name = name;
        }
    }

    private static final class RelationshipIdMatcher extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object sheetElement) {
            String attribute = ((Element) sheetElement).getAttribute(DomUtil.INSTANCE.relationshipIdAttr);
            return attribute == null ? relId == null : attribute.equals(relId);
        }

        private final String relId;

        RelationshipIdMatcher(String relId) {
            super();
            this.relId = relId;
        }
    }

    private static final class MissingRelationshipIdAttribute extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            throw new IllegalArgumentException(new StringAppender().append("Can't find attribute ").append(DomUtil.INSTANCE.relationshipIdAttr).append(relId).toString());
        }

        private final String relId;

        MissingRelationshipIdAttribute(String relId) {
            super();
            this.relId = relId;
        }
    }

    private static final class SheetNameMatcher extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object sheet) {
            String attribute = ((Element) sheet).getAttribute("name");
            return attribute == null ? name == null : attribute.equals(name);
        }

        private final String name;

        SheetNameMatcher(String name) {
            super();
            this.name = name;
        }
    }

    private static final class MissingSheetNamed extends Supplier<Nothing> implements Mapper {
        @Override
        public final Object get() {
            throw new IllegalArgumentException(new StringAppender().append("Can't find sheet named ").append(sheetName).toString());
        }

        public final String sheetName;

        MissingSheetNamed(String sheetName) {
            super();
            this.sheetName = sheetName;
        }
    }

    /**
     * Uses a plain substring test on the formula text. For example, the name Sheet1 also matches
     * formulas that contain Sheet10.
     */
    private static final class MarkFormulasReferencing extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object flags) {
            ArrayList list = (ArrayList) flags;
            for (int i = 0; i < list.size(); i++) {
                FormulaCell ref;
                if ((ref = (FormulaCell) list.get(i)).formula.contains(escapedName)) {
                    ref.flush(true);
                }
            }
            return UnitValue.UNIT;
        }

        private final String escapedName;

        MarkFormulasReferencing(String escapedName) {
            super();
            this.escapedName = escapedName;
        }
    }

    /**
     * Calls flush(false) on every formula in one part's list; clearDirtyFlags applies it to all
     * lists.
     */
    private static final class ResetFormulas extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object flags) {
            ArrayList list = (ArrayList) flags;
            for (int i = 0; i < list.size(); i++) {
                ((FormulaCell) list.get(i)).flush(false);
            }
            return UnitValue.UNIT;
        }

        ResetFormulas() {
            super();
        }
    }

    private static final class SheetNameGetter extends AbstractFunction implements Mapper {
        @Override
        public final Object map(Object it) {
            return ((Element) it).getAttribute("name");
        }

        SheetNameGetter() {
            super();
        }
    }
}
