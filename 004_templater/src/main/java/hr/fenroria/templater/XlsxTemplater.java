/*
 * Fills templated .xlsx workbooks. It scans sheet parts for tags, records each occurrence as a
 * TemplateCell in tagMap, and lets callers replace, resize and clone those tags before the package
 * is written. The constructor binds all parts through bindParts, which hands sheets, tables,
 * validations, drawings, comments, charts and pivot caches to the SheetTemplater renderer and
 * records part order; the tag lists are then finished. updateSections scans one part's elements
 * for tags, hyperlink targets and formulas, after storing its parameters in the current* fields.
 * replace writes values through setValue, resize extends tags by rows or cloned parts, and
 * getOutputStream runs commitEdits before saving through the context.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XlsxTemplater implements ITemplater {
    /**
     * Shared package state: the part order map, pivot registry, shared strings, part cloning and
     * the final save.
     */
    public final TemplateContext context;
    /**
     * Applied in array order to every value that replace writes.
     */
    public final Transformer2<Object, Object>[] processors;
    public final TemplateOptions options;
    public final int mode;
    public final boolean keepEmpty;
    public final SheetWriter writer;
    /**
     * Maps each tag name to its occurrences. It is a LinkedHashMap, so tags() lists names in
     * first-insertion order.
     */
    public final LinkedHashMap<String, TagList<TemplateCell>> tagMap;

    /**
     * Every sheet part bound so far, including parts added later by resize. The order recorder in
     * bindParts walks all of them on each call.
     */
    private final ArrayList<DocumentSource> parts;
    /**
     * Holds entries for the children of indexed elements in each sheet, found by range and
     * document. It is shared with the renderer, attached to formulas in updateSections, and grown
     * or extended by setValue's merge-nulls handling.
     */
    private final NodeIndex nodeIndex;
    final SheetTemplater renderer;

    /**
     * Templaters returned by clone; commitEdits visits them before applying this templater's own
     * edits.
     */
    private final ArrayList<XlsxTemplater> clones;
    /**
     * Hyperlink bindings created by updateSections; each one is processed in commitEdits.
     */
    final ArrayList<ElementWrapper> bindings;
    private int counter;

    /**
     * Resolver used when registering tags found in cell text and hyperlink targets. altResolver
     * handles tags found in named formulas.
     */
    final TagResolver tagResolver;

    private final TagResolver altResolver;

    /**
     * Scan state for the part being processed: updateSections sets these fields at its start, and
     * isPreferred compares against currentPart and currentIndex.
     */
    int currentIndex;
    DocumentSource currentPart;
    Optional<String[]> lastTags;
    Transformer2<String, Optional<ContentTypes>> refMap;
    Optional<CellRange> scope;

    TemplateCell currentTag;
    Element currentElement;
    NamedNode.RefCell currentAttr;
    Optional<HashSet<String>> names2;
    Transformer2<String, CacheRefBuilder[]> groupMap;

    /**
     * Per-instance running number returned as decimal text: the first call yields "1" and the next
     * "2". resize uses it to make mirror id prefixes distinct.
     */
    public final String nextId() {
        counter++;
        return Integer.valueOf(counter).toString();
    }

    /**
     * Calls finish on every tag list; the constructor runs it once, after bindParts has bound all
     * parts.
     */
    private void finishTags() {
        for (TagList<TemplateCell> accessor : tagMap.values()) {
            accessor.finish();
        }
    }

    /**
     * Registers a batch of parts: the template's parts from the constructor, or the part copies
     * made by resize, in which case clone is true. Order matters here. parts and the node index
     * are filled first; the renderer then receives the sheets, watchers, tables, validations,
     * drawings and comments; part order is recorded before the two per-sheet passes that read the
     * pivot registry.
     */
    private void bindParts(ElementStream<DocumentSource> sheets, ElementStream<DocumentSource> tables, ElementStream<DocumentSource> validations, ElementStream<DocumentSource> drawings, ElementStream<DocumentSource> comments, ElementStream<DocumentSource> charts, ElementStream<DocumentSource> pivotCaches, boolean clone) {
        this.parts.addAll(Converters.decorate(sheets).convert());

        // Every child element of every indexed element in each sheet becomes a NodeIndex entry
        // tied to that sheet.
        StreamIterator iterator = sheets.iterator();
        while (iterator.hasNext()) {
            DocumentSource part = (DocumentSource) iterator.next();
            ArrayList indexed = DomUtil.MODULE$.elementsByName(part.root(), XmlNames.MODULE$.indexedTag);
            for (int i = 0; i < indexed.size(); i++) {
                ArrayList contents = XmlNodes.childElements(DomUtil.wrap((Node) indexed.get(i)));
                for (int j = 0; j < contents.size(); j++) {
                    nodeIndex.entries.add(new NodeIndex.Entry((Element) contents.get(j), part));
                }
            }
        }

        renderer.sheets.addAll(Converters.decorate(sheets).convert());
        RangeWatchers watchers = renderer.rangeWatchers;
        // Chart parts go to the primary watcher list and pivot cache parts to the secondary list
        // before the sheets are offered to the watchers.
        RangeWatchers.addAll(watchers.primary, charts);
        RangeWatchers.addAll(watchers.secondary, pivotCaches);
        sheets.foreach(new RangeWatchers$1(watchers));
        sheets.foreach(new SheetTemplater$41(renderer, tables, validations, drawings));
        comments.foreach(new SheetTemplater$42(renderer));

        PivotRegistry pivotRegistry = context.pivotRegistry;

        // Records the order of every part in the context
        final class PartOrderRecorder extends BaseFunction1 implements SerializableTag {
            private final PivotRegistry registry;

            @Override
            public final Object apply(Object value) {
                DocumentSource part = (DocumentSource) value;
                return Boxes.toInt(XlsxTemplater.this.context.partSourceMap.put(part, registry.orderOf(registry.lookup(part.path))));
            }

            PartOrderRecorder(PivotRegistry registry) {
                this.registry = registry;
            }
        }

        // Covers every part in parts, not only those of this batch, so earlier parts are
        // re-recorded whenever new parts are bound.
        CollectionOps.foreach(Names.wrap(this.parts), new PartOrderRecorder(pivotRegistry));
        // The same set is passed to both sheet passes, so the second pass sees whatever the first
        // one collected.
        HashSet set = new HashSet<>();
        sheets.foreach(new XlsxTemplater$41(this, clone, pivotRegistry, set));
        sheets.foreach(new XlsxTemplater$42(pivotRegistry, set));
    }

    /**
     * Scans one part's candidate elements and returns how many tag registrations were made. Value
     * elements, children of the text container, hyperlinks and, with remapRefs, formulas are
     * considered. Values and text are registered from the writer's text, and hyperlinks from their
     * decoded relationship targets. Formulas are parsed into FormulaReferences and recorded as
     * dependents of this part and of every other part they reference. Finally, named formulas in
     * handles that contain tags are registered through altResolver.
     */
    public final int updateSections(ArrayList<Element> endTags, DocumentSource source, Optional<HashSet<String>> refs, Transformer2<String, Optional<ContentTypes>> map, Transformer2<String, CacheRefBuilder[]> refGroups, Optional<String[]> names, boolean remapRefs, Optional<CellRange> scope, boolean cacheFormulas, ArrayList<NamedNode.RefCell> handles) {
        // Lazily created set of the other parts already linked to the current formula;
        // getStringSet creates it on first use, and it is cleared for each formula.
        ObjectHolder linkedParts = ObjectHolder.create();
        FlagHolder linkedPartsReady = FlagHolder.create();
        // currentIndex is this part's order from partSourceMap. The following fields hold the
        // call's parameters so that code running during registration can read them.
        this.currentIndex = Boxes.toInt(context.partSourceMap.get(source));
        this.currentPart = source;
        this.lastTags = names;
        this.refMap = map;
        this.groupMap = refGroups;
        this.scope = scope;
        this.names2 = refs;

        PivotRegistry reg = context.pivotRegistry;
        // Formula references found in this part are appended to this list, which the registry
        // keeps as the part's dependents.
        ArrayList deps = reg.dependents(source);
        // Row lookup shared by all hyperlinks of this call. It starts from the first child of the
        // container element, and later hyperlinks pass the last row found to rowAt.
        Element rowElement = null;
        int updateCount = 0;

        for (int i = 0; i < endTags.size(); i++) {
            Element et = endTags.get(i);
            String tag = et.getNodeName();

            // The labelled block decides acceptance: break accepted keeps an element, continue
            // drops it, and leaving the block normally keeps only hyperlinks and, with remapRefs,
            // formulas.
            accepted: {
                if (tag != null && tag.equals(XmlNames.MODULE$.valueTag)) {
                    boolean skipValue;
                    Node parent = et.getParentNode();
                    if (parent instanceof Element) {
                        String type = ((Element) parent).getAttribute(XmlNames.MODULE$.typeAttribute);
                        // Values of cells typed "n" or "str" are skipped. Other values are scanned
                        // unless cacheFormulas is set and the cell is watched.
                        if ((type == null || !type.equals("n")) && (type == null || !type.equals("str"))) {
                            if (cacheFormulas) {
                                RangeWatchers watchers = renderer.rangeWatchers;
                                boolean watched = false;
                                if (!watchers.watched.isEmpty()) {
                                    Element cell = XmlNodes.asElement(DomUtil.wrap(et.getParentNode()));
                                    // A value is skipped only when its cell's r reference appears
                                    // in a watched range of this same part. For example, B2
                                    // watched on another part does not make B2 here count as
                                    // watched.
                                    for (int j = 0; !watched && j < watchers.watched.size(); j++) {
                                        WatchedRange range = watchers.watched.get(j);
                                        watched = source == range.part && cell != null && cell.hasAttribute("r") ? range.cells.contains(cell.getAttribute("r")) : false;
                                    }
                                }
                                skipValue = watched;
                            } else {
                                skipValue = false;
                            }
                        } else {
                            skipValue = true;
                        }
                    } else {
                        // A value whose parent is not an element is skipped.
                        skipValue = true;
                    }
                    if (!skipValue) {
                        break accepted;
                    }
                }
                // Elements under the text container are accepted regardless of remapRefs.
                if (et.getParentNode() != null) {
                    String parentName = et.getParentNode().getNodeName();
                    if (parentName != null && parentName.equals(XmlNames.MODULE$.textContainerTag)) {
                        break accepted;
                    }
                }
                if (tag == null || !tag.equals(XmlNames.MODULE$.hyperlinkTag)) {
                    if (!remapRefs) {
                        continue;
                    }
                    if (tag == null || !tag.equals(XmlNames.MODULE$.formulaTag)) {
                        continue;
                    }
                }
            }

            // Accepted elements that are neither formulas nor hyperlinks register the tags in the
            // writer's text for them, with currentElement pointing at the element.
            if (tag == null || !tag.equals(XmlNames.MODULE$.formulaTag)) {
                if (tag == null || !tag.equals(XmlNames.MODULE$.hyperlinkTag)) {
                    this.currentElement = et;
                    updateCount += Patterns.MODULE$.registerTags(TemplateCell.class, this.options, this.tagMap, this.writer.textOf(et), this.tagResolver);
                    continue;
                }
                // A hyperlink needs both a cell reference and a relationship id; otherwise it is
                // dropped.
                String s = et.getAttribute("ref");
                String name = et.getAttribute(DomUtil.MODULE$.relationIdAttribute);

                if (s.length() > 0 && name.length() > 0) {
                    CellRange.Position position = RangeParser.MODULE$.parsePosition(s);
                    if (ElementOps.isNull(rowElement)) {
                        Element container = XmlNodes.childNamed(DomUtil.wrap(et.getParentNode().getParentNode()), XmlNames.MODULE$.containerTag);
                        rowElement = ElementOps.isDefined(container) ? XmlNodes.firstChild(DomUtil.wrap((Node) ElementOps.value(container))) : null;
                    }
                    if (ElementOps.isDefined(rowElement)) {
                        rowElement = SheetRows.rowAt(ElementOps.value(rowElement), position.row);
                    }
                    // cr is the cell at the hyperlink's position, looked up by column name and row
                    // number. When no row was found, cr is null and the hyperlink is ignored.
                    final Element cr = ElementOps.isDefined(rowElement) ? SheetRows.cellAt(ElementOps.value(rowElement), RangeParser.MODULE$.columnName(position.column), Integer.valueOf(position.row).toString(), false) : null;

                    if (ElementOps.isDefined(cr)) {
                        PivotRegistry registry = context.pivotRegistry;
                        // This part's relationship targets are read once and cached in
                        // relationTargets. Only hyperlink relationships whose target contains a
                        // tag opener, raw or percent-encoded in either case, are kept.
                        HashMap values = registry.relationTargets.get(source);
                        if (values == null) {
                            values = new HashMap<>();
                            registry.relationTargets.put(source, values);
                            Optional def = registry.relations.relsPart(source.path);
                            if (def instanceof Box) {
                                ArrayList rels = DomUtil.MODULE$.relationships(((DocumentSource) ((Box) def).value).root());
                                for (int i2 = 0; i2 < rels.size(); i2++) {
                                    Element rel = (Element) rels.get(i2);
                                    String type = rel.getAttribute("Type");
                                    String hyperlinkType = DomUtil.MODULE$.hyperlinkType;
                                    if (type == null ? hyperlinkType == null : type.equals(hyperlinkType)) {
                                        String val = rel.getAttribute("Target");
                                        if (val.contains("%5b%5b") || val.contains("%5B%5B") || val.contains("%7b%7b")
                                                || val.contains("%7B%7B") || val.contains("[[") || val.contains("{{")
                                                || val.contains("<<") || val.contains("%3c%3c") || val.contains("%3C%3C")) {
                                            values.put(rel.getAttribute("Id"), val);
                                        }
                                    }
                                }
                            }
                        }
                        String t = (String) values.get(name);
                        Optional target = OptionUtil.of(t);
                        if (target.isDefined()) {
                            // Percent escapes for brackets, braces and angle brackets are decoded
                            // in both letter cases; for example, "%7B%7Bname%7D%7D" becomes
                            // "{{name}}".
                            String replace = ((String) target.get()).replace("%5b", "[").replace("%5B", "[").replace("%5d", "]").replace("%5D", "]").replace("%7b", "{").replace("%7B", "{").replace("%7d", "}").replace("%7D", "}").replace("%3c", "<").replace("%3C", "<").replace("%3e", ">").replace("%3E", ">");
                            // Only targets that still contain tags after decoding get a binding.
                            if (Patterns.hasTags(replace, this.options)) {
                                // Writes the resolved link target back into the part relationships
                                final class TargetUpdater extends BaseFunction1 implements SerializableTag {
                                    private final DocumentSource part;
                                    private final String relationId;

                                    @Override
                                    public final Object apply(Object value) {
                                        PivotRegistry pivots = XlsxTemplater.this.context.pivotRegistry;
                                        String encoded = DomUtil.MODULE$.encodeTarget((String) value, pivots.encoding);
                                        HashMap targets = pivots.relationTargets.get(part);
                                        if (targets == null) {
                                            targets = new HashMap<>();
                                            pivots.relationTargets.put(part, targets);
                                        }
                                        targets.put(relationId, encoded);
                                        Optional relationship = pivots.relations.relationship(part, relationId);
                                        if (relationship instanceof Box) {
                                            ((Element) ((Box) relationship).value).setAttribute("Target", encoded);
                                        }
                                        return Unit.VALUE;
                                    }

                                    TargetUpdater(DocumentSource part, String relationId) {
                                        this.part = part;
                                        this.relationId = relationId;
                                    }
                                }
                                TargetUpdater updater = new TargetUpdater(source, name);
                                XlsxTemplater$23 cellLookup = new XlsxTemplater$23(cr, et);
                                XlsxTemplater$12 cellText = new XlsxTemplater$12(cr);
                                StreamFactory deferred = DeferredCells.MODULE$.bind(ElementOps.value(cr), cellText);
                                // The binding wraps the cell, the decoded target and the updater.
                                // It is stored in bindings for commitEdits and becomes
                                // currentElement while its tags are registered.
                                BoundElement binding = new BoundElement<>(ElementOps.value(cr), et.getNodeName(), replace, updater, cellLookup, et, deferred);
                                this.bindings.add(binding);
                                this.currentElement = binding;
                                updateCount += Patterns.MODULE$.registerTags(TemplateCell.class, this.options, this.tagMap, replace, this.tagResolver);
                            }
                        }
                    }
                }
                // Every hyperlink path ends here, so hyperlinks never reach formula handling.
                continue;
            }

            // Resolves a referenced part by its path
            final class PartLookup extends BaseFunction1 implements SerializableTag {
                private final PivotRegistry registry;

                @Override
                public final Object apply(Object value) {
                    String path = (String) value;
                    // Parts unknown to the registry come from the XlsxTemplater$4 factory for the
                    // same path.
                    Optional part = registry.findPart(path);
                    StreamFactory fallback = new XlsxTemplater$4(path);
                    return (DocumentSource) (!part.isEmpty() ? part.get() : fallback.create());
                }

                PartLookup(PivotRegistry registry) {
                    this.registry = registry;
                }
            }

            final class NameResolver extends BaseFunction1 implements SerializableTag {
                @Override
                public final Object apply(Object value) {
                    return XlsxTemplater.this.context.pivotRegistry.names.resolve((String) value);
                }
            }

            // The formula text is parsed with part lookup, the XlsxTemplater$9 helper and
            // defined-name resolution. A reference that is not valid is not recorded.
            FormulaReference range = new FormulaReference(et, et.getTextContent(), new PartLookup(reg), new XlsxTemplater$9(reg), source, new NameResolver());
            if (range.valid) {
                deps.add(range);

                // The node index entry at the formula cell's position in the same document
                // receives this formula. Setting j to the size stops the search at the first
                // match.
                if (nodeIndex.entries.size() > 0) {
                    String sheetName = ((Element) range.element.getParentNode()).getAttribute(XmlNames.MODULE$.referenceAttribute);
                    Optional rowRange = RangeParser.MODULE$.tryParsePosition(sheetName);
                    if (rowRange.isDefined()) {
                        Document doc = range.element.getOwnerDocument();
                        int column = ((CellRange.Position) rowRange.get()).column;
                        int row = ((CellRange.Position) rowRange.get()).row;
                        for (int j = 0; j < nodeIndex.entries.size(); j++) {
                            NodeIndex.Entry value = nodeIndex.entries.get(j);
                            if (value.element.getOwnerDocument() == doc &&
                                value.range.column == column &&
                                value.range.row == row) {
                                value.formula = new Box<>(range);
                                j = nodeIndex.entries.size();
                            }
                        }
                    }
                }

                // The set is reset per formula, so each other part gets this formula added to its
                // dependents at most once.
                getStringSet(linkedParts, linkedPartsReady).clear();

                for (int j = 0; j < range.ranges.length; j++) {
                    CellRange r = range.ranges[j];
                    // Ranges on the current part are skipped because deps already holds the
                    // formula. Two ranges on the same other part add it there only once.
                    if (r.part != source && getStringSet(linkedParts, linkedPartsReady).add(r.part)) {
                        reg.dependents(r.part).add(range);
                    }
                }
            }
        }

        // After the elements, each named formula containing tags is registered through
        // altResolver, with currentAttr set to its node.
        for (int i = 0; i < handles.size(); i++) {
            NamedNode.RefCell namedNode = handles.get(i);
            String v = namedNode.formula();
            if (Patterns.hasTags(v, this.options)) {
                this.currentAttr = namedNode;
                updateCount += Patterns.MODULE$.registerTags(TemplateCell.class, this.options, this.tagMap, v, this.altResolver);
            }
        }
        return updateCount;
    }

    /**
     * Compares an occurrence with currentTag: occurrences on later parts win, earlier parts lose,
     * and within the same part a later position in row-major order wins. With currentTag at row 3,
     * column 2, a cell at row 3, column 5 or any cell on row 4 gives true; row 3, column 2 or
     * anything earlier gives false. currentTag must be set when the parts match.
     */
    public final boolean isPreferred(TemplateCell next) {
        // For the current part, currentIndex is reused instead of looking it up in the map.
        int nextIdx = next.part == this.currentPart ? this.currentIndex : Boxes.toInt(context.partSourceMap.get(next.part));
        if (nextIdx > this.currentIndex) return true;
        if (nextIdx == this.currentIndex) {
            CellRange.Position nextPos = (CellRange.Position) next.position.current();
            CellRange.Position currentPos = (CellRange.Position) this.currentTag.position.current();
            return !(nextPos.row <= currentPos.row && (nextPos.row != currentPos.row || nextPos.column <= currentPos.column));
        }
        return false;
    }

    private String[] cachedTags = Names.MODULE$.emptyStrings;
    private int cachedSize = -1;

    /**
     * The key array is rebuilt only when tagMap's size differs from the size recorded at the last
     * build. cachedSize starts at -1, so the first call always builds.
     */
    @Override
    public final String[] tags() {
        if (cachedSize != tagMap.size()) {
            cachedTags = tagMap.keySet().toArray(Names.MODULE$.emptyStrings);
            cachedSize = cachedTags.length;
        }
        return cachedTags;
    }

    public final TagList<TemplateCell> getTagList(String tag) {
        return tagMap.get(tag);
    }

    /**
     * Unknown tags give an empty array. With all set, the list's combined metadata is returned;
     * otherwise the first occurrence's metadata, or an empty array when the list has no items.
     */
    @Override
    public final String[] getMetadata(String tag, boolean all) {
        TagList<TemplateCell> list = tagMap.get(tag);
        return list == null ? Names.MODULE$.emptyStrings : all ? list.metadata : list.isEmpty() ? Names.MODULE$.emptyStrings : list.first().metadata;
    }

    private String lastTag;
    private TagList<TemplateCell> lastTagList;

    /**
     * Returns the metadata of the given occurrence, or null for a negative index, an unknown tag
     * or an index past the end. The last tag and its list are cached, and when the cached list is
     * too short the map is consulted again.
     */
    @Override
    public final String[] getMetadata(String tag, int index) {
        if (index >= 0) {
            if ((lastTag == null ? tag == null : lastTag.equals(tag)) && lastTagList != null && index < lastTagList.size()) {
                return lastTagList.get(index).metadata;
            }
            lastTag = tag;
            lastTagList = tagMap.get(tag);
            if (lastTagList != null && index < lastTagList.size()) {
                return lastTagList.get(index).metadata;
            }
        }
        return null;
    }

    /**
     * Chains the processors: for processors f then g, the value written is g(f(value)).
     */
    private Object applyProcessors(Object value) {
        for (int i = 0; i < this.processors.length; i++) {
            value = this.processors[i].apply(value);
        }
        return value;
    }

    /**
     * Writes the processed value into the occurrence that Patterns.findTag returns for the tag;
     * returns false when there is none.
     */
    @Override
    public final boolean replace(String tag, Object value) {
        TemplateCell instance = Patterns.findTag(tagMap, tag, true);
        if (instance == null) {
            return false;
        }
        setValue(instance, applyProcessors(value));
        return true;
    }

    /**
     * Writes the processed value into the given occurrence of the tag. For a merged occurrence, it
     * then finds the next member of the same merge group and returns that member's offset from the
     * list's start. It returns -1 when the occurrence is absent or not merged, or when it is the
     * last member of its group.
     */
    @Override
    public final int replace(String tag, int index, Object value) {
        TemplateCell instance = Patterns.findTagAt(tagMap, tag, index);
        if (instance != null) {
            setValue(instance, applyProcessors(value));
            if (instance.merged) {
                final TagList<TemplateCell> otherMerges = tagMap.get(tag);
                if (otherMerges != null) {
                    String rightKey = instance.mergeKey;
                    ArrayList leftInstances = (ArrayList) otherMerges.mergeGroups.get(rightKey);
                    if (leftInstances != null) {
                        int leftIdx = leftInstances.indexOf(instance);
                        if (leftIdx != -1 && leftIdx != leftInstances.size() - 1) {
                            Object rightInstance = leftInstances.get(leftIdx + 1);
                            int otherCount = otherMerges.start;
                            boolean found = false;
                            // Linear search from start to end. With start 2 and the next member at
                            // items[5], the loop stops with otherCount 6 and the method returns 3.
                            while (!found && otherCount < otherMerges.end) {
                                found = rightInstance == otherMerges.items[otherCount];
                                otherCount++;
                            }
                            if (found) {
                                return otherCount - 1 - otherMerges.start;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Dispatches on the value's runtime type. Null or None clears the cell, with optional
     * merge-nulls handling; AWT images and image streams are embedded, and elements are inserted.
     * Result sets, two-level arrays, lists and sequences are expanded by the renderer, and
     * anything else is stored as given. The table-like branches fall back to the value's toString
     * when the renderer returns false. Checked exceptions, such as SQLException from a result set,
     * are rethrown unchecked.
     */
    private void setValue(TemplateCell instance, Object value) {
        try {
            if (value == null || None.MODULE$.equals(value)) {
                instance.setValue("");
                Optional range;
                // With merge-nulls, and only when the cell's range does not start at column A,
                // node index entries are adjusted for this range and the range shifted by -1.
                if (instance.hasOption("merge-nulls") && (range = RangeParser.MODULE$.findRange(new XlsxTemplater$13(instance), instance.part, instance.reference())).isDefined()) {
                    String columnName = ((CellRange) range.get()).columnName;
                    if (columnName == null || !columnName.equals("A")) {
                        CellRange parent = ((CellRange) range.get()).shifted(-1);
                        Optional me = nodeIndex.find((CellRange) range.get(), instance.element.getOwnerDocument());
                        Optional before = nodeIndex.find(parent, instance.element.getOwnerDocument());
                        Tuple2 indices = new Tuple2<>(me, before);
                        // Only the shifted range has an entry: that entry grows by (0, 1) and is
                        // refreshed.
                        if (None.MODULE$.equals(indices.first()) && indices.second() instanceof Box) {
                            Box beforeWrapper = (Box) indices.second();
                            ((NodeIndex.Entry) beforeWrapper.value).range.grow(0, 1);
                            ((NodeIndex.Entry) beforeWrapper.value).refresh();
                        } else {
                            // Only this range has an entry: it moves by -1, grows by (0, 1), is
                            // refreshed, and the method returns at once.
                            if (indices.first() instanceof Box) {
                                Box meWrapper = (Box) indices.first();
                                if (None.MODULE$.equals(indices.second())) {
                                    ((NodeIndex.Entry) meWrapper.value).range.move(-1);
                                    ((NodeIndex.Entry) meWrapper.value).range.grow(0, 1);
                                    ((NodeIndex.Entry) meWrapper.value).refresh();
                                    return;
                                }
                            }
                            // Neither range has an entry: the shifted range grows by (0, 1) and is
                            // added as a new entry. When both have entries, nothing changes.
                            if (None.MODULE$.equals(indices.first()) && None.MODULE$.equals(indices.second())) {
                                parent.grow(0, 1);
                                nodeIndex.add(parent, instance.element.getOwnerDocument());
                            }
                        }
                    }
                }
                return;
            }
            // AWT images are converted by DomUtil.fromImage, and image streams by
            // DomUtil.fromStream, before being embedded with the context.
            if (value instanceof Image) {
                Image image = (Image) value;
                instance.setImage(DomUtil.MODULE$.fromImage(image), context);
                return;
            }
            if (value instanceof ImageInputStream) {
                ImageInputStream inputStream = (ImageInputStream) value;
                instance.setImage(DomUtil.fromStream(inputStream), context);
                return;
            }
            if (value instanceof Element) {
                final Element element = (Element) value;
                instance.setElements(new Element[]{element});
                return;
            }
            if (value instanceof Element[]) {
                instance.setElements((Element[]) value);
                return;
            }
            // All rows are read into memory before rendering. JDBC columns are numbered from 1, so
            // row[i - 1] holds column i.
            if (value instanceof ResultSet) {
                ResultSet rs = (ResultSet) value;

                final class RowCellWriter extends BaseFunction2 implements SerializableTag {
                    @Override
                    public final Object apply(Object cell, Object cellValue) {
                        XlsxTemplater.this.writer.write((Element) cell, cellValue);
                        return Unit.VALUE;
                    }
                }

                ResultSetMetaData metaData = rs.getMetaData();
                ArrayView columns = NumberChecks.intArrayOps((int[]) Ranges.to(metaData.getColumnCount()).toArray(ClassTags.MODULE$.intTag));
                String[] columnNames = (String[]) columns.map(new SheetTemplater$25(metaData), ArrayBuilders.forTag(ClassTags.MODULE$.of(String.class)));
                int length = columnNames.length;
                ArrayList rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[length];
                    for (int i = 1; i <= length; i++) {
                        row[i - 1] = rs.getObject(i);
                    }
                    rows.add(row);
                }
                // renderTable is tried only when there is at least one column. With no columns, or
                // when it returns false, the result set's toString is stored.
                if (NumberChecks.refArrayOps((Object[]) columnNames).nonEmpty() ? renderer.renderTable(instance, new RowCellWriter(), new SheetTemplater$15(rows), rows.size(), length, new Box(columnNames)) : false) {
                    return;
                }
                instance.setValue(rs.toString());
                return;
            }
            if (value instanceof Object[]) {
                // Only two-level arrays are rendered, and only when XlsxTemplater$50 maps the rows
                // to fewer than two distinct ints. Other arrays are not lists or sequences, so
                // they reach the final setValue unchanged.
                if (RunTime.isArray(value, 2)) {
                    Object[] array = (Object[]) value;
                    ArrayView rowsView = NumberChecks.refArrayOps(array);
                    if (((int[]) NumberChecks.intArrayOps((int[]) rowsView.map(new XlsxTemplater$50(), ArrayBuilders.forTag(ClassTags.MODULE$.intTag))).distinct()).length < 2) {
                        final class ArrayCellWriter extends BaseFunction2 implements SerializableTag {
                            @Override
                            public final Object apply(Object cell, Object cellValue) {
                                XlsxTemplater.this.writer.write((Element) cell, cellValue);
                                return Unit.VALUE;
                            }
                        }
                        if (this.renderer.renderArray(new ArrayCellWriter(), instance, array)) {
                            return;
                        }
                        instance.setValue(array.toString());
                        return;
                    }
                }
            }

            List list;
            // Non-empty lists are rendered unless some element satisfies XlsxTemplater$52; an
            // empty list or a rejected list reaches the final setValue.
            if (value instanceof List && (list = (List) value).size() > 0) {
                if (!IterableOps.exists(Names.wrap(list), new XlsxTemplater$52())) {
                    final class ListCellWriter extends BaseFunction2 implements SerializableTag {
                        @Override
                        public final Object apply(Object cell, Object cellValue) {
                            XlsxTemplater.this.writer.write((Element) cell, cellValue);
                            return Unit.VALUE;
                        }
                    }
                    if (this.renderer.renderList(new ListCellWriter(), instance, list)) {
                        return;
                    }
                    instance.setValue(value.toString());
                    return;
                }
            }

            Sequence stream;
            // Sequences follow the same rule: only a non-empty sequence with no element matching
            // XlsxTemplater$54 is rendered.
            if (value instanceof Sequence && (stream = (Sequence) value).nonEmpty() && !stream.exists(new XlsxTemplater$54())) {
                final class SequenceCellWriter extends BaseFunction2 implements SerializableTag {
                    @Override
                    public final Object apply(Object cell, Object cellValue) {
                        XlsxTemplater.this.writer.write((Element) cell, cellValue);
                        return Unit.VALUE;
                    }
                }
                if (this.renderer.renderSequence(new SequenceCellWriter(), instance, stream)) {
                    return;
                }
                instance.setValue(value.toString());
                return;
            }
            instance.setValue(value);
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions escape without being declared or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Adds to instances the later occurrences of the given tags that belong with them, and returns
     * whether those occurrences differ in group or owner. Nothing is added, and false is returned,
     * when any instance matches XlsxTemplater$14. If every instance is counted by
     * XlsxTemplater$15, resizable occurrences are appended; if none is counted, merged occurrences
     * sharing a merge key are appended; a mix adds nothing.
     */
    private boolean extendInstances(String[] tags, ArrayList<TemplateCell> instances, int index) {
        if (CollectionOps.exists(Names.wrap(instances), new XlsxTemplater$14())) return false;
        boolean grouped = false;
        int resizable = CollectionOps.count(Names.wrap(instances), new XlsxTemplater$15());
        if (resizable == instances.size()) {
            for (String alt : tags) {
                TagList<TemplateCell> res;
                if ((res = tagMap.get(alt)) != null) {
                    // Scanning starts right after index; with index 0, occurrence 0 is the
                    // template and occurrences from 1 on are candidates.
                    int i = index + 1;
                    TemplateCell template = res.get(index);
                    int cnt = res.size();
                    while (i < cnt) {
                        TemplateCell primary = res.get(i);
                        i++;
                        if (primary.scope.resizable && !primary.merged) {
                            if (!grouped) {
                                Optional primaryGroup = primary.scope.group;
                                Optional templateGroup = template.scope.group;
                                // grouped becomes true once a candidate's group differs from the
                                // template's, or the group is defined and the owners differ. After
                                // that it stays true.
                                grouped = !((primaryGroup == null ? templateGroup == null : primaryGroup.equals(templateGroup))
                                        && (!primary.scope.group.isDefined() || primary.scope.owner() == template.scope.owner()));
                            }
                            instances.add(primary);
                            continue;
                        }
                        // Setting i to the size ends this tag's scan at the first occurrence that
                        // is not resizable or is merged.
                        i = res.size();
                    }
                }
            }
        } else if (resizable == 0) {
            // The merge keys of merged instances are collected. The scan below then adds every
            // later merged occurrence sharing one of those keys, without stopping early.
            HashSet<String> tagRefs = new HashSet<String>();
            for (int i = 0; i < instances.size(); i++) {
                TemplateCell primary = instances.get(i);
                if (primary.merged)
                    tagRefs.add(primary.mergeKey);
            }

            if (!tagRefs.isEmpty()) {
                for (String alt : tags) {
                    TagList<TemplateCell> res;
                    if ((res = tagMap.get(alt)) != null) {
                        for (int i = index + 1, cnt = res.size(); i < cnt; ++i) {
                            TemplateCell primary = res.get(i);
                            if (primary.merged && tagRefs.contains(primary.mergeKey)) {
                                instances.add(primary);
                            }
                        }
                    }
                }
            }
        }
        return grouped;
    }

    /**
     * Repeats the occurrences of the given tags count times and returns whether any occurrence was
     * found. Depending on the cells, copies are made in place section by section or by cloning
     * whole parts. With count 0, collectTags receives true, extendInstances starts at -1, and
     * updateSectionsHelper takes its offset-0 path.
     */
    @Override
    public final boolean resize(String[] tags, int count) {
        try {
            FlagHolder mnSetReady = FlagHolder.create();

            // An interrupted thread stops the work before anything changes; the
            // InterruptedException escapes unchecked through sneakyThrow.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Current thread has been interrupted");

            final ArrayList<TemplateCell> instances = Patterns.collectTags(tags, tagMap, count == 0);
            if (instances.size() > 0) {
                ObjectHolder mnSet = ObjectHolder.create();
                boolean simpleColumnShift = extendInstances(tags, instances, count == 0 ? -1 : 0);

                // Mirrors are prepared according to mode, but only when more than one copy is
                // requested.
                if (count > 1) Patterns.prepareMirrors(mode, instances);

                // The instances are grouped by two keys; more than one group under either key
                // makes asRanges true, unless some cell matches XlsxTemplater$18.
                GroupedValues minRow = CollectionOps.groupBy(Names.wrap(instances), new XlsxTemplater$16());
                GroupedValues maxRow = CollectionOps.groupBy(Names.wrap(instances), new XlsxTemplater$17());
                TemplateCell[] cells = (TemplateCell[]) CollectionOps.toArray(Names.wrap(instances), ClassTags.MODULE$.of(TemplateCell.class));

                final boolean noRanges = NumberChecks.refArrayOps((Object[]) cells).exists(new XlsxTemplater$18());
                final boolean hasLinks = NumberChecks.refArrayOps((Object[]) cells).exists(new XlsxTemplater$19());
                // asRanges is false whenever any cell matches XlsxTemplater$18. Otherwise it holds
                // when extendInstances reported differing groups, when either grouping has several
                // keys, or when a cell matches XlsxTemplater$19.
                final boolean asRanges = !noRanges && (simpleColumnShift || minRow.size() > 1 || maxRow.size() > 1 || hasLinks);

                if (asRanges && count > 0) {
                    // All instances in one call share a mirror prefix built from
                    // Settings.idPrefix, "r:" and a fresh nextId; the third id handed out gives
                    // the prefix plus "r:3".
                    String idprefix = new StringAppender().append(Settings.MODULE$.idPrefix).append("r:").append(this.nextId()).toString();
                    for (int i = 0; i < instances.size(); i++) {
                        TemplateCell template = instances.get(i);
                        template.mirror(idprefix, tagMap.get(template.key.name));
                    }
                }

                // A single copy handled as ranges skips all three section paths below.
                boolean singleItemXref = asRanges && count == 1;
                final boolean singleRow = minRow.size() == 1;

                final Tuple2[] referencedRows = (Tuple2[]) NumberChecks.refArrayOps((Object[]) cells).collect(new XlsxTemplater$20(), ArrayBuilders.forTag(ClassTags.MODULE$.of(Tuple2.class)));

                // Three paths follow. With matches for XlsxTemplater$19, each minRow group is
                // expanded through XlsxTemplater$56 and the helper runs. When every cell yields a
                // referenced row, groups are expanded through XlsxTemplater$57, and the helper
                // runs unless count is 1. Otherwise whole parts are cloned.
                if (!singleItemXref && !noRanges && hasLinks) {
                    ArrayList<ResizedPart> resized = new ArrayList<>(minRow.size());
                    minRow.foreach(new XlsxTemplater$56(this, count, cells, singleRow, referencedRows, resized));
                    this.updateSectionsHelper(resized, this.getMnSet(cells, mnSet, mnSetReady), count, asRanges);
                } else if (!singleItemXref) {
                    if (!noRanges && referencedRows.length == cells.length) {
                        ArrayList<ResizedPart> resized = new ArrayList<>(minRow.size() + maxRow.size());
                        minRow.foreach(new XlsxTemplater$57(this, count, maxRow, cells, singleRow, referencedRows, resized));
                        if (count != 1) {
                            this.updateSectionsHelper(resized, this.getMnSet(cells, mnSet, mnSetReady), count, asRanges);
                        }
                    } else {
                        // Part-cloning path: the order indexes of the parts selected by
                        // XlsxTemplater$21 give the span from low to high. The parts that
                        // XlsxTemplater$22 accepts for that span are sorted by index and cloned
                        // count - 1 times.
                        ElementStream mapped = ((MapView) Converters.decorate(context.partSourceMap).convert()).filterKeys(new XlsxTemplater$21(minRow)).values();
                        Tuple2 partSpan = new IntTuple2(Boxes.toInt(mapped.min(Orderings.IntOrder.MODULE$)), Boxes.toInt(mapped.max(Orderings.IntOrder.MODULE$)));
                        int low = partSpan.firstInt();
                        int high = partSpan.secondInt();
                        ArrayView partSourceRange = NumberChecks.refArrayOps((Object[]) NumberChecks.refArrayOps((Object[]) ((CollectionView) ((MapOps) Converters.decorate(context.partSourceMap).convert())
                                .filter(new XlsxTemplater$22(low, high))).toArray(ClassTags.MODULE$.of(Tuple2.class))).sortBy(new XlsxTemplater$24(), Orderings.IntOrder.MODULE$));
                        DocumentSource[] referencedSources = (DocumentSource[]) partSourceRange.map(new XlsxTemplater$25(), ArrayBuilders.forTag(ClassTags.MODULE$.of(DocumentSource.class)));

                        final class ResizePartPreparer extends BaseFunction1 implements SerializableTag {
                            @Override
                            public final Object apply(Object value) {
                                return XlsxTemplater.this.renderer.prepareClone((DocumentSource) value);
                            }
                        }

                        PartMapping streamFactory = context.cloneParts(count - 1, referencedSources, new ResizePartPreparer());
                        // The clones are registered through bindParts with clone set, split into
                        // the seven part streams it expects by the XlsxTemplater$58 to $65
                        // functions.
                        bindParts((ElementStream) streamFactory.map(new XlsxTemplater$58(), SeqFactory.MODULE$.builderFactory()),
                                (ElementStream) ((MapOps) streamFactory.filter(new XlsxTemplater$59())).map(new XlsxTemplater$60(), SeqFactory.MODULE$.builderFactory()),
                                (ElementStream) streamFactory.filter(new XlsxTemplater$61()), (ElementStream) streamFactory.filter(new XlsxTemplater$62()), (ElementStream) streamFactory.filter(new XlsxTemplater$63()),
                                (ElementStream) streamFactory.filter(new XlsxTemplater$64()), (ElementStream) streamFactory.filter(new XlsxTemplater$65()), true);
                    }
                }
            }
            // true whenever any occurrence was collected, whichever path ran.
            return instances.size() > 0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Computes the range a resize must cover. It starts from the scope's first range, or from
     * start, and gathers overlapping link ranges, group ranges and node index ranges into pending.
     * Every link that overlaps the root without either range containing the other is added to
     * updates once, and is followed only when it has fewer than max dependents. With a scope, the
     * root is returned unchanged even though updates are still collected.
     */
    public final CellRange resolveScope(TemplateCell[] instances, CellRange start, int max, Optional<CellRange> scope, ArrayList<CacheRefBuilder> updates) {
        CellRange root = scope.isDefined() ? scope.get().at(0) : start;

        // The visited sets and pending are instance fields reused between calls, so they are
        // cleared first.
        visitedRefs.clear();
        visitedDeps.clear();
        pending.clear();
        pending.add(root);

        for (TemplateCell instance : instances) {
            for (CacheRefBuilder ref : instance.scope.links) {
                // A link whose range equals the scope range itself is skipped.
                if (!scope.isEmpty()) {
                    CellRange refRange = ref.range;
                    Object scopeRange = scope.get();
                    if (refRange == null ? scopeRange == null : refRange.equals(scopeRange)) {
                        continue;
                    }
                }
                // Only ranges that overlap without containing one another are followed
                if (ref.range.overlaps(root) && !ref.range.contains(root) && !root.contains(ref.range)) {
                    // A link already visited is neither recorded nor followed again.
                    if (visitedDeps.add(ref)) {
                        updates.add(ref);
                        if (ref.dependents.size() < max)
                            pending.add(ref.range);
                    }
                }
            }
            // Each distinct group adds its range to pending once.
            if (instance.scope.group.isDefined()) {
                if (visitedRefs.add(instance.scope.group.get()))
                    pending.add(instance.scope.group.get().range);
            }
        }

        // Node index entries inside root, in the first instance's document, are added to pending.
        Element cell = NumberChecks.refArrayOps((Object[]) instances).head() instanceof TemplateCell ? ((TemplateCell) NumberChecks.refArrayOps((Object[]) instances).head()).scope.cell() : null;
        if (ElementOps.isDefined(cell)) {
            ArrayList entries = renderer.nodeIndex.findAll(root, ElementOps.value(cell).getOwnerDocument());
            for (int i = 0; i < entries.size(); i++) {
                pending.add(((NodeIndex.Entry) entries.get(i)).range);
            }
        }

        return scope.isEmpty() && !pending.isEmpty() ? RangeParser.MODULE$.union(pending) : root;
    }

    private final ArrayList<CellRange> pending;
    private final HashSet<ContentTypes> visitedRefs;
    private final HashSet<CacheRefBuilder> visitedDeps;

    /**
     * With offset 0, occurrences that XlsxTemplater$46 selects using the parent and child sets
     * collected from the resized parts are handled by XlsxTemplater$47. Tags left without
     * occurrences are then dropped from tagMap. Otherwise, for each copy position of the first
     * resized part that has elements, a template is built from its first element's hash and
     * applied to every resized part by XlsxTemplater$48.
     */
    private void updateSectionsHelper(ArrayList<ResizedPart> parts, Optional<HashSet<String>> names, int offset, boolean asRanges) {
        if (offset == 0) {
            final HashSet parents = new HashSet<>();
            final HashSet children = new HashSet<>();
            CollectionOps.foreach(Names.wrap(parts), new XlsxTemplater$45(parents, children));

            Iterator<String> key = tagMap.keySet().iterator();
            while (key.hasNext())
            {
                TagList<TemplateCell> instances = tagMap.get(key.next());
                NumberChecks.refArrayOps((Object[]) NumberChecks.refArrayOps((Object[]) instances.instances())
                    .filter(new XlsxTemplater$46(parents, children))).foreach(new XlsxTemplater$47(instances));

                if (instances.isEmpty()) {
                    // Removing through the iterator keeps the key iteration valid while entries
                    // are dropped.
                    key.remove();
                }
            }
        } else {
            SheetTemplater.CopiedPart[] copies = parts.get(0).copies;
            // The cursor lives in an IntHolder so that XlsxTemplater$48 reads the copy index
            // currently being processed.
            IntHolder cursor = IntHolder.create(0);
            while (cursor.value < copies.length) {
                ArrayList topCopy;
                if (!(topCopy = copies[cursor.value].elements).isEmpty()) {
                    // The id is the absolute value of the first element's hash code, written as
                    // decimal text.
                    String rand = Integer.valueOf(IntOps.abs(topCopy.get(0).hashCode())).toString();
                    Optional template = DomUtil.templateFor(new Box(rand), cursor.value, asRanges);

                    CollectionOps.foreach(Names.wrap(parts), new XlsxTemplater$48(this, names, cursor, template));
                }
                cursor.value++;
            }
        }
    }

    /**
     * Value pair of a part and the copies rendered for it. It follows the Tuple product
     * conventions: arity 2, element 0 is part and element 1 is copies.
     */
    public static final class ResizedPart implements Tuple, SerializableTag {
        final DocumentSource part;
        final SheetTemplater.CopiedPart[] copies;

        @Override
        public final String productPrefix() {
            return "ResizedPart";
        }

        @Override
        public final int productArity() {
            return 2;
        }

        @Override
        public final Object productElement(int paramInt) {
            switch (paramInt) {
                case 0:
                    return part;
                case 1:
                    return copies;
                default:
                    // Any index other than 0 or 1 throws IndexOutOfBoundsException with the index
                    // as the message.
                    throw new IndexOutOfBoundsException(Integer.valueOf(paramInt).toString());
            }
        }

        @Override
        public final StreamIterator<Object> productIterator() {
            return RunTime.productIterator(this);
        }

        @Override
        public final boolean canEqual(Object x) {
            return x instanceof ResizedPart;
        }

        @Override
        public final int hashCode() {
            return RunTime.productHash(this);
        }

        @Override
        public final String toString() {
            return RunTime.productString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (other instanceof ResizedPart) {
                ResizedPart that = (ResizedPart) other;

                DocumentSource a2 = this.part;
                DocumentSource b2 = that.part;
                // Parts are compared with equals but copies by reference, so two pairs holding
                // equal yet distinct arrays are unequal.
                if ((a2 == null ? b2 == null : a2.equals(b2)) && copies == that.copies) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        public ResizedPart(DocumentSource part, SheetTemplater.CopiedPart[] copies) {
            this.part = part;
            this.copies = copies;
        }
    }

    /**
     * Creates clonesCount new templaters over copies of every part. Parts are sorted by their
     * order index, copied by context.cloneParts with the renderer preparing each clone, and
     * XlsxTemplater$38 builds one templater per index below clonesCount from referencedCount and
     * the copies. The new templaters are kept in clones so commitEdits reaches them.
     */
    @Override
    public final ITemplater[] clone(int clonesCount) {
        ArrayView partSourceRange = NumberChecks.refArrayOps((Object[]) NumberChecks.refArrayOps((Object[]) ((CollectionView) Converters.decorate(context.partSourceMap).convert())
                .toArray(ClassTags.MODULE$.of(Tuple2.class))).sortBy(new XlsxTemplater$35(), Orderings.IntOrder.MODULE$));
        DocumentSource[] referencedSources = (DocumentSource[]) partSourceRange.map(new XlsxTemplater$36(), ArrayBuilders.forTag(ClassTags.MODULE$.of(DocumentSource.class)));
        final int referencedCount = referencedSources.length;

        final class ClonePartPreparer extends BaseFunction1 implements SerializableTag {
            @Override
            public final Object apply(Object value) {
                return XlsxTemplater.this.renderer.prepareClone((DocumentSource) value);
            }
        }

        PartMapping streamFactory = context.cloneParts(clonesCount, referencedSources, new ClonePartPreparer());

        IndexedValues endTagHandlers = Ranges.until(clonesCount).map(new XlsxTemplater$38(this, referencedCount, streamFactory), IndexedSeqFactory.MODULE$.builderFactory());
        CollectionOps.appendAll(Names.wrap(clones), endTagHandlers);

        return (ITemplater[]) endTagHandlers.toArray(ClassTags.MODULE$.of(ITemplater.class));
    }

    /**
     * Applies every deferred edit to the DOM; getOutputStream calls it before saving. Clones
     * commit first, then hyperlink bindings, then the remaining "equals" occurrences are turned
     * into formulas. The pivot registry and its caches follow, then the references of created
     * named nodes, and finally the text templates. The loop ends only when findTag stops returning
     * occurrences for "equals".
     */
    public final void commitEdits() {
        CollectionOps.foreach(Names.wrap(clones), new XlsxTemplater$6());

        CollectionOps.foreach(Names.wrap(bindings), new XlsxTemplater$1());

        TemplateCell instance;
        final SheetWriter w = this.writer;
        while ((instance = Patterns.findTag(tagMap, "equals", true)) != null) {
            Element c = instance.element;
            String tag = instance.tag;
            // renameNode with a null namespace turns the element into a formula element in place.
            c.getOwnerDocument().renameNode(c, null, XmlNames.MODULE$.formulaTag);

            Element parent = (Element) c.getParentNode();
            // For a typed cell, the type attribute is removed and the unescaped text is resolved
            // through the writer's lookup. The formula becomes that text with the first occurrence
            // of the tag cut out, or empty when the text equals the tag. If the text is T followed
            // by "A1*2" and T is the tag, the formula is "A1*2".
            if (parent.hasAttribute(XmlNames.MODULE$.typeAttribute)) {
                parent.removeAttribute(XmlNames.MODULE$.typeAttribute);
                String v = w.lookup(DomUtil.unescape(c.getTextContent()));
                if (v == null ? tag == null : v.equals(tag)) c.setTextContent("");
                else {
                    int i = v.indexOf(tag);
                    c.setTextContent(new StringAppender().append(v.substring(0, i)).append(v.substring(i + tag.length())).toString());
                }
            } else {
                // In an untyped cell, DomUtil.replaceText removes the tag from the element's own
                // text.
                ArrayList<Element> list = new ArrayList<Element>(1);
                list.add(c);
                DomUtil.replaceText(list, tag, "", false, w.formatter);
            }
        }

        // The pivot registry is finished after the formulas are converted, and then each cache is
        // processed by PivotRegistry$16.
        context.pivotRegistry.finish();
        PivotRegistry registry = context.pivotRegistry;
        IterableOps.foreach(Names.wrap(registry.caches.values()), new PivotRegistry$16());

        // Only named nodes the renderer created have their references committed.
        for (NamedNode link : renderer.namedNodes.values()) {
            if (link.created) {
                for (int j = 0; j < link.references.size(); j++) {
                    link.references.get(j).commit();
                }
            }
        }

        // Each text template segment's element is rewritten as the segment's prefix followed by
        // its value's current result.
        for (int i = 0; i < renderer.textTemplates.size(); i++) {
            TextTemplate template = renderer.textTemplates.get(i);
            for (int j = 0; j < template.segments.length(); j++) {
                TextTemplate.Segment segment = template.segments.at(j);
                segment.element.setTextContent(new StringAppender().append(segment.prefix).append(segment.value.result()).toString());
            }
        }
    }

    /**
     * Commits edits, then, when a shared strings part exists, sets both count and uniqueCount on
     * its root to the writer's string count before saving through the context.
     */
    public final OutputStream getOutputStream() {
        commitEdits();

        SheetWriter w = this.writer;
        Optional part = w.sharedStringsPart;
        if (!part.isEmpty()) {
            final Element sst = ((DocumentSource) part.get()).document().getDocumentElement();
            sst.setAttribute("count", Integer.valueOf(w.stringCount).toString());
            sst.setAttribute("uniqueCount", Integer.valueOf(w.stringCount).toString());
        }

        return context.save();
    }

    /**
     * Lazy creation guarded by bit 0 of the flag holder. The bit is checked again under the
     * instance lock, so the set is created once; later calls through getStringSet read it without
     * locking.
     */
    private final HashSet initStringSet(ObjectHolder ss, FlagHolder ssd) {
        synchronized (this) {
            if ((ssd.bits & 0x1) == 0) {
                ss.value = new HashSet<>();
                ssd.bits |= 0x1;
            }
        }
        return (HashSet) ss.value;
    }

    private final HashSet getStringSet(ObjectHolder ss, FlagHolder ssd) {
        if ((ssd.bits & 0x1) == 0) {
            return this.initStringSet(ss, ssd);
        } else {
            return (HashSet) ss.value;
        }
    }

    /**
     * Builds the boxed set once per holder, filled by XlsxTemplater$3 from the cells; resize
     * passes it to updateSectionsHelper as the names argument.
     */
    private final Box initMnSet(TemplateCell[] mnHashes, ObjectHolder mns, FlagHolder mnsd) {
        synchronized (this) {
            if ((mnsd.bits & 0x1) == 0) {
                final HashSet result = new HashSet<>(mnHashes.length);
                NumberChecks.refArrayOps((Object[]) mnHashes).foreach(new XlsxTemplater$3(result));
                mns.value = new Box<>(result);
                mnsd.bits |= 0x1;
            }
        }
        return (Box) mns.value;
    }

    private final Box getMnSet(TemplateCell[] mnHashes, ObjectHolder mns, FlagHolder mnsd) {
        if ((mnsd.bits & 0x1) == 0) {
            return this.initMnSet(mnHashes, mns, mnsd);
        } else {
            return (Box) mns.value;
        }
    }

    /**
     * Converts a column index into its column letters through RangeParser.columnName.
     */
    public static String formatInt(int i) {
        return RangeParser.MODULE$.columnName(i);
    }

    /**
     * Sets up the shared structures, binds the given parts and finishes the tag lists. After
     * binding, the scan state and tag cache are reset to their empty values, and the working
     * collections for resolveScope are created.
     */
    public XlsxTemplater(TemplateContext context, Transformer2<Object, Object>[] processors, TemplateOptions options, int mode, boolean keepEmpty, SheetWriter writer, ElementStream<DocumentSource> sheets, ElementStream<DocumentSource> tables, ElementStream<DocumentSource> validations, ElementStream<DocumentSource> drawings, ElementStream<DocumentSource> comments, ElementStream<DocumentSource> charts, ElementStream<DocumentSource> pivotCaches) {
        this.context = context;
        this.processors = processors;
        this.options = options;
        this.mode = mode;
        this.keepEmpty = keepEmpty;
        this.writer = writer;
        this.tagMap = new LinkedHashMap<String, TagList<TemplateCell>>();
        this.parts = new ArrayList<DocumentSource>();
        this.nodeIndex = new NodeIndex();
        // The renderer shares nodeIndex with this templater, so entries added during binding are
        // visible to both.
        this.renderer = new SheetTemplater(context.sharedStrings, context.pivotRegistry, this.nodeIndex);
        this.clones = new ArrayList<XlsxTemplater>();
        this.bindings = new ArrayList<ElementWrapper>();
        this.counter = 0;
        // Both resolvers exist before bindParts runs.
        this.tagResolver = new XlsxTemplater$7(this);
        this.altResolver = new XlsxTemplater$8(this);

        this.bindParts(sheets, tables, validations, drawings, comments, charts, pivotCaches, false);
        this.finishTags();

        this.currentIndex = 0;
        this.lastTags = (Optional<String[]>) (Optional) None.MODULE$;
        this.scope = (Optional<CellRange>) (Optional) None.MODULE$;
        this.names2 = (Optional<HashSet<String>>) (Optional) None.MODULE$;
        this.cachedSize = -1;
        this.cachedTags = Names.MODULE$.emptyStrings;
        this.lastTag = "";
        this.visitedRefs = new HashSet<ContentTypes>();
        this.visitedDeps = new HashSet<CacheRefBuilder>();
        this.pending = new ArrayList<CellRange>();
    }

    /**
     * Derives every part stream from the context. Tables, validations, comments, charts and pivot
     * caches are looked up by key, and the drawings argument is the subset of
     * context.sharedStrings.parts that XlsxTemplater$5 accepts. keepEmpty is true, and the writer
     * is built around XlsxTemplater$2.
     */
    private XlsxTemplater(TemplateContext context, Transformer2<Object, Object>[] processors, TemplateOptions options, int mode) {
        this(context, processors, options, mode, true, new SheetWriter((Transformer2) new XlsxTemplater$2(context)), context.sheets, context.partsOf(Keys.MODULE$.tables), context.partsOf(Keys.MODULE$.validations), (ElementStream) context.sharedStrings.parts.filter(new XlsxTemplater$5()), context.partsOf(Keys.MODULE$.comments), context.partsOf(Keys.MODULE$.charts), context.partsOf(Keys.MODULE$.pivotCaches));
    }

    /**
     * Public entry point: reads the template stream into a new TemplateContext bound to the output
     * factory and options.
     */
    public XlsxTemplater(InputStream template, StreamFactory<OutputStream> output, Transformer2<Object, Object>[] processors, TemplateOptions options, int mode) {
        this(new TemplateContext(template, output, options), processors, options, mode);
    }

    /**
     * The cast to T is unchecked because of erasure, so any Throwable, checked or not, is thrown
     * as is. The RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
