/*
 * Copies and rewires the parts of a spreadsheet package while a template is expanded. The
 * constructor registers calc chain parts, builds the SheetTemplate, splits the custom XML mapping
 * result and sorts the worksheet parts. buildChartGroups clones every given sheet part count times
 * and collects the resulting SheetPartInfo records. addCharts and addComments copy the drawing,
 * chart, comments and VML parts that a sheet's relationships part points to, and retarget each
 * relationship to its copy. writeWorkbook is meant to run last: it adjusts calculation settings,
 * rewrites dirty range texts and can insert a notice sheet.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function1;
import scala.Function3;
import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.IndexedSeqLike;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Range;
import scala.collection.immutable.Range$;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.ArrayOps;
import scala.math.Ordering;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class ImageContext {
    /**
     * Every part lookup, copy, new part and relationship in this class goes through this package.
     */
    final OpcPackage archive;
    /**
     * Maps a parsed XML document to optional ImageInfo; it is stored here for other callers.
     */
    final Function1<Document, Option<ImageInfo>> imageReader;
    /**
     * Shared scratch builder handed to CellFinder.renderCells for every chart copy, so its
     * contents carry no meaning between calls.
     */
    public final StringBuilder buffer;
    /**
     * Per-part state keyed by TemplateSource; it starts empty and nothing in this class fills it.
     */
    final HashMap<TemplateSource, Object> partStates;
    /**
     * Resolves a sheet name to its part through PartLoader.
     */
    public final Function1<String, TemplateSource> partLoader;
    public final SheetTemplate workbook;
    /**
     * Always a Some holding a map that is empty after construction.
     */
    final Option<HashMap<String, TagInfo[]>> sheetCache;
    /**
     * Pair returned by findCustomXmlMapping; the constructor splits it into defaultSheet and
     * nameEntries.
     */
    private final Tuple2 rootInfo;
    public final Option<String> defaultSheet;
    final Tuple2<String, String>[] nameEntries;
    /**
     * Worksheet parts ordered by PositionComparator; the list is fixed once the constructor ends.
     */
    final ArrayList<TemplateSource> sortedParts;

    /**
     * Takes a single content type string and returns the parts of that type.
     */
    public final ArrayList<TemplateSource> partsOf(final String names) {
        return archive.getPartsByContentType(names);
    }

    /**
     * Same as partsOf, but for any of several content types.
     */
    private ArrayList<TemplateSource> partsOfTypes(final Set<String> types) {
        return archive.getPartsByContentTypes(types);
    }

    /**
     * Registers default content types for the xml and rels extensions, creates a drawing part from
     * the drawing template under the base name xl/drawings/drawing, links it from the sheet, and
     * adds a drawing element with that r:id to the sheet root.
     */
    public final SheetRefIndex addDrawing(final TemplateSource sheet) {
        archive.addDefaultContentType("xml", ContentTypes2.instance.drawingType);
        archive.addDefaultContentType("rels", "application/vnd.openxmlformats-package.relationships+xml");
        Document doc = archive.parseXml(SheetTemplates.instance.drawingTemplate);
        TemplateSource part = archive.addXmlPart("xl/drawings/drawing", ContentTypes2.instance.drawingType, doc);
        String rel = archive.addRelationship(sheet.name, DocxUtils.DRAWING_REL_TYPE, part);
        Document doc1 = sheet.getDocument();
        Element root = doc1.getDocumentElement();
        Element view = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) root), XmlTags.instance.sheetViewsTag);
        Element anchor = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) root), XmlTags.instance.anchorColTag);
        Element element = doc1.createElement("drawing");
        element.setAttribute("r:id", rel);
        // Placement order: before the anchorColTag child if there is one, else at the end of the
        // root.
        if(!ElementUtil.isPresent(anchor)) {
            root.appendChild(element);
        } else {
            if(ElementUtil.isPresent(anchor)) {
                root.insertBefore(element, ElementUtil.same(anchor));
            } else {
                root.appendChild(element);
            }
        }
        // The returned index ties the new drawing part to the sheet it was linked from.
        return new SheetRefIndex(archive, part, sheet);
    }

    /**
     * Runs count rounds, and each round clones every part in parts. For example, count 3 gives the
     * range 0 to 2 and three rounds, and count 0 or less gives an empty range, so the method
     * returns an empty list at once. parts must not be empty, because items.last is read before
     * any round.
     */
    public final ArrayList<SheetPartInfo> buildChartGroups(final int count, final TemplateSource[] parts, final Function1<TemplateSource, ArrayList<String>> chartNames) {
        ArrayList<SheetPartInfo> infos = new ArrayList<>();
        Predef$ predef$ = Predef$.MODULE$;
        Object[] arr = parts;
        List<TemplateSource> items = (List<TemplateSource>) new ArrayOps.ofRef(arr).toList();
        // Starts as the sheet name of the last part. The name sits in an ObjectRef so that
        // SheetIterator shares the same mutable cell.
        ObjectRef ref = ObjectRef.create(this.workbook.getSheetNameOf(items.last().name));
        ArrayBuffer arrBuf = new ArrayBuffer();
        Predef$ predef$2 = Predef$.MODULE$;
        Object[] arr2 = parts;
        (new ArrayOps.ofRef(arr2)).foreach((Function1)(new RelationCollector(this, chartNames, arrBuf)));
        ArrayList buffer = new ArrayList<>();
        Predef$ predef$3 = Predef$.MODULE$;

        Range range = Range$.MODULE$.apply(0, count);
        // One iterator serves all rounds; the cloner, table builder, updater and formula step all
        // take it, and it receives infos.
        SheetIterator iterator = new SheetIterator(this, infos, items, ref, arrBuf, buffer);
        Range range2 = range;
        if(!range.isEmpty()) {
            int i = range2.start();
            while (true) {
                // The buffer and both name and id maps are new in each round, so lookups in one
                // copy never see parts made in another.
                ArrayBuffer partBuffer = (ArrayBuffer)(Object)ArrayBuffer$.MODULE$.apply((Seq)Nil$.MODULE$);
                HashMap partsByName = new HashMap();
                HashMap partsById = new HashMap();
                SheetCloner cloner = new SheetCloner(iterator, partBuffer, partsByName, partsById);
                // Parts are cloned in their original order, which lines the clones up with items
                // for the zip below.
                for(List<TemplateSource> list = items; !list.isEmpty(); list = (List)list.tail()) {
                    TemplateSource part = list.head();
                    cloner.cloneSheet(part);
                }
                HashMap idMap = new HashMap();
                // idMap is built from this round's clones only.
                partBuffer.foreach((Function1)(new SheetIdCollector(idMap)));
                // Pairs each original with its clone by position; if the lengths differ, zip stops
                // at the shorter one.
                List list2 = (List)items.zip(partBuffer, List$.MODULE$.canBuildFrom());
                PivotTableBuilder tableBuilder = new PivotTableBuilder(iterator, idMap);
                for(List list3 = list2; !list3.isEmpty(); list3 = (List)list3.tail()) {
                    tableBuilder.writePivotTable((Tuple2)list3.head());
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
                // scope must be filled by TableNameMapper before the text and formula updates read
                // it, so these three steps keep this order.
                HashMap scope = new HashMap();
                arrBuf.foreach((Function1)(new TableNameMapper(idMap, scope)));
                partBuffer.foreach((Function1)(new SheetFormulaRewriter(iterator, partsByName, partsById, scope)));
                ListUtil.forEach(TextUtil.identityCollection(idMap.values()), new ParsedFormula(iterator, partsByName, partsById, scope));
                // The loop ends by comparing i with the range's last element, which returns infos
                // after the final round.
                if(i == range2.lastElement()) {
                    return infos;
                } else {
                    i += range2.step();
                }
            }
        }
        return infos;
    }

    /**
     * Joins rootPath and the file name taken from the relationship's Target and looks that name
     * up. For example, rootPath "xl/drawings/" and the file name "drawing1.xml" give the key
     * "xl/drawings/drawing1.xml". A miss returns whatever AttributeNotFoundError yields, cast to
     * TemplateSource.
     */
    public final TemplateSource resolveRelatedPart(final String rootPath, Element rel, final String partName) {
        String name = new scala.collection.mutable.StringBuilder().append((Object)rootPath).append((Object) Base64Util.fileName(rel.getAttribute("Target"))).toString();
        Option option = archive.findPart(name);
        Function0 function = new AttributeNotFoundError(partName, name);
        return (TemplateSource) (!option.isEmpty()?option.get():function.apply());
    }

    /**
     * For each drawing relationship of the sheet, this copies the drawing and points the
     * relationship at the copy. If the source drawing has its own relationships, every chart it
     * links to is also copied, filled through CellFinder from sourceSheet into sheet, recorded in
     * chartParts, and linked from the drawing copy.
     */
    final void addCharts(final TemplateSource sheet, final TemplateSource sheetRels, final SheetPartInfo sheetPart, final TemplateSource sourceSheet) {
        Node root = sheetRels.getRootElement();
        ArrayList children = new ArrayList<Element>();
        // Only direct element children whose Type exactly equals the drawing relationship type are
        // kept; a missing or different Type is skipped.
        for(Node it = root.getFirstChild(); it != null; it = it.getNextSibling()) {
            if(it instanceof Element) {
                Element e = (Element) it;
                String s = e.getAttribute("Type");
                String t = DocxUtils.DRAWING_REL_TYPE;
                boolean flag;
                if(s != null && s.equals(t)) {
                    flag = true;
                } else {
                    flag = false;
                }
                if(flag) {
                    children.add(e);
                } else {
                    BoxedUnit u = BoxedUnit.UNIT;
                }
            } else {
                BoxedUnit u = BoxedUnit.UNIT;
            }
        }

        for(int i = 0; i < children.size(); ++i) {
            Element rel = (Element) children.get(i);
            TemplateSource source = this.resolveRelatedPart("xl/drawings/", rel, "drawing");
            // Each matching relationship gets its own copy, even when two relationships resolve to
            // the same source part.
            TemplateSource part = this.archive.copyPart("xl/drawings", "drawing", ContentTypes2.instance.drawingType, source);
            // Target becomes absolute: a copy named xl/drawings/drawing3.xml is referenced as
            // /xl/drawings/drawing3.xml.
            rel.setAttribute("Target", (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"/", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{part.name})));
            Option option = this.archive.findRelationshipsPart(source.name);
            // Chart handling runs only when the source drawing has its own relationships part.
            if(option.isDefined()) {
                Option copiedRels = this.archive.findRelationshipsPart(part.name);
                // Once the source drawing has relationships, the copy is required to have them
                // too, otherwise the method throws.
                if(copiedRels.isEmpty()) {
                    throw new IllegalArgumentException("Drawing relationship not created");
                }
                ArrayList infoList = DomUtil.childElements(((TemplateSource)copiedRels.get()).getRootElement());
                ArrayBuffer infoBuffer = BufferUtil.toArrayBuffer(TextUtil.identityCollection(DomUtil.childElements(((TemplateSource)option.get()).getRootElement())));
                // pairs each relationship of the source drawing with its counterpart in the copy
                Iterator zipped = ((IndexedSeqLike)infoBuffer.zip(BufferUtil.toArrayBuffer(TextUtil.identityCollection(infoList)), ArrayBuffer$.MODULE$.canBuildFrom())).iterator();
                // Pairing is by position, so it depends on the copy listing its relationship
                // elements in the same order as the source.
                while (zipped.hasNext()) {
                    Tuple2 lElem;
                    // A null pair raises MatchError.
                    if(((lElem = (Tuple2)zipped.next())) == null) {
                        throw new MatchError(lElem);
                    }
                    Element sourceRel = (Element)lElem._1();
                    Element copyRel = (Element)lElem._2();
                    String type = sourceRel.getAttribute("Type");
                    String chartRel = DocxUtils.CHART_REL_TYPE;
                    // Relationships of any other type stay exactly as they were copied.
                    if(type == null || !type.equals(chartRel)) {
                        continue;
                    }
                    String target = sourceRel.getAttribute("Target");
                    // Only the file name of the target is kept and is looked up under xl/charts/,
                    // whatever directory the target names.
                    String chartPath = (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"xl/charts/", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{Base64Util.fileName(target)}));
                    Option file = this.archive.findPart(chartPath);
                    // Only the chart target in this object is used, to build the error message.
                    ChartNotFoundError error = new ChartNotFoundError(target);
                    if(file.isEmpty()) {
                        throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Can't find chart ", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{error.chartTarget})));
                    }
                    TemplateSource chartTemplateFile = (TemplateSource)file.get();
                    TemplateSource chartFile = this.archive.copyPart("xl/charts", "chart", ContentTypes2.instance.chartType, chartTemplateFile);
                    // Chart cells are rendered with both the template sheet and the new sheet,
                    // using the shared buffer.
                    CellFinder.renderCells(chartFile, this.workbook, sourceSheet, sheet, this.buffer);
                    sheetPart.chartParts.add(chartFile);
                    String chartName = chartFile.name;
                    copyRel.setAttribute("Target", (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"/", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{chartName})));
                }
            }

            // The drawing copy is recorded after all of its charts are handled.
            sheetPart.sheetParts.add(part);
        }

    }

    /**
     * Scans sheetRels twice. First, each comments relationship is resolved under "xl/", copied
     * under xl with the base name comments, and retargeted to the copy. Second, each VML drawing
     * relationship is found by name among all package parts, copied under xl/drawings, and
     * retargeted. Copies are appended to info in relationship order.
     */
    final void addComments(final TemplateSource sheetRels, final SheetPartInfo info) {
        Node root = sheetRels.getRootElement();
        ArrayList children = new ArrayList<Element>();
        for(Node it = root.getFirstChild(); it != null; it = it.getNextSibling()) {
            if(it instanceof Element) {
                Element e = (Element) it;
                String s = e.getAttribute("Type");
                String t = DocxUtils.COMMENTS_REL_TYPE;
                boolean flag;
                if(s != null && s.equals(t)) {
                    flag = true;
                } else {
                    flag = false;
                }
                if(flag) {
                    children.add(e);
                } else {
                    BoxedUnit u = BoxedUnit.UNIT;
                }
            } else {
                BoxedUnit u = BoxedUnit.UNIT;
            }
        }

        for(int i = 0; i < children.size(); ++i) {
            Element rel = (Element) children.get(i);
            TemplateSource source = this.resolveRelatedPart("xl/", rel, "comments");
            TemplateSource part = this.archive.copyPart("xl", "comments", ContentTypes2.instance.commentsType, source);
            rel.setAttribute("Target", (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"/", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{part.name})));
            info.commentParts.add(part);
        }

        // Second scan of the same root, this time for VML drawing relationships.
        Node vmlRoot = sheetRels.getRootElement();
        ArrayList vmlChildren = new ArrayList<Element>();
        for(Node item = vmlRoot.getFirstChild(); item != null; item = item.getNextSibling()) {
            if(item instanceof Element) {
                Element e = (Element)item;
                String s = e.getAttribute("Type");
                String t = DocxUtils.VML_DRAWING_REL_TYPE;
                boolean flag;
                if(s != null && s.equals(t)) {
                    flag = true;
                } else {
                    flag = false;
                }
                if(flag) {
                    vmlChildren.add(e);
                } else {
                    BoxedUnit u = BoxedUnit.UNIT;
                }
            } else {
                BoxedUnit u = BoxedUnit.UNIT;
            }
        }

        for(int i = 0; i < vmlChildren.size(); ++i) {
            Element rel = (Element) vmlChildren.get(i);
            // Only the file name of the target is matched, so any directory in Target is ignored.
            String vmlPath = Base64Util.fileName(rel.getAttribute("Target"));
            OpcPackage archive1 = this.archive;
            NameMatchPredicate answer = new NameMatchPredicate(vmlPath);
            OpcPackage cx1 = archive1;
            // If several parts match the name, the last one in the package's part list is taken.
            Option value = ListUtil.findLast(TextUtil.identityCollection((Collection) cx1.parts), answer);
            VmlNotFoundError errorHandler = new VmlNotFoundError(vmlPath);
            // A VML target with no matching part stops the method with IllegalArgumentException
            // naming the file.
            if(value.isEmpty()) {
                throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Unable to find vml: ", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{errorHandler.vmlName})));
            }

            TemplateSource part = archive.copyPart("xl/drawings", "vmlDrawing", ContentTypes2.instance.vmlDrawingType, (TemplateSource)(value.get()));
            rel.setAttribute("Target", (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"/", ""})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{part.name})));
            info.vmlParts.add(part);
        }

    }

    /**
     * Resets pivot caches, sets calcPr, runs WorkbookWriter over the cell templates and rewrites
     * the text of dirty column entries. When licenseMessage is non-empty, it also makes a sheet
     * visible or adds a notice sheet, then pauses. Any Throwable is rethrown unchanged.
     */
    public final void writeWorkbook(final String licenseMessage) {
        try {
            this.workbook.resetPivotCaches();
            SheetTemplate template = this.workbook;
            Element nodeHandler = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) template.workbookRoot.getDocumentElement()), "calcPr");
            // With no calcPr, nothing changes. Manual calc sets calcMode to manual; otherwise
            // fullCalcOnLoad="1" is added only when the attribute is absent, so an existing value
            // is kept.
            if(ElementUtil.isPresent(nodeHandler)) {
                if(template.manualCalc) {
                    ElementUtil.same(nodeHandler).setAttribute("calcMode", "manual");
                    BoxedUnit unit = BoxedUnit.UNIT;
                } else if(!ElementUtil.same(nodeHandler).hasAttribute("fullCalcOnLoad")) {
                    ElementUtil.same(nodeHandler).setAttribute("fullCalcOnLoad", "1");
                    BoxedUnit unit = BoxedUnit.UNIT;
                } else {
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
            } else {
                BoxedUnit unit = BoxedUnit.UNIT;
            }
            Predef$.MODULE$.refArrayOps((Object[]) template.cellTemplates).foreach(new WorkbookWriter());

            // The quoted sheet title is computed once per sheet and shared by all of its entries.
            for(Map.Entry row : template.columnMaps.entrySet()) {
                String sheetName = CellRange.quoteSheetName(template.getSheetTitle(((TemplateSource) row.getKey()).name));

                for(ColumnInfo myInfo : (Collection<ColumnInfo>) ((HashMap) row.getValue()).values()) {
                    // Only dirty entries that still have an element are rewritten. The builder is
                    // cleared first, so its text is just the sheet name followed by the absolute
                    // range.
                    if(myInfo.dirty && ElementUtil.isPresent(myInfo.element)) {
                        StringBuilder tmp = myInfo.builder;
                        tmp.setLength(0);
                        tmp.append(sheetName);
                        myInfo.range.appendAbsolute(tmp);
                        ElementUtil.same(myInfo.element).setTextContent(tmp.toString());
                    }

                    // dirty is cleared for every entry, with or without an element, so a second
                    // call rewrites nothing unless an entry is marked again.
                    myInfo.dirty = false;
                }
            }

            TemplateSource sheet = template.workbookPart;
            // An empty message skips this whole block, including the pause.
            if(!licenseMessage.isEmpty()) {
                SheetTemplates qc1 = SheetTemplates.instance;
                OpcPackage cx1 = this.archive;
                String message = licenseMessage;
                TemplateSource sheet1 = sheet;
                Option shareInfo = BufferUtil.headOption(TextUtil.identityCollection(cx1.getPartsByContentType(ContentTypes2.instance.sharedStringsType)));
                Element dataNode = DomUtil.requireChildNamed(DocxXmlUtils.asNode((Node) sheet1.getRootElement()), "sheets");
                ArrayBuffer arr = BufferUtil.toArrayBuffer(TextUtil.identityCollection(DomUtil.childElements(DocxXmlUtils.asNode((Node) dataNode))));
                // If a sheets child matches HiddenStateMatcher, no notice sheet is added; that
                // child loses its state attribute only when the value is exactly "hidden".
                Option option = arr.find((Function1)(new HiddenStateMatcher()));
                if(option.isDefined()) {
                    Attr check = ((Element)option.get()).getAttributeNode("state");
                    if(check != null) {
                        String value = check.getValue();
                        if(value != null && value.equals("hidden")) {
                            ((Element)option.get()).removeAttributeNode(check);
                        } else {
                            BoxedUnit unit = BoxedUnit.UNIT;
                        }
                    } else {
                        BoxedUnit unit = BoxedUnit.UNIT;
                    }
                } else {
                    // builds a notice sheet, reusing the shared string table when one exists
                    Document document;
                    // With no shared strings part, cell A1 holds the message as an inline string.
                    if(!shareInfo.isDefined()) {
                        Predef$ predef = Predef$.MODULE$;
                        document = cx1.parseXml((new StringOps(qc1.sharedStringTemplate)).format((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"<c r=\"A1\" t=\"inlineStr\"><is><t>", "</t></is></c>"})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{message}))})).getBytes("UTF-8"));
                    } else {
                        // With a shared strings part, a bold run holding the message is appended
                        // and both counters rise by one. The cell refers to the old uniqueCount:
                        // "5" becomes 6, and A1 points at index 5. Both attributes must parse as
                        // numbers, or StringOps.toLong throws.
                        Element strings = ((TemplateSource)(shareInfo.get())).getRootElement();
                        Predef$ predef = Predef$.MODULE$;
                        long uniqueCount = (new StringOps(strings.getAttribute("uniqueCount"))).toLong() + 1L;
                        Predef$ predef1 = Predef$.MODULE$;
                        long totalCount = (new StringOps(strings.getAttribute("count"))).toLong() + 1L;
                        Element item = strings.getOwnerDocument().createElement("si");
                        strings.appendChild(item);
                        Element run = strings.getOwnerDocument().createElement("r");
                        item.appendChild(run);
                        Element runProps = strings.getOwnerDocument().createElement("rPr");
                        run.appendChild(runProps);
                        runProps.appendChild(strings.getOwnerDocument().createElement("b"));
                        Element text = strings.getOwnerDocument().createElement("t");
                        run.appendChild(text);
                        text.setTextContent(message);
                        strings.setAttribute("uniqueCount", BoxesRunTime.boxToLong(uniqueCount).toString());
                        strings.setAttribute("count", BoxesRunTime.boxToLong(totalCount).toString());
                        Predef$ predef2 = Predef$.MODULE$;
                        document = cx1.parseXml((new StringOps(qc1.sharedStringTemplate)).format((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"<c r=\"A1\" t=\"s\"><v>", "</v></c>"})))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToLong(uniqueCount - 1L)}))})).getBytes("UTF-8"));
                    }

                    Document sheetDocument = document;
                    // The new sheetId is one more than the largest value SheetNameApplier gives
                    // across the existing sheets; for values 1, 2 and 4 it is 5. An empty sheets
                    // element makes max throw.
                    int suffix = BoxesRunTime.unboxToInt(((TraversableOnce) BufferUtil.toArrayBuffer(TextUtil.identityCollection(DomUtil.childElements(DocxXmlUtils.asNode((Node) dataNode))))
                            .map((Function1)(new SheetNameApplier()), ArrayBuffer$.MODULE$.canBuildFrom())).max((Ordering) Ordering.Int$.MODULE$)) + 1;
                    TemplateSource filename = cx1.addXmlPart("xl/worksheets/sheet", ContentTypes2.instance.worksheetType, sheetDocument);
                    String relId = cx1.addRelationship("xl/workbook.xml", DocxUtils.WORKSHEET_REL_TYPE, filename);
                    Element element = dataNode.getOwnerDocument().createElement("sheet");
                    // The notice sheet goes first in the sheets list, under the fixed name
                    // "Unlicensed version".
                    dataNode.insertBefore(element, dataNode.getFirstChild());
                    element.setAttribute("name", "Unlicensed version");
                    element.setAttribute("r:id", relId);
                    element.setAttribute("sheetId", BoxesRunTime.boxToInteger(suffix).toString());
                    BoxedUnit unit = BoxedUnit.UNIT;
                }

                // Pauses 100 ms on every call with a non-empty message, whichever branch ran.
                Thread.sleep(100L);
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as those from getBytes or sleep, pass out without being
            // declared or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Order matters here: calc chain parts are registered before SheetTemplate is built, and
     * sorting comes last, after workbook, defaultSheet and nameEntries are set, because
     * PositionComparator receives this object.
     */
    public ImageContext(final OpcPackage archive, final Function3<Object, String, String[], Object>[] sheetNames, final Pattern dimension, final int startRow, final int endRow, final Function1<Document, Option<ImageInfo>> imageReader, final TagWriter tagWriter, final boolean manualCalc) {
        this.archive = archive;
        this.imageReader = imageReader;
        this.buffer = new StringBuilder();
        this.partStates = new HashMap<TemplateSource, Object>();
        partLoader = new ImageContext.PartLoader();
        // Every calc chain part is passed to registerPart.
        BufferUtil.forEach(TextUtil.identityCollection(this.partsOf(ContentTypes2.instance.calcChainType)), new ImageContext.PartRegistrar());
        this.workbook = new SheetTemplate(archive, sheetNames, dimension, startRow, endRow, tagWriter, manualCalc);
        this.sheetCache = new Some<HashMap<String, TagInfo[]>>(new HashMap<String, TagInfo[]>());
        this.rootInfo = this.archive.findCustomXmlMapping();
        this.defaultSheet = (Option)this.rootInfo._1();
        this.nameEntries = (Tuple2[])this.rootInfo._2();
        // Only the worksheet content type is included in sortedParts.
        Set typeNames = (Set)Predef$.MODULE$.Set().apply((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{ContentTypes2.instance.worksheetType})));
        ArrayList sourceList = this.partsOfTypes(typeNames);
        sourceList.sort(new PositionComparator(this));
        this.sortedParts = sourceList;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Looks up a sheet part by name; if it is absent, the result of SheetNotFoundError is
     * returned, cast to TemplateSource.
     */
    private final class PartLoader extends AbstractFunction1<String, TemplateSource> implements Serializable {
        @Override
        public final TemplateSource apply(String name) {
            Option option = ImageContext.this.workbook.findSheetPart(name);
            Function0 function = new SheetNotFoundError(name);
            return (TemplateSource) (!option.isEmpty() ? option.get() : function.apply());
        }
    }

    /**
     * Registers each given part with the package; the constructor uses it for calc chain parts.
     */
    private final class PartRegistrar extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
        @Override
        public final BoxedUnit apply(TemplateSource part) {
            ImageContext.this.archive.registerPart(part);
            return BoxedUnit.UNIT;
        }
    }

    /**
     * Collects the parts made for one sheet copy. Sheet, chart, external and other parts sit in
     * sets, so a part is kept once; comments and VML parts sit in lists that keep insertion order
     * and duplicates.
     */
    public static final class SheetPartInfo extends Object {
        final TemplateSource part;
        private final String name;
        private final String sourcePath;
        final ArrayList<TableInfo> relationships;
        final HashSet<TemplateSource> sheetParts;
        final HashSet<TemplateSource> chartParts;
        final ArrayList<TemplateSource> commentParts;
        final ArrayList<TemplateSource> vmlParts;
        final HashSet<TemplateSource> externalParts;
        final HashSet<TemplateSource> otherParts;

        public SheetPartInfo(final TemplateSource part, final String name, final String sourcePath) {
            this.part = part;
            this.name = name;
            this.sourcePath = sourcePath;
            this.relationships = new ArrayList<TableInfo>();
            this.sheetParts = new HashSet<TemplateSource>();
            this.chartParts = new HashSet<TemplateSource>();
            this.commentParts = new ArrayList<TemplateSource>();
            this.vmlParts = new ArrayList<TemplateSource>();
            this.externalParts = new HashSet<TemplateSource>();
            this.otherParts = new HashSet<TemplateSource>();
        }
    }
}
