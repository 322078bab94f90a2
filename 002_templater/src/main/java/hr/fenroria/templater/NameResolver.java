/*
 * Resolves sheets, defined names and hyperlink relationships of a spreadsheet package, and keeps
 * per-part caches that the templating run reads and fills. The constructor finds the main workbook
 * part and removes the relationship matched by CalcChainTypeMatcher. It then builds tag scanners
 * from CSV relationships through CsvTagScannerLoader and registers defined names whose reference
 * resolves to an existing sheet part as ColumnInfo entries. Three DOM elements are loaded lazily
 * with double-checked locking on initFlags, and the name, index and part lookups all go through
 * the sheets container and the workbook relationships element. Maps keyed by TemplateSource hold
 * column infos, formulas, rows and hyperlink targets for each part.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function3;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NameResolver {
    public final OpcPackage workbook;
    public final Function3<Object, String, String[], Object>[] functions;
    public final Pattern pattern;
    public final int sheet;
    public final int flags;
    public final ValueStore options;
    final boolean strict;
    public final TemplateSource workbookPart;
    /**
     * One scratch builder shared by every ColumnInfo that the constructor creates from a defined
     * name.
     */
    final StringBuilder buffer;
    final Document workbookRoot;
    /**
     * Allocates temporary range names; the constructor adds each registered defined-name key to
     * its tempRangeNames set.
     */
    final TableIdAllocator idAllocator;
    /**
     * Caches getSheetByName results by sheet name, empty Options included, so a failed part lookup
     * is not repeated.
     */
    private final HashMap<String, Option<TemplateSource>> sheetCache;
    private final HashMap<String, Element> sheetElements;
    /**
     * Holds the first element found for XmlNames.sheetsTag; getSheet, getSheetNames and
     * getSheetIndex treat its child elements as the sheets in order.
     */
    private Element firstSheet;
    private Element pivotCaches;
    /**
     * Defined-name infos for each sheet part, keyed by ColumnInfo.key.
     */
    final HashMap<TemplateSource, HashMap<String, ColumnInfo>> columnInfos;
    private final HashMap<TemplateSource, ArrayList<CellFormula>> cellFormulas;
    private final HashMap<TemplateSource, ArrayList<Row>> rows;
    /**
     * Maps each part to its relationship Id to Target entries; filled by findRelationTarget and
     * duplicateRelations.
     */
    final HashMap<TemplateSource, HashMap<String, String>> relationTargets;
    final TagScanner[] tagScanners;
    /**
     * Root element of the relationships part of xl/workbook.xml, not of the workbook document
     * itself.
     */
    private Element workbookElement;
    // bits 1, 2 and 4 mark firstSheet, pivotCaches and workbookElement as loaded
    private volatile byte initFlags;

    private Element loadFirstSheet() {
        synchronized (this) {
            // Rechecked under the lock because getFirstSheet tests the bit without it; the
            // volatile bit is set only after the field is assigned, which publishes the field to
            // readers that skip the lock.
            if ((byte) (this.initFlags & 1) == 0) {
                ArrayList sheets = new ArrayList(1);
                DocxXmlUtils.instance.collectDescendantsByName(this.workbookRoot.getDocumentElement(), XmlNames.instance.sheetsTag, sheets);
                // The bit stays clear when this throws, so every later call searches again and
                // throws again.
                if (sheets.isEmpty()) {
                    throw new IllegalArgumentException("Workbook must have at least one sheet");
                }

                this.firstSheet = (Element) sheets.get(0);
                this.initFlags |= 1;
            }
        }

        return this.firstSheet;
    }

    private Element loadPivotCaches() {
        synchronized (this) {
            if ((byte) (this.initFlags & 2) == 0) {
                ArrayList pc = new ArrayList(1);
                DocxXmlUtils.instance.collectDescendantsByName(this.workbookRoot.getDocumentElement(), "pivotCaches", pc);
                // As with the sheets container, the flag is set only on success, so a workbook
                // without pivotCaches throws on each request.
                if (pc.isEmpty()) {
                    throw new IllegalArgumentException("Unable to find existing pivots (pivotCaches)");
                }

                this.pivotCaches = (Element) pc.get(0);
                this.initFlags |= 2;
            }
        }

        return this.pivotCaches;
    }

    private Element loadWorkbook() {
        synchronized (this) {
            if ((byte) (this.initFlags & 4) == 0) {
                // Looks up the relationships part of xl/workbook.xml; when the part is absent,
                // WorkbookMissing supplies the fallback.
                this.workbookElement = ((TemplateSource) this.workbook.findPart(OpcPackage.getRelationshipsPartName("xl/workbook.xml")).getOrElse(new WorkbookMissing())).getRootElement();
                this.initFlags |= 4;
            }
        }

        return this.workbookElement;
    }

    final Element getFirstSheet() {
        return (byte) (this.initFlags & 1) == 0 ? this.loadFirstSheet() : this.firstSheet;
    }

    final Element getPivotCaches() {
        return (byte) (this.initFlags & 2) == 0 ? this.loadPivotCaches() : this.pivotCaches;
    }

    public final Element getSheet(int index) {
        // The index counts child elements of the sheets container, so 0 is the first sheet; an
        // index outside the list fails in ArrayList.get.
        return (Element) Template.DomUtil.childElements(DocxXmlUtils.asNode((Node) this.getFirstSheet())).get(index);
    }

    public final String getSheetName(int index) {
        Element sheet = this.getSheet(index);
        String name = sheet.getAttribute("templater_orig_name");
        // A non-empty templater_orig_name takes precedence; otherwise the name attribute is
        // returned as it is.
        if (name != null && !name.isEmpty()) {
            return name;
        } else {
            return sheet.getAttribute("name");
        }
    }

    public final Option<String> findRelationTarget(String id, TemplateSource part) {
        HashMap<String, String> relations;
        // The map for a part is built only once; later calls only look up the id, even when the
        // map stayed empty.
        if ((relations = this.relationTargets.get(part)) == null) {
            relations = new HashMap<>();
            this.relationTargets.put(part, relations);
            Option relsPart;
            if ((relsPart = this.workbook.findRelationshipsPart(part.name)) instanceof Some) {
                Some src = (Some) relsPart;
                ArrayList rels = DocxXmlUtils.instance.getDescendants(((TemplateSource) src.x()).getRootElement());

                // keep only hyperlink relationships whose target contains a template tag
                for (int i = 0; i < rels.size(); ++i) {
                    Element e = (Element) rels.get(i);
                    String type = e.getAttribute("Type");
                    if (type != null && type.equals(DocxUtils.HYPERLINK_REL_TYPE)) {
                        String target = e.getAttribute("Target");
                        // Matches the raw and percent-encoded forms of [[ and {{ in either hex
                        // case, and also <<.
                        if (target.contains("%5b%5b") || target.contains("%5B%5B") || target.contains("%7b%7b") || target.contains("%7B%7B") || target.contains("[[") || target.contains("{{") || target.contains("<<")) {
                            relations.put(e.getAttribute("Id"), target);
                        }
                    }
                }
            }
        }

        // An id without a recorded target gives None.
        return Option$.MODULE$.apply(relations.get(id));
    }

    public final void duplicateRelations(AttrElement<Element> attr, TemplateSource part, int duplicateOffset, RangeTextBuilder.BuildState[] states) {
        Element hyperlink = attr.element;
        String id;
        // A hyperlink with an empty r:id is left alone and gets no clones.
        if ((id = hyperlink.getAttribute("r:id")).length() > 0) {
            HashMap<String, String> relations;
            // Makes sure a map exists so the ids of the new relationships can be recorded below.
            if ((relations = this.relationTargets.get(part)) == null) {
                relations = new HashMap<>();
                this.relationTargets.put(part, relations);
            }

            Option relationship = this.workbook.getRelationship(part, id);
            if (relationship instanceof Some) {
                Some rel = (Some) relationship;
                String ref = attr.value();
                // The original hyperlink's ref is rewritten to the attribute's current value
                // before that value is parsed to place the clones.
                hyperlink.setAttribute("ref", ref);
                CellRef.CellPosition position = CellRef.parseAddress(ref);
                String col = CellRef.columnName(position.column);
                Node dataNode = hyperlink.getParentNode();

                // clone the hyperlink and its relationship once per state, each shifted down by the offset
                int index = 0;
                // index is incremented before it is used, so clone k (counting from 1) sits k
                // times duplicateOffset rows lower: with position.row 5, an offset of 3 and two
                // states, the clones get rows 8 and 11 in the same column.
                while (index < states.length) {
                    RangeTextBuilder.BuildState state = states[index];
                    index++;
                    // New ids are RHL followed by 24 of the 32 hex digits of a random UUID with
                    // its hyphens removed.
                    String newId = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"RHL", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{UUID.randomUUID().toString().replace("-", "").substring(4, 28)}));
                    Element hlElem = (Element) hyperlink.cloneNode(true);
                    hlElem.setAttribute("r:id", newId);
                    hlElem.setAttribute("ref", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"", "", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{col, BoxesRunTime.boxToInteger(position.row + index * duplicateOffset)})));
                    dataNode.appendChild(hlElem);
                    // The relationship is cloned beside the original under the new Id, so each
                    // cloned hyperlink resolves to the same Target.
                    Element relElem = (Element) ((Node) rel.x()).cloneNode(true);
                    relElem.setAttribute("Id", newId);
                    ((Node) rel.x()).getParentNode().appendChild(relElem);
                    relations.put(newId, ((Element) rel.x()).getAttribute("Target"));
                    state.elements.add(hlElem);
                }
            }
        }
    }

    public final HashMap<String, ColumnInfo> getColumnInfos(TemplateSource part) {
        HashMap<String, ColumnInfo> infos;
        if ((infos = this.columnInfos.get(part)) == null) {
            // A part with no defined names gets the registry's relationships map, which is not
            // stored in columnInfos.
            return TemplateRegistry.instance.relationships;
        }

        return infos;
    }

    public final ArrayList<CellFormula> getCellFormulas(TemplateSource part) {
        ArrayList<CellFormula> list;
        // Creates and stores an empty list on first request, so callers can append to the returned
        // list directly; getRows follows the same rule.
        if ((list = this.cellFormulas.get(part)) == null) {
            list = new ArrayList<>();
            this.cellFormulas.put(part, list);
        }

        return list;
    }

    public final ArrayList<Row> getRows(TemplateSource part) {
        ArrayList<Row> list;
        if ((list = this.rows.get(part)) == null) {
            list = new ArrayList<>();
            this.rows.put(part, list);
        }

        return list;
    }

    public final void copyColumnInfos(TemplateSource existing, TemplateSource current, HashMap<String, String> idMap) {
        HashMap<String, ColumnInfo> referenceInfos = this.getColumnInfos(existing);
        // current's name must resolve through findSheetElement; its sheet name qualifies every
        // copied reference.
        String sourceName = this.getSheetNameOf(current.name);
        HashMap<String, ColumnInfo> localInfos = new HashMap<>(referenceInfos.size());

        for (Map.Entry<String, ColumnInfo> referenceEntry : referenceInfos.entrySet()) {
            ColumnInfo referenceInfo = referenceEntry.getValue();
            // Each copy gets a freshly allocated temporary name rather than the reference sheet's
            // key.
            String newName = this.idAllocator.allocateTempRangeName();
            StringBuilder b = referenceInfo.buffer;
            // b is the reference info's own builder. It is cleared before the range text is
            // written and again before the sheet-qualified reference is built, and the new info
            // receives it as well.
            b.setLength(0);
            referenceInfo.range.appendTo(b);
            CellRef localRef = CellRef.parseRange(current, b.toString());
            Element referenceElement = referenceInfo.element;
            ColumnInfo localInfo;
            // When the reference has a defined-name element, that element is retargeted to the new
            // name and loses localSheetId, which makes the name workbook-scoped under OOXML. Its
            // text becomes the quoted sheet name followed by the absolute range. Otherwise
            // ReferenceMatcher.rebuild creates the info from the parsed range.
            if (ElementUtil.isPresent(referenceElement)) {
                Element localElem = ReferenceMatcher.retarget(ElementUtil.same(referenceElement), newName);
                localElem.removeAttribute("localSheetId");
                b.setLength(0);
                b.append(CellRef.quoteSheetName(sourceName));
                localRef.appendAbsolute(b);
                localElem.setTextContent(b.toString());
                localInfo = new ColumnInfo(localElem, current, referenceInfo.names, b);
            } else {
                localInfo = ReferenceMatcher.rebuild(localRef, newName, b);
            }

            localInfos.put(localInfo.key, localInfo);
            // idMap lets callers translate each old defined-name key into the matching key on
            // current.
            idMap.put(referenceEntry.getKey(), localInfo.key);
        }

        // Replaces any infos already stored for current.
        this.columnInfos.put(current, localInfos);
    }

    final Element getWorkbook() {
        return (byte) (this.initFlags & 4) == 0 ? this.loadWorkbook() : this.workbookElement;
    }

    public final String getSheetNameOf(String id) {
        return this.findSheetElement(id).getAttribute("name");
    }

    public final Element findSheetElement(String id) {
        Element element;
        if ((element = this.sheetElements.get(id)) == null) {
            String sheetName = Base64Util.decodeName(id);
            // id is decoded and matched against decoded relationship Targets to get the
            // relationship Id, and that Id then selects the sheet element. Each step falls back to
            // a Missing object when nothing matches.
            String rsId = ElementUtil.orElse(Template.DomUtil.findFirstChild(DocxXmlUtils.asNode((Node) this.getWorkbook()), new TargetNameMatcher(sheetName)), new SheetFileMissing(sheetName)).getAttribute("Id");
            Element sheetElement = ElementUtil.orElse(Template.DomUtil.findFirstChild(DocxXmlUtils.asNode((Node) this.getFirstSheet()), new RelationIdMatcher(rsId)), new RelationIdMissing(rsId));
            this.sheetElements.put(id, sheetElement);
            return sheetElement;
        }

        return element;
    }

    public final ArrayList<String> getSheetNames() {
        // Names come back in child order, which matches the indexes used by getSheet and
        // getSheetIndex.
        return SheetModel.ListUtil.forEach(TextUtil.identityList(Template.DomUtil.childElements(DocxXmlUtils.asNode((Node) this.getFirstSheet()))), new NameExtractor());
    }

    private Element findSheetByName(String id) {
        return Template.DomUtil.findFirstChild(DocxXmlUtils.asNode((Node) this.getFirstSheet()), new NameMatcher(id));
    }

    public final Option<TemplateSource> getSheetByName(String id) {
        Option<TemplateSource> cached;
        if ((cached = this.sheetCache.get(id)) == null) {
            Element sheetElement = ElementUtil.orElse(this.findSheetByName(id), new SheetNamedMissing(id));
            String target = ElementUtil.orElse(Template.DomUtil.findFirstChild(DocxXmlUtils.asNode((Node) this.getWorkbook()), new RelationshipMatcher(sheetElement)), new RelationshipMissing(id)).getAttribute("Target");
            // The decoded relationship Target is prefixed with xl/worksheets/ to form the part
            // name searched in the package.
            String key = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"xl/worksheets/", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{Base64Util.decodeName(target)}));
            Option part = this.workbook.findPart(key);
            // Empty Options are cached too, so a missing part gives the same answer on later calls
            // without a new search.
            this.sheetCache.put(id, part);
            return part;
        }

        return cached;
    }

    public final int getSheetIndex(String id) {
        ArrayList sheetElements = Template.DomUtil.childElements(this.getFirstSheet());
        Option sheet = SheetModel.CollectionUtil.find(TextUtil.identityCollection((Collection) sheetElements), new NameAttributeMatcher(id));
        SheetNotFound notFound = new SheetNotFound(id);
        // The result is the position among the sheets container's children; when no sheet matches,
        // an exception is thrown with the name in its message.
        if (!sheet.isEmpty()) {
            return sheetElements.indexOf(sheet.get());
        }

        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find sheet named ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{notFound.sheetName})));
    }

    public final String sheetOffset(String id, String startName, String endName) {
        int startIndex = this.getSheetIndex(this.getSheetNameOf(startName));
        int endIndex = this.getSheetIndex(this.getSheetNameOf(endName));
        int index = this.getSheetIndex(id);
        // startName and endName are ids resolved through getSheetNameOf, while id must already be
        // a sheet name. With start at 1, end at 3 and id at 2, the result is the name of the sheet
        // at 4.
        return (String) this.getSheetNames().get(endIndex - startIndex + index);
    }

    public final void clearSheet(String origin, String sheet) {
        // Char 39 is the apostrophe; doubling it gives the quoted form used in sheet references,
        // so Q1's becomes Q1''s.
        String fixedOrigin = origin.indexOf(39) != -1 ? origin.replace("'", "''") : origin;
        // The marker runs over the formula list of every part, not only the list of the sheet
        // being cleared.
        SheetModel.CollectionUtil.forEach(TextUtil.identityCollection(this.cellFormulas.values()), new SheetNameMarker(fixedOrigin));
        Option<TemplateSource> part = this.getSheetByName(sheet);
        SheetUnableToFind notFound = new SheetUnableToFind(sheet);
        if (!part.isEmpty()) {
            for (Map.Entry<String, ColumnInfo> info : this.getColumnInfos(part.get()).entrySet()) {
                // Every defined name on the target sheet is reset at position 0; a sheet without
                // its own infos resets the registry's map instead.
                info.getValue().resetAt(0);
            }
            return;
        }

        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find sheet ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{notFound.sheetName})));
    }

    public final void resetPivotCaches() {
        SheetModel.CollectionUtil.forEach(TextUtil.identityCollection(this.cellFormulas.values()), new ClearPivotFlags());
    }

    public final void resetCacheFields() {
        SheetModel.CollectionUtil.forEach(TextUtil.identityCollection(this.rows.values()), new RowListFlusher());
    }

    public NameResolver(OpcPackage workbook, Function3<Object, String, String[], Object>[] functions, Pattern pattern, int sheet, int flags, ValueStore options, boolean strict) {
        this.workbook = workbook;
        this.functions = functions;
        this.pattern = pattern;
        this.sheet = sheet;
        this.flags = flags;
        this.options = options;
        this.strict = strict;
        // Finds the main part from the standard and the macro-enabled workbook content types, with
        // xl/workbook.xml as the name argument.
        this.workbookPart = workbook.getMainPart(ContentTypes2.instance.workbookType, ContentTypes2.instance.macroWorkbookType, "xl/workbook.xml");
        this.buffer = new StringBuilder();
        this.workbookRoot = this.workbookPart.getDocument();
        this.idAllocator = new TableIdAllocator(workbook);
        this.sheetCache = new HashMap<>();
        this.sheetElements = new HashMap<>();
        Option relationships = workbook.findRelationshipsPart(this.workbookPart.name);
        if (relationships instanceof Some) {
            Some relsPart = (Some) relationships;
            // drop the calcChain relationship if the workbook has one
            Element calcChain = Template.DomUtil.findFirstChild(DocxXmlUtils.asNode((Node) ((TemplateSource) relsPart.x()).getRootElement()), new CalcChainTypeMatcher());
            if (ElementUtil.isPresent(calcChain)) {
                Node parent = ElementUtil.same(calcChain).getParentNode();
                parent.removeChild(ElementUtil.same(calcChain));
            }
        }

        this.columnInfos = new HashMap<>();
        this.cellFormulas = new HashMap<>();
        this.rows = new HashMap<>();
        this.relationTargets = new HashMap<>();
        Seq csvRelationships;
        TagScanner[] scanners;
        // When there are no CSV relationships, the registry's parts array is used as it is.
        if ((csvRelationships = (Seq) workbook.getRelationships(this.workbookPart.name).filter(new CsvTypeFilter())).isEmpty()) {
            scanners = TemplateRegistry.instance.parts;
        } else {
            ArrayList list = new ArrayList(csvRelationships.size());
            // The loader appends a scanner for each CSV part that contains tags; a missing part,
            // or one without tags, adds nothing.
            csvRelationships.foreach(new CsvTagScannerLoader(this, list));
            scanners = (TagScanner[]) list.toArray((Object[]) TemplateRegistry.instance.parts);
        }

        this.tagScanners = scanners;
        Option definedNames = SheetModel.ListUtil.headOption(TextUtil.identityList(DocxXmlUtils.instance.getElementsByName(this.workbookRoot.getDocumentElement(), XmlNames.instance.definedNamesTag)));
        if (definedNames instanceof Some) {
            Some nameNode = (Some) definedNames;

            // register every defined name that points to an existing sheet
            for (Element node : Template.DomUtil.childElements(DocxXmlUtils.asNode((Node) nameNode.x()))) {
                Option ref = ReferenceMatcher.matchReference(node.getTextContent());
                // A defined name is registered only when a sheet with the referenced name exists
                // and its part is found; all other defined names are skipped.
                if (ref.isDefined() && ElementUtil.isPresent(this.findSheetByName((String) ref.get()))) {
                    Option part;
                    if ((part = this.getSheetByName((String) ref.get())) instanceof Some) {
                        Some ts = (Some) part;
                        ColumnInfo info = new ColumnInfo(node, (TemplateSource) ts.x(), new HashSet<String>(), this.buffer);
                        HashMap<String, ColumnInfo> infos;
                        if ((infos = this.columnInfos.get(ts.x())) == null) {
                            infos = new HashMap<>();
                            this.columnInfos.put((TemplateSource) ts.x(), infos);
                        }

                        infos.put(info.key, info);
                        this.idAllocator.tempRangeNames.add(info.key);
                    }
                }
            }
        }
    }

    /**
     * Bundles a parsed part with its output stream and the set of distinct tags its parser found;
     * repeated entries in parser.tags() collapse into one.
     */
    public static final class TagScanner {
        final TagParser parser;
        final TemplateSource part;
        final ByteArrayOutputStream output;
        final HashSet<String> seenTags;

        public TagScanner(TagParser parser, TemplateSource part, ByteArrayOutputStream output) {
            this.parser = parser;
            this.part = part;
            this.output = output;
            this.seenTags = new HashSet<>(parser.tags().length);
            final class TagCollector extends AbstractFunction1<String, Object> implements Serializable {
                @Override
                public final Object apply(String tag) {
                    return BoxesRunTime.boxToBoolean(TagScanner.this.seenTags.add(tag));
                }
            }
            Predef$.MODULE$.refArrayOps(parser.tags()).foreach(new TagCollector());
        }
    }
}
