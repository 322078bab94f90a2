/*
 * Loads a workbook's worksheets together with their tables, comments, drawings, controls, charts
 * and pivot parts. It then scans sheet names, cells, rich-text runs, shapes, hyperlinks and
 * validation texts for tags, and keeps each occurrence as a TagEntry grouped by tag name. replace
 * writes values into those entries; resize repeats, removes or copies the rows, columns or whole
 * sheets that hold them. Both fall back to embedded documents when a tag is not found locally. The
 * parse handlers read shared current-sheet, current-cell, current-source and context-tag fields,
 * so these must be set before each TagParser.parse call, and flush later runs the writes deferred
 * in pendingWrites.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.collection.Seq;

final class SpreadsheetTemplater implements Templater {

    /**
     * Characters rejected in a replacement sheet name: the rename callback built in processSheet
     * throws IllegalArgumentException as soon as the new value contains any of them.
     */
    private static final HashSet<Character> invalidSheetChars = new HashSet<Character>(Arrays.asList('[', ']', ':', '\t', '\r', '\n', '\\', '/', '*', '?'));

    /**
     * Shared zero-length rule array, passed to bindRows when no horizontal or vertical templates
     * apply and used as the toArray target for region lists.
     */
    private static final NamedRange[] emptyRules = new NamedRange[0];

    private static final String[] emptyStrings = new String[0];

    /**
     * The workbook is shared with every clone, because the private constructor copies source.book;
     * sheet indexes, parser options and the parser cache are therefore common to all of them.
     */
    public final WorkbookSheetWriter book;

    /**
     * Applied in array order by transform, each transform receiving the output of the previous
     * one, so their order changes the final value.
     */
    private final Invoker[] transforms;

    private final Pattern tagPattern;

    /**
     * Polled in resize with positions and once every 1024 binding passes in applyBindings, so a
     * long resize can be abandoned part way.
     */
    private final DocumentFactory.CancellationToken cancellationToken;

    /**
     * Passed to TagParser.checkResizeLimit, which both resize methods call only when rowCount is
     * greater than 1.
     */
    private final int resizeLimit;

    public final SharedStringsWriter sheetResolver;

    /**
     * Told about every replace and resize before it is applied; clone forks it so that each clone
     * reports to its own listener.
     */
    private final Recorder recordStore;

    /**
     * Number of distinct tag names in tagEntries at the last check; replace and resize compare it
     * with tagEntries.size() to detect that a tag has vanished, and only then prune tagOrder.
     */
    private int tagCount = 0;

    /**
     * Array handed out by tags(); it is rebuilt from tagOrder every time tagOrder changes, so
     * callers holding the old array do not see later removals.
     */
    private String[] tagNames = emptyStrings;

    /**
     * Local tag names in the order they were first found, followed by tags that only embedded
     * documents contain.
     */
    private final ArrayList<String> tagOrder = new ArrayList<String>();

    /**
     * A LinkedHashMap keeps first-seen order, which collectTags copies into tagOrder; each value
     * holds every occurrence of one tag name.
     */
    private final LinkedHashMap<String, TagQueue<TagBinding>> tagEntries = new LinkedHashMap<String, TagQueue<TagBinding>>();

    /**
     * Worksheets owned by this templater, kept in workbook index order by the main constructor;
     * resizeSheets appends the copies it creates.
     */
    private final ArrayList<DocumentEntry> sheets;

    /**
     * Per-templater tracker of merge regions, shapes and removed nodes; flush fixes up or detaches
     * the removed nodes it collects.
     */
    private final CellRangeIndex dependencies = new CellRangeIndex();

    private final SpreadsheetFiller structures;

    /**
     * Embedded documents are consulted after the local entries, in array order, for tag lists,
     * metadata, replace and resize, and positions continue across them.
     */
    private final TemplateRenderer.ByteRenderer[] embeddedDocs;

    /**
     * Templaters made by clone; flush flushes each of them before running this templater's own
     * pending writes.
     */
    private final ArrayList<SpreadsheetTemplater> clones = new ArrayList<SpreadsheetTemplater>(0);

    /**
     * Every AttributeTarget created while parsing is kept here so that flush can run its onClose
     * action once, after all replacements.
     */
    private final ArrayList<ForwardingTemplateNode> pendingWrites = new ArrayList<ForwardingTemplateNode>(4);

    /**
     * Incremented before each use by nextId, so the first generated id encodes 1.
     */
    private int idCounter = 0;

    /**
     * Reusable buffer that Converters.writeId fills; nextId copies only the length it reports into
     * a new String.
     */
    private final char[] idChars = new char[16];

    private final StringBuilder idBuilder = new StringBuilder();

    /**
     * Index of the sheet being parsed; PositionCheck reads it to compare a candidate's sheet with
     * the current one without a map lookup.
     */
    int currentSheetIndex = 0;

    DocumentEntry currentSheet = null;

    /**
     * Context tags given to every TagEntry created by the handlers; null while the original sheets
     * are parsed, and set to binding or copy tags later.
     */
    private String[] currentTags = null;

    /**
     * Range of the binding being parsed; it is null for whole-sheet parsing and is stored into
     * each new TagEntry.
     */
    private CellRange currentRange = null;

    /**
     * Last entry handed to register; it is set before entries.add so that PositionCheck, passed as
     * the filter, compares candidates against it.
     */
    TagBinding currentEntry = null;

    /**
     * Target that plainTagHandler attaches to new entries: a cell node, an inline node, an extra
     * node or an AttributeTarget built just before parsing.
     */
    private XmlElement currentSource = null;

    private SheetWriter.Cell currentCell = null;

    private SheetTableWriter.RowEntry currentSpan = null;

    private SheetTemplater.Section currentShape = null;

    /**
     * Set per parse pass; when non-null, register puts entries of tags that are not in the set
     * into a shared group with the first entry of their tag.
     */
    private HashSet<String> skipTags = null;

    public SpreadsheetTemplater(OpcPackage pkg,
                                Invoker[] transforms,
                                Pattern tagPattern,
                                int resizeLimit,
                                int flags,
                                Function<Document, ImageInfo> imageInfoFunction,
                                Map<String, EncoderOptions> formatters,
                                Recorder recordStore,
                                boolean useTempFiles,
                                Placement wildcard) {

        this.book = new WorkbookSheetWriter(pkg, transforms, tagPattern, resizeLimit, flags, imageInfoFunction, recordStore, useTempFiles, wildcard);

        this.transforms = transforms;
        this.tagPattern = tagPattern;
        this.cancellationToken = pkg.cancellationToken;
        this.resizeLimit = resizeLimit;
        this.recordStore = recordStore;

        // Only parts with the worksheet content type become sheets; chartsheets and other parts
        // are left to the structure loader's other lists.
        sheets = book.findParts("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");

        final WorkbookReader reader = book.context;
        // Sorting by the position in the workbook's sheet list puts processing order, and the
        // sheet index comparisons made by PositionCheck, in tab order rather than part order.
        sheets.sort(Comparator.comparingInt(s -> reader.getSheetIndex(reader.getSheetTitle(s.path))));

        // The resolver lists parts by content type through the workbook, so parts added later by
        // createSheets are visible to it as well.
        sheetResolver = new SharedStringsWriter(pkg, s -> book.findParts(s), formatters);

        dependencies.indexSheets(sheets);

        structures = new SpreadsheetFiller(pkg, book.context, sheetResolver, dependencies);

        // The leading true marks the initial load of the template; clones and sheet copies load
        // their parts with false.
        structures.fillSheets(
                true,
                sheets,
                book.findParts("application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml"),
                book.findParts("application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml"),
                book.findParts("application/vnd.openxmlformats-officedocument.drawing+xml"),
                XmlUtils.filterList(pkg.parts, (DocumentEntry s) -> s.extension.equalsIgnoreCase(".vml")),
                book.findParts("application/vnd.ms-excel.controlproperties+xml"),
                book.pkg.findPartsFor(ChartContentTypes.chartContentTypes),
                book.findParts("application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml"),
                book.findParts("application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheDefinition+xml")
        );

        // Embedded documents come from the workbook context, so every clone sees the same embedded
        // array.
        embeddedDocs = book.context.sheetWriters;

        // Passing no skip set and virtual false gives the original sheets no context tags; only
        // tags in a sheet name get the "_cc:no-miss" context tag.
        processSheets(sheets, null, false);

        // Must run after every sheet has been parsed, because it prepares each entry list and
        // builds tagOrder and tagNames from the finished map.
        collectTags();
    }

    /**
     * Builds a templater over sheet copies that createSheets has already produced, sharing the
     * book, transforms, pattern, resolver and cancellation token of the source. It gets its own
     * structures, dependency tracker, tag entries and listener. Its parts are loaded with false
     * and parsed like a fresh template, so the clone sees only tags still present in the copied
     * XML.
     */
    private SpreadsheetTemplater(SpreadsheetTemplater source,
                                 ArrayList<DocumentEntry> sheets,
                                 ArrayList<DocumentEntry> tables,
                                 ArrayList<DocumentEntry> comments,
                                 ArrayList<DocumentEntry> drawings,
                                 ArrayList<DocumentEntry> vmlDrawings,
                                 ArrayList<DocumentEntry> controls,
                                 ArrayList<DocumentEntry> chartDrawings,
                                 ArrayList<DocumentEntry> pivotTables,
                                 ArrayList<DocumentEntry> pivotCaches,
                                 Recorder recordStore) {

        this.book = source.book;
        this.transforms = source.transforms;
        this.tagPattern = source.tagPattern;
        this.cancellationToken = source.cancellationToken;
        this.resizeLimit = source.resizeLimit;
        this.sheetResolver = source.sheetResolver;
        this.recordStore = recordStore;

        this.sheets = sheets;
        dependencies.indexSheets(sheets);

        structures = new SpreadsheetFiller(book.pkg, book.context, sheetResolver, dependencies);

        structures.fillSheets(
                false,
                sheets,
                tables,
                comments,
                drawings,
                vmlDrawings,
                controls,
                chartDrawings,
                pivotTables,
                pivotCaches
        );

        embeddedDocs = book.context.sheetWriters;

        processSheets(sheets, null, false);

        collectTags();
    }

    public final SheetWriter firstSheet() {
        // Returns the writer of the lowest-index owned sheet; with no owned sheets, ArrayList.get
        // throws IndexOutOfBoundsException.
        return structures.sheetState(sheets.get(0));
    }

    /**
     * Parses the given sheets, then drops the formulas of those sheets that do not reference a
     * sheet where tags were found. With virtual set, each parsed sheet receives a fresh "_ci:s:"
     * context tag, so that entries on one copy form their own group.
     */
    private void processSheets(ArrayList<DocumentEntry> sheets, HashSet<String> skipTags, boolean virtual) {

        final WorkbookReader reader = book.context;

        // Indexes are refreshed for every owned sheet, including the copies resizeSheets has just
        // appended, because processSheet and PositionCheck look sheets up in book.sheetIndexes.
        for (DocumentEntry sheet : this.sheets) {
            book.sheetIndices.put(sheet, reader.getSheetIndex(reader.getSheetTitle(sheet.path)));
        }

        final HashSet<DocumentEntry> modifiedSheets = new HashSet<DocumentEntry>();

        for (DocumentEntry sheet : sheets) {

            // Each virtual sheet gets its own listen tag, for example "_ci:s:" followed by the id
            // from nextId, which sets entries on this copy apart from those on other copies.
            final String[] listenTags = virtual ? new String[] { new StringBuilder("_ci:s:").append(nextId()).toString() } : null;
            final SheetWriter writer = structures.sheetState(sheet);

            // A sheet where at least one tag was found counts as modified, which decides below
            // which formulas survive.
            if (processSheet(writer, skipTags, listenTags) > 0) {
                modifiedSheets.add(sheet);
            }
        }

        // formulas are kept only when they reference a sheet with tags or must be kept anyway
        for (DocumentEntry sheet : sheets) {

            final ArrayList<Formula> formulas = reader.getCellFormulas(sheet);

            // The loop runs backwards so that remove(i) only shifts elements that have already
            // been visited; with 3 formulas, removing index 2 leaves indexes 0 and 1 unchanged.
            for (int i = formulas.size() - 1; i >= 0; i--) {

                final Formula formula = formulas.get(i);
                boolean matched = false;

                for (CellRange ref : formula.references) {
                    if (modifiedSheets.contains(ref.sheet)) {
                        matched = true;
                        break;
                    }
                }

                // One reference into any modified sheet is enough to keep a formula, and
                // isRequired keeps it even with no such reference.
                if (!matched && !formula.isNamed()) {
                    formulas.remove(i);
                }
            }
        }
    }

    private String nextId() {
        // Converters.writeId writes the counter into idChars from offset 0 and returns how many
        // characters it used.
        int length = Utils.writeNumber(0, idChars, ++idCounter);
        return new String(idChars, 0, length);
    }

    /**
     * Finishes the initial parse in three steps. It prepares each entry list, lets every
     * registered tag processor inspect each entry together with the active tables of that entry's
     * sheet, and then fixes tagCount. Finally it builds tagOrder from the local tag names followed
     * by embedded-only tags.
     */
    private void collectTags() {

        for (TagQueue<TagBinding> entry : tagEntries.values()) {
            entry.refreshNames();
        }

        Collection<TagQueue<TagBinding>> values = tagEntries.values();

        if (!structures.mergeTracker.pivotTables.isEmpty()) {

            DocumentEntry currentSheet = null;
            // Starts as the shared empty list so that a processor always receives a list, and
            // activeTables returning null is also replaced by it.
            ArrayList tables = SpreadsheetFiller.EMPTY_TABLE_LIST;

            for (TagQueue<TagBinding> entry : values) {
                for (TagBinding tag : entry.asList()) {

                    // The active tables are fetched again only when the sheet changes between
                    // consecutive entries, so one tag spread over several sheets triggers one
                    // lookup per change.
                    if (tag.sheetPart != currentSheet) {
                        currentSheet = tag.sheetPart;
                        tables = structures.sheetState(tag.sheetPart).activeTables();
                        if (tables == null) {
                            tables = SpreadsheetFiller.EMPTY_TABLE_LIST;
                        }
                    }

                    for (PivotTable pf : structures.mergeTracker.pivotTables) {
                        pf.refreshPageField(tag, tables);
                    }
                }
            }
        }

        // tagCount is fixed here and compared later with tagEntries.size() to see whether a
        // replace or resize emptied a tag.
        this.tagCount = tagEntries.size();
        this.tagOrder.addAll(tagEntries.keySet());

        if (embeddedDocs.length > 0) {

            HashSet<String> tagSet = new HashSet<String>(tagOrder);

            for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
                for (String tag : doc.engine.tags()) {
                    // HashSet.add returns false for a tag already present locally or in an earlier
                    // embedded document, so each name is listed once, at its first-seen position.
                    if (tagSet.add(tag)) {
                        tagOrder.add(tag);
                    }
                }
            }
        }

        tagNames = tagOrder.toArray(emptyStrings);
    }

    /**
     * Parses one sheet in a fixed order: tags in the sheet name, then the writer's extra nodes,
     * then every cell row by row. It resets the current-cell and current-range state first and
     * stores the total on writer.tagCount as well as returning it.
     */
    private int processSheet(SheetWriter writer, HashSet<String> skipTags, String[] listenTags) {

        final DocumentEntry sheet = writer.part;
        final int sheetIndex = book.sheetIndices.get(sheet);
        final WorkbookReader reader = book.context;

        int tagCount = 0;
        currentSheetIndex = sheetIndex;
        currentSheet = sheet;
        currentCell = null;
        currentRange = null;
        this.skipTags = skipTags;

        // With no listen tags, the extra nodes and cells are parsed with writeToNull true; virtual
        // copies pass false.
        final boolean writeToNull = listenTags == null;

        final XmlElement node = reader.getSheet(sheetIndex);
        final String originalName = node.getAttributeValue(SpreadsheetTags.originalNameAttr);
        final String name = reader.getSheetName(sheetIndex);

        // A tagged sheet name becomes an AttributeTarget whose write callback rw renames the sheet
        // once a value is supplied.
        if (TagParser.containsTagOpener(name, tagPattern)) {

            final Consumer<String> rw = s -> {

                // The replacement is checked for forbidden characters before the name changes, so
                // a bad value leaves the sheet name untouched.
                if (Utils.containsAny(s, invalidSheetChars)) {
                    throw new IllegalArgumentException("Sheet names don't support special characters. Invalid value provided: " + s);
                }

                // The target node holds the template name (the original-name attribute when
                // present) and splices the value in before calling rw, so s is already the whole
                // new name: for the template "Sales {{region}} Q1" and the value "East" it is
                // "Sales East Q1".
                final String name2 = s;

                if (name2.isEmpty()) {
                    throw new IllegalArgumentException("Sheet name can't be empty. Empty sheet name provided");
                }

                // Names are limited to 31 characters, so a 25-character template part plus a
                // 7-character value, 32 in all, is refused.
                if (name2.length() > 31) {
                    throw new IllegalArgumentException("Sheet name too long. Only names up to 31 chars are supported. Invalid value provided: " + name2);
                }

                // A name already used by any sheet of the workbook is refused, so two copies can
                // never receive the same name.
                if (reader.getSheetNames().contains(name2)) {
                    throw new IllegalArgumentException("Already exist sheet with same name. Sheet names must be unique. Invalid value provided: " + name2);
                }

                // The old name is read before the attribute is overwritten, because renameSheet in
                // the workbook context and in structures needs it to update references.
                final String oldName = node.getAttributeValue(SpreadsheetTags.name);
                node.setAttribute(SpreadsheetTags.name, name2);
                reader.invalidateRefs(oldName, name2);
                structures.replaceText(oldName, name2);
            };

            // The close action, run in flush, removes the original-name attribute when one was
            // present, leaving only the final name in the sheet node.
            final ValueNode source = new ValueNode<>(sheet.getTree(), node.name, name, rw, () -> { if (!originalName.isEmpty()) { node.removeAttribute(SpreadsheetTags.originalNameAttr); } }, node.getAttribute(SpreadsheetTags.name));
            pendingWrites.add(source);

            // Sheet-name entries carry "_cc:no-miss" first, followed by any listen tags; with
            // listen tags ["_ci:s:5"] the array becomes ["_cc:no-miss", "_ci:s:5"].
            currentTags = new String[writeToNull ? 1 : 1 + listenTags.length];
            currentTags[0] = "_cc:no-miss";
            if (listenTags != null) {
                System.arraycopy(listenTags, 0, currentTags, 1, listenTags.length);
            }

            currentSource = source;
            // The sheet name is always parsed with writeToNull true, whatever the sheet's listen
            // tags are.
            tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, name, book.rootEntries, book.arraysByName, true, plainTagHandler);
        }

        // Only the sheet name carries "_cc:no-miss"; extra nodes and cells get the plain listen
        // tags, or null for an original sheet.
        currentTags = listenTags;

        for (XmlElement source : writer.trailingNodes) {

            currentSource = source;

            final String text = sheetResolver.getNodeText(source);
            tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, text, book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
        }

        // Rows form a linked list through next, and rows with no cell list are skipped.
        for (SheetWriter.Row row = writer.firstRow(); row != null; row = row.next) {
            if (row.cells != null) {
                for (SheetWriter.Cell cell : row.cells) {
                    tagCount += processCell(cell, writeToNull, writer, true);
                }
            }
        }

        writer.changeCount = tagCount;
        return tagCount;
    }

    /**
     * Collects the tags of one cell from its main text or inline node, then from its hyperlinks,
     * rich-text runs, shapes, shape links and data validations. It adds up the tags found and sets
     * cell.cloneFormula from the total. The virtual flag is passed on to writer.skip, which decides
     * whether the cell's own text is parsed.
     */
    private int processCell(SheetWriter.Cell cell, boolean writeToNull, SheetWriter writer, boolean virtual) {

        int tagCount = 0;
        currentCell = cell;

        // Linked cells, cells with a negative index and skipped cells are not parsed from their
        // cell text; only an inline node is parsed, and only when the writer does not skip the
        // cell.
        if (cell.formulaRef != null || cell.sharedIndex < 0 || writer.shouldWriteCell(cell, virtual)) {
            if (cell.formulaNode != null && !writer.shouldWriteCell(cell, virtual)) {

                currentSource = cell.formulaNode;
                tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, sheetResolver.getNodeText(cell.formulaNode), book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
            }

        } else {

            currentSource = cell.element;

            // Assignment rather than addition is enough here because this is the first source
            // parsed in this branch.
            tagCount = TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, sheetResolver.getCellText(cell), book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
            // A cell whose own text holds no tags has its value cleared.
            if (tagCount == 0) {
                cell.sharedValue = null;
            }
        }

        if (cell.hyperlinks != null) {
            for (SheetWriter.Hyperlink ref : cell.hyperlinks) {
                if (ref.relationship != null) {

                    final String actionXml;
                    // Only targets that TagMatch.isEncoded accepts are decoded and checked; a
                    // plain target is never treated as a tag source.
                    if (ParsedTag.hasEncodedTag(actionXml = ref.relationship.getAttributeValue(OpcPackage.targetAttribute))) {

                        final String hyperlink = ParsedTag.percentDecode(actionXml);

                        if (TagParser.containsTagOpener(hyperlink, tagPattern)) {

                            // Hyperlink targets need no close action, so ValueTarget.NO_ACTION is
                            // used, and writes go through ref.setLink.
                            final ValueNode source = new ValueNode<>(ref.element, ref.element.name, hyperlink, ref::updateLocation, ForwardingTemplateNode.NO_OP, ref.element);
                            pendingWrites.add(source);

                            currentSource = source;

                            tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, hyperlink, book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
                        }
                    }
                }
            }
        }

        if (cell.dataLinks != null) {
            for (SheetTableWriter.RowEntry span : cell.dataLinks) {
                // span.hasTags is a cheap pre-filter; the run text is checked again against the
                // pattern before it is parsed.
                if (span.hasFormula) {

                    String range = span.getText();
                    if (TagParser.containsTagOpener(range, tagPattern)) {

                        currentSpan = span;
                        // cellValueHandler builds its own target for every tag, so currentSpan is
                        // what it needs and currentSource is left unchanged.
                        tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, range, book.rootEntries, book.arraysByName, writeToNull, cellValueHandler);
                    }
                }
            }
        }

        if (cell.drawingAnchors != null) {
            for (SheetTemplater.Section shape : cell.drawingAnchors) {
                if (shape.hasNotes) {

                    String vml = shape.getText();
                    // currentShape is set before any of the three parses below, because
                    // shapeHandler, tableHandler and chartHandler all read it.
                    currentShape = shape;

                    if (TagParser.containsTagOpener(vml, tagPattern)) {
                        // The shape's text goes through tableHandler, the description through
                        // shapeHandler and the chart text through chartHandler, so each writes
                        // back to a different place.
                        tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, vml, book.rootEntries, book.arraysByName, writeToNull, tableHandler);
                    }

                    final String textCell;
                    if (shape.textRun != null && TagParser.containsTagOpener(textCell = shape.textRun.getValue2(), tagPattern)) {
                        tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, textCell, book.rootEntries, book.arraysByName, writeToNull, shapeHandler);
                    }

                    final ControlAnchor chartEntry;
                    final String chartCell;
                    if ((chartEntry = shape.getObserver()) != null && chartEntry.anchorNode != null && TagParser.containsTagOpener(chartCell = chartEntry.anchorNode.getAttributeValue(SpreadsheetTags.altText), tagPattern)) {
                        tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, chartCell, book.rootEntries, book.arraysByName, writeToNull, chartHandler);
                    }

                    // A shape link's hyperlink target and its label become separate targets, so
                    // each can be replaced on its own.
                    if (shape.hyperlinks != null) {
                        for (SheetTemplater.HyperlinkRef ref : shape.hyperlinks) {
                            if (ref.linkNode != null) {

                                final String actionAttr;
                                if (ParsedTag.hasEncodedTag(actionAttr = ref.linkNode.getAttributeValue(OpcPackage.targetAttribute))) {

                                    final String hyperlink = ParsedTag.percentDecode(actionAttr);

                                    if (TagParser.containsTagOpener(hyperlink, tagPattern)) {

                                        final ValueNode source = new ValueNode<>(ref.node, ref.node.name, hyperlink, ref::updateLink, ForwardingTemplateNode.NO_OP, ref);
                                        pendingWrites.add(source);

                                        currentSource = source;

                                        tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, hyperlink, book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
                                    }
                                }

                                if (ref.tooltipAttr != null && TagParser.containsTagOpener(ref.tooltipAttr.value, tagPattern)) {

                                    final String name = ref.tooltipAttr.value;
                                    final ValueNode source = new ValueNode<>(ref.node, ref.node.name, name, ref::setTooltip, ForwardingTemplateNode.NO_OP, ref);
                                    pendingWrites.add(source);

                                    currentSource = source;

                                    tagCount += TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, name, book.rootEntries, book.arraysByName, writeToNull, plainTagHandler);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (cell.validations != null) {
            for (DataValidationWriter ref : cell.validations) {
                if (ref.hasMessage) {
                    // All four texts are tried; processValidationText returns 0 for a missing text
                    // or one without tags, so the sum counts only real tags.
                    tagCount += processValidationText(writeToNull, ref, ref.promptTitleAttr) + processValidationText(writeToNull, ref, ref.promptAttr) + processValidationText(writeToNull, ref, ref.errorTitleAttr) + processValidationText(writeToNull, ref, ref.errorAttr);
                }
            }
        }

        // cloneFormula is true when any source of the cell produced an entry, whether text, run,
        // shape, link or validation, so each copy of the cell gets its own formula node.
        cell.cloneFormula = tagCount > 0;

        return tagCount;
    }

    /**
     * Turns one validation text (title, prompt, error title or error) into a tag source: the write
     * sets the attribute through text::set, and the close action saves the validation. It returns
     * 0 when the text is missing or has no tags.
     */
    private int processValidationText(boolean writeToNull, DataValidationWriter validation, XmlElement.XmlAttribute text) {

        if (text == null) {
            return 0;
        }

        final String value;
        if (!TagParser.containsTagOpener(value = text.value, tagPattern)) {
            return 0;
        }

        WorkbookSheetWriter p = book;
        final ValueNode source = new ValueNode<>(validation.element, SpreadsheetTags.dataValidation, value, text::setValue, validation::save, validation);
        pendingWrites.add(source);

        currentSource = source;

        return TagParser.collectTags(TagBinding.class, tagPattern, tagEntries, value, p.rootEntries, p.arraysByName, writeToNull, plainTagHandler);
    }

    /**
     * Parses the cells a structural binding has just produced, restricted to the binding's range
     * and columns. It sets the current state so that new entries carry the binding's context tags
     * and range, and marks rows with the binding's tables and regions. It also registers cell
     * shapes with the dependency tracker before parsing each cell.
     */
    private int processBinding(DocumentEntry sheet, HashSet<String> skipTags, String[] listenTags, SpreadsheetFiller.FillResult bind) {

        final CellRange range = bind.range;
        final SheetWriter writer = structures.sheetState(sheet);
        int tagCount = 0;
        final int minCol = range.startColumn, maxCol = range.endColumn;

        currentSheetIndex = book.sheetIndices.get(sheet);
        currentSheet = sheet;
        currentTags = listenTags;
        currentCell = null;
        currentRange = range;
        this.skipTags = skipTags;

        final boolean evaluateLast = bind.last;

        // The loop starts at the binding's first row and stops after lastRow; the successor is
        // read first, before the body runs.
        for (SheetWriter.Row row = writer.rowAt(range.startRow), next; row != null && row.index <= range.endRow; row = next) {

            int start, end;

            next = row.next;

            // Rows without cells, or without a cell at or after minCol, contribute nothing.
            if (row.cells != null && row.cells.size() > 0 && (start = row.indexOfCellAtOrAfter(minCol)) >= 0) {

                end = XmlUtils.indexOfMatch(row.cells, c -> c.column > maxCol);
                // end is the index before the first cell past maxCol: with cells in columns 1, 2
                // and 5 and maxCol 3, the search gives 2 and end becomes 1. When the search result
                // is below 1, end is the row's last cell.
                end = end - 1 < 0 ? row.cells.size() - 1 : end - 1;

                // Tables and regions are marked over the same start..end span that is parsed next,
                // so every parsed cell already knows them.
                if (bind.table != null) {
                    SheetWriter.applyTable(row, start, end, bind.table);
                }

                for (SpreadsheetTable table : bind.tables) {
                    SheetWriter.applyTable(row, start, end, table);
                }

                for (NamedRange group : bind.fields) {
                    SheetWriter.applyRangeHook(row, start, end, group);
                }

                for (NamedRange temp : bind.fieldsAfter) {
                    SheetWriter.applyRangeHook(row, start, end, temp);
                }

                for (int i = start; i <= end; i++) {

                    final SheetWriter.Cell cell = row.cells.get(i);

                    if (cell.drawingAnchors != null) {
                        for (SheetTemplater.Section shape : cell.drawingAnchors) {
                            dependencies.attachSection(shape, writer.part);
                        }
                    }

                    // Entries here always carry context tags, so writeToNull is false; the
                    // binding's last flag becomes the virtual argument for writer.shouldWriteCell.
                    tagCount += processCell(cell, false, writer, evaluateLast);
                }
            }
        }

        return tagCount;
    }

    @Override
    public final String[] tags() {
        // The cached array itself is returned, and it is replaced rather than edited when tags
        // disappear.
        return tagNames;
    }

    public final TagQueue<TagBinding> entries(String name) {
        return tagEntries.get(name);
    }

    /**
     * With allArgs set, merges the metadata of the local entries with that of every embedded
     * document that contains the tag, appending embedded arguments not already present locally.
     * Without it, returns the arguments of the first local entry, or those of the first embedded
     * document that has the tag, or an empty array.
     */
    @Override
    public final String[] getMetadata(String tag, boolean allArgs) {

        final TagQueue<TagBinding> q;

        if (allArgs) {

            String[] args = emptyStrings;
            if ((q = tagEntries.get(tag)) != null) {
                // With no embedded documents, the local metadata array is returned as it is,
                // without copying.
                if (embeddedDocs.length == 0) {
                    return q.names;
                }
                args = q.names;
            }

            ArrayList<String> allArgs1 = null;
            HashSet<String> allArgsSet1 = null;

            for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
                if (doc.tags.contains(tag)) {

                    // The merged list is created only for the first embedded document that has the
                    // tag; until then the local array can be returned unchanged.
                    if (allArgs1 == null) {
                        allArgs1 = new ArrayList<String>(args.length);
                        for (String arg : args) {
                            allArgs1.add(arg);
                        }
                        allArgsSet1 = new HashSet<String>(allArgs1);
                    }

                    for (String arg : doc.engine.getMetadata(tag, true)) {
                        if (!allArgsSet1.contains(arg)) {
                            allArgs1.add(arg);
                        }
                    }
                }
            }

            if (allArgs1 != null) {
                return allArgs1.toArray(emptyStrings);
            }

            // A tag that is neither local nor embedded yields the empty array, and a null local
            // metadata array also becomes the empty array.
            return args != null ? args : emptyStrings;
        }

        if ((q = tagEntries.get(tag)) != null && q.size2() != 0) {
            return q.current().tag.args;
        }

        if (embeddedDocs.length == 0) {
            return emptyStrings;
        }

        for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
            if (doc.tags.contains(tag)) {
                return doc.engine.getMetadata(tag, false);
            }
        }

        return emptyStrings;
    }

    /**
     * Cache of the last tag looked up by the positional getMetadata, so repeated calls for one tag
     * skip the map lookup.
     */
    private String lastTag = "";
    private TagQueue<TagBinding> lastTagEntries = null;

    /**
     * Positions run over the local entries first and then over each embedded document in order.
     * With 3 local entries and position 4, the local lookup fails and position becomes 1; a first
     * embedded document with count 2 then answers. It returns null for a negative position, a null
     * tag, or a position past every occurrence.
     */
    @Override
    public final String[] getMetadata(String tag, int position) {

        TagQueue<TagBinding> entries;

        if (position >= 0 && tag != null) {

            if (tag.equals(lastTag) && lastTagEntries != null) {
                entries = lastTagEntries;
                TagBinding e;
                // A null from get means the position lies beyond the local entries, so their count
                // is subtracted before the embedded documents are searched.
                if ((e = entries.peek(position)) != null) {
                    return e.fullPath;
                }
                position -= entries.size2();
            } else {
                lastTag = tag;
                entries = lastTagEntries = tagEntries.get(tag);

                if (entries != null) {
                    TagBinding e;
                    if ((e = entries.peek(position)) != null) {
                        return e.fullPath;
                    }
                    position -= entries.size2();
                }
            }

            for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
                final int count;
                // A count of -1 means the document does not hold the tag, so it neither answers
                // nor shifts the position.
                if ((count = doc.engine.getTagCount(tag)) != -1) {
                    if (count > position) {
                        return doc.engine.getMetadata(tag, position);
                    }
                    position -= count;
                }
            }
        }

        return null;
    }

    private Object transform(Object parameter, String tag, String[] args) {
        // The parameter is unwrapped once, before any transform runs, and every transform sees the
        // tag name and the entry's arguments.
        Object value = Utils.unwrap(parameter);
        for (Invoker transform : transforms) {
            value = transform.invoke(value, tag, args);
        }
        return value;
    }

    /**
     * Replaces the next occurrence of a tag. popEntry removes the first local entry; when none is
     * left, embedded documents are tried in order and the first that accepts wins. A local value
     * is transformed with the entry's arguments, reported to the listener and written by
     * replaceEntry; if that emptied the tag, tagOrder is pruned.
     */
    @Override
    public final boolean replace(String tag, Object parameter) {

        final TagBinding entry;

        if ((entry = TagParser.takeFirst(tagEntries, tag, true)) == null) {
            for (int i = 0; i < embeddedDocs.length; i++) {

                final TemplateRenderer.ByteRenderer doc = embeddedDocs[i];
                final int oldCount = doc.engine.tags().length;

                if (doc.engine.replace(tag, parameter)) {
                    // A shorter tag list in the embedded document means its last occurrence was
                    // used, so the tag leaves that document's set.
                    if (doc.engine.tags().length != oldCount) {

                        doc.tags.remove(tag);
                        // Only documents after index i are checked: the earlier ones returned
                        // false, so they hold no occurrence.
                        removeTagIfUnused(tag, i + 1);
                    }

                    return true;
                }
            }

            return false;
        }

        final Object value = transform(parameter, tag, entry.tag.args);
        recordStore.replace(tag, value);

        replaceEntry(entry, value);

        // The number of tag names drops only when popEntry removed the tag's last entry, which is
        // the only case that calls for pruning.
        if (tagEntries.size() != tagCount) {
            tagCount = tagEntries.size();
            removeTagIfUnused(tag, 0);
        }

        return true;
    }

    /**
     * Keeps the tag while a local entry or an embedded document from offset on still contains it;
     * otherwise removes it from tagOrder and rebuilds tagNames. With offset 0 every embedded
     * document is checked.
     */
    private void removeTagIfUnused(String tag, int offset) {

        boolean skip = tagEntries.containsKey(tag);

        while (!skip && offset < embeddedDocs.length) {
            skip = embeddedDocs[offset].tags.contains(tag);
            offset++;
        }

        if (!skip) {
            tagOrder.remove(tag);
            tagNames = tagOrder.toArray(emptyStrings);
        }
    }

    /**
     * Replaces the occurrence at a global position and returns the position to use for the next
     * occurrence in the same group, or -1. Locally the entry is replaced and removed. For a
     * grouped entry nextInGroup gives the next position; otherwise, when an embedded document
     * still holds the tag, the local size is returned, because that is where the embedded
     * occurrences now begin.
     */
    @Override
    public final int replace(String tag, int position, Object parameter) {

        TagQueue<TagBinding> entries;

        // Negative positions and null tags are rejected with -1 before any state changes.
        if (position < 0 || tag == null) {
            return -1;
        }

        final int initialPosition = position;

        if ((entries = tagEntries.get(tag)) != null) {
            if (position < entries.size2()) {

                TagBinding e = entries.peek(position);

                final Object value = transform(parameter, tag, e.tag.args);
                recordStore.replace(tag, position, value);

                replaceEntry(e, value);

                // Removing the entry shifts later local positions down by one, which nextInGroup
                // receives through position.
                entries.removeAt(position);
                if (entries.size2() == 0) {

                    tagEntries.remove(tag);
                    tagCount = tagEntries.size();

                    removeTagIfUnused(tag, 0);
                }

                position = e.hasContextTag ? entries.findNext(e.contextName, position, e) : -1;
                if (position != -1 || embeddedDocs.length <= 0) {
                    return position;
                }

                for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
                    if (doc.tags.contains(tag)) {
                        return entries.size2();
                    }
                }

                return position;

            }

            // Subtracting the local count turns the position into one relative to the embedded
            // documents.
            position -= entries.size2();
        }

        for (int d = 0; d < embeddedDocs.length; d++) {

            final TemplateRenderer.ByteRenderer doc = embeddedDocs[d];
            int count, status;

            if ((count = doc.engine.getTagCount(tag)) != -1) {

                if (count > position) {
                    if ((status = doc.engine.replaceAt(tag, position, parameter, initialPosition)) != -1) {
                        // The embedded result is relative to its document, and adding the local
                        // offset turns it back into a global position. With initialPosition 5 and
                        // position 3 after 2 local entries, a status of 3 becomes 3 + 5 - 3 = 5.
                        return status + initialPosition - position;
                    }

                    for (int i = d + 1; i < embeddedDocs.length; i++) {

                        if (embeddedDocs[i].tags.contains(tag)) {
                            return position;
                        }
                    }

                    return -1;
                }

                position -= count;
            }
        }

        return -1;
    }

    /**
     * Chooses how to write a value by its runtime type, in a fixed order. null becomes empty text
     * plus an optional merge. Images, documents and elements have dedicated setters. Result sets,
     * lists, Scala sequences and arrays try a tabular fill and fall back to their toString. Any
     * other value goes to setValue.
     */
    private void replaceEntry(TagBinding entry, Object value) {

        if (value == null) {
            // A null value clears the text first; mergeNulls then merges the emptied cell only
            // when the tag has the "merge-nulls" argument.
            entry.replace("");
            mergeNulls(entry);
            return;
        }

        if (value instanceof ImageInfo) {
            entry.replaceWithImage((ImageInfo) value, book);
            return;
        }

        if (value instanceof Document) {
            entry.replaceWithSvg((Document) value, book);
            return;
        }

        if (value instanceof Element) {
            entry.replaceWithXml(new Element[] { (Element) value }, structures);
            return;
        }

        if (value instanceof Element[]) {
            entry.replaceWithXml((Element[]) value, structures);
            return;
        }

        // A ResultSet is checked before List and array types; when fillFromResultSet declines, the
        // result set's toString is written instead.
        if (value instanceof ResultSet) {

            final ResultSet data = (ResultSet) value;

            try {
                if (!structures.fillFromResultSet((cell, v) -> sheetResolver.setCellValue(cell, v), entry, data)) {
                    entry.replace(data.toString());
                }
            } catch (SQLException e) {
                // SQLException is checked, so it is rethrown wrapped in a RuntimeException, and
                // replace cannot return false for a failed read.
                throw new RuntimeException(e);
            }

            return;
        }

        Object[][] objects;

        if (value instanceof List) {

            final List data = (List) value;

            // An empty list, a list that tableFromList cannot shape into rows, or a failed fill
            // all fall back to the list's toString; the short-circuit keeps tableFromList from
            // seeing an empty list.
            if (data.isEmpty() || (objects = Utils.listToMatrix(data)) == null || !structures.fillFromArray((cell, v) -> sheetResolver.setCellValue(cell, v), entry, objects)) {
                entry.replace(value.toString());
            }

            return;
        }

        if (value instanceof Seq) {

            final Seq data = (Seq) value;

            // An empty Scala sequence is written as its toString without trying to build a table.
            if (data.isEmpty()) {
                entry.replace(value.toString());
                return;
            }

            if ((objects = Utils.seqToMatrix(data)) == null || !structures.fillFromArray((cell, v) -> sheetResolver.setCellValue(cell, v), entry, objects)) {
                entry.replace(value.toString());
            }

            return;
        }

        // Any other Java array, including primitive arrays, is converted through tableFromArray,
        // with the same toString fallback.
        if (value.getClass().isArray()) {

            objects = Utils.arrayToMatrix(value);
            if (objects == null || !structures.fillFromArray((cell, v) -> sheetResolver.setCellValue(cell, v), entry, objects)) {
                entry.replace(value.toString());
            }

            return;
        }

        entry.replace(value);
    }

    /**
     * Merges an emptied cell with its left neighbour when the tag has the "merge-nulls" argument.
     * A left merge that the cell is not in is widened by one column. A merge holding the cell but
     * not the neighbour is moved one column left and widened by one. With neither merged, a new
     * merge from the neighbour is added; with both merged nothing changes.
     */
    private void mergeNulls(TagBinding entry) {

        if (!entry.tag.hasArg("merge-nulls") || entry.cell == null) {
            return;
        }

        final CellRange tempRange = CellRange.parseQualified(s -> entry.sheetPart, entry.sheetPart, entry.cell.refString());
        // A cell in the first column has no left neighbour, so nothing is merged; an unresolvable
        // reference is skipped too.
        if (tempRange == null || tempRange.startColumn == 0) {
            return;
        }

        CellRangeIndex.CellEntry crange = dependencies.findCell(tempRange, entry.sheetPart);

        // adjacent(-1) gives the range one column to the left, whose merge region, if any, is
        // looked up next.
        final CellRange mergedWith = tempRange.offsetColumns(-1);
        CellRangeIndex.CellEntry mrange = dependencies.findCell(mergedWith, entry.sheetPart);

        if (mrange != null && crange == null) {

            mrange.range.grow(0, 1);
            mrange.updateRangeAttr();

            return;
        }

        if (crange != null && mrange == null) {

            crange.range.shiftColumns(-1);
            crange.range.grow(0, 1);
            crange.updateRangeAttr();

        } else if (mrange == null) {

            mergedWith.grow(0, 1);
            dependencies.createCell(mergedWith, entry.cell.row.sheet);
        }
    }

    /**
     * Copies or hides the contiguous block of sheets from the lowest to the highest workbook index
     * among the modified sheets. Sheets lying between them are included, so modified sheets at
     * indexes 1 and 3 make 1, 2 and 3 a block. rowCount 0 hides the block; otherwise rowCount - 1
     * copies are created, loaded and parsed as virtual sheets.
     */
    private void resizeSheets(int rowCount, HashSet<String> activeTags, LinkedHashSet<DocumentEntry> modifiedSheets) {

        // Structures are flushed first so that createSheets copies the current XML, including
        // earlier replacements.
        structures.finalizeSheets(false);
        HashMap<DocumentEntry, Integer> sheetMap = book.sheetIndices;

        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Map.Entry<DocumentEntry, Integer> entry : sheetMap.entrySet()) {
            if (modifiedSheets.contains(entry.getKey())) {

                int index = entry.getValue();
                if (index < start) {
                    start = index;
                }
                if (index > end) {
                    end = index;
                }
            }
        }

        ArrayList<DocumentEntry> sheets = new ArrayList<DocumentEntry>(sheetMap.size());
        ArrayList<Map.Entry<DocumentEntry, Integer>> rows = new ArrayList<Map.Entry<DocumentEntry, Integer>>(sheetMap.size());
        boolean allVisible = false;

        for (Map.Entry<DocumentEntry, Integer> entry : sheetMap.entrySet()) {

            int value = entry.getValue();

            if (value < start || value > end) {

                // Only on removal, sheets outside the block are checked until one is found that is
                // neither "hidden" nor "veryHidden".
                if (rowCount == 0 && !allVisible) {

                    String visibility = book.context.getSheetEntry(entry.getKey().path).getAttributeValue(SpreadsheetTags.state);
                    allVisible = !"hidden".equals(visibility) && !"veryHidden".equals(visibility);
                }
                continue;
            }

            rows.add(new AbstractMap.SimpleEntry<DocumentEntry, Integer>(entry.getKey(), value));
        }

        // Sorting by workbook index lets createSheets receive the block in tab order; a plain
        // subtraction is enough for sheet indexes.
        rows.sort((row1, row2) -> row1.getValue() - row2.getValue());
        for (Map.Entry<DocumentEntry, Integer> entry : rows) {
            sheets.add(entry.getKey());
        }

        // removing all sheets is done by hiding them while another sheet stays visible
        if (rowCount == 0) {
            // When no visible sheet would remain, the block is left as it is rather than hidden.
            if (allVisible) {

                for (DocumentEntry sheet : sheets) {

                    XmlElement element = book.context.getSheetEntry(sheet.path);
                    element.setAttribute(SpreadsheetTags.state, "veryHidden");
                }
            }
            return;
        }

        // The originals count as the first copy, so rowCount 3 creates 2 new copies of the block.
        final ArrayList<WorkbookSheetWriter.SheetParts> writers = book.createSheets(rowCount - 1, sheets, s -> structures.cellKeys(s));
        final ArrayList<DocumentEntry> newSheets = XmlUtils.mapList(writers, s -> s.part);

        // New sheets join this templater's own list and the dependency tracker before their parts
        // are loaded and parsed.
        this.sheets.addAll(newSheets);
        dependencies.indexSheets(newSheets);

        structures.fillSheets(
                false,
                newSheets,
                XmlUtils.mapList(XmlUtils.flatMapList(writers, s -> s.tables), s -> s.part),
                XmlUtils.flatMapList(writers, s -> s.comments),
                XmlUtils.flatMapList(writers, s -> s.drawings),
                XmlUtils.flatMapList(writers, s -> s.vmlDrawings),
                XmlUtils.flatMapList(writers, s -> s.ctrlProps),
                XmlUtils.flatMapList(writers, s -> s.charts),
                XmlUtils.flatMapList(writers, s -> s.pivotTables),
                XmlUtils.flatMapList(writers, s -> s.pivotCaches)
        );

        // The active tags become the skip set only when other tag names exist; register then
        // groups the occurrences of those other tags found on the copies.
        processSheets(newSheets,
                activeTags != null && tagEntries.size() > activeTags.size() ? activeTags : null,
                true
        );
    }


    /**
     * Builds a column-wise binding for a horizontal resize. The range covers minColumn..maxColumn
     * and minRow..maxRow, widened to the table's rows when every entry sits in the same table.
     * When any entry spans the columns, the range instead covers rows from 1 to the sheet's last
     * row.
     */
    private SheetBinding buildHorizontalGroup(int rowCount, DocumentEntry sheet, ArrayList<TagBinding> resizeTags,
                                       int minColumn, int maxColumn, int minRow, int maxRow) {

        final SheetWriter.Cell ref;
        // Only the first entry is checked for a cell; entries outside cells cannot be resized
        // horizontally.
        if ((ref = resizeTags.get(0).cell) == null) {
            throw new IllegalArgumentException("Horizontal resize not support with header/footer");
        }

        final SpreadsheetTable table;
        if ((table = resizeTags.get(0).getCellTable()) != null && XmlUtils.allMatch(resizeTags, s -> s.getCellTable() == table)) {
            minRow = Math.min(minRow, table.tableRange.startRow);
            maxRow = Math.max(maxRow, table.tableRange.endRow);
        }

        String fromCell = CellRange.columnName(minColumn);
        String toCell = CellRange.columnName(maxColumn);

        final SheetWriter writer = ref.row.sheet;

        CellRange range;
        if (XmlUtils.anyMatch(resizeTags, s -> s.isCovered(minColumn, maxColumn))) {

            final int rowCount2 = writer.lastRow().index;
            range = CellRange.parseRange(sheet, fromCell + "1:" + toCell + rowCount2);

        } else {
            range = CellRange.parseRange(sheet, fromCell + minRow + ":" + toCell + maxRow);
        }

        // bindColumns receives every matched entry, the writer of the first entry's sheet and the
        // target copy count.
        return new SheetBinding(sheet, structures.fillRowsOnly(resizeTags.toArray(new TagBinding[0]), writer, range, rowCount));
    }


    /**
     * Builds a row binding for tags that are not all inside one table. expandRange widens the
     * range and fills filterRules with regions crossing its edge. Regions equal to bound, or
     * strictly enclosing the widened range, become the outer templates and are removed from the
     * crossing ones. rowNum is the distinct tag count the callers pass, and each entry's
     * resizedRange defaults to the widened range.
     */
    private void addRegionBinding(int rowCount, ArrayList<TagBinding> resizeTags, NamedRange[] rules, DocumentEntry sheet,
                   ArrayList<SheetBinding> results,
                   CellRange range, int rowNum, CellRange bound) {

        ArrayList<NamedRange> filterRules = new ArrayList<NamedRange>(2);

        final CellRange fixedRange = expandRange(resizeTags, range, rowNum, bound, filterRules);

        // distinct drops regions that several entries listed, so each outer template is passed
        // once.
        final NamedRange[] filterRules2 = Arrays.stream(rules)
                .filter(r -> (bound != null && bound.sameAs(r.range)) || (!r.range.sameAs(fixedRange) && r.range.containsRange(fixedRange)))
                .distinct()
                .toArray(NamedRange[]::new);

        for (NamedRange r : filterRules2) {
            filterRules.remove(r);
        }


        // With rowCount 1 nothing is copied, but resizedRange is still filled in below.
        if (rowCount != 1) {

            final NamedRange[] horizontalTemplates2 = filterRules.toArray(emptyRules);

            final SpreadsheetFiller.FillResult[] bindings = structures.fillRange(
                    resizeTags.toArray(new TagBinding[0]),
                    rowCount,
                    fixedRange,
                    null,
                    horizontalTemplates2,
                    filterRules2
            );

            results.add(new SheetBinding(sheet, bindings));
        }

        for (int i = 0; i < resizeTags.size(); i++) {

            final TagBinding e = resizeTags.get(i);
            if (e.position == null) {
                e.position = fixedRange;
            }
        }
    }


    /**
     * Builds a row binding for tags inside a table. The range keeps the table's columns and takes
     * rows top..bottom. Regions that cross the table's edge form one template set, and regions
     * that strictly enclose the table form the other.
     */
    private SheetBinding buildTableBinding(int rowCount, ArrayList<TagBinding> resizeTags,
                                       DocumentEntry sheet, int top, int bottom) {

        final SpreadsheetTable table = resizeTags.get(0).getCellTable();
        final CellRange referenced = table.tableRange;

        final CellRange fixedRange = new CellRange(sheet, referenced.startColumnLabel, top, referenced.endColumnLabel, bottom);

        final ArrayList<NamedRange> horizontalTemplates = XmlUtils.flatMapList(resizeTags, (TagBinding s) -> s.cell.rangeHookList != null ? Arrays.asList(s.cell.rangeHookList) : Collections.<NamedRange>emptyList());

        final NamedRange[] seenFormulas = horizontalTemplates.stream()
                .filter(r -> r.range.overlaps(referenced) && !r.range.containsRange(referenced) && !referenced.containsRange(r.range))
                .distinct()
                .toArray(NamedRange[]::new);

        final NamedRange[] verticalTemplates = horizontalTemplates.stream()
                .filter(r -> !r.range.sameAs(referenced) && r.range.containsRange(referenced))
                .distinct()
                .toArray(NamedRange[]::new);

        final SpreadsheetFiller.FillResult[] bindings = structures.fillRange(
                resizeTags.toArray(new TagBinding[0]),
                rowCount,
                fixedRange,
                table,
                seenFormulas,
                verticalTemplates
        );

        return new SheetBinding(sheet, bindings);
    }

    /**
     * Resizes every current occurrence of the given tags to rowCount copies; 0 removes them and 1
     * leaves them as they are. Unless a tag has "no-repeat", later occurrences of the same tags
     * are added as well. The method then chooses between whole-sheet copies, a horizontal resize,
     * per-table row bindings or region row bindings. It returns false only for bad input, or when
     * neither the local sheets nor any embedded document matched.
     */
    @Override
    public final boolean resize(String[] tags, int rowCount) {

        if (tags == null || tags.length == 0 || rowCount < 0) {
            return false;
        }

        // matchedEntries is filled with the matched entries; whether this is a removal is passed
        // along.
        TagParser.takeNamed(tags, tagEntries, rowCount == 0, this.matchedEntries);
        recordStore.resize(tags, rowCount);

        TemplateRenderer.ByteRenderer matchedDoc = null;
        // Every embedded document is resized, not just the first; matchedDoc records the last one
        // that accepted.
        for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {
            if (doc.engine.resize(tags, rowCount)) {
                matchedDoc = doc;
            }
        }

        final ArrayList<TagBinding> resizeTags = this.matchedEntries;

        if (resizeTags.isEmpty()) {
            return matchedDoc != null;
        }

        int start = rowCount == 0 ? -1 : 0;
        boolean isSolitary = false;

        // unless a tag opts out, the following entries of the same tags are resized along
        if (!XmlUtils.anyMatch(resizeTags, s -> s.tag.hasArg("no-repeat"))) {

            // solitary counts repeatable, ungrouped entries; the extension below runs only when
            // all or none of the entries are like that.
            final int solitary = XmlUtils.countMatches(resizeTags, s -> s.noMiss && !s.hasContextTag);
            if (solitary == resizeTags.size()) {

                for (String tag : tags) {

                    final TagQueue<TagBinding> e;

                    if ((e = tagEntries.get(tag)) != null) {

                        final TagBinding entry = e.peek(start);
                        final int entryRow = entry.cell != null ? entry.cell.row.index : 0;

                        final int total = e.size2();
                        TagBinding next = null;

                        // Following occurrences are added while they stay repeatable and
                        // ungrouped. isSolitary turns true when one lies on another sheet, neither
                        // entry has a cell, it belongs to another table, or it sits in the same
                        // table on another row; this later forces group tracking.
                        for (int i = start + 1; i < total && (next = e.peek(i)).noMiss && !next.hasContextTag; i++) {
                            isSolitary = isSolitary || !(next.sheetPart == entry.sheetPart && (next.cell != null || entry.cell != null) && next.getCellTable() == entry.getCellTable() && (next.cell == null || next.getCellTable() == null || next.cell.row.index == entryRow));
                            resizeTags.add(next);
                        }
                    }
                }
            } else if (solitary == 0) {

                boolean singleBack = true;
                final HashSet<String> seenKeys = new HashSet<String>();
                String sharedKey = null;

                // singleBack turns true once more than one group key has been seen, and sharedKey
                // ends as the group of the last grouped entry.
                for (TagBinding entry : resizeTags) {
                    if (entry.hasContextTag) {
                        seenKeys.add(entry.contextName);
                        singleBack = seenKeys.size() > 1;
                        sharedKey = entry.contextName;
                    }
                }

                for (String tag : tags) {

                    final TagQueue<TagBinding> e;
                    if ((e = tagEntries.get(tag)) != null) {

                        final int total = e.size2();
                        final TagBinding first = e.peek(start);
                        String args = first.fullPath.length > 0 ? first.fullPath[first.fullPath.length - 1] : null;

                        for (int i = start + 1; i < total; i++) {

                            boolean matched;
                            final TagBinding next;

                            // A later occurrence is added when its group is the shared one, or any
                            // seen group when several were seen. An ungrouped one is added when
                            // its last metadata item equals that of the first occurrence. Without
                            // any groups, the first mismatch ends the scan.
                            if ((matched = (next = e.peek(i)).hasContextTag) && (next.contextName.equals(sharedKey) || singleBack && seenKeys.contains(next.contextName))
                                    || !matched && Objects.equals(args, next.fullPath.length > 0 ? next.fullPath[next.fullPath.length - 1] : null)) {

                                resizeTags.add(next);

                            } else if (seenKeys.isEmpty()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The limit is checked only when rows grow, after the extension, so the added occurrences
        // count too.
        if (rowCount > 1) {
            TagParser.checkResizeLimit(resizeLimit, resizeTags);
        }

        final LinkedHashSet<DocumentEntry> sheets = XmlUtils.mapToSet(resizeTags, s -> s.sheetPart);
        final LinkedHashSet<SpreadsheetTable> tables = XmlUtils.mapToSet(resizeTags, s -> s.getCellTable());
        // Whole sheets are copied for tags with "sheet" or "page", or with an AttributeTarget
        // source whose owner is an XmlNode.Attribute.
        final boolean newSheets = XmlUtils.anyMatch(resizeTags, s -> s.tag.hasArg("sheet") || s.tag.hasArg("page") || s.element instanceof ValueNode && ((ValueNode) s.element).value instanceof XmlElement.XmlAttribute);
        final boolean transpose = XmlUtils.anyMatch(resizeTags, s -> s.tag.hasArg("horizontal-resize"));
        // Group tracking is needed when copies span several sheets or tables, are transposed or
        // are solitary, and never when whole sheets are copied.
        final boolean globalRefs = !newSheets && (isSolitary || sheets.size() > 1 || tables.size() > 1 || transpose);

        if (globalRefs && rowCount > 0) {

            // One "_ci:r:" tag joins every resized entry to a single group, so later positional
            // replaces can follow the group across sheets and tables.
            final String trackTag = new StringBuilder("_ci:r:").append(nextId()).toString();

            for (TagBinding tag : resizeTags) {
                tag.setContext(trackTag, tagEntries.get(tag.tag.name));
            }

            // With rowCount 1 the group is all that changes, so the method returns before any
            // binding is built.
            if (rowCount == 1) {
                return true;
            }
        }

        // A removal that emptied a tag locally, or matched an embedded document, prunes every
        // requested name that no longer occurs anywhere.
        if (rowCount == 0 && (tagCount != tagEntries.size() || matchedDoc != null)) {

            tagCount = tagEntries.size();

            for (String tag : tags) {
                removeTagIfUnused(tag, 0);
            }
        }

        boolean sameSheet = sheets.size() == 1;

        final HashSet<String> activeTags = new HashSet<String>(resizeTags.size());
        for (TagBinding tag : resizeTags) {
            activeTags.add(tag.tag.name);
        }

        // Sheet copies need rowCount above 1; a removal of sheet tags reaches the else branch
        // below, where resizeSheets hides the sheets.
        if (newSheets && rowCount > 1) {
            resizeSheets(rowCount, activeTags, sheets);
            return true;
        }

        // Only entries in cells feed the bounds below; entries without a cell force the
        // whole-sheet fallback, because the counts then differ.
        final ArrayList<SheetTag> seenTags = resizeTags.stream()
                .filter(s -> s.cell != null)
                .map(SheetTag::new)
                .collect(Collectors.toCollection(ArrayList::new));

        if (!newSheets && transpose) {

            final ArrayList<SheetBinding> tempSheets = new ArrayList<SheetBinding>(sheets.size());

            for (DocumentEntry sheet : sheets) {

                // With a single sheet the full lists are reused instead of being filtered again.
                final ArrayList<TagBinding> tagsBatch = sameSheet ? resizeTags : XmlUtils.filterList(resizeTags, s -> s.sheetPart == sheet);
                final ArrayList<SheetTag> cellBatches = sameSheet ? seenTags : XmlUtils.filterList(seenTags, s -> s.sheet == sheet);

                final int minColumn = XmlUtils.minOf(cellBatches, s -> s.cell.column);
                final int maxColumn = XmlUtils.maxOf(cellBatches, s -> s.cell.column);
                final int minRow = XmlUtils.minOf(cellBatches, s -> s.cell.row.index);
                final int maxRow = XmlUtils.maxOf(cellBatches, s -> s.cell.row.index);

                tempSheets.add(buildHorizontalGroup(rowCount, sheet, tagsBatch, minColumn, maxColumn, minRow, maxRow));
            }

            applyBindings(tempSheets, activeTags, rowCount, globalRefs);

        } else if (!newSheets && seenTags.size() == resizeTags.size()) {

            final ArrayList<SheetBinding> tempSheets = new ArrayList<SheetBinding>(sheets.size() + tables.size());

            for (DocumentEntry sheet : sheets) {

                final ArrayList<TagBinding> sheetTags = sameSheet ? resizeTags : XmlUtils.filterList(resizeTags, s -> s.sheetPart == sheet);

                // When every tag on the sheet is in a table, each table gets its own binding over
                // its columns and the rows between its first and last tagged rows.
                if (XmlUtils.allMatch(sheetTags, s -> s.getCellTable() != null)) {

                    for (SpreadsheetTable table : tables) {
                        if (table.tablePart == sheet) {

                            final ArrayList<TagBinding> resizeTags2 = tables.size() == 1 ? sheetTags : XmlUtils.filterList(sheetTags, s -> s.getCellTable() == table);
                            if (resizeTags2.size() == 0) {
                                continue;
                            }

                            final int minRow = XmlUtils.minOf(resizeTags2, s -> s.cell.row.index);
                            final int maxRow = XmlUtils.maxOf(resizeTags2, s -> s.cell.row.index);
                            final CellRange tableBounds = new CellRange(table.tablePart, table.tableRange.startColumnLabel, minRow, table.tableRange.endColumnLabel, maxRow);

                            final SpreadsheetFiller.FillResult[] bindings = structures.fillRange(
                                    resizeTags2.toArray(new TagBinding[0]),
                                    rowCount,
                                    tableBounds,
                                    table,
                                    emptyRules,
                                    emptyRules);

                            tempSheets.add(new SheetBinding(sheet, bindings));
                        }
                    }

                } else {

                    final ArrayList<SheetTag> cellBatches = sameSheet ? seenTags : XmlUtils.filterList(seenTags, s -> s.sheet == sheet);

                    final int minColumn = XmlUtils.minOf(cellBatches, s -> s.cell.column);
                    final int maxColumn = XmlUtils.maxOf(cellBatches, s -> s.cell.column);
                    final int minRow = XmlUtils.minOf(cellBatches, s -> s.cell.row.index);
                    final int maxRow = XmlUtils.maxOf(cellBatches, s -> s.cell.row.index);
                    final CellRange fromCell = new CellRange(sheet, CellRange.columnName(minColumn), minRow, CellRange.columnName(maxColumn), maxRow);

                    // When every tag's table lies inside the tags' bounding box, the table layout
                    // is resized; otherwise a region decides the bounds.
                    if (!XmlUtils.anyMatch(sheetTags, s -> s.getCellTable() == null || !fromCell.containsRange(s.getCellTable().tableRange))) {

                        if (rowCount != 1) {
                            tempSheets.add(buildTableBinding(rowCount, sheetTags, sheet, minRow, maxRow));
                        }

                    } else {

                        CellRange bound = null;

                        final ArrayList<NamedRange> filterRules = XmlUtils.flatMapList(sheetTags, (TagBinding s) -> s.cell.rangeHookList != null ? Arrays.asList(s.cell.rangeHookList) : Collections.<NamedRange>emptyList());
                        // d is the number of distinct tag names on this sheet; a candidate region
                        // must list exactly d tags, or d + 1 when one of them is "equals".
                        final int d = sameSheet ? activeTags.size() : XmlUtils.mapToSet(sheetTags, s -> s.tag.name).size();
                        int bestScore = Integer.MAX_VALUE;

                        for (NamedRange r : filterRules) {
                            if (!r.printArea) {

                                int sizeM = r.names.size();
                                if ((sizeM == d || sizeM - 1 == d && r.names.contains("equals"))
                                        && XmlUtils.allMatch(cellBatches, s -> r.range.contains(s.cell))) {

                                    // The smallest qualifying region wins: a 3 by 4 region scores
                                    // 12 and is preferred to a 5 by 5 one scoring 25.
                                    int score = r.range.columnCount() * r.range.rowCount();
                                    if (score < bestScore) {
                                        bestScore = score;
                                        bound = r.range;
                                    }
                                }
                            }
                        }

                        addRegionBinding(
                                rowCount,
                                sheetTags,
                                filterRules.toArray(new NamedRange[0]),
                                sheet,
                                tempSheets,
                                fromCell,
                                d,
                                bound
                        );
                    }
                }
            }

            if (rowCount != 1) {
                applyBindings(tempSheets, activeTags, rowCount, globalRefs);
            }

        } else {

            // Entries without cells, such as ones in headers or footers, are resized by copying or
            // hiding whole sheets.
            if (rowCount != 1) {
                resizeSheets(rowCount, activeTags, sheets);
            }
        }

        return true;
    }

    /**
     * Resizes single occurrences chosen by tag and position instead of every occurrence. All
     * positions must belong to the local sheets or to one embedded document; mixing sources,
     * giving one position twice or exceeding the count throws IllegalArgumentException. Positions
     * bound for an embedded document are translated before delegating, while local ones are
     * removed directly or resized like the tag-based resize.
     */
    @Override
    public final boolean resize(TagPosition[] tagPositions, int rowCount) {

        if (tagPositions == null || tagPositions.length == 0 || rowCount < 0) {
            return false;
        }

        // Resizing to one copy changes nothing, so it succeeds before any validation or
        // notification.
        if (rowCount == 1) {
            return true;
        }

        cancellationToken.throwIfCancellationRequested();

        recordStore.resize(tagPositions, rowCount);
        matchedEntries.clear();

        final LinkedHashMap<String, ArrayList<Integer>> resizeTags = new LinkedHashMap<String, ArrayList<Integer>>(tagPositions.length);
        Object indicator = null;

        for (TagPosition marker : tagPositions) {

            final TagQueue<TagBinding> e = tagEntries.get(marker.tag);

            if (e != null && marker.position < e.size2()) {

                // indicator remembers the single source of the positions: this templater, or one
                // embedded document.
                if (indicator != null && indicator != this) {
                    throw new IllegalArgumentException("Unable to combine tags from multiple sources. Trying to resize tags from spreadsheet and embedded documents");
                }

                indicator = this;
                matchedEntries.add(e.peek(marker.position));

            } else {

                int count = e != null ? e.size2() : 0;

                for (TemplateRenderer.ByteRenderer doc : embeddedDocs) {

                    count += Math.max(0, doc.engine.getTagCount(marker.tag));

                    if (marker.position < count) {

                        if (indicator != null && indicator != doc) {
                            throw new IllegalArgumentException("Unable to combine tags from multiple sources. When resizing tags from embedded documents, only a single document can be used at once");
                        }

                        indicator = doc;
                        break;
                    }
                }

                // A position past all occurrences is reported together with the highest valid
                // index, count - 1.
                if (marker.position >= count) {
                    throw new IllegalArgumentException("Invalid position specified: " + marker.position + ". Maximum: " + (count - 1));
                }
            }

            ArrayList<Integer> positions = resizeTags.get(marker.tag);
            if (positions == null) {
                positions = new ArrayList<Integer>(2);
                resizeTags.put(marker.tag, positions);
            }

            if (positions.contains(marker.position)) {
                throw new IllegalArgumentException("Same tag was specified twice: " + marker.tag + " at position " + marker.position);
            }

            positions.add(marker.position);
        }

        if (resizeTags.isEmpty()) {
            return false;
        }

        TemplateRenderer.ByteRenderer doc = null;
        if (indicator instanceof TemplateRenderer.ByteRenderer) {
            doc = (TemplateRenderer.ByteRenderer) indicator;
        }

        // positions are translated to be relative to the embedded document
        if (doc != null) {

            final ArrayList<TagPosition> newPositions = new ArrayList<TagPosition>(tagPositions.length);

            for (Map.Entry<String, ArrayList<Integer>> e : resizeTags.entrySet()) {

                final String tag = e.getKey();
                final ArrayList<Integer> positions = e.getValue();

                final TagQueue<TagBinding> entry;
                // The offset counts local occurrences plus those of earlier embedded documents.
                // With 2 local occurrences and 3 in the preceding document, global position 6
                // becomes 1 inside the target document.
                int offset = (entry = tagEntries.get(tag)) != null ? entry.size2() : 0;

                for (TemplateRenderer.ByteRenderer c : embeddedDocs) {
                    if (c == doc) {
                        break;
                    }
                    offset += Math.max(0, c.engine.getTagCount(tag));
                }

                for (int position : positions) {
                    newPositions.add(new TagPosition(tag, position - offset));
                }
            }

            tagPositions = newPositions.toArray(new TagPosition[0]);
        }


        if (rowCount == 0 && doc == null) {
            for (Map.Entry<String, ArrayList<Integer>> e : resizeTags.entrySet()) {

                final String tag = e.getKey();
                final ArrayList<Integer> positions = e.getValue();
                // Positions are sorted and removed from the highest down, so earlier indexes stay
                // valid: for [3, 1], index 3 goes before index 1.
                positions.sort(null);

                final TagQueue<TagBinding> entry = tagEntries.get(tag);

                for (int i = positions.size() - 1; i >= 0; i--) {
                    entry.removeAt(positions.get(i)).replaced = true;
                }

                if (entry.size2() == 0) {
                    tagEntries.remove(tag);
                }
                removeTagIfUnused(tag, 0);
            }
        }

        if (doc != null) {
            boolean status = doc.engine.resize(tagPositions, rowCount);
            // Tags are pruned only when the embedded document accepted a removal.
            if (status && rowCount == 0) {
                for (String tag : resizeTags.keySet()) {
                    removeTagIfUnused(tag, 0);
                }
            }
            return status;
        }

        ArrayList<TagBinding> resizeTags0 = matchedEntries;
        if (rowCount > 1) {
            TagParser.checkResizeLimit(resizeLimit, resizeTags0);
        }

        LinkedHashSet<DocumentEntry> sheets = XmlUtils.mapToSet(resizeTags0, s -> s.sheetPart);
        LinkedHashSet<SpreadsheetTable> tables = XmlUtils.mapToSet(resizeTags0, s -> s.getCellTable());

        boolean newSheets = XmlUtils.anyMatch(resizeTags0, s -> s.tag.hasArg("sheet") || s.tag.hasArg("page"));
        boolean transpose = XmlUtils.anyMatch(resizeTags0, s -> s.tag.hasArg("horizontal-resize"));
        // Row or column bindings need a single sheet and at most one table, unless the resize is
        // horizontal; anything else copies whole sheets.
        boolean resizeByColumn = !newSheets && sheets.size() == 1 && (tables.size() <= 1 || transpose);

        final DocumentEntry sheet = resizeTags0.get(0).sheetPart;
        final HashSet<String> activeTags = new HashSet<String>();

        for (TagBinding tag : resizeTags0) {
            activeTags.add(tag.tag.name);
        }

        ArrayList<SheetTag> seenTags = XmlUtils.mapList(XmlUtils.filterList(resizeTags0, s -> s.cell != null), s -> new SheetTag(s));

        if (resizeByColumn && transpose) {

            final ArrayList<SheetBinding> temporarySheets = new ArrayList<SheetBinding>(1);

            final int minColumn = XmlUtils.minOf(seenTags, i -> i.cell.column);
            final int maxColumn = XmlUtils.maxOf(seenTags, i -> i.cell.column);
            final int minRow = XmlUtils.minOf(seenTags, i -> i.cell.row.index);
            final int maxRow = XmlUtils.maxOf(seenTags, i -> i.cell.row.index);

            temporarySheets.add(buildHorizontalGroup(rowCount, sheet, resizeTags0, minColumn, maxColumn, minRow, maxRow));
            applyBindings(temporarySheets, activeTags, rowCount, false);

        } else if (resizeByColumn && seenTags.size() == resizeTags0.size()) {

            final ArrayList<SheetBinding> temporarySheets = new ArrayList<SheetBinding>(1);

            if (XmlUtils.allMatch(resizeTags0, s -> s.getCellTable() != null)) {

                // All entries share one sheet and at most one table here, so the first table in
                // the set is the only one.
                final SpreadsheetTable table = tables.iterator().next();
                final int minRow = XmlUtils.minOf(resizeTags0, s -> s.cell.row.index);
                final int maxRow = XmlUtils.maxOf(resizeTags0, s -> s.cell.row.index);
                final CellRange tableBounds = new CellRange(table.tablePart, table.tableRange.startColumnLabel, minRow, table.tableRange.endColumnLabel, maxRow);

                final SpreadsheetFiller.FillResult[] bindings = structures.fillRange(
                        resizeTags0.toArray(new TagBinding[0]),
                        rowCount,
                        tableBounds,
                        table,
                        emptyRules,
                        emptyRules);

                temporarySheets.add(new SheetBinding(sheet, bindings));

            } else {

                final int minColumn = XmlUtils.minOf(seenTags, i -> i.cell.column);
                final int maxColumn = XmlUtils.maxOf(seenTags, i -> i.cell.column);
                final int minRow = XmlUtils.minOf(seenTags, i -> i.cell.row.index);
                final int maxRow = XmlUtils.maxOf(seenTags, i -> i.cell.row.index);
                final CellRange fromCell = new CellRange(sheet, CellRange.columnName(minColumn), minRow, CellRange.columnName(maxColumn), maxRow);

                if (!XmlUtils.anyMatch(resizeTags0, s -> s.getCellTable() == null || !fromCell.containsRange(s.getCellTable().tableRange))) {

                    temporarySheets.add(buildTableBinding(rowCount, resizeTags0, sheet, minRow, maxRow));

                } else {

                    CellRange bound = null;

                    final ArrayList<NamedRange> filterRules = XmlUtils.flatMapList(resizeTags0, (TagBinding s) -> s.cell.rangeHookList != null ? Arrays.asList(s.cell.rangeHookList) : Collections.<NamedRange>emptyList());
                    final int d = sheets.size() == 1 ? activeTags.size() : XmlUtils.mapToSet(resizeTags0, s -> s.tag.name).size();
                    int bestScore = Integer.MAX_VALUE;

                    for (NamedRange r : filterRules) {
                        if (!r.printArea) {

                            int sizeM = r.names.size();
                            if (sizeM == d || sizeM - 1 == d && r.names.contains("equals")) {

                                if (XmlUtils.allMatch(seenTags, s -> r.range.contains(s.cell))) {

                                    int score = r.range.columnCount() * r.range.rowCount();

                                    if (score < bestScore) {
                                        bestScore = score;
                                        bound = r.range;
                                    }
                                }
                            }
                        }
                    }

                    addRegionBinding(
                            rowCount,
                            resizeTags0,
                            filterRules.toArray(new NamedRange[0]),
                            sheet,
                            temporarySheets,
                            fromCell,
                            d,
                            bound
                    );
                }
            }

            applyBindings(temporarySheets, activeTags, rowCount, false);

        } else {
            // The active tags are passed as the skip set only when other tag names exist, the same
            // rule the tag-based resize applies.
            resizeSheets(rowCount, tagEntries.size() > activeTags.size() ? activeTags : null, sheets);
        }

        return true;
    }


    /**
     * A quoted sheet name loses its outer quotes and has doubled apostrophes collapsed, so "'Q1''s
     * data'" looks up "Q1's data"; other names are used as given.
     */
    public final DocumentEntry sheetByName(String name) {
        if(name.length() > 0 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') {
            return book.context.getSheetPart(name.substring(1, name.length() - 1).replace("''", "'"));
        }
        return book.context.getSheetPart(name);
    }



    /**
     * Reused buffer filled by TagParser.collect; resize and rangeOf both overwrite it, so its
     * contents only stay valid until the next call.
     */
    private final ArrayList<TagBinding> matchedEntries = new ArrayList<TagBinding>(16);

    /**
     * Returns the range a resize of these tags would work on, or null when they are not found or
     * none sits in a cell. When every tag's table lies inside the bounding box, the table's
     * columns over the tagged rows are returned; otherwise expandRange widens the box.
     */
    public final CellRange rangeOf(String[] tags) {

        if (!TagParser.takeNamed(tags, tagEntries, false, matchedEntries)) {
            return null;
        }

        final ArrayList<TagBinding> entries = matchedEntries;
        final DocumentEntry sheet = entries.get(0).sheetPart;
        final ArrayList<SheetWriter.Cell> refs = new ArrayList<SheetWriter.Cell>(entries.size());

        for (TagBinding t : entries) {
            if (t.cell != null) {
                refs.add(t.cell);
            }
        }

        if (refs.isEmpty()) {
            return null;
        }

        int minColumn = XmlUtils.minOf(refs, s -> s.column);
        int maxColumn = XmlUtils.maxOf(refs, s -> s.column);
        int minRow = XmlUtils.minOf(refs, s -> s.row.index);
        int maxRow = XmlUtils.maxOf(refs, s -> s.row.index);

        final CellRange fromCell = new CellRange(sheet, CellRange.columnName(minColumn), minRow, CellRange.columnName(maxColumn), maxRow);

        if (!XmlUtils.anyMatch(entries, s -> s.getCellTable() == null || !fromCell.containsRange(s.getCellTable().tableRange))) {

            final SpreadsheetTable t = entries.get(0).getCellTable();

            return new CellRange(sheet, t.tableRange.startColumnLabel, minRow, t.tableRange.endColumnLabel, maxRow);

        }

        final ArrayList<NamedRange> templates = XmlUtils.flatMapList(entries, (TagBinding s) -> s.cell.rangeHookList != null ? Arrays.asList(s.cell.rangeHookList) : Collections.<NamedRange>emptyList());

        final CellRange referenced = templates.stream()
                .filter(t -> !t.printArea && t.names.size() == entries.size())
                .map(t -> t.range)
                .filter(t -> XmlUtils.allMatch(refs, s -> t.contains(s)) )
                .min(Comparator.comparingInt(t -> t.columnCount() * t.rowCount()))
                .orElse(null);


        return expandRange(entries, fromCell, entries.size(), referenced, new ArrayList<NamedRange>(4));
    }

    /**
     * Scratch collections for expandRange, cleared on every call, so this templater must not run
     * expandRange from two threads at once.
     */
    private final HashSet<SpreadsheetTable> seenGroups = new HashSet<SpreadsheetTable>();

    private final HashSet<NamedRange> seenRules = new HashSet<NamedRange>();

    private final ArrayList<CellRange> candidateRanges = new ArrayList<CellRange>();

    /**
     * Incremented once per copy index in applyBindings and formatted into that copy's context
     * tags, so every copy gets new tags.
     */
    private int idSequence = 1000;

    /**
     * Widens a range to cover what must move with it. With a referenced range, a copy of it is
     * returned after the crossing regions are gathered into rules. Otherwise the range is joined
     * with crossing regions listing fewer than rowCount tags, the cells' tables, anchored drawings
     * and targets on the same sheet, and charts. It then grows until no merge region cuts through
     * it.
     */
    private CellRange expandRange(ArrayList<TagBinding> entries, CellRange range, int rowCount, CellRange referenced, ArrayList<NamedRange> rules) {

        if (referenced != null) {
            range = referenced.offsetRows(0);
        }

        seenGroups.clear();
        seenRules.clear();
        candidateRanges.clear();

        candidateRanges.add(range);

        for (TagBinding e : entries) {
            if (e.cell != null) {

                final SheetWriter.Cell cell = e.cell;

                if (cell.rangeHookList != null) {
                    for (NamedRange rule : cell.rangeHookList) {

                        // A region crossing the range's edge, intersecting it while neither
                        // contains the other, is collected once thanks to seenRules.
                        if ((referenced == null || !rule.range.sameAs(referenced))

                                && rule.range.overlaps(range)
                                && !rule.range.containsRange(range)
                                && !range.containsRange(rule.range)) {

                            if (seenRules.add(rule)) {

                                rules.add(rule);

                                // Only crossing regions listing fewer tags than rowCount widen the
                                // range; larger ones are only recorded in rules.
                                if (rule.names.size() < rowCount) {
                                    candidateRanges.add(rule.range);
                                }
                            }
                        }
                    }
                }

                if (referenced == null) {
                    // seenGroups stops one table from being added once per tagged cell.
                    if (cell.owningTable != null && seenGroups.add(cell.owningTable)) {
                        candidateRanges.add(cell.owningTable.tableRange);
                    }

                    if (cell.pendingSparklines != null) {
                        for (ControlAnchor ce : cell.pendingSparklines) {
                            if (ce.sheet == range.sheet) {
                                candidateRanges.add(ce.toRange());
                            }
                        }
                    }

                    if (cell.sparklines != null) {
                        for (ControlAnchor ce : cell.sparklines) {
                            if (ce.toCells.sheet == range.sheet) {
                                candidateRanges.add(ce.toCells);
                            }
                        }
                    }

                    if (cell.drawingAnchors != null) {
                        for (SheetTemplater.Section p : cell.drawingAnchors) {
                            final ControlAnchor ce;
                            if ((ce = p.getObserver()) != null) {
                                candidateRanges.add(ce.toRange());
                            }
                        }
                    }
                }
            }
        }

        if (referenced != null) {
            return range;
        }

        CellRange previous, merged = CellRange.union(candidateRanges, false);

        // grow the range until it no longer cuts through merged cells
        do {
            previous = merged;
            candidateRanges.clear();

            for (CellRangeIndex.CellEntry b : this.structures.rangeTracker.findCellsOverlapping(merged, entries.get(0).sheetPart)) {
                candidateRanges.add(b.range);
            }

            final CellRange current = merged;
            // Merges that stay within the range's columns and reach above its first row and below
            // its last row are not added; any other overlapping merge widens the range.
            boolean mergeBounds = !this.candidateRanges.isEmpty() && !XmlUtils.allMatch(candidateRanges, r -> r.startColumn >= current.startColumn && r.endColumn <= current.endColumn && r.startRow < current.startRow && r.endRow > current.endRow);

            if (mergeBounds) {
                this.candidateRanges.add(merged);
                merged = CellRange.union(candidateRanges, false);
            }


        } while (!previous.sameAs(merged));

        // The loop ends once a pass leaves the range unchanged, and since the union only grows, it
        // ends at the sheet's bounds at the latest.
        return merged;
    }

    /**
     * Runs the bindings built by resize. rowCount 0 removes the entries whose cells the bindings
     * cover and drops tags left empty. Otherwise each copy index i gets fresh context tags and
     * binding i of every sheet is parsed with them, so one copy spread over several sheets shares
     * its tags.
     */
    private void applyBindings(ArrayList<SheetBinding> bindings, HashSet<String> activeTags, int rowCount, boolean trackGroups) {

        if (rowCount == 0) {

            final HashSet<SheetWriter.Cell> removedCells = new HashSet<SheetWriter.Cell>();
            for (SheetBinding binding : bindings) {
                for (SpreadsheetFiller.FillResult b : binding.bindings) {
                    removedCells.addAll(b.cellRefs);
                }
            }

            // tagOrder is rebuilt from the map when the sizes differ, so the loop below only
            // visits names that have entries.
            if (tagOrder.size() != tagEntries.size()) {
                tagOrder.clear();
                tagOrder.addAll(tagEntries.keySet());
                tagNames = tagOrder.toArray(emptyStrings);
            }

            for (String tag : tagOrder) {

                final TagQueue<TagBinding> entries = tagEntries.get(tag);
                // The removed entries are copied into an array first, so entries.remove does not
                // change the list being streamed.
                final TagBinding[] removed = entries.asList().stream()
                        .filter(e -> e.cell != null && removedCells.contains(e.cell))
                        .toArray(TagBinding[]::new);

                for (TagBinding e : removed) {
                    entries.removeItem(e);
                    e.replaced = true;
                }

                if (entries.isEmpty()) {
                    tagEntries.remove(tag);
                }
            }

            return;
        }

        // Every SheetBinding is expected to hold as many bindings as the first, one per copy.
        final SpreadsheetFiller.FillResult[] first = bindings.get(0).bindings;
        int processed = 0;

        for (int i = 0; i < first.length; i++) {

            idSequence++;
            // trackGroups, true when resize needs group tracking, is passed to
            // Utils.buildContextTags together with the copy index.
            final String[] contextTags = XmlUtils.buildRangeMarkers(sheetResolver.formatIndex(idSequence), i, trackGroups, idBuilder);

            for (SheetBinding binding : bindings) {

                if (++processed == 1024) {
                    cancellationToken.throwIfCancellationRequested();
                    processed = 0;
                }

                processBinding(binding.sheet, activeTags, contextTags, binding.bindings[i]);
            }
        }
    }

    /**
     * Flushes the structures, then copies every owned sheet count times and builds one templater
     * over each group of copies. createSheets returns the copies as consecutive groups of
     * sheetCount parts: with 3 sheets and count 2, clone 0 takes parts 0 to 2 and clone 1 takes
     * parts 3 to 5.
     */
    @Override
    public final Templater[] clone(int count) {

        structures.finalizeSheets(false);

        ArrayList<DocumentEntry> sourceSheets = new ArrayList<DocumentEntry>(book.sheetIndices.size());
        // Sheets are ordered by workbook index so that each group of copies follows tab order.
        book.sheetIndices.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<DocumentEntry, Integer> entry) -> entry.getValue())).forEach(entry -> sourceSheets.add(entry.getKey()));

        final int sheetCount = sourceSheets.size();
        final ArrayList<WorkbookSheetWriter.SheetParts> tasks = book.createSheets(count, sourceSheets, s -> structures.cellKeys(s));
        final Templater[] templaters = new Templater[count];

        // Each clone gets its own forked listener, so its replaces and resizes are reported apart
        // from this templater's.
        final Recorder[] sources = recordStore.duplicate(count);

        for (int i = 0; i < count; i++) {

            final ArrayList<WorkbookSheetWriter.SheetParts> sheets = new ArrayList<WorkbookSheetWriter.SheetParts>(tasks.subList(i * sheetCount, i * sheetCount + sheetCount));

            final SpreadsheetTemplater clone = new SpreadsheetTemplater(this,
                    XmlUtils.mapList(sheets, s -> s.part),
                    XmlUtils.mapList(XmlUtils.flatMapList(sheets, s -> s.tables), s -> s.part),
                    XmlUtils.flatMapList(sheets, s -> s.comments),
                    XmlUtils.flatMapList(sheets, s -> s.drawings),
                    XmlUtils.flatMapList(sheets, s -> s.vmlDrawings),
                    XmlUtils.flatMapList(sheets, s -> s.ctrlProps),
                    XmlUtils.flatMapList(sheets, s -> s.charts),
                    XmlUtils.flatMapList(sheets, s -> s.pivotTables),
                    XmlUtils.flatMapList(sheets, s -> s.pivotCaches),
                    sources[i]
            );

            clones.add(clone);
            templaters[i] = clone;
        }

        return templaters;
    }

    /**
     * Writes all deferred changes back to the package. It fixes or detaches removed nodes, flushes
     * clones, runs every pending close action, rewrites the text of any "equals" tags left when
     * copying, updates formulas, relations and validations, and flushes the structures last, so
     * that each step sees the previous ones.
     */
    public final void flush(boolean copy) {

        for (XmlElement rel : dependencies.removedNodes) {

            int totalRefs;
            // A node that still has children gets its count attribute set to the number of
            // children; an empty one is detached.
            if ((totalRefs = rel.getChildren().size()) > 0) {
                rel.setAttribute(SpreadsheetTags.count, Integer.toString(totalRefs));
            } else {
                rel.remove();
            }
        }
        dependencies.removedNodes.clear();

        for (SpreadsheetTemplater clone : clones) {
            clone.flush(copy);
        }

        for (ForwardingTemplateNode w : pendingWrites) {
            w.onClose.run();
        }

        if (copy) {
            // When copying, remaining "equals" entries are popped one by one until none is left,
            // and each cell with one gets the tag's literal text.
            for (TagBinding entry = TagParser.takeFirst(tagEntries, "equals", true); entry != null; entry = TagParser.takeFirst(tagEntries, "equals", true)) {
                if (entry.cell != null) {
                    sheetResolver.setCellValue(entry.cell, entry.tag.raw);
                }
            }
        }

        for (ArrayList<Formula> formulas : book.context.cellFormulas.values()) {
            for (Formula formula : formulas) {
                formula.commit(false);
            }
        }

        final WorkbookReader reader;
        for (ArrayList<RepeatedRow> rels : (reader = book.context).relations.values()) {
            for (RepeatedRow rel : rels) {
                rel.render();
            }
        }

        for (ArrayList<DataValidationWriter> rules : reader.cellRefs.values()) {
            for (DataValidationWriter rule : rules) {
                rule.save();
            }
        }

        structures.finalizeSheets(copy);
    }

    public final void finish(String name) {
        // flush(true) must come first so that every write reaches the XML before the resolver is
        // closed and the watermark sheet is added.
        flush(true);
        sheetResolver.flush();
        book.addWatermarkSheet(name);
    }

    /**
     * Stores one parsed occurrence and returns whether it was kept. Occurrences are refused when
     * the pass has context tags and the tag has "unprocessed", or when the entry's table is
     * ignored. A tag in a table's header row also updates the table header when it is replaced.
     * Outside the skip set, the entry joins the group of the tag's first entry.
     */
    private boolean register(ParsedTag match, TagQueue<TagBinding> entries, TagBinding result) {

        if (currentTags != null && result.tag.hasArg("unprocessed") || result.getCellTable() != null && result.getCellTable().queryTable) {
            return false;
        }

        final SpreadsheetTable table = result.getCellTable();
        final String value = match.raw;

        // The header hook applies only when the tag sits in the table's first row and the table
        // reports it as a header tag; a null value becomes an empty header.
        if (table != null && table.hasHeaderRow && table.containsHeader(value) && table.tableRange.startRow == result.cell.row.index) {
            result.addListener(o -> table.renameColumn(value, o == null ? "" : o.toString()));
        }

        currentEntry = result;

        entries.insertSorted(result, entryFilter);

        if (result.hasContextTag) {
            // Grouped entries are also indexed by group, which nextInGroup uses in the positional
            // replace.
            entries.addToName(result.contextName, result);
        }

        if (skipTags == null || skipTags.contains(match.name)) {
            return true;
        }

        TagBinding target;
        if (!(target = entries.current()).hasContextTag) {
            // The first entry's group is its last context tag, or a new "_ci:s:" id when it has
            // none, so a copy's occurrence joins the occurrence it came from.
            target.setContext(target.contextKeys.length == 0 ? new StringBuilder("_ci:s:").append(nextId()).toString() : target.contextKeys[target.contextKeys.length - 1], entries);
        }

        result.setContext(target.contextName, entries);

        return true;
    }

    /**
     * Creates entries for tags in a shape's description; the write replaces the matched text
     * through replaceDescription, and the close action saves the shape.
     */
    private final TagParser.TagVisitor<TagBinding> shapeHandler = new TagParser.TagVisitor<TagBinding>() {
        @Override
        public final boolean visitTag(ParsedTag pattern, TagQueue<TagBinding> entry) {

            final SheetTemplater.Section shape = currentShape;
            final ValueNode target = new ValueNode<>(shape.node, XmlUtils.customImageElement, pattern.raw, s -> shape.setAttribute(pattern.raw, s), shape::flushIfDirty, shape);
            pendingWrites.add(target);

            final TagBinding result = new TagBinding(pattern, target, currentCell, currentSheet, sheetResolver, currentTags, currentRange);
            return register(pattern, entry, result);
        }
    };

    /**
     * Creates entries that write straight to currentSource, which the caller sets before each
     * parse to the cell node or a prepared AttributeTarget.
     */
    private final TagParser.TagVisitor<TagBinding> plainTagHandler = new TagParser.TagVisitor<TagBinding>() {
        @Override
        public final boolean visitTag(ParsedTag pattern, TagQueue<TagBinding> entry) {

            final TagBinding result = new TagBinding(pattern, currentSource, currentCell, currentSheet, sheetResolver, currentTags, currentRange);
            return register(pattern, entry, result);
        }
    };

    /**
     * Creates entries for tags inside a rich-text run: the write replaces the matched text in the
     * run's content, with null becoming empty text, marks the run as modified and saves it.
     */
    private final TagParser.TagVisitor<TagBinding> cellValueHandler = new TagParser.TagVisitor<TagBinding>() {
        @Override
        public final boolean visitTag(ParsedTag pattern, TagQueue<TagBinding> entry) {

            final SheetTableWriter.RowEntry span = currentSpan;
            final ValueNode source = new ValueNode<>(span.row, SpreadsheetTags.text, pattern.raw, s -> {
                XmlUtils.replaceInRuns(span.cellNodes, pattern.raw, s != null ? s.toString() : "", true, span.owner.builder);
                span.moved = true;
                span.commitPosition();
            }, span::commitPosition, span);

            pendingWrites.add(source);

            final TagBinding result = new TagBinding(pattern, source, currentCell, currentSheet, sheetResolver, currentTags, currentRange);
            return register(pattern, entry, result);
        }
    };

    /**
     * Creates entries for tags in a shape's own text, written back through replaceText and saved
     * when flush runs the close action.
     */
    private final TagParser.TagVisitor<TagBinding> tableHandler = new TagParser.TagVisitor<TagBinding>() {
        @Override
        public final boolean visitTag(ParsedTag pattern, TagQueue<TagBinding> entry) {

            final SheetTemplater.Section shape = currentShape;
            final ValueNode source = new ValueNode<>(shape.node, SpreadsheetTags.drawingText, pattern.raw, s -> shape.setText(pattern.raw, s), shape::flushIfDirty, shape);
            pendingWrites.add(source);

            final TagBinding result = new TagBinding(pattern, source, currentCell, currentSheet, sheetResolver, currentTags, currentRange);
            return register(pattern, entry, result);
        }
    };

    /**
     * Creates entries for tags in a chart's text: the write replaces the match inside the chart's
     * text attribute, with null becoming empty text, marks the chart as modified and saves it; the
     * close action saves the chart.
     */
    private final TagParser.TagVisitor<TagBinding> chartHandler = new TagParser.TagVisitor<TagBinding>() {
        @Override
        public final boolean visitTag(ParsedTag pattern, TagQueue<TagBinding> entry) {

            final SheetTemplater.Section shape = currentShape;
            final ValueNode source = new ValueNode<>(shape.node, XmlUtils.customImageElement, pattern.raw, s -> {
                final ControlAnchor chart = shape.getObserver();
                chart.anchorNode.setAttribute(SpreadsheetTags.altText, XmlUtils.replaceFirst(chart.anchorNode.getAttributeValue(SpreadsheetTags.altText), pattern.raw, s != null ? s.toString() : "", chart.scratch));
                chart.moved = true;
                chart.flush();
            }, shape.getObserver()::flush, shape);

            pendingWrites.add(source);

            final TagBinding result = new TagBinding(pattern, source, currentCell, currentSheet, sheetResolver, currentTags, currentRange);
            return register(pattern, entry, result);
        }
    };

    /**
     * Built from this templater, whose current-sheet and current-entry fields it reads every time
     * register adds an entry.
     */
    private final TagQueue.ElementCheck<TagBinding> entryFilter = new PositionCheck(this);

    /**
     * Pairs a sheet with its bindings, one per copy; applyBindings runs binding i of every pair
     * with the same context tags.
     */
    static final class SheetBinding {

        public final DocumentEntry sheet;
        public final SpreadsheetFiller.FillResult[] bindings;

        public SheetBinding(DocumentEntry sheet, SpreadsheetFiller.FillResult[] bindings) {
            this.sheet = sheet;
            this.bindings = bindings;
        }
    }

    /**
     * Keeps an entry's sheet and cell, so the resize code can filter by sheet and compute cell
     * bounds without going back to the entry.
     */
    static final class SheetTag {

        public final DocumentEntry sheet;
        public final SheetWriter.Cell cell;

        SheetTag(TagBinding tag) {
            sheet = tag.sheetPart;
            cell = tag.cell;
        }
    }
}
