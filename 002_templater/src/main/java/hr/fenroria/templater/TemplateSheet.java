/*
 * Ties the chart formula references in one DOM document to a template Processor. The constructor
 * scans the document for three kinds of formula containers and wraps each in a Placeholder holding
 * its cell range, cached cells and per-name write offsets; it also collects the row elements.
 * setValue forwards each value to the processor and writes it into the next cached cell of every
 * placeholder registered for that name. expandRange asks the processor to resize a tag range. When
 * that succeeds with a count above one, it names the copied templates, grows or shifts placeholder
 * ranges, clones cache cells, and clones rows with new identifiers. dirty records whether either
 * call changed anything.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.ScalaInterop.ListUtil;
import hr.fenroria.templater.XmlSupport.DomUtil;

import scala.Array$;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Seq;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.Map;
import scala.collection.immutable.Range;
import scala.collection.immutable.Range$;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.HashMap;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.ObjectRef;
import scala.runtime.RichInt$;

final class TemplateSheet {
    public final Element element;
    public final TemplateSource sheet;
    private final Document document;
    public final Processor template;
    /**
     * Maps each tag name to an optional range. It is built once in the constructor from
     * template.tags() and handed to every collectPlaceholders pass.
     */
    private final Map<String, Option<CellRange>> tagsByName;
    /**
     * Holds placeholders per tag name; setValue reads it by name, and expandRange gathers its
     * values through FdClosure8.
     */
    public final HashMap<String, ArrayList<Placeholder>> placeholdersByName;
    /**
     * Placeholders whose offsets stayed empty after collection and whose container is not under
     * c:tx. setValue never writes to them, but expandRange still grows or shifts their ranges.
     */
    private final ArrayList<Placeholder> pendingPlaceholders;
    /**
     * Scratch builder reused to rebuild formula text in expandPlaceholders; it is cleared before
     * each use.
     */
    private final StringBuilder buffer;
    /**
     * Row elements found in the document; expandRange appends its row copies here, so later calls
     * see the grown list.
     */
    public final ArrayList<Element> rows;
    boolean dirty;
    private String lastName;
    /**
     * lastName and lastKey remember the previous setValue call, so the same name with the same
     * final part is not written to the caches twice in a row.
     */
    private String lastKey;

    /**
     * Finds every containerTag element in the document and builds a Placeholder from the first
     * textTag child and the first refTag child; a container missing either child is skipped.
     * appendOnly is copied into the placeholder and decides whether setValue can ever mark it
     * filled.
     */
    private void collectPlaceholders(Map<String, Option<CellRange>> tagRanges, String containerTag, String refTag, String textTag, boolean appendOnly) {
        ArrayList containers = DocxXmlUtils.instance.getElementsByName(this.document.getDocumentElement(), containerTag);
        int index = 0;
        while (true) {
            if (index >= containers.size()) {
                break;
            }
            Element container = (Element)containers.get(index);
            index++;
            DomUtil domUtil1 = DomUtil.instance;
            DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
            Element textElement = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node)container), textTag);
            DomUtil domUtil2 = DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            Element refElement = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node)container), refTag);
            ElementUtil elementUtil1 = ElementUtil.INSTANCE;
            if (ElementUtil.isPresent(textElement)) {
                ElementUtil elementUtil2 = ElementUtil.INSTANCE;
                if (ElementUtil.isPresent(refElement)) {
                    ElementUtil elementUtil3 = ElementUtil.INSTANCE;
                    Element textNode = ElementUtil.same(textElement);
                    ElementUtil elementUtil4 = ElementUtil.INSTANCE;
                    // resolves a sheet by name, ignoring surrounding single quotes
                    final class SheetLookup extends AbstractFunction1<String, Option<TemplateSource>> implements Serializable {
                        @Override
                        public final Object apply(Object v1) {
                            // For example, "'Q1 Sales'" is looked up as Q1 Sales, while a name
                            // without quotes on both ends is used as written.
                            String name = (String)v1;
                            Processor source = TemplateSheet.this.template;
                            if (name.startsWith("'") && name.endsWith("'")) {
                                return source.workbook.sheetsByName.lookup((name.substring(1, name.length() - 1)));
                            } else {
                                return source.workbook.sheetsByName.lookup(name);
                            }
                        }
                    }
                    // The Placeholder constructor throws IllegalArgumentException when the lookup
                    // finds no sheet, which aborts this scan and the TemplateSheet constructor
                    // with it.
                    Placeholder placeholder = new Placeholder(textNode, ElementUtil.same(refElement), new SheetLookup(), appendOnly);
                    // FdClosure7 is run over every tag range with this placeholder; afterwards
                    // only whether offsets gained any entry is checked.
                    tagRanges.foreach(new FdClosure7(this, placeholder));
                    // A placeholder with no offsets is kept as pending so expandRange can still
                    // move its range, unless its container sits directly under c:tx.
                    if (placeholder.offsets.isEmpty()) {
                        String name = container.getParentNode().getNodeName();
                        if (name == null || !name.equals("c:tx")) {
                            BoxesRunTime.boxToBoolean(this.pendingPlaceholders.add(placeholder));
                        }
                        continue;
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Forwards the value to the processor. Unless this call repeats the previous name and final
     * part, it also writes the value into the cache of each placeholder registered under name.
     * Each placeholder keeps a per-name offset into its cells that advances by cellCount per
     * write, so successive values land one block apart. Writes stop once the offset reaches the
     * end of cells.
     */
    public final void setValue(String name, String[] parts, Object value) {
        // Set before any check, so even a repeated call marks the sheet changed.
        this.dirty = true;
        this.template.replace(name, value);
        // An empty parts array gives null, which never counts as a repeat.
        String last = parts.length > 0 ? parts[parts.length - 1] : null;
        int same = name.equals(this.lastName) && last != null && last.equals(lastKey) ? 1 : 0;
        this.lastName = name;
        this.lastKey = last;
        // A repeat skips only the cache writes; template.replace above has already run.
        if (same == 0) {
            Option option;
            if ((option = this.placeholdersByName.get(name)) instanceof Some) {
                Some some = (Some)option;
                int i = 0;
                while (i < ((ArrayList)some.x()).size()) {
                    Placeholder ref = (Placeholder)((ArrayList)some.x()).get(i);
                    String name0 = name;
                    Object value0 = value;
                    Option option1;
                    Some some1;
                    // Only an offset still inside cells is written. For example, cellCount 3 and
                    // offset 1 write cell 1, then 4, then 7; cells 4 and 7 exist only after
                    // expandPlaceholders has cloned extra blocks.
                    if ((option1 = ref.offsets.get(name0)) instanceof Some && BoxesRunTime.unboxToInt((some1 = (Some)option1).x()) < ref.cells.size()) {
                        ref.touched = true;
                        DomUtil domUtil = DomUtil.instance;
                        DocxXmlUtils docxUtils = DocxXmlUtils.instance;
                        Element valueElement = DomUtil.requireChild(DocxXmlUtils.asNode(ref.cells.get(BoxesRunTime.unboxToInt(some1.x()))), XmlNames.INSTANCE.valueTag);
                        // A null value is written as empty text.
                        String textContent = value0 == null ? "" : value0.toString();
                        valueElement.setTextContent(textContent);
                        ref.offsets.put(name0, BoxesRunTime.boxToInteger(BoxesRunTime.unboxToInt(some1.x()) + ref.cellCount));
                        boolean filledNow;
                        // In setValue, once filled is true it stays true. Append-only placeholders
                        // never become filled; the others do on the first value that
                        // XmlNames.isBlank does not treat as blank.
                        if (!ref.filled) {
                            if (!ref.appendOnly) {
                                XmlNames xmlNames = XmlNames.INSTANCE;
                                if (!XmlNames.isBlank(value0)) {
                                    filledNow = true;
                                } else {
                                    filledNow = false;
                                }
                            } else {
                                filledNow = false;
                            }
                        } else {
                            filledNow = true;
                        }
                        ref.filled = filledNow;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Adjusts placeholders after a range has been repeated copies times, meaning copies - 1 blocks
     * were added. A placeholder overlapping the range is grown, has its formula text rewritten and
     * its index val raised, and gets its cells cloned. One for which isBelow holds only has its
     * rows moved and its text rewritten; any other placeholder is left untouched.
     */
    private void expandPlaceholders(int copies, CellRange range, ArrayList<Placeholder> placeholders) {
        int index = 0;
        StringBuilder buffer = this.buffer;
        while (index < placeholders.size()) {
            Placeholder placeholder;
            // This is the shift for the index val: one cellCount per added copy. For example,
            // cellCount 3 and copies 4 give 9, so val 5 becomes 14.
            int offset = (placeholder = (Placeholder)placeholders.get(index)).cellCount * (copies - 1);
            index++;
            if (placeholder.range.overlaps(range)) {
                placeholder.range.growBy(copies - 1, 0);
                // The formula text is rebuilt as the stored sheet prefix followed by the updated
                // range written by appendAbsolute.
                buffer.setLength(0);
                buffer.append(placeholder.sheetName);
                placeholder.range.appendAbsolute(buffer);
                placeholder.textNode.setTextContent(buffer.toString());
                ElementUtil elementUtil = ElementUtil.INSTANCE;
                if (ElementUtil.isPresent(placeholder.indexElement)) {
                    ElementUtil elementUtil2 = ElementUtil.INSTANCE;
                    if (placeholder.indexElement.hasAttribute("val")) {
                        Predef$ predef = Predef$.MODULE$;
                        ElementUtil elementUtil3 = ElementUtil.INSTANCE;
                        int value = (new StringOps(placeholder.indexElement.getAttribute("val"))).toInt();
                        ElementUtil elementUtil4 = ElementUtil.INSTANCE;
                        placeholder.indexElement.setAttribute("val", Integer.toString(value + offset));
                    }
                }
                Element lastCell;
                // Cells are cloned only when the list is non-empty and its last cell carries idx;
                // CellCloner appends the clones under that cell's parent, held in the shared
                // context.
                if (!placeholder.cells.isEmpty() && (lastCell = (Element)placeholder.cells.get(placeholder.cells.size() - 1)).hasAttribute("idx")) {
                    Node parentNode = lastCell.getParentNode();
                    Predef$ predef = Predef$.MODULE$;
                    // Range(1, copies) runs copies - 1 times and is empty when copies is 1 or
                    // less.
                    Range copyRange = Range$.MODULE$.apply(1, copies);

                    FdClosure6 context = new FdClosure6(placeholder, parentNode);

                    if(!copyRange.isEmpty()) {
                        int copy = copyRange.start();
                        while(true) {
                            Predef$ predef2 = Predef$.MODULE$;
                            int cellCount = context.placeholder.cellCount;
                            // Each pass clones indices 0 to cellCount - 1, which is always the
                            // original block even though cells keeps growing. Each clone's idx is
                            // its new list position, so the numbering continues without gaps.
                            Range cellRange = Range$.MODULE$.apply(0, cellCount);

                            CellCloner cloner = new CellCloner(context);

                            if(!cellRange.isEmpty()) {
                                int cellIndex = cellRange.start();
                                while(true) {
                                    cloner.apply$mcZI$sp(cellIndex);
                                    if(cellIndex == cellRange.lastElement()) {
                                        break;
                                    } else {
                                        cellIndex = cellIndex + cellRange.step();
                                    }
                                }
                            }

                            if(copy == copyRange.lastElement()) {
                                break;
                            } else {
                                copy = copy + copyRange.step();
                            }
                        }
                    }

                }
            } else if (placeholder.range.isBelow(range)) {
                // Only the range position changes here; the cache cells and the index val stay as
                // they are.
                placeholder.range.moveRows(copies - 1);
                buffer.setLength(0);
                buffer.append(placeholder.sheetName);
                placeholder.range.appendAbsolute(buffer);
                placeholder.textNode.setTextContent(buffer.toString());
            }
        }
    }

    /**
     * Resolves the cell range covered by the tag parts, asks the processor to resize them to count
     * and, on success, carries the repetition into template names, placeholders and rows. Returns
     * false, with this sheet unchanged, when the parts match no templates or resize refuses. With
     * a count of 1 or less, a successful resize only sets dirty.
     */
    public final boolean expandRange(String[] tagParts, int count, ArrayList<CellTemplate> outCells, String key) {
        Processor processor0 = this.template;
        String[] parts0 = tagParts;
        Processor processor1 = processor0;
        DefaultValues defaults = DefaultValues.INSTANCE;
        Option option0;
        // DefaultValues.matches decides whether the tag parts select cellTemplates; if they do
        // not, the range is None and resize is never called.
        if (DefaultValues.matches(parts0, processor1.tagNames, false, processor1.cellTemplates)) {
            ArrayList templates = processor1.cellTemplates;
            ListUtil listUtil1 = ListUtil.INSTANCE;
            TextUtil textUtil1 = TextUtil.INSTANCE;
            // The resulting range is built on the first template's source sheet.
            TemplateSource source = ((CellTemplate) ListUtil.head(TextUtil.identityList(templates))).source;
            ListUtil listUtil2 = ListUtil.INSTANCE;
            TextUtil textUtil2 = TextUtil.INSTANCE;
            ArrayList refs = ListUtil.map(TextUtil.identityList(templates), new SheetRefMapper());
            ListUtil listUtil3 = ListUtil.INSTANCE;
            TextUtil textUtil3 = TextUtil.INSTANCE;
            // Builds a bounding box over all template references: the column limits come from the
            // refs chosen by SecondIndexOfRef, and the row limits from those chosen by
            // FirstIndexOfRef.
            Tuple2 columnBounds = ListUtil.minMaxBy(TextUtil.identityList(refs), new SecondIndexOfRef(), (Ordering) Ordering.Int$.MODULE$);
            Tuple2 columnPair;
            CellRange.Ref columnMin = (CellRange.Ref) (columnPair = new Tuple2(columnBounds._1(), columnBounds._2()))._1();
            CellRange.Ref columnMax = (CellRange.Ref) columnPair._2();
            ListUtil listUtil4 = ListUtil.INSTANCE;
            TextUtil textUtil4 = TextUtil.INSTANCE;
            Tuple2 rowBounds = ListUtil.minMaxBy(TextUtil.identityList(refs), new FirstIndexOfRef(), (Ordering) Ordering.Int$.MODULE$);
            Tuple2 rowPair;
            CellRange.Ref rowMin = (CellRange.Ref) (rowPair = new Tuple2(rowBounds._1(), rowBounds._2()))._1();
            CellRange.Ref rowMax = (CellRange.Ref) rowPair._2();
            int startRow = rowMin.row;
            int endRow = rowMax.row;
            CellRange bounds = new CellRange(source, CellRange.toColumn(columnMin.column), startRow, CellRange.toColumn(columnMax.column), endRow);
            ListUtil listUtil5 = ListUtil.INSTANCE;
            TextUtil textUtil5 = TextUtil.INSTANCE;
            // When UnmatchedRuleFilter holds for some template, the processor computes the range.
            // Otherwise, the first template's layout area supplies the columns and the refs supply
            // the rows.
            if (ListUtil.exists(TextUtil.identityList(templates), new UnmatchedRuleFilter(bounds))) {
                ListUtil listUtil6 = ListUtil.INSTANCE;
                TextUtil textUtil6 = TextUtil.INSTANCE;
                CellTemplate[] templateArray = (CellTemplate[]) ListUtil.toArray(TextUtil.identityList(templates), ClassTag$.MODULE$.apply(CellTemplate.class));
                RangeEntry[] entries = (RangeEntry[]) Predef$.MODULE$.refArrayOps((Object[]) templateArray)
                        .flatMap(new SheetRowsOpsC(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(RangeEntry.class)));
                Predef$ predef0 = Predef$.MODULE$;
                Predef$ predef1 = Predef$.MODULE$;
                // first matching range ordered by area
                Option nearest = predef0.refArrayOps((Object[]) predef0.refArrayOps((Object[]) predef1.refArrayOps((Object[]) predef1.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) entries)
                        .filter(new ColumnCountFilter(templates)))
                        .map(new RkFieldExtractor(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(CellRange.class))))
                        .filter(new ListMembershipFilter(refs))).sortBy(new AreaMapper(), (Ordering) Ordering.Int$.MODULE$)).headOption();
                // nearest is the smallest-area candidate, because the sort by AreaMapper is
                // ascending; it is None when no candidate passes both filters.
                option0 = new Some(processor1.resizedRange(templateArray, bounds, templates.size(), nearest, new ArrayList<RangeEntry>(4)));
            } else {
                TemplateArea area = (TemplateArea) ((CellTemplate) templates.get(0)).layout.area.get();
                option0 = new Some(new CellRange(source, area.bounds.startColumn, startRow, area.bounds.endColumn, endRow));
            }
        } else {
            option0 = (Option) None$.MODULE$;
        }

        // With no range, resize is skipped and the result is false.
        Option option = option0;
        boolean result;
        if (option instanceof Some) {
            Some some = (Some)option;
            boolean resized;
            // A refused resize returns false without setting dirty.
            if (this.template.resize(tagParts, count)) {
                this.dirty = true;
                // Naming copies, expanding placeholders and cloning rows all happen only when the
                // range actually repeats.
                if (count > 1) {
                    ArrayList sameList = new ArrayList(1);
                    int i = 0;
                    while (i < tagParts.length) {
                        String part = tagParts[i];
                        i++;
                        TagGroup group;
                        // A part with no group, or with an empty one, is skipped.
                        if ((group = this.template.findGroup(part)) != null && group.size() > 0) {
                            sameList.clear();
                            // groupSize counts the first template plus the run of templates right
                            // after it whose last name equals its last name; a template with no
                            // names ends the run.
                            CellTemplate first = (CellTemplate)group.peekAt(0);
                            int groupSize = 1;
                            String firstName = first.names.length > 0 ? first.names[first.names.length - 1] : null;
                            int matching = 1;
                            // following templates sharing the last name form one group
                            while (matching != 0 && groupSize < group.size()) {
                                CellTemplate next;
                                int match;
                                if ((next = (CellTemplate)group.peekAt(groupSize)).names.length > 0) {
                                    String nextName = next.names[next.names.length - 1];
                                    if (nextName == null ? firstName == null : nextName.equals(firstName)) {
                                        match = 1;
                                    } else {
                                        match = 0;
                                    }
                                } else {
                                    match = 0;
                                }
                                matching = match;
                                if (match != 0) {
                                    sameList.add(next);
                                    groupSize++;
                                }
                            }
                            // Every template of the first block takes key as an extra name.
                            first.addName(key, group);
                            for (int m = 0; m < sameList.size(); m++) {
                                ((CellTemplate)sameList.get(m)).addName(key, group);
                            }
                            // limit is count blocks, capped to the whole blocks that fit in the
                            // group. For example, groupSize 2, count 4 and 7 templates give 8 > 7,
                            // so limit is 7 - 1 = 6 and k takes the values 2 and 4.
                            int limit = count * groupSize > group.size() ? group.size() - group.size() % groupSize : count * groupSize;
                            // Each copied block is named by the NameConstants prefix + "r:" + key
                            // + "-" + its start position; for example, k = 2 gives a name ending
                            // in r:key-2, shared by every member of that block.
                            String groupKey = new scala.collection.mutable.StringBuilder()
                                .append((Object)NameConstants.INSTANCE.prefix).append((Object) "r:").append((Object)key).append((Object) "-").toString();
                            for (int k = groupSize; k < limit; k += groupSize) {
                                CellTemplate copy = (CellTemplate)group.peekAt(k);
                                String concat = TextUtil.INSTANCE.concat(groupKey, Integer.toString(k));
                                copy.addName(concat, group);
                                // Every template of a copied block, but none from the first block,
                                // is reported back through outCells.
                                outCells.add(copy);
                                for (int n = 1; n < groupSize; n++) {
                                    (copy = (CellTemplate)group.peekAt(k + n)).addName(concat, group);
                                    outCells.add(copy);
                                }
                            }
                        }
                    }
                    // Placeholders registered by name are gathered into list through FdClosure8,
                    // with set handed to it alongside; pending placeholders are expanded by a
                    // second, separate call.
                    HashSet set = new HashSet();
                    ArrayList list = new ArrayList();
                    this.placeholdersByName.values().foreach(new FdClosure8(set, list));
                    this.expandPlaceholders(count, (CellRange)some.x(), list);
                    this.expandPlaceholders(count, (CellRange)some.x(), this.pendingPlaceholders);
                    // Row cloning needs at least one row and a countTag child with val on the last
                    // row.
                    if (!this.rows.isEmpty()) {
                        int i1;
                        // With exactly one row, FdClosure4 scans the pointTag elements under that
                        // row's first seriesTag child, recording results into refCount, refFlag
                        // and refElement.
                        if (this.rows.size() == 1) {
                            DomUtil domUtil = DomUtil.instance;
                            DocxXmlUtils docxUtils = DocxXmlUtils.instance;
                            Element series = DomUtil.firstChildNamed(DocxXmlUtils.asNode(this.rows.get(0)), XmlNames.INSTANCE.seriesTag);
                            IntRef refCount = IntRef.create(0);
                            BooleanRef refFlag = BooleanRef.create(false);
                            ElementUtil elementUtil1 = ElementUtil.INSTANCE;
                            ObjectRef refElement = ObjectRef.create((Element)null);
                            ElementUtil elementUtil2 = ElementUtil.INSTANCE;
                            if (ElementUtil.isPresent(series)) {
                                ListUtil listUtil = ListUtil.INSTANCE;
                                TextUtil textUtil = TextUtil.INSTANCE;
                                DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
                                ElementUtil elementUtil3 = ElementUtil.INSTANCE;
                                ListUtil.forEach(TextUtil.identityList(docxUtils2.getElementsByName(ElementUtil.same(series), XmlNames.INSTANCE.pointTag)), new FdClosure4(refCount, refFlag, refElement));
                            }
                            // The recorded element is removed from its parent only when refCount
                            // is exactly 1, refFlag is false and refElement is present; that is
                            // also the only case that sets needsCopy to 0.
                            if (refCount.elem == 1) {
                                ElementUtil elementUtil4 = ElementUtil.INSTANCE;
                                if (ElementUtil.isPresent((Element)refElement.elem) && !refFlag.elem) {
                                    ElementUtil elementUtil5 = ElementUtil.INSTANCE;
                                    Node parentNode = ElementUtil.same((Element)refElement.elem).getParentNode();
                                    ElementUtil elementUtil6 = ElementUtil.INSTANCE;
                                    parentNode.removeChild(ElementUtil.same((Element)refElement.elem));
                                    i1 = 0;
                                } else {
                                    i1 = 1;
                                }
                            } else {
                                i1 = 1;
                            }
                        } else {
                            i1 = 1;
                        }

                        // needsCopy decides whether FdClosure9 runs over the pointTag elements of
                        // each copied row.
                        int needsCopy = i1;
                        Element lastRow = this.rows.get(this.rows.size() - 1);
                        DomUtil domUtil3 = DomUtil.instance;
                        DocxXmlUtils docxUtils3 = DocxXmlUtils.instance;
                        Element lastCount = DomUtil.firstChildNamed(DocxXmlUtils.asNode(lastRow), XmlNames.INSTANCE.countTag);
                        ElementUtil elementUtil7 = ElementUtil.INSTANCE;
                        if (ElementUtil.isPresent(lastCount)) {
                            ElementUtil elementUtil8 = ElementUtil.INSTANCE;
                            if (ElementUtil.same(lastCount).hasAttribute("val")) {
                                Node parentNode = lastRow.getParentNode();
                                DomUtil domUtil4 = DomUtil.instance;
                                DocxXmlUtils docxUtils4 = DocxXmlUtils.instance;
                                // Copies are inserted before the element that follows the original
                                // last row, so each new copy lands after the previous ones; when
                                // no such element exists, they are appended.
                                Element nextRow = DomUtil.nextElement(DocxXmlUtils.asNode(lastRow));
                                // rowCount is fixed before cloning, so only original rows are
                                // copied even as rows grows.
                                int rowCount = this.rows.size();
                                RichInt$ richInt = RichInt$.MODULE$;
                                Predef$ predef = Predef$.MODULE$;

                                final class RowChildren extends AbstractFunction1<Object, ArrayList<Element>> implements Serializable {
                                    @Override
                                    public final Object apply(Object v1) {
                                        int rowIndex = BoxesRunTime.unboxToInt(v1);
                                        return DocxXmlUtils.instance.getElementsByName(TemplateSheet.this.rows.get(rowIndex), XmlNames.INSTANCE.childTag);
                                    }
                                }

                                // Child lists are taken from the original rows only, before any
                                // copies are added. The UUIDs are rewritten in each clone's own
                                // children, so every copy receives its own identifiers and the
                                // originals keep theirs.
                                ArrayList[] lists = (ArrayList[])((TraversableOnce)richInt.until$extension0(0, rowCount).map(new RowChildren(), IndexedSeq$.MODULE$.canBuildFrom())).toArray(ClassTag$.MODULE$.apply(ArrayList.class));
                                int copyNo = 1;
                                IntRef refIndex = IntRef.create(0);
                                // copyNo starts at 1, so the loop runs count - 1 times, each time
                                // cloning all rowCount original rows.
                                while (copyNo < count) {
                                    copyNo++;
                                    for (int r = 0; r < rowCount; r++) {
                                        // elemIndex snapshots refIndex before this row is copied.
                                        // refIndex itself is shared by every FdClosure9 call, so
                                        // any change made to it carries into later copies.
                                        int elemIndex = refIndex.elem;
                                        ArrayList childList = lists[r];
                                        Element rowCopy = (Element)((Node)this.rows.get(r)).cloneNode(true);
                                        ArrayList copyChildren = DocxXmlUtils.instance.getElementsByName(rowCopy, XmlNames.INSTANCE.childTag);
                                        // each copied row gets fresh identifiers
                                        for (int c = 0; c < childList.size(); c++) {
                                            ((Element)copyChildren.get(c)).setAttribute("val", (new scala.collection.mutable.StringBuilder()).append((Object)"{").append((Object)UUID.randomUUID().toString().toUpperCase()).append((Object)"}").toString());
                                        }
                                        DomUtil domUtil5 = DomUtil.instance;
                                        DocxXmlUtils docxUtils5 = DocxXmlUtils.instance;
                                        // The count val is the size of rows before this copy is
                                        // added. With 2 original rows and count 3, the copies get
                                        // 2, 3, 4 and 5.
                                        DomUtil.requireChild(DocxXmlUtils.asNode(rowCopy), XmlNames.INSTANCE.countTag).setAttribute("val", BoxesRunTime.boxToInteger(this.rows.size()).toString());
                                        ElementUtil elementUtil9 = ElementUtil.INSTANCE;
                                        if (ElementUtil.isPresent(nextRow)) {
                                            ElementUtil elementUtil10 = ElementUtil.INSTANCE;
                                            parentNode.insertBefore(rowCopy, ElementUtil.same(nextRow));
                                        } else {
                                            parentNode.appendChild(rowCopy);
                                        }

                                        if (needsCopy != 0) {
                                            DomUtil domUtil6 = DomUtil.instance;
                                            DocxXmlUtils docxUtils6 = DocxXmlUtils.instance;
                                            Element seriesCopy = DomUtil.requireChild(DocxXmlUtils.asNode(rowCopy), XmlNames.INSTANCE.seriesTag);
                                            ListUtil listUtil7 = ListUtil.INSTANCE;
                                            TextUtil textUtil7 = TextUtil.INSTANCE;
                                            ListUtil.forEach(TextUtil.identityList(DocxXmlUtils.instance.getElementsByName(seriesCopy, XmlNames.INSTANCE.pointTag)), new FdClosure9(refIndex, elemIndex));
                                        }
                                        // Adding each copy right after numbering it keeps the
                                        // count values consecutive.
                                        this.rows.add(rowCopy);
                                    }
                                }
                            }
                        }
                    }
                }

                resized = true;
            } else {
                resized = false;
            }

            result = resized;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Construction scans the document at once, so a formula naming an unknown sheet makes it throw
     * IllegalArgumentException.
     */
    public TemplateSheet(Element element, TemplateSource sheet, Document document, Processor template) {
        this.element = element;
        this.sheet = sheet;
        this.document = document;
        this.template = template;
        Predef$ predef = Predef$.MODULE$;

        // FdClosure2 turns each template tag into a key-value pair; as with toMap, a repeated key
        // keeps the last pair.
        this.tagsByName = predef.refArrayOps((Object[]) predef.refArrayOps((Object[]) template.tags())
                .map(new FdClosure2(this), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Tuple2.class)))).toMap(Predef$.MODULE$.$conforms());
        // These must exist before the collectPlaceholders calls below, which add to
        // pendingPlaceholders and pass this to FdClosure7.
        this.placeholdersByName = new HashMap();
        this.pendingPlaceholders = new ArrayList();
        this.buffer = new StringBuilder();
        // Only the first pass is append-only, and the axis pass reads its formula from axisTextTag
        // instead of textTag.
        this.collectPlaceholders(this.tagsByName, XmlNames.INSTANCE.placeholderTag, XmlNames.INSTANCE.refTag, XmlNames.INSTANCE.textTag, true);
        this.collectPlaceholders(this.tagsByName, XmlNames.INSTANCE.chartTag, XmlNames.INSTANCE.chartRefTag, XmlNames.INSTANCE.textTag, false);
        this.collectPlaceholders(this.tagsByName, XmlNames.INSTANCE.axisTag, XmlNames.INSTANCE.axisRefTag, XmlNames.INSTANCE.axisTextTag, false);
        // Rows are collected here, after the placeholder passes; expandRange adds its copies to
        // this same list.
        this.rows = DocxXmlUtils.instance.getElementsByName(document.getDocumentElement(), XmlNames.INSTANCE.rowTag);
        this.dirty = false;
        // With no previous call recorded, the first setValue is never treated as a repeat.
        this.lastName = null;
        this.lastKey = null;
    }

    /**
     * Holds one formula reference and its cached cells. cellCount keeps the size of the original
     * block, so it remains the stride for setValue offsets and the clone count per copy even after
     * cells grows. offsets maps each tag name to the next cell index that name will write.
     */
    public final class Placeholder {
        final Element textNode;
        final Element refElement;
        final boolean appendOnly;
        private final String text;
        /**
         * Holds the text before the first '!', kept as written, quotes included;
         * expandPlaceholders reuses it as the prefix when rebuilding the formula.
         */
        final String sheetName;
        private final TemplateSource sheet;
        final CellRange range;
        final Element indexElement;
        final ArrayList<Element> cells;
        final int cellCount;
        final HashMap<String, Object> offsets;
        /**
         * filled and touched are updated by setValue and read by NumericCacheRenamer.
         */
        boolean filled;
        boolean touched;
        private TemplateSheet owner;

        public Placeholder(Element textElement, Element refElement, Function1<String, Option<TemplateSource>> sheetLookup, boolean appendOnly) {
            this.textNode = textElement;
            this.refElement = refElement;
            this.appendOnly = appendOnly;
            this.owner = TemplateSheet.this;
            this.text = textElement.getTextContent();
            // The text must contain '!'; for example, Data!$B$2:$B$4 gives Data. Without a '!',
            // indexOf returns -1 and substring throws.
            this.sheetName = this.text.substring(0, this.text.indexOf(33));
            Option option;
            if (!(option = sheetLookup.apply(this.sheetName)).isEmpty()) {
                this.sheet = (TemplateSource)option.get();
                // The whole text is parsed together with the resolved sheet.
                this.range = CellRange.parseAfterBang(this.sheet, this.text);
                DomUtil domUtil1 = DomUtil.instance;
                DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
                // indexElement may be absent, and expandPlaceholders checks for it before use.
                this.indexElement = DomUtil.firstChildNamed(refElement, XmlNames.INSTANCE.indexTag);
                DomUtil domUtil2 = DomUtil.instance;
                DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
                this.cells = DomUtil.childrenNamed(refElement, XmlNames.INSTANCE.cellTag);
                this.cellCount = this.cells.size();
                this.offsets = new HashMap();
                this.filled = false;
                this.touched = false;
            } else {
                // An unknown sheet name aborts construction with an IllegalArgumentException that
                // names the sheet.
                throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find sheet: ", ""}))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{this.sheetName})));
            }
        }
    }
}
