/*
 * Opens a spreadsheet package from a stream and duplicates a group of template worksheets,
 * together with the drawings, charts, comments, VML drawings, tables and pivot tables they link
 * to, then writes the package out. The constructor loads the package, drops any calculation chain,
 * builds the Workbook state and sorts the worksheet parts by sheet index. buildSheets first runs
 * SheetProcessor over the source parts. Then, in each round, it copies every source sheet through
 * SheetCopier, indexes and links the copies, and rewrites sheet and table formulas with the name
 * maps gathered in that round. addImage attaches image bytes to a sheet's drawing and creates the
 * drawing if the sheet has none. save fixes calculation settings and defined names and then
 * serializes the package.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
import scala.collection.IterableLike;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.SeqLike;
import scala.collection.TraversableLike;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.collection.immutable.Range;
import scala.collection.immutable.Range$;
import scala.collection.immutable.Set;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.ArrayOps;
import scala.collection.mutable.HashSet;
import scala.collection.mutable.HashSet$;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;
import scala.util.matching.Regex;

final class WorkbookTemplater {
    /**
     * Called once per save, and each save writes to the stream this call returns.
     */
    private final Function0<OutputStream> outputFactory;
    /**
     * Package holding every part; all helpers add, find, copy and remove parts through it, so
     * every copy lands here.
     */
    final OpcPackage workbook;
    /**
     * Maps a sheet part to its boxed sheet index; SheetCopier unboxes the entry for its source
     * part to get the source sheet's name.
     */
    final HashMap<PackagePart, Object> sheetIndexes;
    /**
     * Workbook model, built after the calculation chain is removed; the helper classes reach it
     * through the templater.
     */
    public final Workbook state;
    /**
     * Worksheet parts ordered by sheet index through SheetOrder.
     */
    final List<PackagePart> orderedParts;

    /**
     * Result of addImage: the drawing part that now refers to the image, the id of the
     * drawing-to-image relationship, the generated media file name and a 1-based index.
     */
    public final class ImagePart implements Product, Serializable {
        final PackagePart drawing;
        final String relationshipId;
        final String fileName;
        final int index;
        /**
         * Enclosing templater; equals requires the same instance, so parts from two templaters
         * never compare equal.
         */
        private WorkbookTemplater owner;

        @Override
        public final int hashCode() {
            // Mixes the hashes of all four fields in declaration order, matching the fields equals
            // compares.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(drawing)),
                    Statics.anyHash(relationshipId)), Statics.anyHash(fileName)), index), 4);
        }

        public final String productPrefix() {
            return "ImagePart";
        }

        public final boolean canEqual(Object obj) {
            return obj instanceof ImagePart;
        }

        public ImagePart(PackagePart drawing, String relationshipId, String fileName, int index) {
            this.drawing = drawing;
            this.relationshipId = relationshipId;
            this.fileName = fileName;
            this.index = index;
            this.owner = WorkbookTemplater.this;
            Product$class.$init$(this);
        }

        @Override
        public final boolean equals(Object obj) {
            // Equal when it is the same object, or another ImagePart of the same templater whose
            // drawing, relationshipId and fileName are equal (null equals only null) and whose
            // index matches; canEqual is checked last.
            if (this != obj) {
                if ((obj instanceof ImagePart) && ((ImagePart) obj).owner == this.owner) {
                    ImagePart imagePart = (ImagePart) obj;
                    PackagePart drawing = this.drawing;
                    PackagePart otherDrawing = imagePart.drawing;
                    if (drawing == null ? otherDrawing != null : !drawing.equals(otherDrawing)) {
                        return false;
                    }
                    String value = this.relationshipId;
                    String otherValue = imagePart.relationshipId;
                    if (value == null ? otherValue != null : !value.equals(otherValue)) {
                        return false;
                    }
                    value = this.fileName;
                    otherValue = imagePart.fileName;
                    if (value == null ? otherValue != null : !value.equals(otherValue)) {
                        return false;
                    }
                    return this.index == imagePart.index && imagePart.canEqual(this);
                }
                return false;
            }
            return true;
        }

        public final int productArity() {
            return 4;
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Returns the fields by position 0 to 3, with index boxed; any other position throws
         * IndexOutOfBoundsException carrying that position, which productIterator and toString
         * rely on.
         */
        public final Object productElement(int i) {
            switch (i) {
                case 0:
                    return this.drawing;
                case 1:
                    return this.relationshipId;
                case 2:
                    return this.fileName;
                case 3:
                    return BoxesRunTime.boxToInteger(this.index);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(i).toString());
            }
        }
    }

    /**
     * Pairs the drawing part that holds a sheet's images with the id of the sheet's relationship
     * to it, so both branches of addImage hand back the same shape.
     */
    public final class DrawingTuple implements Product, Serializable {
        final PackagePart drawing;
        private final String relationshipId;
        private WorkbookTemplater owner;

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        public final String productPrefix() {
            return "DrawingTuple";
        }

        public final boolean canEqual(Object obj) {
            return obj instanceof DrawingTuple;
        }

        public DrawingTuple(PackagePart drawing, String relationshipId) {
            this.drawing = drawing;
            this.relationshipId = relationshipId;
            this.owner = WorkbookTemplater.this;
            Product$class.$init$(this);
        }

        @Override
        public final boolean equals(Object obj) {
            // Same owner check and null-safe field comparison as ImagePart.equals, over drawing
            // and relationshipId.
            if (this != obj) {
                if ((obj instanceof DrawingTuple) && ((DrawingTuple) obj).owner == this.owner) {
                    DrawingTuple drawingTuple = (DrawingTuple) obj;
                    PackagePart drawing = this.drawing;
                    PackagePart otherDrawing = drawingTuple.drawing;
                    if (drawing == null ? otherDrawing != null : !drawing.equals(otherDrawing)) {
                        return false;
                    }
                    String id = this.relationshipId;
                    String otherId = drawingTuple.relationshipId;
                    if (id == null ? otherId != null : !id.equals(otherId)) {
                        return false;
                    }
                    return drawingTuple.canEqual(this);
                }
                return false;
            }
            return true;
        }

        public final int productArity() {
            return 2;
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        public final Object productElement(int i) {
            switch (i) {
                case 0:
                    return this.drawing;
                case 1:
                    return this.relationshipId;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(i).toString());
            }
        }
    }

    /**
     * Sort key for worksheet parts: part name, then sheet name, then sheet index, boxed for
     * sortBy. Parts whose sheets sit at indexes 2, 0 and 1 sort into the order 0, 1, 2.
     */
    public final class SheetOrder extends AbstractFunction1<PackagePart, Object> implements Serializable {
        @Override
        public final Object apply(PackagePart packagePart) {
            return BoxesRunTime.boxToInteger(WorkbookTemplater.this.state.getSheetIndex(WorkbookTemplater.this.state.getSheetNameOfPart(packagePart.name)));
        }

        public SheetOrder() {
        }
    }

    /**
     * Collects one copied sheet part and the parts created for it while it was copied; the
     * relinkers fill it and buildSheets returns it. Drawings, charts and pivot parts are held in
     * sets, with no duplicates and no order, while comments, VML drawings and tables keep
     * insertion order in lists.
     */
    public final class SheetBundle {
        final PackagePart part;
        final HashSet<PackagePart> drawings;
        final HashSet<PackagePart> charts;
        final ArrayList<PackagePart> comments;
        final ArrayList<PackagePart> vmlDrawings;
        final HashSet<PackagePart> pivotTables;
        final HashSet<PackagePart> pivotCaches;
        final ArrayList<TableModel.SheetInfo> tables;

        public SheetBundle(PackagePart packagePart) {
            this.part = packagePart;
            this.tables = new ArrayList<>();
            this.drawings = (HashSet) (Object) HashSet$.MODULE$.apply((Seq) Nil$.MODULE$);
            this.charts = (HashSet) (Object) HashSet$.MODULE$.apply((Seq) Nil$.MODULE$);
            this.comments = new ArrayList<>();
            this.vmlDrawings = new ArrayList<>();
            this.pivotTables = (HashSet) (Object) HashSet$.MODULE$.apply((Seq) Nil$.MODULE$);
            this.pivotCaches = (HashSet) (Object) HashSet$.MODULE$.apply((Seq) Nil$.MODULE$);
        }
    }

    /**
     * Parts whose content type equals str, in the order the package returns them.
     */
    public final LinkedHashSet<PackagePart> findParts(String str) {
        return this.workbook.findPartsByContentType(str);
    }

    /**
     * Content-type lookup over a set of types, passing None as the second criterion.
     */
    private LinkedHashSet<PackagePart> findPartsOfTypes(Set<String> set) {
        return this.workbook.findPartsByContentTypes(set, (Option) None$.MODULE$);
    }

    /**
     * Stores the bytes as a new media part and links it from the given sheet's drawing. The name
     * is a random UUID with its dashes removed, followed by the extension: for png it is 32 hex
     * digits plus .png under /xl/media/. The part itself is stored without the leading slash. The
     * extension also registers the default content type image/<ext>.
     */
    public final ImagePart addImage(byte[] bArr, PackagePart packagePart, String str) {
        String fileName = new StringBuilder().append(UUID.randomUUID().toString().replaceAll("-", "")).append(".").append(str).toString();
        String mediaPath = new StringBuilder().append("/xl/media/").append(fileName).toString();
        this.workbook.addDefaultContentType(str, new StringBuilder().append("image/").append(str).toString());
        this.workbook.parts.$plus$eq(new PackagePart((Option) None$.MODULE$, mediaPath.substring(1), bArr));
        // Relationship document that getOrCreatePart returns for the sheet's name; both the Id
        // search and the image count below read its children.
        Document document = this.workbook.getOrCreatePart(packagePart.name).getDocument();
        Element drawingElement = XmlElements.findChildNamed(packagePart.getDocument().getDocumentElement(), Constants.INSTANCE.drawing);
        DrawingTuple drawingTuple;
        if (!ElementUtil.isNull(drawingElement)) {
            // the sheet already has a drawing: follow its relationship
            String attribute = drawingElement.getAttribute(DocxXmlUtils.instance.relIdAttribute);
            String sheetName = packagePart.name;
            Node documentElement = document.getDocumentElement();
            Element relationship = null;
            // Takes the first child element whose Id equals the drawing element's relationship id
            // and stops once one is found.
            for (Node firstChild = documentElement.getFirstChild(); firstChild != null; firstChild = firstChild.getNextSibling()) {
                if (!ElementUtil.isNull(relationship)) {
                    break;
                }
                if (firstChild instanceof Element) {
                    Element candidate = (Element) firstChild;
                    String id = candidate.getAttribute("Id");
                    if (id == null ? attribute == null : id.equals(attribute)) {
                        relationship = candidate;
                    }
                }
            }
            // A missing relationship, or a missing target part below, throws
            // IllegalArgumentException naming the id or the path.
            if (relationship == null) {
                throw new IllegalArgumentException(new StringBuilder().append("Can't find relation ").append(attribute).toString());
            }
            // The Target is relative to the sheet part, so it is resolved against the sheet name
            // to get the package part name to search for.
            String target = DocxXmlUtils.resolveRelativePath(sheetName, relationship.getAttribute("Target"));
            Option find;
            if ((find = this.workbook.parts.find(new PartNameFilter(target))).isEmpty()) {
                throw new IllegalArgumentException(new StringBuilder().append("Can't find target ").append(target).toString());
            }
            drawingTuple = new DrawingTuple((PackagePart) find.get(), attribute);
        } else {
            // no drawing yet: create an empty one and link it from the sheet
            Document parseXml = DocxXmlUtils.instance.parseXml(TemplateResources.INSTANCE.emptyDrawingXml.getBytes());
            // Creates a new numbered drawing part under drawings with the drawing content type,
            // then a relationship with a fresh id from the sheet to it.
            PackagePart addNumberedPart = this.workbook.addNumberedPart("drawings", "drawing", RelationshipTypes.INSTANCE.drawingType, parseXml, ".xml");
            String relationshipId = this.workbook.addRelationship(packagePart.name, DocxXmlUtils.instance.drawingRelType, new StringBuilder().append("/").append(addNumberedPart.name).toString(), OpcPackage.generateRelationshipId()).getAttribute("Id");
            Document document2 = packagePart.getDocument();
            Element documentElement = document2.getDocumentElement();
            Element findChildNamed = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) documentElement), Constants.INSTANCE.tableParts);
            Element findChildNamed2 = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) documentElement), Constants.INSTANCE.extLst);
            Element legacyDrawing = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) documentElement), "legacyDrawing");
            Element createElement = document2.createElement("drawing");
            createElement.setAttribute(DocxXmlUtils.instance.relIdAttribute, relationshipId);
            // The new drawing element goes before legacyDrawing if present, else before tableParts
            // if present, else before extLst, else at the end, keeping drawing ahead of those
            // elements as the worksheet element order requires.
            if (ElementUtil.isNotNull(legacyDrawing)) {
                documentElement.insertBefore(createElement, ElementUtil.toElement(legacyDrawing));
            } else if (ElementUtil.isNotNull(findChildNamed)) {
                documentElement.insertBefore(createElement, ElementUtil.toElement(findChildNamed));
            } else if (ElementUtil.isNotNull(findChildNamed2)) {
                documentElement.insertBefore(createElement, ElementUtil.toElement(findChildNamed2));
            } else {
                documentElement.appendChild(createElement);
            }
            drawingTuple = new DrawingTuple(addNumberedPart, relationshipId);
        }
        DrawingTuple drawingTuple2 = drawingTuple;
        // Counts elements of the relationship document whose Type is the image relationship type;
        // index is that count plus one, so two existing image links give index 3.
        Node firstChild = document.getDocumentElement().getFirstChild();
        int i = 0;
        while (firstChild != null) {
            if (firstChild instanceof Element) {
                String type = ((Element) firstChild).getAttribute("Type");
                String imageType = DocxXmlUtils.instance.imageRelType;
                if (type == null ? imageType == null : type.equals(imageType)) {
                    i++;
                }
            }
            firstChild = firstChild.getNextSibling();
        }
        int index = i + 1;
        // The image relationship is added to the drawing part with the absolute target
        // /xl/media/<fileName> and a generated id, which the ImagePart returns.
        Element imageRelationship = this.workbook.addRelationship(drawingTuple2.drawing.name, DocxXmlUtils.instance.imageRelType, new StringBuilder().append("/xl/media/").append(fileName).toString(), OpcPackage.generateRelationshipId());
        return new ImagePart(drawingTuple2.drawing, imageRelationship.getAttribute("Id"), fileName, index);
    }

    /**
     * Makes i copies of the group of source sheets and returns every SheetBundle in creation
     * order. function1 yields the table names of each source part, which SheetProcessor gathers
     * into tableNames first. With sources A and B and i = 2, the sheet list becomes A, B, A', B',
     * A'', B'': each copy is inserted after currentSheet, and currentSheet then moves onto that
     * copy. When i <= 0 there are no rounds and the result is empty.
     */
    public final Seq<SheetBundle> buildSheets(int i, PackagePart[] packagePartArr, Function1<PackagePart, ArrayList<String>> function1) {
        ArrayBuffer results = (ArrayBuffer) (Object) ArrayBuffer$.MODULE$.apply((Seq) Nil$.MODULE$);
        List toList = ((ArrayOps) new ArrayOps.ofRef((Object[]) packagePartArr)).toList();
        // currentSheet starts at the workbook sheet element of the last source part; toList.last
        // throws NoSuchElementException for an empty array.
        ObjectRef objectRef = new ObjectRef(this.state.findSheetElement(((PackagePart) toList.last()).name));
        ArrayBuffer tableNames = new ArrayBuffer();
        ((ArrayOps) new ArrayOps.ofRef((Object[]) packagePartArr)).foreach(new SheetProcessor(this, function1, tableNames));

        // resolves a sheet part from its sheet name
        final class SheetPartLookup extends AbstractFunction1<String, PackagePart> implements Serializable {
            @Override
            public final PackagePart apply(String sheetName) {
                // Option.get throws NoSuchElementException when no sheet part has that name.
                return (PackagePart) WorkbookTemplater.this.state.findSheetPartByName(sheetName).get();
            }
        }

        SheetPartLookup lookup = new SheetPartLookup();
        // Scratch list shared by the formula and table processors; each one clears it before
        // collecting.
        ArrayList elements = new ArrayList<>();
        Range range = Range$.MODULE$.apply(0, i);
        SheetRangeBody sheetRangeBody = new SheetRangeBody(this, results, toList, objectRef, tableNames, lookup, elements);
        // sheetRangeBody is passed to validateRangeBoundaries; the loop below repeats
        // SheetRangeBody's per-round steps inline for each value from start up to the terminal
        // element.
        if (range.validateRangeBoundaries(sheetRangeBody)) {
            int start = range.start();
            int terminalElement = range.terminalElement();
            int step = range.step();
            for (; start != terminalElement; start += step) {
                // Created fresh each round: copies holds this round's bundles, and definedNames
                // and partNames map sources to this round's copies, so formulas are rewritten
                // toward these copies only.
                ArrayBuffer copies = (ArrayBuffer) (Object) ArrayBuffer$.MODULE$.apply((Seq) Nil$.MODULE$);
                HashMap definedNames = new HashMap<>();
                HashMap partNames = new HashMap<>();
                SheetCopier sheetCopier = new SheetCopier(sheetRangeBody, copies, definedNames, partNames);
                // Every source sheet is copied before anything is linked, so the maps used below
                // cover the whole round.
                for (List list = toList; !((SeqLike) list).isEmpty(); list = (List) ((TraversableLike) list).tail()) {
                    sheetCopier.copySheet((PackagePart) ((IterableLike) list).head());
                }
                ArrayBuffer bundles = copies.result();
                HashMap tablesByName = new HashMap<>();
                // tablesByName is filled from all bundles before linking, because pivot relinking
                // receives it.
                bundles.foreach(new SheetBundleIndexer(tablesByName));
                // Pairs each source part with its bundle by position, relying on SheetCopier
                // appending bundles in toList order; zip stops at the shorter list.
                List zip = (List) toList.zip(bundles, List$.MODULE$.canBuildFrom());
                SheetBundleLinker sheetBundleLinker = new SheetBundleLinker(sheetRangeBody, tablesByName);
                for (List list2 = zip; !((SeqLike) list2).isEmpty(); list2 = (List) ((TraversableLike) list2).tail()) {
                    sheetBundleLinker.link((Tuple2) ((IterableLike) list2).head());
                }
                // Display names are mapped after linking and before formula rewriting, which uses
                // them.
                HashMap tableDisplayNames = new HashMap<>();
                tableNames.foreach(new SheetNameMapper(tablesByName, tableDisplayNames));
                bundles.foreach(new SheetBundleProcessor(sheetRangeBody, definedNames, partNames, tableDisplayNames));
                CollectionOps.forEachItem(TextUtils.asCollection(tablesByName.values()), new TableBundleProcessor(sheetRangeBody, definedNames, partNames, tableDisplayNames));
            }
        }
        // results holds the bundles of every round, appended by SheetCopier.
        return results.result();
    }

    /**
     * Builds a part name from the str prefix and DocxXmlUtils.fileName of the element's Target,
     * and returns the part with exactly that name. If there is none, MissingTargetError throws
     * with str2 in its message. With prefix xl/drawings/ and a fileName of drawing1.xml, the name
     * searched is xl/drawings/drawing1.xml.
     */
    public final PackagePart findSheetPartByTarget(String str, Element element, String str2) {
        String path = new StringBuilder().append(str).append(DocxXmlUtils.fileName(element.getAttribute("Target"))).toString();
        Option find = this.workbook.parts.find(new PartNameFinder(path));
        Function0 missing = new MissingTargetError(str2, path);
        return (PackagePart) (!find.isEmpty() ? find.get() : missing.apply());
    }

    /**
     * Clears the pivot flags and updates calcPr and the defined names before serializing, so the
     * written XML includes those edits. It then writes the package into a new stream from
     * outputFactory and returns that stream.
     */
    public final OutputStream save() {
        this.state.clearPivotFlags();
        Workbook state = this.state;
        if (state.workbookDocument.isDefined()) {
            Element findChildNamed = XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) ((Document) state.workbookDocument.get()).getDocumentElement()), "calcPr");
            // fullCalcOnLoad is added only when it is absent, so a value already in the template
            // is kept; when set to 1 it asks the spreadsheet application to recalculate every
            // formula on open.
            if (ElementUtil.isNotNull(findChildNamed) && !ElementUtil.toElement(findChildNamed).hasAttribute("fullCalcOnLoad")) {
                ElementUtil.toElement(findChildNamed).setAttribute("fullCalcOnLoad", "1");
            }
        }
        // Rewrites each dirty defined-name element as the quoteIfNeeded sheet name followed by the
        // column's reference, then clears dirty on every entry, so a later save does not rewrite
        // unchanged names.
        for (Map.Entry entry : state.definedNames.entrySet()) {
            String quoteIfNeeded = CellInfoCache.instance.quoteIfNeeded(state.getSheetNameOfPart(((PackagePart) entry.getKey()).name));
            for (ColumnInfo columnInfo : (Collection<ColumnInfo>) ((HashMap) entry.getValue()).values()) {
                if (columnInfo.dirty && ElementUtil.isNotNull(columnInfo.element)) {
                    ElementUtil.toElement(columnInfo.element).setTextContent(new StringBuilder().append(quoteIfNeeded).append(columnInfo.column.toReference()).toString());
                }
                columnInfo.dirty = false;
            }
        }
        OutputStream outputStream = (OutputStream) this.outputFactory.apply();
        this.workbook.writeTo(outputStream);
        return outputStream;
    }

    /**
     * Reads the package from inputStream. The first calcChain-type part, if any, is removed before
     * the Workbook state is built, and save later sets fullCalcOnLoad so the calculation order is
     * rebuilt on open. The regex is passed to Workbook.
     */
    public WorkbookTemplater(InputStream inputStream, Function0<OutputStream> function0, Regex regex) {
        this.outputFactory = function0;
        this.workbook = new OpcPackage(inputStream);
        this.sheetIndexes = new HashMap<>();
        Option headOption = findParts(RelationshipTypes.INSTANCE.calcChainType).headOption();
        if (headOption instanceof Some) {
            this.workbook.removePart((PackagePart) ((Some) headOption).x());
        }
        this.state = new Workbook(this.workbook, regex);
        // Worksheet parts are found by content type and sorted by SheetOrder with integer
        // ordering; SheetOrder reads state, so this line must follow the Workbook construction.
        this.orderedParts = (List) findPartsOfTypes((Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{RelationshipTypes.INSTANCE.worksheetType}))).toList().sortBy(new SheetOrder(), (Ordering) Ordering.Int$.MODULE$);
    }
}
