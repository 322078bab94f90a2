/*
 * Tracks the data bindings of one chart XML document and grows them when a tagged region of a
 * workbook sheet is expanded. The constructor maps every template tag to the cell range it
 * occupies. It then scans the chart for pairs of a formula and a cache and registers each pair as
 * a Binding. A Binding goes either under the tags whose cells fall inside its range or into a list
 * of untagged bindings. expand works out the range the expanded tags cover, asks the templater to
 * resize, renames the repeated tag cells, then shifts or grows every binding and clones series
 * elements so the chart follows the inserted rows. The binding lists and rows are mutable state
 * that expand changes in place, so each call builds on the earlier ones.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Array$;
import scala.Function1;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple4;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.Map;
import scala.collection.immutable.Range$;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.HashMap;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final
class TemplateSheet {
    final Element element;
    final DocumentSource sheet;
    private final Document document;
    final XmlTemplater context;
    /**
     * Maps a tag name to the range of that tag's cell, or to empty when the tag is not found; it
     * is filled once in the constructor through SheetLookup.
     */
    private final Map<String, Option<CellRange2>> tagRanges;
    /**
     * Maps a tag name to every binding whose reference contains that tag's cell; SeriesRegistrar
     * fills it and expand reads it.
     */
    final HashMap<String, ArrayList<Binding>> bindingsByTag;
    /**
     * Holds bindings that contain no tag cell and do not sit under c:tx; expand shifts them by the
     * same rule as the tagged ones.
     */
    private final ArrayList<Binding> bindings;
    /**
     * Series elements in document order; expand appends its clones here, so later calls see the
     * grown list.
     */
    final ArrayList<Element> rows;
    /**
     * Set to true after the first expand whose resize succeeded and never reset here.
     */
    boolean resized;
    String currentTag;
    String currentEntry;

    /**
     * Pairs the valuePath child (the formula) with the labelPath child (the cache) of every
     * element named elementName, and builds a Binding when both exist. Each Binding is offered to
     * every tag range. One that matches no tag is kept in bindings unless it sits under c:tx. A
     * formula naming an unknown sheet makes Binding throw IllegalArgumentException, which ends the
     * scan.
     */
    private void collectBindings(final Map<String, Option<CellRange2>> sheets, final String elementName, final String labelPath, final String valuePath, final boolean primary) {
        final ArrayList<Element> chartElements = DocxXmlUtils.instance.findElementsByName(this.document.getDocumentElement(), elementName);

        for (int i = 0; i < chartElements.size(); ++i) {
            final Element chartCache = chartElements.get(i);
            final Element cell = XmlElements.findChildNamed(DocxXmlUtils.asNode(chartCache), valuePath);
            final Element labelValueCount = XmlElements.findChildNamed(DocxXmlUtils.asNode(chartCache), labelPath);
            if (ElementUtil.isNotNull(cell) && ElementUtil.isNotNull(labelValueCount)) {

                final Function1<String, Option<DocumentSource>> resolveSheet = new SheetNameResolver();
                final Binding binding = new Binding(ElementUtil.toElement(cell), ElementUtil.toElement(labelValueCount), resolveSheet, primary);
                sheets.foreach(new SeriesRegistrar(this, binding));
                // Empty offsets means SeriesRegistrar found no tag range inside this binding's
                // reference.
                if (binding.offsets.isEmpty()) {
                    final String parentNodeName = chartCache.getParentNode().getNodeName();
                    if (!((parentNodeName != null) && parentNodeName.equals("c:tx")))
                        this.bindings.add(binding);
                }
            }
        }
    }

    /**
     * Updates chart references after numOfNewItems − 1 extra copies of changedRangeFragment are
     * inserted. A reference overlapping the fragment grows and its cached points are cloned. A
     * reference lying to its right moves by the same count, and any other reference is left as it
     * is. In both changed cases the formula text is rewritten as sheetName plus the new reference.
     */
    private static void shiftBindings(final int numOfNewItems, final CellRange2 changedRangeFragment, final ArrayList<Binding> datalabelBindings) {
        for (int i = 0; i < datalabelBindings.size(); ++i) {
            final Binding binding = datalabelBindings.get(i);
            // Counts the points added to the cache: 3 cached points and 4 items give 3 × 3 = 9.
            final int rangeOffsetDiff = binding.cellCount * (numOfNewItems - 1);
            if (binding.reference.overlaps(changedRangeFragment)) {
                binding.reference.grow(numOfNewItems - 1, 0);

                binding.cell.setTextContent(binding.sheetName + binding.reference.toSheetReference());
                if (ElementUtil.isNotNull(binding.labelElement))
                    if (binding.labelElement.hasAttribute("val")) {
                        // Raises the ptCount val by rangeOffsetDiff, so 3 becomes 12 in the
                        // example above; a non-numeric val makes toInt throw
                        // NumberFormatException.
                        final int labelValue = new StringOps(binding.labelElement.getAttribute("val")).toInt();
                        binding.labelElement.setAttribute("val", Integer.toString(labelValue + rangeOffsetDiff));
                    }

                // clone the indexed cells once for every new item
                if (!binding.cells.isEmpty()) {
                    final Element referenceCell;
                    // Points are cloned only when the last cached point has an idx attribute, and
                    // the clones are appended under that point's parent.
                    if ((referenceCell = binding.cells.get(binding.cells.size() - 1)).hasAttribute("idx")) {
                        final Node dptNodeParent = referenceCell.getParentNode();

                        // Copies the first cellCount points numOfNewItems − 1 times, numbering
                        // each clone by the list's current size, so 3 points and 4 items give
                        // clones with idx 3 to 11. cellCount keeps the original count while cells
                        // grows, so every copy comes from the first block.
                        for (int j = 1; j < numOfNewItems; ++j)
                            for (int cellIndex = 0; cellIndex < binding.cellCount; ++cellIndex) {
                                final Element cell = binding.cells.get(cellIndex);
                                final Element clonedElement = (Element) cell.cloneNode(true);
                                clonedElement.setAttribute("idx", Integer.toString(binding.cells.size()));
                                dptNodeParent.appendChild(clonedElement);
                                binding.cells.add(clonedElement);
                            }
                    }
                }
            } else if (binding.reference.isRightOf(changedRangeFragment)) {
                // Only the rows move; the reference keeps its size.
                binding.reference.moveRows(numOfNewItems - 1);

                binding.cell.setTextContent(binding.sheetName + binding.reference.toSheetReference());
            }
        }
    }

    /**
     * Expands the region holding expandTags by amount copies and updates the chart to match.
     * Returns true only when a range was found and context.resize accepted the change.
     * referenceCells receives the repeated tag cells that were renamed, and tag is the name given
     * to the first group.
     */
    public final boolean expand(final String[] expandTags, final int amount, final ArrayList<TemplateCell> referenceCells, final String tag) {
        // Template cells of the tags with duplicates removed; an empty result ends in false
        // without any resize.
        final TemplateCell[] cellTags = (TemplateCell[]) ArrayConverter.toArray(TextUtils.distinct(TagParser.takeTags(expandTags, this.context.tagEntries, false)), ClassTag$.MODULE$.apply(TemplateCell.class));
        final Option<CellRange2> cellRangeOption;
        if (cellTags.length > 0) {
            final DocumentSource tagSheet = cellTags[0].sheet;
            final CellRange2.IndexedCell[] regions = (CellRange2.IndexedCell[]) Predef$.MODULE$.refArrayOps((Object[]) cellTags).flatMap(new TagIndexes(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(CellRange2.IndexedCell.class)));

            final int[] cellXRefs = (int[]) Predef$.MODULE$.refArrayOps((Object[]) regions).map(new IndexColumn(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
            final int[] cellYRefs = (int[]) Predef$.MODULE$.refArrayOps((Object[]) regions).map(new IndexRow(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));

            // Bounding box of all tag indexes: the smallest and largest column and row.
            final Tuple4<Object, Object, Object, Object> t4 = new Tuple4<>(Predef$.MODULE$.intArrayOps(cellXRefs).min((Ordering) Ordering.Int$.MODULE$),
                    Predef$.MODULE$.intArrayOps(cellXRefs).max((Ordering) Ordering.Int$.MODULE$),
                    Predef$.MODULE$.intArrayOps(cellYRefs).min((Ordering) Ordering.Int$.MODULE$),
                    Predef$.MODULE$.intArrayOps(cellYRefs).max((Ordering) Ordering.Int$.MODULE$));
            final Tuple4<Object, Object, Object, Object> t4p = new Tuple4<>(t4._1(), t4._2(), t4._3(), t4._4());
            final int startCol = BoxesRunTime.unboxToInt(t4p._1());
            final int endCol = BoxesRunTime.unboxToInt(t4p._2());
            final int startRow = BoxesRunTime.unboxToInt(t4p._3());
            final int endRow = BoxesRunTime.unboxToInt(t4p._4());
            final CellRange2 inputRange = new CellRange2(tagSheet, XmlTemplater.formatIndex(startCol), startRow, XmlTemplater.formatIndex(endCol), endRow);

            // If any tag passes TagRangePredicate, context.resolvePosition picks the range, given
            // the first field range inside the tag regions in row order. Otherwise the first tag's
            // table supplies the columns and the bounding box supplies the rows.
            if (Predef$.MODULE$.refArrayOps((Object[]) cellTags).exists(new TagRangePredicate(inputRange))) {
                final ArrayList<TemplateField> inputTags = new ArrayList<>(4);
                final TemplateField[] fields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) cellTags).flatMap(new TagFields(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(TemplateField.class)));
                final Option off = Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps(
                                        (Object[]) fields).filter(new FieldTagFilter(cellTags)))
                                .map(new FieldRange(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(CellRange2.class))))
                                .filter(new RangeIndexFilter(regions)))
                        .sortBy(new RangeRowOrder(), (Ordering) Ordering.Int$.MODULE$))
                        .headOption();

                final CellRange2 adjustedRange = this.context.resolvePosition(cellTags, inputRange, cellTags.length, off, inputTags);
                cellRangeOption = new Some<>(adjustedRange);
            } else {
                // The first tag must belong to a table; Option.get throws NoSuchElementException
                // when tableOption is empty.
                final CellRange2 adjustedDimension = cellTags[0].cellState.tableOption.get().tableRange;
                cellRangeOption = new Some<>(new CellRange2(tagSheet, adjustedDimension.startColumn, startRow, adjustedDimension.endColumn, endRow));
            }
        } else {
            cellRangeOption = Option$.MODULE$.empty();
        }

        if (cellRangeOption instanceof Some<?>) {
            final CellRange2 cellRange = ((Some<CellRange2>) cellRangeOption).x();

            // Nothing in the chart changes unless the templater accepted the resize.
            if (this.context.resize(expandTags, amount)) {
                this.resized = true;
                // With a single item there are no copies to rename, shift or clone.
                if (amount > 1) {
                    final ArrayList<TemplateCell> rhs = new ArrayList<>(1);
                    for (String name: expandTags) {
                        final NodeStack nodeStack;
                        if ((nodeStack = this.context.getEntries(name)) != null && nodeStack.size() > 0) {
                            rhs.clear();

                            final TemplateCell headCell = (TemplateCell) nodeStack.get(0);
                            // number of leading cells which share the last name of the head cell
                            int step = 1;

                            // Groups cells by the last element of namePath: tails a, a, b give
                            // step 2, and rhs holds the second a. A head with an empty namePath
                            // gets a null tail, which no later non-empty tail equals.
                            final String tail = (headCell.namePath.length > 0) ? headCell.namePath[headCell.namePath.length - 1] : null;
                            boolean sameTail = true;

                            while (sameTail && step < nodeStack.size()) {
                                final TemplateCell next = (TemplateCell) nodeStack.get(step);
                                if (next.namePath.length > 0) {
                                    final String nextTail = next.namePath[next.namePath.length - 1];
                                    sameTail = (nextTail == null ? tail == null : nextTail.equals(tail));
                                } else
                                    sameTail = false;
                                if (sameTail) {
                                    rhs.add(next);
                                    step++;
                                }
                            }

                            // The head group keeps the plain tag name, and later groups get
                            // numbered names.
                            headCell.enterName(tag, nodeStack);
                            for (int k = 0; k < rhs.size(); ++k) {
                                rhs.get(k).enterName(tag, nodeStack);
                            }

                            // Caps the count at the stack size: amount 3, step 2 and 10 cells give
                            // 6.
                            final int maxCount = (amount * step > nodeStack.size()) ? nodeStack.size() : amount * step;

                            final String entryName = ContextKeys.instance.prefix + "r:" + tag + "-";
                            // Gives each later group of step cells a name ending in its start
                            // index, so with step 2 and maxCount 6 cells 2–3 get suffix -2 and
                            // cells 4–5 get -4. Every renamed cell is also added to
                            // referenceCells.
                            for (int j = step; j < maxCount; j += step) {
                                final TemplateCell mainCell = (TemplateCell) nodeStack.get(j);
                                final String keyEntryName = TextUtils.instance.concat(entryName, Integer.toString(j));
                                mainCell.enterName(keyEntryName, nodeStack);
                                referenceCells.add(mainCell);
                                for (int k = 1; k < step; ++k) {
                                    final TemplateCell rhsCell = (TemplateCell) nodeStack.get(j + k);
                                    rhsCell.enterName(keyEntryName, nodeStack);
                                    referenceCells.add(rhsCell);
                                }
                            }
                        }
                    }

                    // A binding can be listed under several tags, so the set makes sure each one
                    // is shifted once.
                    final HashSet<Binding> mappedBindings = new HashSet<>();
                    final ArrayList<Binding> nestedBindings = new ArrayList<>();

                    this.bindingsByTag.values().foreach(new BindingSetCollector(mappedBindings, nestedBindings));
                    shiftBindings(amount, cellRange, nestedBindings);
                    shiftBindings(amount, cellRange, this.bindings);

                    // Series are cloned only when the last one has an idx child with a val
                    // attribute.
                    if (!this.rows.isEmpty()) {
                        final Element lastDptGroup = this.rows.get(this.rows.size() - 1);
                        final Element idx = XmlElements.findChildNamed(DocxXmlUtils.asNode(lastDptGroup), XmlNames2.instance.idx);
                        if (ElementUtil.isNotNull(idx) && ElementUtil.toElement(idx).hasAttribute("val")) {
                            final Node parent = lastDptGroup.getParentNode();
                            final int originalSize = this.rows.size();
                            // Captures the uniqueId descendants of each original series before any
                            // clone is appended.
                            final ArrayList<Element>[] originalCopies = (ArrayList<Element>[]) ((TraversableOnce) Range$.MODULE$.apply(0, originalSize).map(new RowChildren(), IndexedSeq$.MODULE$.canBuildFrom())).toArray(ClassTag$.MODULE$.apply(ArrayList.class));

                            // Appends amount − 1 copies of every original series, so 2 series and
                            // amount 3 give clones with idx 2, 3, 4 and 5.
                            for (int i = 1; i < amount; ++i) {
                                for (int j = 0; j < originalSize; ++j) {
                                    final ArrayList<Element> originalCopiesRef = originalCopies[j];
                                    final Element clonedDpt = (Element) this.rows.get(j).cloneNode(true);
                                    final ArrayList<Element> clonedIds = DocxXmlUtils.instance.findElementsByName(clonedDpt, XmlNames2.instance.uniqueId);
                                    for (int k = 0; k < originalCopiesRef.size(); ++k) {
                                        // Gives the clone's uniqueId values a fresh braced
                                        // upper-case random UUID, so every copy carries its own
                                        // ids; the originals keep their ids.
                                        clonedIds.get(k).setAttribute("val", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
                                    }

                                    // Sets the clone's idx to the list size before the clone is
                                    // added, which continues the numbering.
                                    XmlElements.getChildNamed(DocxXmlUtils.asNode(clonedDpt), XmlNames2.instance.idx).setAttribute("val", Integer.toString(this.rows.size()));
                                    parent.appendChild(clonedDpt);
                                    this.rows.add(clonedDpt);
                                }
                            }
                        }
                    }
                }

                // Returns true once resized, including when amount is 1 or less.
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters here: tagRanges must exist before the bindings are collected, and
     * bindingsByTag and bindings before collectBindings writes to them.
     */
    public TemplateSheet(final Element element, final DocumentSource sheet, final Document document, final XmlTemplater context) {
        this.element = element;
        this.sheet = sheet;
        this.document = document;
        this.context = context;
        // Pairs each context tag name with its cell range through SheetLookup and collects the
        // pairs into an immutable map.
        this.tagRanges = Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) context.tags())
                .map(new SheetLookup(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Tuple2.class))))
                .toMap(Predef$.MODULE$.conforms());
        this.bindingsByTag = new HashMap<>();
        this.bindings = new ArrayList<>();
        // Numeric bindings are marked primary and the string and extra ones are not; ChartRenamer
        // checks this flag.
        collectBindings(this.tagRanges, XmlNames2.instance.numRef, XmlNames2.instance.numCache, XmlNames2.instance.formula, true);
        collectBindings(this.tagRanges, XmlNames2.instance.strRef, XmlNames2.instance.strCache, XmlNames2.instance.formula, false);
        collectBindings(this.tagRanges, XmlNames2.instance.extraRef, XmlNames2.instance.extraCache, XmlNames2.instance.extraFormula, false);
        // Series are found after binding collection, and only expand adds to this list.
        this.rows = DocxXmlUtils.instance.findElementsByName(document.getDocumentElement(), XmlNames2.instance.series);
        this.resized = false;
        this.currentTag = null;
        this.currentEntry = null;
    }

    /**
     * Holds one chart formula and its cache. The formula text Sheet!range is parsed into
     * reference, and the cache's point elements and ptCount are kept so expand can grow them.
     * Binding has no equals override, so sets tell bindings apart by identity.
     */
    public final
    class Binding {
        final Element cell;
        final Element valueElement;
        final boolean primary;
        private final String text;
        final String sheetName;
        private final DocumentSource sheetRef;
        final CellRange2 reference;
        final Element labelElement;
        /**
         * Grows as expand clones points, while cellCount keeps the size at construction.
         */
        final ArrayList<Element> cells;
        final int cellCount;
        /**
         * Maps a tag name to the row distance from reference's start to that tag's cell; it stays
         * empty when no tag lies inside.
         */
        final HashMap<String, Object> offsets;
        /**
         * linked and processed start false and are read by ChartRenamer.
         */
        boolean linked;
        boolean processed;

        public Binding(final Element cell, final Element valueElement, final Function1<String, Option<DocumentSource>> resolveSheet, boolean primary) {
            this.cell = cell;
            this.valueElement = valueElement;
            this.primary = primary;
            this.text = cell.getTextContent();
            // The text must contain '!'; everything before it, quotes included, becomes the sheet
            // name, so 'My Sheet'!$A$1:$A$3 yields 'My Sheet'.
            final int sep = this.text.indexOf('!');
            this.sheetName = this.text.substring(0, sep);
            final Option<DocumentSource> sheetRef;
            if (!(sheetRef = resolveSheet.apply(this.sheetName)).isEmpty()) {
                this.sheetRef = sheetRef.get();
                // Parses the whole text, sheet prefix included, against the resolved sheet.
                this.reference = CellRefs.instance.parseSheetRange(this.sheetRef, this.text);
                this.labelElement = XmlElements.findChildNamed(valueElement, XmlNames2.instance.ptCount);
                this.cells = XmlElements.childElementsNamed(valueElement, XmlNames2.instance.chartPoint);
                this.cellCount = this.cells.size();
                this.offsets = new HashMap<>();
                this.linked = false;
                this.processed = false;
            } else
                throw new IllegalArgumentException(String.format("Unable to find sheet: %s", this.sheetName));
        }
    }

    /**
     * Maps a tag name to the pair of the name and its cell's range. The range is empty when no tag
     * cell is found; otherwise it is whatever parseQualifiedRange yields for the cell's reference
     * on its sheet.
     */
    public final class SheetLookup extends AbstractFunction1<String, Tuple2<String, Option<CellRange2>>> implements Serializable {
        @Override
        public final Tuple2<String, Option<CellRange2>> apply(final String name) {
            final TemplateCell tagCell = TagParser.findTag(TemplateSheet.this.context.tagEntries, name, false);
            return new Tuple2<>(name, tagCell == null
                    ? Option$.MODULE$.<CellRange2>empty()
                    : CellRefs.instance.parseQualifiedRange(new SheetFinder(TemplateSheet.this.context), tagCell.sheet, tagCell.cellReference()));
        }
    }

    /**
     * Resolves a sheet name taken from a formula against the workbook's sheets and returns empty
     * when no sheet matches.
     */
    private final
    class SheetNameResolver extends AbstractFunction1<String, Option<DocumentSource>> implements Serializable {
        @Override
        public final Option<DocumentSource> apply(final String input) {
            // sheet names in references may be wrapped in single quotes
            if (input.startsWith("'") && input.endsWith("'")) {
                // Looks up 'Q1 Data' as Q1 Data.
                return TemplateSheet.this.context.workbook.sheets.findSheet(input.substring(1, input.length() - 1));
            }
            return TemplateSheet.this.context.workbook.sheets.findSheet(input);
        }
    }

    /**
     * Maps a boxed row index to the uniqueId descendants of that series element.
     */
    private final
    class RowChildren extends AbstractFunction1<Object, ArrayList<Element>> implements Serializable {
        @Override
        public final ArrayList<Element> apply(final Object index) {
            return DocxXmlUtils.instance.findElementsByName(TemplateSheet.this.rows.get(BoxesRunTime.unboxToInt(index)), XmlNames2.instance.uniqueId);
        }
    }
}
