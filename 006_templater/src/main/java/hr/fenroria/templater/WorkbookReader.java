/*
 * Loads the workbook part of a spreadsheet package and acts as the shared registry for everything
 * keyed by sheet. It resolves sheet names to `sheet` elements, relationship entries and worksheet
 * parts, and caches each lookup. It also keeps, per worksheet part, the defined names, cell
 * formulas, row relations, control anchors and validations that the sheet writers fill in. The
 * constructor gathers defined names and removes the calculation chain. `save` later sets the
 * recalculation options, renders embedded CSV parts and flushes every cached defined name under
 * its sheet's current title. `idCounter` is the workbook-wide shape block counter that
 * `SheetTableWriter` raises and draws from.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

final class WorkbookReader {
    public final OpcPackage pkg;
    private final Pattern namePattern;
    public final DocumentEntry workbookPart;
    private final boolean manualCalc;
    public final Placement options;
    public final TableNameRegistry sheetIndex;
    public final TemplateRenderer.ByteRenderer[] sheetWriters;
    /**
     * Holds an `Optional` so that a sheet whose part is missing is cached as empty; a `null` from
     * the map means the sheet was not looked up yet.
     */
    private final HashMap<String, Optional<DocumentEntry>> sheetPartCache = new HashMap<>();
    private final HashMap<String, XmlElement> sheetNodeCache = new HashMap<>();
    private final HashMap<DocumentEntry, NamedList<NamedRange>> formulaCache = new HashMap<>();
    final HashMap<DocumentEntry, ArrayList<Formula>> cellFormulas = new HashMap<>();
    final HashMap<DocumentEntry, ArrayList<RepeatedRow>> relations = new HashMap<>();
    private final HashMap<DocumentEntry, ArrayList<ControlAnchor>> links = new HashMap<>();
    final HashMap<DocumentEntry, ArrayList<DataValidationWriter>> cellRefs = new HashMap<>();
    public final Function<String, DocumentEntry> partResolver;
    private XmlElement firstSheet;
    private XmlElement pivotCaches;
    private XmlElement workbookNode;
    /**
     * Last shape-id block handed out; `SheetTableWriter` may raise it directly so that new blocks
     * stay above those already used in any sheet.
     */
    int idCounter = 0;

    public WorkbookReader(OpcPackage pkg, Invoker[] invoker, Pattern tags, int threads, int memory, Recorder recordset, boolean manualCalc, Placement options) {
        this.pkg = pkg;
        this.namePattern = tags;
        this.manualCalc = manualCalc;
        this.options = options;
        this.sheetIndex = new TableNameRegistry(pkg);
        this.workbookPart = pkg.getMainDocument("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml", "application/vnd.ms-excel.sheet.macroEnabled.main+xml", "xl/workbook.xml");
        ArrayList<XmlElement> definedNames;
        NamedRange range;
        // Only the first `definedNames` element is read; a name is kept only when its text refers
        // to an existing sheet, checked with `findSheet` first so that `getSheetPart` cannot throw
        // here.
        if ((definedNames = this.workbookPart.getTree().findDescendants(SpreadsheetTags.definedNames)).size() > 0) {
            StringBuilder builder = new StringBuilder();

            for (XmlElement node : definedNames.get(0).getChildren()) {
                String sheetName;
                DocumentEntry part;
                NamedList<NamedRange> items;
                if ((sheetName = NamedRange.sheetNameOf(node.text)) != null && this.findSheet(sheetName) != null && (part = this.getSheetPart(sheetName)) != null) {
                    range = new NamedRange(node, part, new HashSet<>(), builder);
                    if ((items = this.formulaCache.get(part)) == null) {
                        items = new NamedList<>(NamedRange.BY_PRINT_FLAG);
                        this.formulaCache.put(part, items);
                    }

                    items.put(range.name, range);
                    this.sheetIndex.putPart(range.name, part);
                }
            }
        }

        DocumentEntry relPart;
        XmlElement ch;
        // The calculation chain relationship is dropped because templating moves and adds formula
        // cells.
        if ((relPart = pkg.getRelsPart(this.workbookPart.path)) != null) {
            if ((ch = relPart.getTree().findChild((rel) -> {
                return "http://schemas.openxmlformats.org/officeDocument/2006/relationships/calcChain".equals(rel.getAttributeValue(OpcPackage.typeAttribute));
            })) != null) {
                ch.remove();
            }
        }

        ArrayList<XmlElement> sheetRels;
        // Each CSV relationship whose part exists and yields a valid renderer gets one; with none,
        // the shared empty array is used.
        if ((sheetRels = XmlUtils.filterList(pkg.getRelationships(this.workbookPart.path), (rel) -> {
            return "http://schemas.openxmlformats.org/officeDocument/2006/relationships/csv".equals(rel.getAttributeValue(OpcPackage.typeAttribute));
        })).isEmpty()) {
            this.sheetWriters = TemplateRenderer.EMPTY_BYTE_RENDERERS;
        } else {
            ArrayList<TemplateRenderer.ByteRenderer> list = new ArrayList<>(sheetRels.size());

            for (XmlElement rel : sheetRels) {
                if ((relPart = pkg.getPart(XmlUtils.resolveRelativePath(this.workbookPart.path, rel.getAttributeValue(OpcPackage.targetAttribute)), false)) != null) {
                    TemplateRenderer.ByteRenderer renderer;
                    if ((renderer = new TemplateRenderer.ByteRenderer(rel, relPart, invoker, tags, pkg.cancellationToken, threads, memory, recordset)).dirty) {
                        list.add(renderer);
                    }
                }
            }

            this.sheetWriters = list.toArray(TemplateRenderer.EMPTY_BYTE_RENDERERS);
        }

        // Like `getSheetPart`, but throws instead of returning null when the sheet has no part.
        this.partResolver = (name) -> {
            DocumentEntry part;
            if ((part = this.getSheetPart(name)) == null) {
                throw new IllegalArgumentException("Unable to find part: " + name);
            } else {
                return part;
            }
        };
    }

    /**
     * Despite its name, this returns the first `sheets` container element; its children are the
     * individual `sheet` entries. A workbook without one is rejected.
     */
    private XmlElement getFirstSheet() {
        if (this.firstSheet == null) {
            ArrayList<XmlElement> sheets = new ArrayList<>(1);
            this.workbookPart.getTree().collectDescendantsNamed(SpreadsheetTags.sheets, sheets);
            if (sheets.isEmpty()) {
                throw new IllegalArgumentException("Workbook must have at least one sheet");
            }

            this.firstSheet = sheets.get(0);
        }

        return this.firstSheet;
    }

    final XmlElement getPivotCaches() {
        if (this.pivotCaches == null) {
            this.pivotCaches = this.workbookPart.getTree().findFirst((node) -> {
                return "pivotCaches".equals(node.name.name);
            });
            if (this.pivotCaches == null) {
                throw new IllegalArgumentException("Unable to find existing pivots (pivotCaches)");
            }
        }

        return this.pivotCaches;
    }

    private XmlElement getWorkbookNode() {
        if (this.workbookNode == null) {
            // The root of the workbook's relationships part, searched by relationship `Id` and
            // `Target`.
            this.workbookNode = this.pkg.getPart(OpcPackage.relsPathFor(this.workbookPart.path), true).getTree();
        }

        return this.workbookNode;
    }

    public final XmlElement getSheet(int i) {
        return this.getFirstSheet().getChildren().get(i);
    }

    /**
     * The original templated name stored by `addSheet` takes priority over the display name.
     */
    public final String getSheetName(int i) {
        XmlElement row = this.getSheet(i);
        String name;
        if ((name = row.getAttributeValue(SpreadsheetTags.originalNameAttr)).isEmpty()) {
            name = row.getAttributeValue(SpreadsheetTags.name);
        }

        return name;
    }

    public final int nextId() {
        return ++this.idCounter;
    }

    public final NamedList<NamedRange> getFormulas(DocumentEntry part) {
        NamedList<NamedRange> list;
        if ((list = this.formulaCache.get(part)) != null) {
            return list;
        } else {
            list = new NamedList<>(NamedRange.BY_PRINT_FLAG);
            this.formulaCache.put(part, list);
            return list;
        }
    }

    public final ArrayList<Formula> getCellFormulas(DocumentEntry part) {
        ArrayList<Formula> list;
        if ((list = this.cellFormulas.get(part)) == null) {
            list = new ArrayList<>();
            this.cellFormulas.put(part, list);
        }

        return list;
    }

    public final ArrayList<RepeatedRow> getRelations(DocumentEntry part) {
        ArrayList<RepeatedRow> list;
        if ((list = this.relations.get(part)) == null) {
            list = new ArrayList<>();
            this.relations.put(part, list);
        }

        return list;
    }

    public final ArrayList<ControlAnchor> getLinks(DocumentEntry part) {
        ArrayList<ControlAnchor> list;
        if ((list = this.links.get(part)) == null) {
            list = new ArrayList<>();
            this.links.put(part, list);
        }

        return list;
    }

    public final ArrayList<DataValidationWriter> getCellRefs(DocumentEntry part) {
        ArrayList<DataValidationWriter> list;
        if ((list = this.cellRefs.get(part)) == null) {
            list = new ArrayList<>();
            this.cellRefs.put(part, list);
        }

        return list;
    }

    /**
     * Clones every defined name of `from` onto `dest` under fresh temporary names and replaces
     * `dest`'s cache with the clones. Ranges are re-parsed against `dest`; names backed by an
     * element get a new element without a `localSheetId` and with text made of the quoted `dest`
     * title plus the absolute range. `names` receives each old name paired with its new name.
     */
    public final void copyFormulas(DocumentEntry from, DocumentEntry dest, HashMap<String, String> names) {
        ArrayList<NamedRange> list = this.getFormulas(from).getSorted();
        String destSheet = this.getSheetTitle(dest.path);
        NamedList<NamedRange> cache = new NamedList<>(NamedRange.BY_PRINT_FLAG);

        for (NamedRange r : list) {
            String name = this.sheetIndex.addTempRange(dest);
            NamedRange r1 = r;
            StringBuilder builder = r.buffer;
            builder.setLength(0);
            r.range.appendTo(builder);
            CellRange range = CellRange.parseRange(dest, builder.toString());
            if (r.element == null) {
                r1 = NamedRange.forRange(range, name, builder);
            } else {
                XmlElement element = NamedRange.createNamedElement(r.element, name);
                element.removeAttribute(SpreadsheetTags.localSheetId);
                builder.setLength(0);
                builder.append(CellRange.quoteSheetName(destSheet));
                range.appendAbsolute(builder);
                element.setText(builder.toString());
                r1 = new NamedRange(element, dest, r.names, builder);
            }

            cache.put((r1).name, r1);
            names.put(r.name, r1.name);
        }

        this.formulaCache.put(dest, cache);
    }

    public final String getSheetTitle(String path) {
        XmlElement node = this.getSheetEntry(path);
        return node.getAttributeValue(SpreadsheetTags.name);
    }

    /**
     * Resolves a part path to its `sheet` element in two steps, cached by path: from the path to
     * the relationship whose resolved target is that same path, then from that relationship `Id` to
     * the `sheet` with the matching `r:id`. A missing step throws.
     */
    public final XmlElement getSheetEntry(String path) {
        XmlElement node;
        if ((node = this.sheetNodeCache.get(path)) != null) {
            return node;
        } else {
            String key = Utils.getFileName(path);
            if ((node = this.getWorkbookNode().findChild((rel) -> {
                return path.equals(XmlUtils.resolveRelativePath(this.workbookPart.path, rel.getAttributeValue(OpcPackage.targetAttribute)));
            })) == null) {
                throw new IllegalArgumentException("Can't find sheet file " + key);
            } else {
                String id = node.getAttributeValue(OpcPackage.idAttribute);
                if ((node = this.getFirstSheet().findChild((sheet) -> {
                    return id.equals(sheet.getAttributeValue(XmlUtils.relationshipId));
                })) == null) {
                    throw new IllegalArgumentException("Can't find attribute " + id);
                } else {
                    this.sheetNodeCache.put(path, node);
                    return node;
                }
            }
        }
    }

    public final ArrayList<String> getSheetNames() {
        return XmlUtils.mapList(this.getFirstSheet().getChildren(), (sheet) -> {
            return sheet.getAttributeValue(SpreadsheetTags.name);
        });
    }

    /**
     * Matches case-insensitively, unlike `getSheetIndex`, which needs an exact match.
     */
    private XmlElement findSheet(String sheetName) {
        return this.getFirstSheet().findChild((sheet) -> {
            return sheet.getAttributeValue(SpreadsheetTags.name).equalsIgnoreCase(sheetName);
        });
    }

    public final DocumentEntry getSheetPart(String sheetName) {
        Optional part;
        if ((part = this.sheetPartCache.get(sheetName)) != null) {
            return (DocumentEntry)part.orElse(null);
        } else {
            XmlElement node;
            if ((node = this.findSheet(sheetName)) == null) {
                throw new IllegalArgumentException("Can't find sheet named " + sheetName);
            } else {
                String id = node.getAttributeValue(XmlUtils.relationshipId);
                if ((node = this.getWorkbookNode().findChild((rel) -> {
                    return id.equals(rel.getAttributeValue(OpcPackage.idAttribute));
                })) == null) {
                    throw new IllegalArgumentException("Cant find relationship for " + sheetName);
                } else {
                    // The part path is rebuilt under "xl/worksheets/" from only the target's file
                    // name, so any folder given in the target is ignored.
                    String path = "xl/worksheets/" + Utils.getFileName(node.getAttributeValue(OpcPackage.targetAttribute));
                    DocumentEntry sheetPart = this.pkg.getPart(path, false);
                    this.sheetPartCache.put(sheetName, Optional.ofNullable(sheetPart));
                    return sheetPart;
                }
            }
        }
    }

    public final int getSheetIndex(String sheetName) {
        int index;
        if ((index = XmlUtils.indexOfMatch(this.getFirstSheet().getChildren(), (sheet) -> {
            return sheetName.equals(sheet.getAttributeValue(SpreadsheetTags.name));
        })) == -1) {
            throw new IllegalArgumentException("Can't find sheet named " + sheetName);
        } else {
            return index;
        }
    }

    /**
     * Shifts the current sheet's index by the span between the two endpoint sheets; for example,
     * with the middle part at index 1, the last at 3 and `firstPart` at 2, it returns the name at
     * index 4. An index beyond the sheet list throws from `ArrayList.get`.
     */
    public final String get3DSheetName(String firstPart, String middlePart, String lastPart) {
        int firstIdx = this.getSheetIndex(this.getSheetTitle(middlePart));
        int lastIdx = this.getSheetIndex(this.getSheetTitle(lastPart));
        int currIdx = this.getSheetIndex(firstPart);
        return this.getSheetNames().get(lastIdx - firstIdx + currIdx);
    }

    public final void invalidateRefs(String oldSheetTitle, String sheet) {
        // Code 39 is the apostrophe; doubling it gives the title as it appears inside a quoted
        // sheet reference.
        String newSheetTitle = oldSheetTitle.indexOf(39) == -1 ? oldSheetTitle : oldSheetTitle.replace("'", "''");

        for (ArrayList<Formula> cells : this.cellFormulas.values()) {
            for (Formula cell : cells) {
                // Any cell formula whose text contains the title is committed, even when the match
                // is only part of a longer name.
                if (cell.formula.contains(newSheetTitle)) {
                    cell.commit(true);
                }
            }
        }

        DocumentEntry sheetPart;
        if ((sheetPart = this.getSheetPart(sheet)) == null) {
            throw new IllegalArgumentException("Unable to find sheet " + sheet);
        } else {
            for (NamedRange name : this.getFormulas(sheetPart).getSorted()) {
                // A zero shift re-applies every defined name of the sheet without moving it.
                name.shiftRow(0);
            }

        }
    }

    /**
     * Returns one more than the largest numeric `sheetId`, so a workbook with no ids yields 1.
     */
    public final int getMaxSheetId() {
        int id = 0;

        for (XmlElement sheet : this.getFirstSheet().getChildren()) {
            String idstr;
            int id1;
            if (!(idstr = sheet.getAttributeValue(SpreadsheetTags.sheetId)).isEmpty() && (id1 = XmlUtils.parseDecimal(idstr)) > id) {
                id = id1;
            }
        }

        return id + 1;
    }

    /**
     * Follows the pivot cache entry with the given `cacheId` to its relationship and returns that
     * relationship's raw `Target`.
     */
    public final String getPivotCacheId(String id) {
        XmlElement node;
        if ((node = this.getPivotCaches().findChild((cache) -> {
            return id.equals(cache.getAttributeValue(SpreadsheetTags.cacheId));
        })) == null) {
            throw new IllegalArgumentException("Can't find pivot cache " + id);
        } else {
            String rid = node.getAttributeValue(XmlUtils.relationshipId);
            if ((node = this.getWorkbookNode().findChild((x) -> {
                return rid.equals(x.getAttributeValue(OpcPackage.idAttribute));
            })) == null) {
                throw new IllegalArgumentException("Can't find attribute Id " + rid);
            } else {
                return node.getAttributeValue(OpcPackage.targetAttribute);
            }
        }
    }

    /**
     * Registers `part` as a worksheet and creates its `sheet` entry named "Sheet" plus the id. The
     * visibility `state` of the existing sheet called `name` is copied over, and a name containing
     * a template tag is kept as `originalName` so `getSheetName` can return it later.
     */
    public final String addSheet(DocumentEntry part, int id, XmlElement sheets, String name) {
        String rid = this.pkg.addRelationship(this.workbookPart.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet", part);
        XmlElement sheet = new XmlElement(SpreadsheetTags.sheet, sheets.prefix);
        sheets.insertAfter(sheet);
        String sheetName = "Sheet" + id;
        sheet.setAttribute(SpreadsheetTags.name, sheetName);
        sheet.setAttribute(SpreadsheetTags.sheetId, Integer.toString(id));
        sheet.setAttribute(XmlUtils.relationshipId, rid);
        XmlElement prev;
        if ((prev = this.getFirstSheet().findChild((other) -> {
            return name.equals(other.getAttributeValue(SpreadsheetTags.name));
        })) != null && prev.hasAttribute(SpreadsheetTags.state)) {
            sheet.setAttribute(SpreadsheetTags.state, prev.getAttributeValue(SpreadsheetTags.state));
        }

        if (TagParser.containsTagOpener(name, this.namePattern)) {
            sheet.setAttribute(SpreadsheetTags.originalNameAttr, name);
        }

        return sheetName;
    }

    /**
     * Recalculation options and the clean-mode render apply only when `clean` is set. Defined
     * names are flushed last, each with its sheet's title as it stands at save time, so any
     * renaming done earlier is reflected.
     */
    public final DocumentEntry save(boolean clean) {
        XmlElement calcPr = this.workbookPart.getTree().getChild(SpreadsheetTags.calcPr);
        // Manual calculation wins; otherwise full recalculation on load is requested unless the
        // template already sets that attribute.
        if (clean && calcPr != null) {
            if (this.manualCalc) {
                calcPr.setAttribute(SpreadsheetTags.calcMode, "manual");
            } else if (!calcPr.hasAttribute(SpreadsheetTags.fullCalcOnLoad)) {
                calcPr.setAttribute(SpreadsheetTags.fullCalcOnLoad, "1");
            }
        }

        for (TemplateRenderer.ByteRenderer writer : this.sheetWriters) {
            if (clean) {
                writer.render(null);
            } else {
                writer.render();
            }
        }

        for (Map.Entry<DocumentEntry, NamedList<NamedRange>> entry : this.formulaCache.entrySet()) {
            String sheetTitle = CellRange.quoteSheetName(this.getSheetTitle(entry.getKey().path));

            for (NamedRange formula : entry.getValue().getSorted()) {
                formula.flush(sheetTitle);
            }
        }

        return this.workbookPart;
    }
}
