/*
 * Fills placeholder tags in spreadsheet XML parts and writes the results back through the workbook
 * context. Construction loads the sheets with their tables, comments, charts and pivot parts,
 * registers merged cells and scans elements for tags. Each tag found becomes a TemplateCell pushed
 * onto a per-tag NodeStack in tagEntries. Callers then read tags and metadata, replace tags with
 * filtered values, resize regions or clone the templater, and each of these calls takes cells out
 * of tagEntries. resolveNodes sets the scan context fields that both tag visitors read, and
 * openOutput runs finish before saving.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Array$;
import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConverters$;
import scala.collection.MapLike;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.TraversableLike;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.math.package$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.ObjectRef;
import scala.runtime.RichInt$;
import scala.runtime.ScalaRunTime$;
import scala.runtime.VolatileByteRef;
import scala.util.matching.Regex;

/**
 * Implements ITemplater over one workbook context; clones made by clone are kept as children and
 * finished together with this instance.
 */
final class XmlTemplater implements ITemplater {
    /**
     * Shared workbook context; its state and sheetIndexes are read throughout, and its save
     * produces the output stream.
     */
    public final WorkbookTemplater context;
    /**
     * Applied in array order to every value passed to replace, each filter receiving the previous
     * filter's output.
     */
    public final Function1<Object, Object>[] filters;
    /**
     * Regex that recognises tags in cell text, hyperlink targets and tracked fragments;
     * containsTag tests it before collectTags runs.
     */
    public final Regex pattern;
    /**
     * Upper bound handed to checkResizeLimit, consulted only when resize is asked for more than
     * one copy.
     */
    public final int limit;
    public final boolean strictMode;
    public final CellWriter writer;
    /**
     * Tag name to its placeholder stack, in first-seen order; tags() lists keys in this order,
     * replace and resize take cells from these stacks, and applyResized drops a key once its stack
     * is empty.
     */
    public final LinkedHashMap<String, NodeStack<TemplateCell>> tagEntries;
    private final ArrayList<DocumentSource> templates;
    /**
     * Registry of merged-cell entries from each loaded sheet plus registered pivot formulas;
     * setValue consults it for the merge-nulls option.
     */
    private final CellRegistry elementIndex;
    /**
     * Sheet renderer sharing elementIndex; it holds the source parts, pivot index, trackers and
     * the fill methods setValue relies on.
     */
    final SheetTemplater renderer;
    private final ArrayList<XmlTemplater> children;
    /**
     * Observed elements for hyperlink targets and tracked fragments; finish hands each one to
     * PartsFinisher after the children are done.
     */
    final ArrayList<ObservedElement> parts;
    /**
     * Sequence behind nextId, shared by the group names built in resize and the scope names built
     * by the visitors, so generated ids never repeat within one instance.
     */
    private int counter;
    final TagMatcher tagVisitor;
    private final TagMatcher fragmentVisitor;
    /**
     * Scan context: resolveNodes sets these for the part being scanned and the tag visitors read
     * them when they build a TemplateCell; partIndex also drives isAfter.
     */
    int partIndex;
    DocumentSource currentTemplate;
    Option<String[]> names;
    Function1<String, Option<SheetTable>> lookup;
    Function1<String, TemplateField[]> linkLookup;
    Option<CellRange2> startPosition;
    /**
     * Most recently accepted cell; isAfter compares positions against it, so a tag must have been
     * accepted before isAfter is called.
     */
    TemplateCell currentPlaceholder;
    /**
     * Element the next tagVisitor cell attaches to; for hyperlinks it is the NodeValue wrapper,
     * not the raw element.
     */
    Element currentElement;
    /**
     * Tracked fragment the fragmentVisitor wraps; set just before each fragment is scanned.
     */
    RefTracker.TrackedRef currentSection;
    /**
     * When defined, tags whose close tag is missing from the set are grouped under the first
     * cell's scope name by the visitors.
     */
    Option<HashSet<String>> allowedTags;
    /**
     * Cache for tags(): cachedCount holds the key count the cached array was built for.
     */
    private int cachedCount;
    private String[] tagCache;
    /**
     * Last tag and stack seen by getMetadata(tag, index), so repeated calls for the same tag skip
     * the map lookup.
     */
    private String lastTag;
    private NodeStack<TemplateCell> lastEntries;
    /**
     * Scratch collections reused by resolvePosition and cleared at its start; bindingsSeen and
     * linksSeen make each row table and each field count once per call.
     */
    private final HashSet<SheetTable> bindingsSeen;
    private final HashSet<TemplateField> linksSeen;
    private final ArrayList<CellRange2> positions;

    /**
     * Pre-increments, so the first call returns "1", the second "2", and so on.
     */
    public final String nextId() {
        counter++;
        return BoxesRunTime.boxToInteger(counter).toString();
    }

    /**
     * Lets every placeholder stack gather its keys once scanning is done; getMetadata with all set
     * returns those keys.
     */
    private void flushAll() {
        tagEntries.values().forEach(NodeStack::collectKeys);
    }

    /**
     * Adds a batch of sheets and their related parts. The constructor calls it with flag false,
     * and resize calls it with flag true for the sheet groups returned by findPivotCaches. Sheets
     * are recorded in templates before indexes are assigned, so every sheet has an index before
     * ElementAdder runs over it.
     */
    private void load(
            scala.collection.Iterable<DocumentSource> sheets,
            scala.collection.Iterable<DocumentSource> tables,
            scala.collection.Iterable<DocumentSource> comments,
            scala.collection.Iterable<DocumentSource> filteredParts,
            scala.collection.Iterable<DocumentSource> charts,
            scala.collection.Iterable<DocumentSource> pivotTables,
            scala.collection.Iterable<DocumentSource> pivotCaches,
            boolean flag) {
        templates.addAll(JavaConverters$.MODULE$.asJavaCollectionConverter(sheets).asJavaCollection());
        CellRegistry registry = elementIndex;

        // Register the merged cells of every sheet.
        Iterator iterator = sheets.iterator();
        while (iterator.hasNext()) {
            DocumentSource template = (DocumentSource) iterator.next();
            // Every child element of each mergeCells element becomes a CellEntry tied to its
            // sheet; setValue later finds these entries by range.
            ArrayList mergeElements = DocxXmlUtils.instance.findElementsByName(template.getRootElement(), XmlNames.INSTANCE.mergeCells);
            for (int i = 0; i < mergeElements.size(); i++) {
                ArrayList cellElements = XmlElements.childElements(DocxXmlUtils.asNode((Node) mergeElements.get(i)));
                for (int j = 0; j < cellElements.size(); j++) {
                    registry.entries.add(new CellRegistry.CellEntry((Element) cellElements.get(j), template));
                }
            }
        }

        SheetTemplater renderer = this.renderer;
        renderer.sourceParts.addAll(JavaConverters$.MODULE$.asJavaCollectionConverter(sheets).asJavaCollection());
        // Pivot tables and caches are registered first; PivotSheetCollector then runs over each
        // sheet with the same index, and SheetPartLinker and ChartLinker attach tables, comments,
        // filtered parts and charts to the renderer.
        PivotIndex pivots = renderer.pivots;
        PivotIndex.register(pivots.tables, pivotTables);
        PivotIndex.register(pivots.caches, pivotCaches);
        sheets.foreach(new PivotSheetCollector(pivots));
        sheets.foreach(new SheetPartLinker(renderer, tables, comments, filteredParts));
        charts.foreach(new ChartLinker(renderer));

        Workbook state = context.state;

        // Maps a sheet to its position in the workbook by looking up its part name, replacing any
        // index stored earlier in sheetIndexes.
        final class SheetIndexAssigner extends AbstractFunction1<DocumentSource, Object> implements Serializable {
            private final Workbook workbook;

            @Override
            public final Object apply(Object v1) {
                DocumentSource sheet = (DocumentSource) v1;
                return BoxesRunTime.boxToInteger(BoxesRunTime.unboxToInt(context.sheetIndexes.put(sheet,
                        BoxesRunTime.boxToInteger(workbook.sheetIndexOf(workbook.sheetFor(sheet.partName))))));
            }

            SheetIndexAssigner(Workbook workbook) {
                this.workbook = workbook;
            }
        }
        // Runs over templates, which holds every sheet loaded so far, so each load recomputes the
        // indexes of all sheets and not only this batch's.
        ListOps.forEachItem(SeqUtil.asArrayList(templates), new SheetIndexAssigner(state));

        // seenNames is shared, so the KeepWriter pass sees whatever ElementAdder stored in it
        // across every sheet of this batch.
        HashSet<String> seenNames = new HashSet<>();
        sheets.foreach(new ElementAdder(this, flag, state, seenNames));
        sheets.foreach(new KeepWriter(state, seenNames));
    }

    /**
     * Scans elements of one sheet for tags and returns the sum of what collectTags reported. Plain
     * cell text is scanned directly, hyperlinks are resolved to their cell and relationship
     * target, formulas become PivotChart candidates, and trackedRefs are scanned last with
     * fragmentVisitor. Every scan context field is overwritten first, so the visitors build cells
     * for this sheet.
     */
    public final int resolveNodes(
            ArrayList<Element> elements,
            DocumentSource source,
            Option<HashSet<String>> allowedTags,
            Function1<String, Option<SheetTable>> lookup,
            Function1<String, TemplateField[]> linkLookup,
            Option<String[]> names,
            boolean includeFormulas,
            Option<CellRange2> startPosition,
            boolean checkRefCells,
            ArrayList<RefTracker.TrackedRef> trackedRefs) {
        // Lazy holder for the set of other sheets a formula references; getBindingSet creates it
        // on first use and it is reused for every formula in this call.
        ObjectRef sheetsRef = new ObjectRef(null);
        VolatileByteRef sheetsInit = new VolatileByteRef((byte) 0);

        partIndex = BoxesRunTime.unboxToInt(context.sheetIndexes.get(source));
        this.currentTemplate = source;
        this.names = names;
        this.lookup = lookup;
        this.linkLookup = linkLookup;
        this.startPosition = startPosition;
        this.allowedTags = allowedTags;

        Workbook state = context.state;
        // Pivot entry list for this sheet; valid formulas are appended to it.
        ArrayList pivotTables = state.getPivotTables(source);

        // Row cursor for hyperlink lookups: it starts from sheetData's first row on the first
        // hyperlink, and each row found replaces it for the next hyperlink.
        Element rowCursor = null;
        int i = 0;
        int count = 0;
        while (i < elements.size()) {
            Element node = elements.get(i);
            i++;
            String nodeName = node.getNodeName();
            // Value elements that are not ref cells pass straight through, as do children of
            // header/footer elements and hyperlinks; formulas pass only with includeFormulas set;
            // everything else is skipped. Example: a value element for which isRefCell is true,
            // outside a header/footer, is skipped even with includeFormulas.
            accepted: {
                if (nodeName == null || !nodeName.equals(XmlNames.INSTANCE.valueTag) || renderer.isRefCell(source, node, checkRefCells)) {
                    if (node.getParentNode() != null) {
                        String parentName = node.getParentNode().getNodeName();
                        if (parentName != null && parentName.equals(XmlNames.INSTANCE.headerFooter)) {
                            break accepted;
                        }
                    }
                    String name = node.getNodeName();
                    if (name == null || !name.equals(XmlNames.INSTANCE.hyperlink)) {
                        if (!includeFormulas) {
                            continue;
                        }
                        String formulaName = node.getNodeName();
                        if (formulaName == null || !formulaName.equals(XmlNames.INSTANCE.formula)) {
                            continue;
                        }
                    }
                }
            }

            // Accepted elements that are neither formulas nor hyperlinks have their tags read from
            // the writer's view of the cell text and attach to the node itself.
            String name = node.getNodeName();
            if (name == null || !name.equals(XmlNames.INSTANCE.formula)) {
                String linkName = node.getNodeName();
                if (linkName == null || !linkName.equals(XmlNames.INSTANCE.hyperlink)) {
                    currentElement = node;
                    count += TagParser.instance.collectTags(TemplateCell.class, pattern, tagEntries, writer.getCellText(node), tagVisitor);
                    continue;
                }

                // Hyperlinks need both a cell reference and a relationship id; if either is empty
                // the link is ignored.
                String ref = node.getAttribute("ref");
                String relationshipId = node.getAttribute(DocxXmlUtils.instance.relationshipIdAttribute);
                if (ref.length() > 0 && relationshipId.length() > 0) {
                    CellRange2.IndexedCell position = CellRefs.instance.parseCell(ref);
                    if (ElementUtil.isNull(rowCursor)) {
                        // The hyperlink's grandparent is expected to hold sheetData; without it
                        // the cursor stays null and no cell is found.
                        Element sheetData = XmlElements.childByName(DocxXmlUtils.asNode(node.getParentNode().getParentNode()), XmlNames.INSTANCE.sheetData);
                        Element firstRow;
                        if (ElementUtil.isNotNull(sheetData)) {
                            firstRow = XmlElements.firstChild(DocxXmlUtils.asNode((Node) ElementUtil.get(sheetData)));
                        } else {
                            firstRow = null;
                        }
                        rowCursor = firstRow;
                    }
                    if (ElementUtil.isNotNull(rowCursor)) {
                        rowCursor = SheetRows.findRow(ElementUtil.get(rowCursor), position.row);
                    }
                    Element linkCell;
                    if (ElementUtil.isNotNull(rowCursor)) {
                        linkCell = SheetRows.findCell(ElementUtil.get(rowCursor), CellRefs.instance.columnLabel(position.column),
                                BoxesRunTime.boxToInteger(position.row).toString(), false);
                    } else {
                        linkCell = null;
                    }
                    Option target;
                    // Only links whose cell exists and whose relationship target is known are
                    // considered.
                    if (ElementUtil.isNotNull(linkCell) && (target = context.state.relationshipTarget(relationshipId, source)).isDefined()) {
                        // Targets are stored URL-encoded; decode brackets and braces so tags can be found.
                        String text = ((String) target.get()).replace("%5b", "[").replace("%5d", "]")
                                .replace("%7b", "{").replace("%7d", "}").replace("%5B", "[").replace("%5D", "]")
                                .replace("%7B", "{").replace("%7D", "}");
                        if (TagParser.containsTag(text, pattern)) {
                            // Setter for the NodeValue: it encodes the new target with the
                            // workbook's link options, stores it per sheet and relationship id in
                            // hyperlinkTargets, and rewrites the Target attribute when the
                            // relationship element is found.
                            final class TargetUpdater extends AbstractFunction1<String, BoxedUnit> implements Serializable {
                                private final DocumentSource sheet;
                                private final String relationshipId;

                                @Override
                                public final Object apply(Object v1) {
                                    String value = (String) v1;
                                    Workbook workbook = context.state;
                                    String encoded = DocxXmlUtils.instance.encodeTarget(value, workbook.linkOptions);
                                    HashMap map;
                                    // Creates the per-sheet map the first time a target is set for
                                    // this sheet.
                                    if ((map = workbook.hyperlinkTargets.get(sheet)) == null) {
                                        map = new HashMap<>();
                                        workbook.hyperlinkTargets.put(sheet, map);
                                    }
                                    map.put(relationshipId, encoded);
                                    Option relationship;
                                    if ((relationship = workbook.relationships.find(sheet, relationshipId)) instanceof Some) {
                                        ((Element) ((Some) relationship).x()).setAttribute("Target", encoded);
                                    }
                                    return BoxedUnit.UNIT;
                                }

                                TargetUpdater(DocumentSource sheet, String relationshipId) {
                                    this.sheet = sheet;
                                    this.relationshipId = relationshipId;
                                }
                            }
                            TargetUpdater setter = new TargetUpdater(source, relationshipId);
                            HyperlinkOwnerCheck ownerCheck = new HyperlinkOwnerCheck(linkCell, node);
                            CellTextGetter textGetter = new CellTextGetter(linkCell);
                            Function0 reader = CellTexts.instance.supplier(ElementUtil.get(linkCell), textGetter);
                            // The NodeValue wraps the cell and carries the decoded target as its
                            // text; making it currentElement means the tag visitor builds cells
                            // against the wrapper, not the raw hyperlink.
                            NodeValue value = new NodeValue<>(ElementUtil.get(linkCell), node.getNodeName(), text, setter, ownerCheck, node,
                                    reader);
                            // Added to parts so finish processes it.
                            parts.add(value);
                            currentElement = value;
                            count += TagParser.instance.collectTags(TemplateCell.class, pattern, tagEntries, text, tagVisitor);
                        }
                    }
                }
                continue;
            }

            // Resolves a sheet name to its part, falling back to SheetNameSupplier when the
            // workbook has no part of that name.
            final class SheetPartResolver extends AbstractFunction1<String, DocumentSource> implements Serializable {
                private final Workbook workbook;

                @Override
                public final Object apply(Object v1) {
                    String sheetName = (String) v1;
                    Option found = workbook.findSheetPart(sheetName);
                    Function0 fallback = new SheetNameSupplier(sheetName);
                    return (DocumentSource) (!found.isEmpty() ? found.get() : fallback.apply());
                }

                SheetPartResolver(Workbook workbook) {
                    this.workbook = workbook;
                }
            }
            // Reports whether a name is among the workbook's defined names.
            final class IdChecker extends AbstractFunction1<String, Object> implements Serializable {
                @Override
                public final Object apply(Object v1) {
                    String definedName = (String) v1;
                    return BoxesRunTime.boxToBoolean(context.state.definedNames.contains(definedName));
                }
            }
            PivotChart formula;
            // A formula counts only when PivotChart marks itself valid; an invalid one changes
            // nothing.
            if ((formula = new PivotChart(node, node.getTextContent(), new SheetPartResolver(state), new DefinedNameLookup(state), source,
                    new IdChecker())).valid) {
                pivotTables.add(formula);
                elementIndex.register(formula);
                // The set is cleared per formula, so each other sheet touched by this formula's
                // ranges gets the formula once, however many ranges point at it. Example: source A
                // with ranges on A, B and B adds it to B's list once.
                getBindingSet(sheetsRef, sheetsInit).clear();
                int k = 0;
                while (k < formula.ranges.length) {
                    CellRange2 range = formula.ranges[k];
                    k++;
                    if (range.sheet != source && getBindingSet(sheetsRef, sheetsInit).add(range.sheet)) {
                        state.getPivotTables(range.sheet).add(formula);
                    }
                }
            }
        }

        // Tracked fragments are scanned after all elements; currentSection is set before each
        // collectTags call so fragmentVisitor wraps the right fragment.
        int k = 0;
        while (k < trackedRefs.size()) {
            RefTracker.TrackedRef trackedRef = trackedRefs.get(k);
            k++;
            String text = trackedRef.text();
            if (TagParser.containsTag(text, pattern)) {
                currentSection = trackedRef;
                count += TagParser.instance.collectTags(TemplateCell.class, pattern, tagEntries, text, fragmentVisitor);
            }
        }
        return count;
    }

    /**
     * Tells whether a cell lies after currentPlaceholder in reading order: a later sheet comes
     * first, then a later row on the same sheet, then a later column on the same row. Example:
     * with the placeholder at row 5 column 2, cells at row 5 column 3 or row 6 column 1 are after;
     * row 5 column 2 and row 4 column 9 are not. Cells on earlier sheets are never after.
     */
    public final boolean isAfter(TemplateCell cell) {
        // Cells on the sheet being scanned use partIndex directly instead of a sheetIndexes
        // lookup.
        int index = cell.sheet == currentTemplate
                ? this.partIndex
                : BoxesRunTime.unboxToInt(context.sheetIndexes.get(cell.sheet));

        if (index > this.partIndex) {
            return true;
        }
        if (index == this.partIndex) {
            CellRange2.IndexedCell otherIndex = (CellRange2.IndexedCell) cell.infoSupplier.apply();
            CellRange2.IndexedCell currentIndex = (CellRange2.IndexedCell) currentPlaceholder.infoSupplier.apply();
            if (!(otherIndex.row <= currentIndex.row
                    && (otherIndex.row != currentIndex.row || otherIndex.column <= currentIndex.column))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final String[] tags() {
        // The array is rebuilt only when the key count changes; cachedCount starts at -1, so the
        // first call always builds it.
        if (cachedCount != tagEntries.size()) {
            tagCache = tagEntries.keySet().toArray(SeqUtil.instance.emptyStrings);
            cachedCount = tagCache.length;
        }

        return tagCache;
    }

    /**
     * Returns null when the tag has no stack.
     */
    public final NodeStack<TemplateCell> getEntries(String tag) {
        return tagEntries.get(tag);
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        // A missing tag gives an empty array; with all set the stack's collected keys are
        // returned, otherwise the name path of the first remaining cell, or an empty array once
        // the stack is drained.
        NodeStack<TemplateCell> nodeStack = tagEntries.get(tag);

        if (nodeStack == null) {
            return SeqUtil.instance.emptyStrings;
        }
        if (all) {
            return nodeStack.keys;
        }
        if (nodeStack.isEmpty()) {
            return SeqUtil.instance.emptyStrings;
        }
        return nodeStack.first().namePath;
    }

    @Override
    public final String[] getMetadata(String tag, int index) {
        // Negative or out-of-range indexes give null. Successive calls for one tag use the
        // remembered stack while the index fits; otherwise the map is read again and the
        // remembered tag and stack are replaced.
        if (index >= 0) {
            String previousTag = this.lastTag;
            if ((previousTag == null ? tag == null : previousTag.equals(tag)) && lastEntries != null && index < lastEntries.size()) {
                return lastEntries.get(index).namePath;
            }
            this.lastTag = tag;
            NodeStack<TemplateCell> nodeStack = tagEntries.get(tag);
            lastEntries = nodeStack;
            if (nodeStack != null && index < nodeStack.size()) {
                return nodeStack.get(index).namePath;
            }
        }
        return null;
    }

    /**
     * With no filters the value comes back unchanged.
     */
    private Object applyFilters(Object value) {
        for (int i = 0; i < this.filters.length; i++) {
            value = this.filters[i].apply(value);
        }

        return value;
    }

    @Override
    public final boolean replace(String tag, Object value) {
        // Takes and removes the first cell for the tag; false means no cell was left and nothing
        // was written.
        TemplateCell cell = TagParser.takeTag(tagEntries, tag, true);

        if (cell == null) {
            return false;
        } else {
            setValue(cell, applyFilters(value));
            return true;
        }
    }

    /**
     * Writes the value at the given stack position and returns where the next cell with the same
     * scope name now sits, relative to the stack head, or -1 when there is none.
     */
    @Override
    public final int replace(String tag, int index, Object value) {
        TemplateCell cell = TagParser.takeTagAt(tagEntries, tag, index);

        if (cell == null) {
            return -1;
        }

        setValue(cell, applyFilters(value));

        // Only cells in a named scope can have a next position; all others give -1.
        if (cell.inNamedScope) {
            NodeStack<TemplateCell> nodeStack = tagEntries.get(tag);

            if (nodeStack != null) {
                String currentName = cell.currentName;
                ArrayList<?> arrayList = nodeStack.indexByName.get(currentName);

                if (arrayList == null) {
                    return -1;
                } else {
                    // The next entry in the cell's name list is the candidate, so the last cell of
                    // a name gives -1.
                    int nameIndex = arrayList.indexOf(cell);

                    if (nameIndex != -1 && nameIndex != arrayList.size() - 1) {
                        StackEntry nextCell = (StackEntry) arrayList.get(nameIndex + 1);
                        int head = nodeStack.head;
                        boolean found = false;

                        // Walks the live part of the stack from head to tail. Example: head 2 with
                        // the next cell in items[5] stops at head 6, returning 6 - 1 - 2 = 3.
                        while (!found && head < nodeStack.tail) {
                            found = nextCell == nodeStack.items[head];
                            ++head;
                        }

                        return found ? head - 1 - nodeStack.head : -1;
                    } else {
                        return -1;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Picks the write by value type: null and None blank the cell, images are embedded, elements
     * replace the cell content, result sets, rectangular arrays and qualifying non-empty lists are
     * filled by the renderer, and anything else is written unchanged. A failed fill falls back to
     * the value's toString.
     */
    private void setValue(TemplateCell cell, Object value) {
        // Scala None is treated like null.
        boolean isNull = value == null ? true : value == None$.MODULE$;

        if (isNull) {
            cell.setValue("");

            Option rangeOption;
            // With the merge-nulls option the blank cell is merged with its left neighbour,
            // provided the cell's name yields a qualified range.
            if (cell.hasName("merge-nulls") && (rangeOption = CellRefs.instance.parseQualifiedRange(
                    new NameSupplier(cell),
                    cell.sheet,
                    cell.getRowReference()
            )).isDefined()) {
                String startColumn = ((CellRange2) rangeOption.get()).startColumn;
                boolean isColumnA = startColumn != null && startColumn.equals("A");

                // Column A has no left neighbour, so nothing is merged there.
                if (!isColumnA) {
                    CellRange2 prevRange = ((CellRange2) rangeOption.get()).shiftColumns(-1);
                    // Looks up existing merged ranges at the cell and one column to its left, in
                    // the cell's own document.
                    Option currentEntry = elementIndex.findCell(
                            (CellRange2) rangeOption.get(),
                            cell.element.getOwnerDocument()
                    );
                    Option prevEntry = elementIndex.findCell(
                            prevRange,
                            cell.element.getOwnerDocument()
                    );

                    Tuple2 tuple = new Tuple2(currentEntry, prevEntry);
                    None$ none = None$.MODULE$;
                    Object firstValue = tuple._1();
                    boolean firstIsNone = none == null ? firstValue == null : none.equals(firstValue);

                    // Only the neighbour is merged: its range is widened by grow(0, 1) and its ref
                    // attribute rewritten.
                    if (firstIsNone && tuple._2() instanceof Some) {
                        Some prevSome = (Some) tuple._2();
                        ((CellRegistry.CellEntry) prevSome.x()).reference.grow(0, 1);
                        ((CellRegistry.CellEntry) prevSome.x()).updateRefAttribute();
                        return;
                    }

                    // Only the cell itself is merged: its range moves one column left and is
                    // widened, so it starts at the neighbour.
                    if (tuple._1() instanceof Some) {
                        Some currentSome = (Some) tuple._1();
                        Object secondValue = tuple._2();
                        if (none == null ? secondValue == null : none.equals(secondValue)) {
                            ((CellRegistry.CellEntry) currentSome.x()).reference.moveColumns(-1);
                            ((CellRegistry.CellEntry) currentSome.x()).reference.grow(0, 1);
                            ((CellRegistry.CellEntry) currentSome.x()).updateRefAttribute();
                            return;
                        }
                    }

                    // Both merged: nothing changes.
                    if (!(none == null ? tuple._1() == null : none.equals(tuple._1()))) {
                        return;
                    }
                    if (!(none == null ? tuple._2() == null : none.equals(tuple._2()))) {
                        return;
                    }

                    // Neither merged: a new merged range starting at the neighbour is created,
                    // widened by grow(0, 1). Example: a null in column C with no merges gets a
                    // range starting at column B.
                    prevRange.grow(0, 1);
                    elementIndex.createCell(prevRange, cell.element.getOwnerDocument());
                }
            }
            return;
        }
        // AWT images are encoded to PNG; image streams are read as they are.
        if (value instanceof Image) {
            cell.insertImage(DocxXmlUtils.instance.encodePng((Image) value), context);
            return;
        }
        if (value instanceof ImageInputStream) {
            cell.insertImage(DocxXmlUtils.readImageInfo((ImageInputStream) value), context);
            return;
        }
        // A single element is wrapped in a one-element array so both cases share setCellValue.
        if (value instanceof Element) {
            writer.setCellValue(cell.element, new Element[]{(Element) value});
            return;
        }
        if (value instanceof Element[]) {
            writer.setCellValue(cell.element, (Element[]) value);
            return;
        }
        if (value instanceof ResultSet) {
            ResultSet resultSet = (ResultSet) value;
            final class ResultSetCellWriter extends AbstractFunction2<Element, Object, BoxedUnit> implements Serializable {
                @Override
                public final Object apply(Object v1, Object v2) {
                    Element element = (Element) v1;
                    XmlTemplater.this.writer.writeValue(element, v2);
                    return BoxedUnit.UNIT;
                }
            }
            // When the renderer cannot fill from the result set, its toString is written instead.
            if (!renderer.fillFromResultSet(new ResultSetCellWriter(), cell, resultSet)) {
                cell.setValue(resultSet.toString());
                return;
            }
        } else {
            // An empty outer array has no distinct lengths and also counts as rectangular.
            // Example: rows of lengths 3, 3, 3 fill a table; lengths 3 and 2 skip the table and,
            // being no list, are written unchanged.
            if (value instanceof Object[] && ScalaRunTime$.MODULE$.isArray(value, 2)) {
                Object[] rows = (Object[]) value;
                // Rows are written as a table only when all of them have the same length.
                if (((int[]) Predef$.MODULE$.intArrayOps((int[]) Predef$.MODULE$.refArrayOps(rows)
                        .map(new RowLength(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()))).distinct()).length < 2) {
                    final class RowsCellWriter extends AbstractFunction2<Element, Object, BoxedUnit> implements Serializable {
                        @Override
                        public final Object apply(Object v1, Object v2) {
                            Element element = (Element) v1;
                            XmlTemplater.this.writer.writeValue(element, v2);
                            return BoxedUnit.UNIT;
                        }
                    }
                    if (!renderer.fillFromRows(new RowsCellWriter(), cell, rows)) {
                        cell.setValue(rows.toString());
                        return;
                    }
                    return;
                }
            }
            List list;
            // Non-empty Java lists are filled only when NonListItem matches no element; an empty
            // list, or one with any such item, is written unchanged.
            if (value instanceof List && (list = (List) value).size() > 0) {
                if (!CollectionOps.anyMatches(SeqUtil.asCollection(list), new NonListItem())) {
                    final class JavaListCellWriter extends AbstractFunction2<Element, Object, BoxedUnit> implements Serializable {
                        @Override
                        public final Object apply(Object v1, Object v2) {
                            Element element = (Element) v1;
                            XmlTemplater.this.writer.writeValue(element, v2);
                            return BoxedUnit.UNIT;
                        }
                    }
                    if (!renderer.fillFromJavaList(new JavaListCellWriter(), cell, list)) {
                        cell.setValue(value.toString());
                        return;
                    }
                    return;
                }
            }
            scala.collection.immutable.List scalaList;
            // Scala lists follow the same rule, tested with NonSeqItem.
            if (value instanceof scala.collection.immutable.List && (scalaList = (scala.collection.immutable.List) value).nonEmpty()
                    && !scalaList.exists(new NonSeqItem())) {
                final class ListCellWriter extends AbstractFunction2<Element, Object, BoxedUnit> implements Serializable {
                    @Override
                    public final Object apply(Object v1, Object v2) {
                        Element element = (Element) v1;
                        XmlTemplater.this.writer.writeValue(element, v2);
                        return BoxedUnit.UNIT;
                    }
                }
                if (!renderer.fillFromList(new ListCellWriter(), cell, scalaList)) {
                    cell.setValue(value.toString());
                    return;
                }
            } else {
                cell.setValue(value);
            }
        }
    }

    /**
     * Extends list, the cells taken for resize, with related cells of the given tags, and reports
     * whether the added cells span a different row table. A ResizeBlocker match leaves the list
     * alone. When every cell is repeatable, later repeatable unnamed cells are added per tag up to
     * the first that is not; when none is, all cells sharing a scope name with the list are added.
     * A mix adds nothing.
     */
    private boolean collectTags(String[] tags, ArrayList<TemplateCell> list, int index) {
        if (ListOps.anyMatches(SeqUtil.asArrayList(list), new ResizeBlocker())) {
            return false;
        }
        boolean changed = false;
        int repeatable;
        if ((repeatable = ListOps.countMatching(SeqUtil.asArrayList(list), new RepeatableCheck())) == list.size()) {
            int i = 0;
            while (i < tags.length) {
                String tag = tags[i];
                i++;
                NodeStack<TemplateCell> nodeStack;
                if ((nodeStack = tagEntries.get(tag)) != null) {
                    int k = index + 1;
                    TemplateCell firstCell = nodeStack.get(index);
                    int size = nodeStack.size();
                    while (k < size) {
                        TemplateCell nextCell = nodeStack.get(k);
                        k++;
                        // The first named or non-repeatable cell ends the walk, because k is set
                        // to the size.
                        if (nextCell.cellState.repeatable && !nextCell.inNamedScope) {
                            boolean differs;
                            // Once a difference is seen, changed stays true for the rest of the
                            // walk. Row info differs when the Options differ or, both being
                            // defined, the row tables are different objects.
                            if (!changed) {
                                Option nextRowInfo = nextCell.cellState.rowInfo;
                                Option firstRowInfo = firstCell.cellState.rowInfo;
                                if ((nextRowInfo == null ? firstRowInfo == null : nextRowInfo.equals(firstRowInfo))
                                        && (!nextCell.cellState.rowInfo.isDefined()
                                        || nextCell.cellState.rowTable() == firstCell.cellState.rowTable())) {
                                    differs = false;
                                } else {
                                    differs = true;
                                }
                            } else {
                                differs = true;
                            }
                            changed = differs;
                            list.add(nextCell);
                            continue;
                        }
                        k = nodeStack.size();
                    }
                }
            }
        } else if (repeatable == 0) {
            HashSet<String> nameSet = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                TemplateCell cell;
                if ((cell = list.get(i)).inNamedScope) {
                    nameSet.add(cell.currentName);
                }
            }
            if (!nameSet.isEmpty()) {
                int i = 0;
                while (i < tags.length) {
                    String tag = tags[i];
                    i++;
                    NodeStack<TemplateCell> nodeStack;
                    if ((nodeStack = tagEntries.get(tag)) != null) {
                        // Positions up to index are skipped; every later cell whose scope name
                        // is in nameSet is added, in stack order.
                        int k = index + 1;
                        int size = nodeStack.size();
                        while (k < size) {
                            TemplateCell cell = nodeStack.get(k);
                            k++;
                            if (cell.inNamedScope && nameSet.contains(cell.currentName)) {
                                list.add(cell);
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Repeats the region holding the given tags count times, and count 0 removes it. Cells are
     * taken from the stacks, extended by collectTags and classed by header and repeat sets; then a
     * loop region, a cell region or whole sheets are copied. Returns whether any cell was taken.
     */
    @Override
    public final boolean resize(String[] tags, int count) {
        VolatileByteRef namesInit = new VolatileByteRef((byte) 0);
        // Interruption is checked on entry, and the InterruptedException leaves through
        // sneakyThrow without a throws clause.
        if (Thread.currentThread().isInterrupted()) {
            throw XmlTemplater.<RuntimeException>sneakyThrow(new InterruptedException("Current thread has been interrupted"));
        }
        ArrayList list;
        // takeTags gets its removal flag only for count 0, and collectTags then starts from index
        // -1 instead of 0.
        if ((list = TagParser.takeTags(tags, tagEntries, count == 0)).size() > 0) {
            ObjectRef namesRef = new ObjectRef(null);
            boolean changed = collectTags(tags, list, count == 0 ? -1 : 0);
            if (count > 1) {
                TagParser.checkResizeLimit(limit, list);
            }
            LinkedHashSet headerSet = ListOps.flatMapToSet(SeqUtil.asArrayList(list), new SetNameFn());
            LinkedHashSet repeatSet = ListOps.flatMapToSet(SeqUtil.asArrayList(list), new SetOtherFn());
            TemplateCell[] cells = (TemplateCell[]) ListOps.toTypedArray(SeqUtil.asArrayList(list), ClassTag$.MODULE$.apply(TemplateCell.class));
            boolean hasTemplate = Predef$.MODULE$.refArrayOps((Object[]) cells).exists(new FirstExistsFn());
            boolean hasLoop = Predef$.MODULE$.refArrayOps((Object[]) cells).exists(new SecondExistsFn());
            boolean createGroup;
            // A group name is made when no cell is a template and the cells span several headers
            // or repeat keys, differ in row table, or form a loop. The key is the prefix, then
            // "r:", then the next id, so the seventh id gives a key ending in r:7; every cell
            // enters it with its close tag's stack.
            if ((createGroup = !hasTemplate && (changed || headerSet.size() > 1 || repeatSet.size() > 1 || hasLoop)) && count > 0) {
                String groupKey = new scala.collection.mutable.StringBuilder().append((Object) NameConstants.instance.prefix)
                        .append((Object) "r:").append((Object) nextId()).toString();
                for (int i = 0; i < list.size(); i++) {
                    TemplateCell templateCell = (TemplateCell) list.get(i);
                    templateCell.enterName(groupKey, tagEntries.get(templateCell.tagInfo.closeTag));
                }
            }
            // With count 1 a grouped region only receives the new name; no branch below runs.
            boolean createNamedGroup = createGroup && count == 1;
            boolean indexedHead = headerSet.size() == 1;
            Tuple2[] scIdFx = (Tuple2[]) Predef$.MODULE$.refArrayOps((Object[]) cells)
                    .flatMap(new TupleFlatMapper(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Tuple2.class)));
            // Loop regions are built per header by RegionProcessor, and the resulting parts are
            // applied.
            if (!createNamedGroup && !hasTemplate && hasLoop) {
                ArrayList resizedParts = new ArrayList<>(headerSet.size());
                headerSet.foreach(new RegionProcessor(this, count, cells, indexedHead, scIdFx, resizedParts));
                applyResized(resizedParts, getCellNames(cells, namesRef, namesInit), count, createGroup);
            } else if (!createNamedGroup) {
                // When every cell yielded a tuple, CandidateBuilder builds the parts; applyResized
                // is skipped for count 1.
                if (!hasTemplate && scIdFx.length == cells.length) {
                    ArrayList resizedParts = new ArrayList<>(headerSet.size() + repeatSet.size());
                    headerSet.foreach(new CandidateBuilder(this, count, repeatSet, cells, indexedHead, scIdFx, resizedParts));
                    if (count != 1) {
                        applyResized(resizedParts, getCellNames(cells, namesRef, namesInit), count, createGroup);
                    }
                } else {
                    // Otherwise whole sheets are copied: the sheets in the index range set by the
                    // lowest and highest header sheet index are taken in index order,
                    // findPivotCaches is called with count - 1, and each field of the returned
                    // groups goes to the matching load argument, with flag true.
                    scala.collection.Iterable values = ((MapLike) JavaConverters$.MODULE$.mapAsScalaMapConverter(context.sheetIndexes)
                            .asScala()).filterKeys(new KeySetFilter(headerSet)).values();
                    int minIndex = BoxesRunTime.unboxToInt(values.min((Ordering) Ordering.Int$.MODULE$));
                    int maxIndex = BoxesRunTime.unboxToInt(values.max((Ordering) Ordering.Int$.MODULE$));
                    DocumentSource[] sources = (DocumentSource[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) ((TraversableOnce) ((TraversableLike) JavaConverters$.MODULE$.mapAsScalaMapConverter(context.sheetIndexes)
                            .asScala()).filter(new RangeFilter(minIndex, maxIndex))).toArray(ClassTag$.MODULE$.apply(Tuple2.class)))
                            .sortBy(new SortByIndex(), (Ordering) Ordering.Int$.MODULE$))
                            .map(new EntryToSource(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(DocumentSource.class)));
                    final class RowKeyCollector extends AbstractFunction1<DocumentSource, ArrayList<String>> implements Serializable {
                        @Override
                        public final Object apply(Object v1) {
                            DocumentSource source = (DocumentSource) v1;
                            return XmlTemplater.this.renderer.partKeys(source);
                        }
                    }
                    Seq groups = context.findPivotCaches(count - 1, sources, new RowKeyCollector());
                    load((scala.collection.Iterable) groups.map(new FirstFieldGetter(), Seq$.MODULE$.canBuildFrom()),
                            (scala.collection.Iterable) ((TraversableLike) groups.flatten(new ItemsExtractor()))
                                    .map(new SourceItemExtractor(), Seq$.MODULE$.canBuildFrom()),
                            (scala.collection.Iterable) groups.flatten(new SecondListExtractor()),
                            (scala.collection.Iterable) groups.flatten(new ThirdListExtractor()),
                            (scala.collection.Iterable) groups.flatten(new FirstSetExtractor()),
                            (scala.collection.Iterable) groups.flatten(new ExtraSetExtractor()),
                            (scala.collection.Iterable) groups.flatten(new FourthSetExtractor()), true);
                }
            }
        }
        // True when at least one cell was taken for the tags.
        return list.size() > 0;
    }

    /**
     * Computes the range a region covers, starting from the option's range when given, else
     * cellRange. Fields of the cells that partly overlap start are appended to fields once each.
     * With no option the result is the union of start, those field columns whose name count is
     * below nameLimit, each distinct row table's range and the pending refs inside start; with an
     * option, start itself is returned. cells must not be empty, since its head is read.
     */
    public final CellRange2 resolvePosition(TemplateCell[] cells, CellRange2 cellRange, int nameLimit, Option<CellRange2> option, ArrayList<TemplateField> fields) {
        CellRange2 start = option.isDefined() ? ((CellRange2) option.get()).shiftRows(0) : cellRange;

        bindingsSeen.clear();
        linksSeen.clear();
        positions.clear();
        positions.add(start);

        for (TemplateCell cell : cells) {
            TemplateField[] fieldArray = cell.cellState.fields;

            for (TemplateField field : fieldArray) {
                // When an option is given, fields whose column equals it are skipped.
                if (!option.isEmpty()) {
                    CellRange2 column = field.column;
                    Object selected = option.get();

                    if (column == null) {
                        if (selected == null) {
                            continue;
                        }
                    } else if (column.equals(selected)) {
                        continue;
                    }
                }

                // Only partial overlaps count: a field column that contains start or lies inside
                // it is ignored, and linksSeen keeps a field shared by several cells from being
                // added twice.
                if (field.column.overlaps(start) && !field.column.isWithin(start) && !start.isWithin(field.column) && linksSeen.add(field)) {
                    fields.add(field);

                    if (field.names.size() < nameLimit) {
                        positions.add(field.column);
                    }
                }
            }

            if (cell.cellState.rowInfo.isDefined() && bindingsSeen.add((SheetTable) cell.cellState.rowInfo.get())) {
                positions.add(((SheetTable) cell.cellState.rowInfo.get()).rowRange);
            }
        }

        // Pending refs are searched only in the document of the first cell.
        Element srcElement = ((TemplateCell) Predef$.MODULE$.refArrayOps((Object[]) cells).head()).cellState.element();

        if (ElementUtil.isNotNull(srcElement)) {
            CellRegistry pendingRefs = renderer.pendingRefs;
            ArrayList entries = pendingRefs.findCellsByRange(start, ElementUtil.get(srcElement).getOwnerDocument());

            for (int j = 0; j < entries.size(); j++) {
                positions.add(((CellRegistry.CellEntry) entries.get(j)).reference);
            }
        }

        // positions always holds start at this point, so the union covers at least start.
        if (option.isEmpty() && !positions.isEmpty()) {
            return CellRefs.instance.unionOf(positions);
        }
        return start;
    }

    /**
     * Applies built region parts. For count 0 the tag stacks are pruned against the parts;
     * otherwise every non-empty block of the first part gets relationship keys and
     * ResultIndexMapper maps every part for that block.
     */
    private void applyResized(
            ArrayList<ResizedPart> resizedParts,
            Option<HashSet<String>> option,
            int count,
            boolean grouped) {
        if (count == 0) {
            HashSet<String> set = new HashSet<>();
            HashSet<String> set2 = new HashSet<>();
            // NameSplitter fills the two sets from the parts; KeepNodeFilter tests each cell
            // against them, and NodeApplier runs on every cell it keeps.
            ListOps.forEachItem(SeqUtil.asArrayList(resizedParts), new NameSplitter(set, set2));

            java.util.Iterator<String> iterator = tagEntries.keySet().iterator();
            while (iterator.hasNext()) {
                String tag = iterator.next();
                NodeStack<TemplateCell> nodeStack = tagEntries.get(tag);
                Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) nodeStack.toArray())
                        .filter(new KeepNodeFilter(set, set2))).foreach(new NodeApplier(nodeStack));

                // Emptied stacks are removed through the iterator, so the key iteration continues
                // while the map shrinks.
                if (nodeStack.isEmpty()) {
                    iterator.remove();
                }
            }
        } else {
            // Block positions come from the first part; every part is mapped for each block index
            // through the shared IntRef.
            SheetTemplater.RenderedBlock[] blocks = resizedParts.get(0).segments;
            IntRef index = new IntRef(0);

            while (index.elem < blocks.length) {
                ArrayList rowElements;
                if (!(rowElements = blocks[index.elem].rowElements).isEmpty()) {
                    // The key seed is the absolute hash code of the block's first row element as
                    // decimal text; blocks with no rows get no keys.
                    String hashStr = BoxesRunTime.boxToInteger(package$.MODULE$.abs(rowElements.get(0).hashCode())).toString();
                    Option relKeys = DocxXmlUtils.relationshipKeys(new Some(hashStr), index.elem, grouped);
                    ListOps.forEachItem(SeqUtil.asArrayList(resizedParts), new ResultIndexMapper(this, option, index, relKeys));
                }

                index.elem++;
            }
        }
    }

    /**
     * Creates count copies of this templater over the sheets ordered by index, with
     * findPivotCaches supplying the parts each CloneFactory call receives. Clones are kept in
     * children so finish reaches them; count 0 gives an empty array.
     */
    @Override
    public final ITemplater[] clone(int count) {
        DocumentSource[] sources;
        int sheetCount = (sources = (DocumentSource[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) ((TraversableOnce) JavaConverters$.MODULE$.mapAsScalaMapConverter(context.sheetIndexes)
                .asScala()).toArray(ClassTag$.MODULE$.apply(Tuple2.class)))
                .sortBy(new SheetIndexKey(), (Ordering) Ordering.Int$.MODULE$))
                .map(new EntrySourceMapper(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(DocumentSource.class)))).length;
        final class CloneKeyCollector extends AbstractFunction1<DocumentSource, ArrayList<String>> implements Serializable {
            @Override
            public final Object apply(Object v1) {
                DocumentSource source = (DocumentSource) v1;
                return XmlTemplater.this.renderer.partKeys(source);
            }
        }
        Seq clonedParts = context.findPivotCaches(count, sources, new CloneKeyCollector());
        IndexedSeq clones = (IndexedSeq) RichInt$.MODULE$.until$extension0(0, count)
                .map(new CloneFactory(this, sheetCount, clonedParts), IndexedSeq$.MODULE$.canBuildFrom());
        ListOps.addAll(SeqUtil.asArrayList(children), (scala.collection.IndexedSeq) clones);
        return (ITemplater[]) clones.toArray(ClassTag$.MODULE$.apply(ITemplater.class));
    }

    /**
     * Completes pending work in a fixed order: children, observed parts, leftover "equals" tags,
     * pivot flags and charts, dirty trackers, then dependency counters.
     */
    public final void finish() {
        ListOps.forEachItem(SeqUtil.asArrayList(children), new ChildFinisher());
        ListOps.forEachItem(SeqUtil.asArrayList(parts), new PartsFinisher());

        // Each takeTag removes the cell it returns, so the loop ends once no "equals" tag is left;
        // each such cell gets its original value written back.
        TemplateCell cell = TagParser.takeTag(tagEntries, "equals", true);

        while (cell != null) {
            writer.writeValue(cell.element, cell.originalValue);
            cell = TagParser.takeTag(tagEntries, "equals", true);
        }

        context.state.clearPivotFlags();
        Workbook state = context.state;
        CollectionOps.forEachItem(SeqUtil.asCollection(state.charts.values()), new ChartClearer());

        SheetTemplater renderer = this.renderer;
        // Only trackers marked dirty have their entries committed.
        for (RefTracker tracker : renderer.templateMap.values()) {
            if (tracker.dirty) {
                for (int j = 0; j < tracker.entries.size(); j++) {
                    tracker.entries.get(j).commit();
                }
            }
        }

        for (int i = 0; i < renderer.dependencies.size(); i++) {
            TemplateParser parser = renderer.dependencies.get(i);
            int j = 0;

            while (j < parser.entries.length()) {
                TemplateParser.Placeholder placeholder = (TemplateParser.Placeholder) parser.entries.apply(j);
                j++;
                // Each placeholder's element text becomes its text followed by the current count,
                // so text "Sheet" with count 3 gives "Sheet3".
                placeholder.element.setTextContent(new scala.collection.mutable.StringBuilder().append((Object) placeholder.text)
                        .append((Object) placeholder.value.getCount()).toString());
            }
        }
    }

    /**
     * Runs finish, stamps the writer's part root with count and uniqueCount, both set to
     * entryCount, then saves through the context.
     */
    public final OutputStream openOutput() {
        finish();

        CellWriter writer = this.writer;
        Option docOpt = writer.part;
        // The stamping is skipped when the writer has no part.
        if (!docOpt.isEmpty()) {
            Element documentElement = ((DocumentSource) docOpt.get()).getDocument().getDocumentElement();
            documentElement.setAttribute("count", BoxesRunTime.boxToInteger(writer.entryCount).toString());
            documentElement.setAttribute("uniqueCount", BoxesRunTime.boxToInteger(writer.entryCount).toString());
        }

        return context.save();
    }

    // Lazily creates the set of other sheets referenced by a formula.
    private final HashSet getOrCreateBindingSet(ObjectRef bindingsRef, VolatileByteRef bindingsInit) {
        // Bit 0 of the flag marks the set as created; the check is repeated under the lock so only
        // one set is ever made.
        synchronized (this) {
            if ((byte) (bindingsInit.elem & 1) == 0) {
                bindingsRef.elem = new HashSet<>();
                bindingsInit.elem = (byte) (bindingsInit.elem | 1);
            }
        }

        return (HashSet) bindingsRef.elem;
    }

    /**
     * Fast path that returns the existing set without locking once bit 0 is set.
     */
    private final HashSet getBindingSet(ObjectRef bindingsRef, VolatileByteRef bindingsInit) {
        if ((byte) (bindingsInit.elem & 1) == 0) {
            return getOrCreateBindingSet(bindingsRef, bindingsInit);
        }
        return (HashSet) bindingsRef.elem;
    }

    /**
     * Builds at most once per resize call an Option holding the set SeenCollector fills from the
     * cells; whichever branch of resize reaches applyResized uses the same set.
     */
    private final Some getOrCreateCellNames(TemplateCell[] cells, ObjectRef namesRef, VolatileByteRef namesInit) {
        synchronized (this) {
            if ((byte) (namesInit.elem & 1) == 0) {
                HashSet set = new HashSet<>(cells.length);
                Predef$.MODULE$.refArrayOps((Object[]) cells).foreach(new SeenCollector(set));
                namesRef.elem = new Some(set);
                namesInit.elem = (byte) (namesInit.elem | 1);
            }
        }

        return (Some) namesRef.elem;
    }

    private final Some getCellNames(TemplateCell[] cells, ObjectRef namesRef, VolatileByteRef namesInit) {
        if ((byte) (namesInit.elem & 1) == 0) {
            return getOrCreateCellNames(cells, namesRef, namesInit);
        }
        return (Some) namesRef.elem;
    }

    /**
     * Converts a column index to its letter label through CellRefs.
     */
    public static String formatIndex(int index) {
        CellRefs refs = CellRefs.instance;
        return refs.columnLabel(index);
    }

    /**
     * Stores the configuration, creates the per-instance collections and both visitors, then loads
     * the given parts and lets every stack collect its keys. The collections and visitors are
     * created before load because the scan load starts reads them.
     */
    public XmlTemplater(
            WorkbookTemplater context,
            Function1<Object, Object>[] filters,
            Regex pattern,
            int limit,
            boolean strictMode,
            CellWriter writer,
            scala.collection.Iterable<DocumentSource> sheets,
            scala.collection.Iterable<DocumentSource> tables,
            scala.collection.Iterable<DocumentSource> comments,
            scala.collection.Iterable<DocumentSource> filteredParts,
            scala.collection.Iterable<DocumentSource> charts,
            scala.collection.Iterable<DocumentSource> pivotTables,
            scala.collection.Iterable<DocumentSource> pivotCaches) {
        this.context = context;
        this.filters = filters;
        this.pattern = pattern;
        this.limit = limit;
        this.strictMode = strictMode;
        this.writer = writer;

        tagEntries = new LinkedHashMap<>();
        templates = new ArrayList<>();
        elementIndex = new CellRegistry();
        renderer = new SheetTemplater(context.workbook, context.state, elementIndex);
        children = new ArrayList<>();
        parts = new ArrayList<>();
        counter = 0;

        // Builds a TemplateCell for each tag found in currentElement from the current scan
        // context. A cell whose row info points at a table with a header row is rejected, and the
        // return value reports whether it was accepted.
        tagVisitor = new TagMatcher<TemplateCell>() {
            @Override
            public final boolean onTag(TagInfo tagInfo, NodeStack<TemplateCell> entries) {
                TemplateCell cell = new TemplateCell(
                        tagInfo,
                        XmlTemplater.this.currentElement,
                        XmlTemplater.this.currentTemplate,
                        XmlTemplater.this.writer,
                        XmlTemplater.this.names,
                        XmlTemplater.this.lookup,
                        XmlTemplater.this.linkLookup,
                        XmlTemplater.this.startPosition
                );

                boolean accepted = cell.cellState.rowInfo.isEmpty() || !((SheetTable) cell.cellState.rowInfo.get()).hasHeaderRow;

                if (accepted) {
                    XmlTemplater.this.currentPlaceholder = cell;
                    // Accepted cells become currentPlaceholder, are pushed with a ValidityCheck,
                    // and are indexed by scope name when they have one.
                    entries.add(cell, new ValidityCheck(this));

                    if (cell.inNamedScope) {
                        entries.addNamed(cell.currentName, cell);
                    }

                    // A tag missing from allowedTags joins the scope of the stack's first cell;
                    // that cell is first named after its last key, or after the prefix, "s:" and a
                    // fresh id when it has no keys.
                    if (XmlTemplater.this.allowedTags.isDefined() && !((HashSet) XmlTemplater.this.allowedTags.get()).contains(tagInfo.closeTag)) {
                        TemplateCell first = entries.first();

                        if (!first.inNamedScope) {
                            first.enterName(first.cellState.keys.length == 0
                                    ? new scala.collection.mutable.StringBuilder().append((Object) NameConstants.instance.prefix)
                                    .append((Object) "s:").append((Object) XmlTemplater.this.nextId()).toString()
                                    : first.cellState.keys[first.cellState.keys.length - 1], entries);
                        }

                        cell.enterName(first.currentName, entries);
                    }
                }
                return accepted;
            }
        };

        // Same acceptance rules as tagVisitor, but the cell attaches to a NodeValue wrapping
        // currentSection's cell with the tag's open text; that wrapper is also added to parts, and
        // the cell is pushed with a Runner instead of a ValidityCheck.
        fragmentVisitor = new TagMatcher<TemplateCell>() {
            @Override
            public final boolean onTag(TagInfo tagInfo, NodeStack<TemplateCell> entries) {
                RefTracker.TrackedRef section = XmlTemplater.this.currentSection;
                NodeValue observed = new NodeValue<>(
                        section.cellElement,
                        XmlNames.INSTANCE.textTag,
                        tagInfo.openTag,
                        new ElementSetter(tagInfo, section),
                        new OwnerCheckFunction(section),
                        section,
                        new TrackedRefReader(section)
                );

                XmlTemplater.this.parts.add(observed);

                TemplateCell cell = new TemplateCell(
                        tagInfo,
                        observed,
                        XmlTemplater.this.currentTemplate,
                        XmlTemplater.this.writer,
                        XmlTemplater.this.names,
                        XmlTemplater.this.lookup,
                        XmlTemplater.this.linkLookup,
                        XmlTemplater.this.startPosition
                );

                boolean accepted = cell.cellState.rowInfo.isEmpty() || !((SheetTable) cell.cellState.rowInfo.get()).hasHeaderRow;

                if (accepted) {
                    XmlTemplater.this.currentPlaceholder = cell;
                    entries.add(cell, new Runner(this));

                    if (cell.inNamedScope) {
                        entries.addNamed(cell.currentName, cell);
                    }

                    if (XmlTemplater.this.allowedTags.isDefined() && !((HashSet) XmlTemplater.this.allowedTags.get()).contains(tagInfo.closeTag)) {
                        TemplateCell first = entries.first();

                        if (!first.inNamedScope) {
                            first.enterName(first.cellState.keys.length == 0
                                    ? new scala.collection.mutable.StringBuilder().append((Object) NameConstants.instance.prefix)
                                    .append((Object) "s:").append((Object) XmlTemplater.this.nextId()).toString()
                                    : first.cellState.keys[first.cellState.keys.length - 1], entries);
                        }

                        cell.enterName(first.currentName, entries);
                    }
                }
                return accepted;
            }
        };

        // load runs before the defaults below are assigned, so whatever scanning left in
        // partIndex, names, startPosition and allowedTags is reset afterwards.
        load(sheets, tables, comments, filteredParts, charts, pivotTables, pivotCaches, false);
        flushAll();
        partIndex = 0;

        names = (Option) None$.MODULE$;
        startPosition = (Option) None$.MODULE$;
        allowedTags = (Option) None$.MODULE$;
        // -1 never equals a key count, so the first tags() call builds the cache.
        cachedCount = -1;
        tagCache = SeqUtil.instance.emptyStrings;
        lastTag = "";
        bindingsSeen = new HashSet<>();
        linksSeen = new HashSet<>();
        positions = new ArrayList<>();
    }

    /**
     * Derives every part list from the workbook context: documents as sheets, relation types for
     * tables, comments, charts, pivot tables and pivot cache definitions, and SheetFilter over the
     * workbook parts; strict mode is on.
     */
    private XmlTemplater(
            WorkbookTemplater context,
            Function1<Object, Object>[] filters,
            Regex pattern,
            int limit) {
        this(context, filters, pattern, limit, true,
                new CellWriter(new ContextSupplier(context)),
                context.documents,
                context.getRelationType(ContentTypes.INSTANCE.tableType),
                context.getRelationType(ContentTypes.INSTANCE.commentsType),
                (scala.collection.Iterable) context.workbook.parts.filter(new SheetFilter()),
                context.getRelationType(ContentTypes.INSTANCE.chartType),
                context.getRelationType(ContentTypes.INSTANCE.pivotTableType),
                context.getRelationType(ContentTypes.INSTANCE.pivotCacheDefinitionType));
    }

    /**
     * The stream, output factory and pattern are handed to a new WorkbookTemplater, which the
     * other constructor then reads all parts from.
     */
    public XmlTemplater(
            InputStream sourceStream,
            Function0<OutputStream> outputFactory,
            Function1<Object, Object>[] filters,
            Regex pattern,
            int limit) {
        this(new WorkbookTemplater(sourceStream, outputFactory, pattern), filters, pattern, limit);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Pairs a sheet with its rendered blocks as a two-element Scala product.
     */
    public static final class ResizedPart implements Product, Serializable {
        final DocumentSource template;
        final SheetTemplater.RenderedBlock[] segments;

        public ResizedPart(DocumentSource template, SheetTemplater.RenderedBlock[] segments) {
            this.template = template;
            this.segments = segments;
            Product$class.$init$(this);
        }

        @Override
        public final int productArity() {
            return 2;
        }

        @Override
        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return template;
                case 1:
                    return segments;
                default:
                    // Only positions 0 and 1 exist.
                    throw new IndexOutOfBoundsException(String.valueOf(n));
            }
        }

        @Override
        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public final String productPrefix() {
            return "ResizedPart";
        }

        @Override
        public final boolean canEqual(Object that) {
            return that instanceof ResizedPart;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ResizedPart)) return false;
            ResizedPart that = (ResizedPart) obj;
            // The template is compared with equals but the segments array only by identity, so two
            // parts holding equal yet distinct arrays are unequal.
            return (this.template == null ? that.template == null : this.template.equals(that.template))
                    && (this.segments == that.segments);
        }
    }
}
