/*
 * Holds one placeholder tag found in a sheet cell and fills it exactly once, with a plain value,
 * with XML elements, with a raster image or with an SVG document. Each replace method first checks
 * and sets the replaced flag, so a second call on the same template throws. A plain value goes
 * either to the WrappedElement itself or through SheetCellWriter.replaceInCell, and then to the
 * listeners registered with addListener. The image methods blank the cell text, store the image
 * bytes as package parts with relationships, and append an anchor element built from a format
 * template to the first SheetRefIndex in the caller's list. The template is also a Function0
 * yielding its cell position: it re-reads the parent's reference attribute and re-parses it only
 * when the parent node or the attribute text has changed.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function0$class;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.Nothing$;

final class CellTemplate implements Node2, Function0<CellRef.CellPosition> {
    public final TagInfo context;
    public final Element element;
    public final TemplateSource part;
    private final SheetCellWriter writer;
    public final TemplateNode nodeInfo;
    /**
     * Becomes true at the start of any replace method, before the write itself runs. A write that
     * throws still leaves the tag counted as replaced, and any later replace call fails.
     */
    private boolean replaced;
    /**
     * Stays None until the first addListener call, so a tag without listeners never allocates a
     * list.
     */
    private Option<ArrayList<Function1<Object, BoxedUnit>>> listeners;
    /**
     * The cache used by apply(): attr is the reference attribute read from parentNode, and
     * cachedValue is the attribute text that was last parsed into cachedRange.
     */
    private Attr attr;
    private String cachedValue;
    private Node parentNode;
    private CellRef.CellPosition cachedRange;
    /**
     * Chosen once in the constructor: the AttrElement's own range, this template itself when the
     * parent carries the reference attribute, or the factory's defaultRange otherwise.
     */
    final Function0<CellRef.CellPosition> rangeSource;
    /**
     * Holds the context attributes followed by nodeInfo.resolvedNames. When inNameList is true,
     * the last two entries are the marker and the current name.
     */
    public String[] names;
    boolean inNameList;
    public String name;
    private int index;

    /**
     * These primitive-returning apply variants delegate to Function0's default implementations.
     * Only the object-returning apply further down has its own logic.
     */
    public final boolean apply$mcZ$sp() {
        return Function0$class.apply$mcZ$sp(this);
    }

    public final byte apply$mcB$sp() {
        return Function0$class.apply$mcB$sp(this);
    }

    public final char apply$mcC$sp() {
        return Function0$class.apply$mcC$sp(this);
    }

    public final double apply$mcD$sp() {
        return Function0$class.apply$mcD$sp(this);
    }

    public final float apply$mcF$sp() {
        return Function0$class.apply$mcF$sp(this);
    }

    public final int apply$mcI$sp() {
        return Function0$class.apply$mcI$sp(this);
    }

    public final long apply$mcJ$sp() {
        return Function0$class.apply$mcJ$sp(this);
    }

    public final short apply$mcS$sp() {
        return Function0$class.apply$mcS$sp(this);
    }

    @Override
    public final void apply$mcV$sp() {
        Function0$class.apply$mcV$sp(this);
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }

    @Override
    public final String getDescription() {
        return ElementUtil2.nameOf(this);
    }

    @Override
    public final int getLevel() {
        return ElementUtil2.incrementCounter(this);
    }

    @Override
    public final TagInfo getContext() {
        return this.context;
    }

    /**
     * Listeners run in insertion order, and only from replaceValue, which passes them the
     * replacement value. The element and image replace methods never call them.
     */
    public final void addListener(Function1<Object, BoxedUnit> listener) {
        if (this.listeners.isEmpty()) {
            this.listeners = new Some(new ArrayList(1));
        }
        ((ArrayList) this.listeners.get()).add(listener);
    }

    /**
     * For an AttrElement the value returned is the column field of its range position; other
     * elements get their column from ColumnResolver.
     */
    public final int getColumn() {
        Element element = this.element;
        int n;
        if (element instanceof AttrElement) {
            // The column is evaluated from the range function on every call; the position is not
            // cached here.
            n = ((CellRef.CellPosition) ((AttrElement) element).range.apply()).column;
        } else {
            n = ColumnResolver.resolve(this.nodeInfo.getElement());
        }
        return n;
    }


    /**
     * Does a linear, case-sensitive scan of context.attributes and stops at the first match; it
     * does not look at the names field. An empty attribute array gives false. A null name throws
     * NullPointerException as soon as there is at least one attribute to compare against.
     */
    public final boolean hasName(String name) {
        boolean result;
        boolean boolean1;
        int i = 0;
        result = false;
        String[] attributes = this.context.attributes;
        while (!result && i < attributes.length) {
            boolean1 = name.equals(attributes[i]);
            result = boolean1;
            i += 1;
        }
        return result;
    }

    /**
     * Sets name, registers this template in group under that name, and then makes names end with
     * the marker followed by the name. For example, names [a, b] with inNameList false becomes [a,
     * b, marker, price] after addName("price", g). A second call only overwrites the last slot.
     */
    public final void addName(String name, IndexedQueue<CellTemplate> group) {
        this.name = name;
        group.addToGroup(name, this);
        if (this.inNameList) {
            // This clones the array before writing when names is the very array held by nodeInfo.
            // Without the clone, writing the last slot would also change the node's resolvedNames.
            if (this.names == this.nodeInfo.resolvedNames) {
                this.names = (String[]) this.names.clone();
            }
            this.names[this.names.length - 1] = name;
            return;
        }
        // Arrays.copyOf pads the array with two null slots, and the next two lines fill them.
        this.names = (String[]) Arrays.copyOf((Object[]) this.names, this.names.length + 2);
        this.names[this.names.length - 2] = NameConstants.INSTANCE.marker;
        this.names[this.names.length - 1] = name;
        this.inNameList = true;
    }

    /**
     * A WrappedElement receives the value's toString(), with null turned into the empty string.
     * Any other element passes the raw value, including null, to the writer.
     */
    public final void replaceValue(Object value) {
        if (this.replaced) {
            // The message names the tag through ElementUtil2.nameOf, giving for example "Multiple
            // replace call on price".
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Multiple replace call on ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ElementUtil2.nameOf(this) })));
        }
        this.replaced = true;
        Element element = this.element;
        if (element instanceof WrappedElement) {
            ((WrappedElement) element).setNodeValue(value == null ? "" : value.toString());
            BoxedUnit boxedUnit = BoxedUnit.UNIT;
        } else {
            SheetCellWriter sheetCellWriter = this.writer;
            Element element2 = this.element;
            String nameOf = ElementUtil2.nameOf(this);
            sheetCellWriter.replaceInCell(element2, nameOf, value);
        }
        // Listeners receive the original value object, not its string form.
        if (this.listeners.isDefined()) {
            ArrayList<Function1<Object, BoxedUnit>> list = (ArrayList) this.listeners.get();
            for (int i = 0; i < list.size(); i++) {
                ((Function1) list.get(i)).apply(value);
            }
        }
    }

    /**
     * For an element whose node name is the inline-string tag, this drops the existing child
     * elements and appends deep imports of the inputs. Any other element hands the inputs to
     * SheetCellWriter.addRichText. No listeners are notified in either case.
     */
    public final void replaceElements(final Element[] elements) {
        if (this.replaced) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Multiple replace call on ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ElementUtil2.nameOf(this) })));
        }
        this.replaced = true;
        Element element = this.element;
        String nodeName = element.getNodeName();
        String inlineStringTag = XmlNames.INSTANCE.inlineStringTag;
        if (nodeName != null && nodeName.equals(inlineStringTag)) {
            // require throws IllegalArgumentException with the lazily built message when two or
            // more elements are given. Zero elements are accepted and simply leave the inline
            // string without child elements.
            Predef$.MODULE$.require(elements.length < 2, new AbstractFunction0<Object>() {
                @Override
                public final Object apply() {
                    return new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Currently, only single XML input can be used on an inline string. Inputs found: ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(elements.length)}));
                }
            });
            // The children are first gathered into a separate list. Removing them therefore does
            // not disturb the iteration over them.
            TemplateNode.ListUtil.forEach(TextUtil.identityList(DomNavigation.ChildFinder.childElements(DomUtil.asNode(element))), new AbstractFunction1<Node, Node>() {
                @Override
                public final Node apply(Node node) {
                    return element.removeChild(node);
                }
            });
            // importNode with deep set to true copies each input into this element's document. DOM
            // refuses to append a node that belongs to another document.
            Document ownerDocument = element.getOwnerDocument();
            Predef$.MODULE$.refArrayOps(elements).foreach(new AbstractFunction1<Element, Node>() {
                @Override
                public final Node apply(Element input) {
                    return element.appendChild(ownerDocument.importNode(input, true));
                }
            });
            return;
        }
        this.writer.addRichText(element, elements);
    }

    @Override
    public final String toString() {
        // This produces "<element name>: <tag name>", where the first part comes from
        // CellTemplateFactory.nameOf and the second from ElementUtil2.nameOf.
        StringContext stringContext = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"", ": ", ""}));
        Predef$ predef$ = Predef$.MODULE$;
        Object[] objArr = new Object[2];
        objArr[0] = CellTemplateFactory.nameOf(this.element);
        objArr[1] = ElementUtil2.nameOf(this);
        return stringContext.s((Seq) predef$.genericWrapArray(objArr));
    }

    /**
     * The general path runs when the element is not a WrappedElement or refs is empty. A
     * WrappedElement named custom-image, with at least one ref, instead has its existing image
     * replaced in place. Any other WrappedElement with refs follows the same steps as the general
     * path.
     */
    public final void replaceWithImage(ImageInfo image, ImageContext context, ArrayList<SheetRefIndex> refs) {
        if (this.replaced) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Multiple replace call on ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ElementUtil2.nameOf(this) })));
        }
        this.replaced = true;
        Element element = this.element;
        if (!(element instanceof WrappedElement) || refs.size() <= 0) {
            // This looks up a node with the cell tag through selectChild from this element and
            // reads its r attribute. When no such node exists, orElse runs the function that
            // throws "Image is only supported on tag in a cell".
            String attr = ElementUtil.orElse(DomNavigation.ChildFinder.selectChild(DomUtil.asNode(this.element), XmlNames.INSTANCE.cellTag), new AbstractFunction0<Nothing$>() {
                @Override
                public final Nothing$ apply() {
                    throw new IllegalArgumentException("Image is only supported on tag in a cell");
                }
            }).getAttribute("r");
            SheetCellWriter sheetCellWriter = this.writer;
            Element element3 = this.element;
            String nameOf = ElementUtil2.nameOf(this);
            // The cell keeps an empty value, because the image is placed through an anchor element
            // rather than written as cell text.
            sheetCellWriter.replaceInCell(element3, nameOf, "");
            // The first image call on an empty list creates the SheetRefIndex through
            // context.createRef. Later calls given the same list reuse refs.get(0), so the list
            // carries shared state between templates.
            if (refs.isEmpty()) {
                BoxesRunTime.boxToBoolean(refs.add(context.createRef(this.part)));
            }
            SheetRefIndex sheetRefIndex = (SheetRefIndex) refs.get(0);
            // This registers the default content type built from the extension; for example, png
            // maps to "image/png".
            context.opcPackage.addDefaultContentType(image.extension, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })));
            // The bytes are stored as a new binary part under the prefix xl/media/image, with the
            // content type "image/<ext>" and the suffix ".<ext>".
            TemplateSource binaryPart = context.opcPackage.addBinaryPart("xl/media/image", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })), image.content, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { ".", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })));
            Option option = CellRef.parseCell(attr);
            // The error object only carries the reference text for the "Can't find position"
            // message thrown when parsing fails.
            CellPositionNotFoundError cellPositionNotFoundError = new CellPositionNotFoundError(attr);
            if (!option.isEmpty()) {
                CellRef.CellPosition cellPosition = (CellRef.CellPosition) option.get();
                String relationship = sheetRefIndex.context.addRelationship(sheetRefIndex.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, binaryPart);
                OpcPackage opcPackage = sheetRefIndex.context;
                String str = PictureAnchorTemplates.INSTANCE.picAnchorTemplate;
                Predef$ predef$ = Predef$.MODULE$;
                Object[] objs = new Object[7];
                objs[0] = BoxesRunTime.boxToInteger(cellPosition.column);
                // The anchor receives the row minus one, while the column is passed as it is. A
                // position with row 5 therefore gives the template 4.
                objs[1] = BoxesRunTime.boxToInteger(cellPosition.row - 1);
                // The index's current maxId is passed as the third template argument.
                objs[2] = BoxesRunTime.boxToInteger(sheetRefIndex.maxId);
                objs[3] = binaryPart.extension;
                objs[4] = relationship;
                // size in EMUs (914400 per inch)
                objs[5] = BoxesRunTime.boxToLong((long) (float) ((double) (914400L * image.width) / image.horizontalResolution));
                // Height uses verticalResolution in the same way. For example, a height of 150 at
                // 96 per inch gives 914400 * 150 / 96 = 1428750. The multiplication is done in
                // long before the division, so a large pixel count does not overflow an int.
                objs[6] = BoxesRunTime.boxToLong((long) (float) ((double) (914400L * image.height) / image.verticalResolution));
                // StringOps.format fills the seven arguments into the anchor template, and the
                // package parses the resulting bytes into a DOM element.
                Element element4 = opcPackage.parseXml(new StringOps(str).format((Seq) predef$.genericWrapArray(objs)).getBytes()).getDocumentElement();
                // The parsed element belongs to a separate document, so it is deep-imported into
                // the sheet part's document before being appended to that document's root.
                Element asElement2 = DomNavigation.ChildFinder.asElement(DomUtil.asNode(sheetRefIndex.sheetPart.getDocument().importNode(element4, true)));
                sheetRefIndex.sheetPart.getRootElement().appendChild(asElement2);
                // The index records the new anchor and is marked dirty, so the change is tracked
                // along with the appended element.
                sheetRefIndex.addEntry(asElement2, true);
                sheetRefIndex.dirty = true;
                BoxedUnit boxedUnit = BoxedUnit.UNIT;
                return;
            }
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find position ", ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{cellPositionNotFoundError.ref})));
        }
        WrappedElement wrappedElement = (WrappedElement) element;
        String nodeName = wrappedElement.getNodeName();
        // A custom-image element already points at an image. The package replaces that image under
        // xl/media in the first ref's sheet part, no new anchor is added, and the placeholder text
        // is cleared.
        if (nodeName != null && nodeName.equals("custom-image")) {
            context.opcPackage.replaceImage("xl/media", ((SheetRefIndex) refs.get(0)).sheetPart.name, DomNavigation.ChildFinder.asElement(DomUtil.asNode((Node) wrappedElement.element)), image);
            wrappedElement.setNodeValue("");
            BoxedUnit boxedUnit2 = BoxedUnit.UNIT;
            return;
        }
        // These are the same steps as the general branch, taken by a WrappedElement with refs
        // whose node name is not custom-image.
        String attr2 = ElementUtil.orElse(DomNavigation.ChildFinder.selectChild(DomUtil.asNode(this.element), XmlNames.INSTANCE.cellTag), new AbstractFunction0<Nothing$>() {
            @Override
            public final Nothing$ apply() {
                throw new IllegalArgumentException("Image is only supported on tag in a cell");
            }
        }).getAttribute("r");
        SheetCellWriter sheetCellWriter2 = this.writer;
        Element element2 = this.element;
        String nameOf2 = ElementUtil2.nameOf(this);
        sheetCellWriter2.replaceInCell(element2, nameOf2, "");
        if (refs.isEmpty()) {
            BoxesRunTime.boxToBoolean(refs.add(context.createRef(this.part)));
        }
        SheetRefIndex sheetRefIndex2 = (SheetRefIndex) refs.get(0);
        context.opcPackage.addDefaultContentType(image.extension, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })));
        TemplateSource binaryPart2 = context.opcPackage.addBinaryPart("xl/media/image", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })), image.content, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { ".", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { image.extension })));
        Option option2 = CellRef.parseCell(attr2);
        CellPositionNotFoundError cellPositionNotFoundError2 = new CellPositionNotFoundError(attr2);
        if (!option2.isEmpty()) {
            CellRef.CellPosition cellPosition2 = (CellRef.CellPosition) option2.get();
            TemplateSource part = binaryPart2;
            String relationship2 = sheetRefIndex2.context.addRelationship(sheetRefIndex2.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, part);
            OpcPackage opcPackage2 = sheetRefIndex2.context;
            String str2 = PictureAnchorTemplates.INSTANCE.picAnchorTemplate;
            Predef$ predef$2 = Predef$.MODULE$;
            Object[] objs2 = new Object[7];
            objs2[0] = BoxesRunTime.boxToInteger(cellPosition2.column);
            // This row is converted to zero-based in the same way as in the first branch.
            int row = cellPosition2.row - 1;
            objs2[1] = BoxesRunTime.boxToInteger(row);
            objs2[2] = BoxesRunTime.boxToInteger(sheetRefIndex2.maxId);
            String extension = binaryPart2.extension;
            objs2[3] = extension;
            objs2[4] = relationship2;
            // size in EMUs (914400 per inch)
            objs2[5] = BoxesRunTime.boxToLong((long) (float) ((double) (914400L * image.width) / image.horizontalResolution));
            objs2[6] = BoxesRunTime.boxToLong((long) (float) ((double) (914400L * image.height) / image.verticalResolution));
            Element element5 = opcPackage2.parseXml(new StringOps(str2).format((Seq) predef$2.genericWrapArray(objs2)).getBytes()).getDocumentElement();
            Element asElement3 = DomNavigation.ChildFinder.asElement(DomUtil.asNode(sheetRefIndex2.sheetPart.getDocument().importNode(element5, true)));
            sheetRefIndex2.sheetPart.getRootElement().appendChild(asElement3);
            sheetRefIndex2.addEntry(asElement3, true);
            sheetRefIndex2.dirty = true;
            BoxedUnit boxedUnit3 = BoxedUnit.UNIT;
            return;
        }
        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Can't find position ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { cellPositionNotFoundError2.ref })));
    }

    /**
     * This follows the same branching as replaceWithImage, but for an SVG document. imageLoader
     * may turn the document into a raster ImageInfo, which is stored as an extra part when
     * present. addSvgImage stores the SVG and reports its part, width and height.
     */
    public final void replaceWithDocumentImage(Document image, ImageContext context, ArrayList<SheetRefIndex> refs) {
        if (this.replaced) {
            throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Multiple replace call on ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ElementUtil2.nameOf(this) })));
        }
        this.replaced = true;
        Element element = this.element;
        if (!(element instanceof WrappedElement) || refs.size() <= 0) {
            String attr = ElementUtil.orElse(DomNavigation.ChildFinder.selectChild(DomUtil.asNode(this.element), XmlNames.INSTANCE.cellTag), new AbstractFunction0<Nothing$>() {
                @Override
                public final Nothing$ apply() {
                    throw new IllegalArgumentException("SVG is only supported on tag in a cell");
                }
            }).getAttribute("r");
            SheetCellWriter sheetCellWriter = this.writer;
            Element element3 = this.element;
            String nameOf = ElementUtil2.nameOf(this);
            sheetCellWriter.replaceInCell(element3, nameOf, "");
            if (refs.isEmpty()) {
                BoxesRunTime.boxToBoolean(refs.add(context.createRef(this.part)));
            }
            SheetRefIndex sheetRefIndex = (SheetRefIndex) refs.get(0);
            // When the loader returns None, no raster part is created, and the anchor later gets
            // no r:embed attribute.
            Option<ImageInfo> info = (Option<ImageInfo>) context.imageLoader.apply(image);
            Option<TemplateSource> pngPart = info.isEmpty() ? (Option) None$.MODULE$ : new Some(context.opcPackage.addBinaryPart("xl/media/image", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ((ImageInfo) info.get()).extension })), ((ImageInfo) info.get()).content, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { ".", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ((ImageInfo) info.get()).extension }))));
            OpcPackage.SvgInfo svgInfo = context.opcPackage.addSvgImage("xl/media/image", image);
            Option option = CellRef.parseCell(attr);
            PositionLookupError positionLookupError = new PositionLookupError(attr);
            if (option.isEmpty()) {
                throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Can't find position ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { positionLookupError.ref })));
            }
            CellRef.CellPosition cellPosition = (CellRef.CellPosition) option.get();
            TemplateSource templateSource = svgInfo.part;
            // The width and height come from addSvgImage and go into the template unchanged,
            // without the per-inch conversion that raster images use.
            long width = svgInfo.width;
            long height = svgInfo.height;
            CellRef.CellPosition cellPosition2 = cellPosition;
            SheetRefIndex sheetRefIndex2 = sheetRefIndex;
            // the raster fallback, when present, is referenced through an r:embed attribute
            String s = pngPart.map(new AbstractFunction1<TemplateSource, String>() {
                @Override
                public final String apply(TemplateSource pngSource) {
                    // The raster relationship is added through the map call, so it exists only
                    // when the loader produced a raster image.
                    String pngRelationship = sheetRefIndex2.context.addRelationship(sheetRefIndex2.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, pngSource);
                    return new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { " r:embed=\"", "\"" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{pngRelationship}));
                }
            }).getOrElse(new AbstractFunction0<String>() {
                @Override
                public final String apply() {
                    return "";
                }
            });
            String relationship3 = sheetRefIndex2.context.addRelationship(sheetRefIndex2.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, templateSource);
            OpcPackage opcPackage = sheetRefIndex2.context;
            String str = PictureAnchorTemplates.INSTANCE.svgPicAnchorTemplate;
            Predef$ predef$ = Predef$.MODULE$;
            // There are eight arguments. The last one is either empty or ' r:embed="<id>"' with a
            // leading space, so it can be placed directly inside an element's attribute list.
            Object[] objs = new Object[8];
            objs[0] = BoxesRunTime.boxToInteger(cellPosition2.column);
            int i = cellPosition2.row - 1;
            objs[1] = BoxesRunTime.boxToInteger(i);
            objs[2] = BoxesRunTime.boxToInteger(sheetRefIndex2.maxId);
            String extension = templateSource.extension;
            objs[3] = extension;
            objs[4] = relationship3;
            objs[5] = BoxesRunTime.boxToLong(width);
            objs[6] = BoxesRunTime.boxToLong(height);
            objs[7] = s;
            Element element2 = opcPackage.parseXml(new StringOps(str).format((Seq) predef$.genericWrapArray(objs)).getBytes()).getDocumentElement();
            Element asElement = DomNavigation.ChildFinder.asElement(DomUtil.asNode(sheetRefIndex2.sheetPart.getDocument().importNode(element2, true)));
            sheetRefIndex2.sheetPart.getRootElement().appendChild(asElement);
            sheetRefIndex2.addEntry(asElement, true);
            sheetRefIndex2.dirty = true;
            BoxedUnit boxedUnit = BoxedUnit.UNIT;
            return;
        }
        WrappedElement wrappedElement = (WrappedElement) element;
        String nodeName = wrappedElement.getNodeName();
        if (nodeName != null && nodeName.equals("custom-image")) {
            // Unlike replaceImage, replaceSvgImage also receives imageLoader along with the
            // element and the document.
            context.opcPackage.replaceSvgImage("xl/media", ((SheetRefIndex) refs.get(0)).sheetPart.name, DomNavigation.ChildFinder.asElement(DomUtil.asNode((Node) wrappedElement.element)), image, context.imageLoader);
            wrappedElement.setNodeValue("");
            BoxedUnit boxedUnit2 = BoxedUnit.UNIT;
            return;
        }
        // These are the same steps as the general SVG branch, taken by a WrappedElement with refs
        // whose node name is not custom-image.
        String attr2 = ElementUtil.orElse(DomNavigation.ChildFinder.selectChild(DomUtil.asNode(this.element), XmlNames.INSTANCE.cellTag), new AbstractFunction0<Nothing$>() {
            @Override
            public final Nothing$ apply() {
                throw new IllegalArgumentException("SVG is only supported on tag in a cell");
            }
        }).getAttribute("r");
        SheetCellWriter sheetCellWriter2 = this.writer;
        Element element2 = this.element;
        String nameOf2 = ElementUtil2.nameOf(this);
        sheetCellWriter2.replaceInCell(element2, nameOf2, "");
        if (refs.isEmpty()) {
            BoxesRunTime.boxToBoolean(refs.add(context.createRef(this.part)));
        }
        SheetRefIndex sheetRefIndex3 = (SheetRefIndex) refs.get(0);
        Option<ImageInfo> info2 = (Option<ImageInfo>) context.imageLoader.apply(image);
        Option<TemplateSource> pngPart2 = info2.isEmpty() ? (Option) None$.MODULE$ : new Some(context.opcPackage.addBinaryPart("xl/media/image", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "image/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ((ImageInfo) info2.get()).extension })), ((ImageInfo) info2.get()).content, new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { ".", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { ((ImageInfo) info2.get()).extension }))));
        OpcPackage.SvgInfo svgInfo2 = context.opcPackage.addSvgImage("xl/media/image", image);
        Option option2 = CellRef.parseCell(attr2);
        PositionLookupError positionLookupError2 = new PositionLookupError(attr2);
        if (!option2.isEmpty()) {
            CellRef.CellPosition cellPosition3 = (CellRef.CellPosition) option2.get();
            TemplateSource part = svgInfo2.part;
            long width2 = svgInfo2.width;
            long height2 = svgInfo2.height;
            // the raster fallback, when present, is referenced through an r:embed attribute
            String s2 = pngPart2.map(new AbstractFunction1<TemplateSource, String>() {
                @Override
                public final String apply(TemplateSource pngSource) {
                    String pngRelationship = sheetRefIndex3.context.addRelationship(sheetRefIndex3.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, pngSource);
                    return new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { " r:embed=\"", "\"" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{pngRelationship}));
                }
            }).getOrElse(new AbstractFunction0<String>() {
                @Override
                public final String apply() {
                    return "";
                }
            });
            String relationship5 = sheetRefIndex3.context.addRelationship(sheetRefIndex3.sheetPart.name, DocxUtils.IMAGE_REL_TYPE, part);
            OpcPackage opcPackage2 = sheetRefIndex3.context;
            String str2 = PictureAnchorTemplates.INSTANCE.svgPicAnchorTemplate;
            Predef$ predef$2 = Predef$.MODULE$;
            Object[] objs2 = new Object[8];
            objs2[0] = BoxesRunTime.boxToInteger(cellPosition3.column);
            int row = cellPosition3.row - 1;
            objs2[1] = BoxesRunTime.boxToInteger(row);
            objs2[2] = BoxesRunTime.boxToInteger(sheetRefIndex3.maxId);
            String extension2 = part.extension;
            objs2[3] = extension2;
            objs2[4] = relationship5;
            objs2[5] = BoxesRunTime.boxToLong(width2);
            objs2[6] = BoxesRunTime.boxToLong(height2);
            objs2[7] = s2;
            Element element4 = opcPackage2.parseXml(new StringOps(str2).format((Seq) predef$2.genericWrapArray(objs2)).getBytes()).getDocumentElement();
            Element asElement2 = DomNavigation.ChildFinder.asElement(DomUtil.asNode(sheetRefIndex3.sheetPart.getDocument().importNode(element4, true)));
            sheetRefIndex3.sheetPart.getRootElement().appendChild(asElement2);
            sheetRefIndex3.addEntry(asElement2, true);
            sheetRefIndex3.dirty = true;
            BoxedUnit boxedUnit3 = BoxedUnit.UNIT;
            return;
        }
        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Can't find position ", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { positionLookupError2.ref })));
    }


    /**
     * Returns true when the tag is named whole-column, or when a column definition in the sheet's
     * cols element overlaps startCol..endCol and has the flag attribute set to anything other than
     * "0". Indexes are 0-based, while min and max are 1-based.
     */
    public final boolean overlapsMergedRange(int startCol, int endCol) {
        boolean result;
        if (hasName("whole-column")) {
            result = true;
        } else {
            // This takes the first child of the document root that has the cols tag name. When
            // there is none, the result is false.
            Element colsElement = DomNavigation.ChildFinder.firstChildNamed(DomUtil.asNode(element.getOwnerDocument().getDocumentElement()), XmlNames.INSTANCE.colsTag);
            if (ElementUtil.isAbsent(colsElement)) {
                result = false;
            } else {
                result = false;
                int i = 0;
                ArrayList cols = DomNavigation.ChildFinder.childElements(DomUtil.asNode(ElementUtil.same(colsElement)));
                int size = cols.size();
                while (i < size) {
                    Element col = (Element) cols.get(i);
                    i++;
                    Attr attr1 = col.getAttributeNode("min");
                    Attr attr2 = col.getAttributeNode("max");
                    // A col element missing either min or max is skipped.
                    if (attr1 != null && attr2 != null) {
                        // This converts the one-based min and max to zero-based. For example, min
                        // 3 and max 5 become 2..4, and with startCol 4 and endCol 6 the test 2 <=
                        // 6 and 4 >= 4 holds.
                        int startIdx = DocxUtils.parseInt(attr1.getValue()) - 1;
                        int endIdx = DocxUtils.parseInt(attr2.getValue()) - 1;
                        // Any column range sharing at least one index with startCol..endCol is
                        // detected, including one lying strictly inside it.
                        if (startIdx <= endCol && endIdx >= startCol) {
                            Attr flagAttr = col.getAttributeNode(XmlNames.INSTANCE.colFlagAttr);
                            if (flagAttr != null) {
                                String val = flagAttr.getValue();
                                // An overlapping col without the flag attribute, or with the value
                                // "0", does not count, and scanning continues.
                                if (val == null || !val.equals("0")) {
                                    result = true;
                                    // Setting i to size ends the loop once the first match is
                                    // found.
                                    i = size;
                                }
                            }
                            continue;
                        }
                        // stop scanning once a column starts past endCol
                        if (startIdx > endCol) {
                            // This early stop expects the col elements to be ordered by ascending
                            // min.
                            i = size;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CellRef.CellPosition apply() {
        CellTemplate cellTemplate = this;
        Node node = this.element.getParentNode();
        // The attribute is re-read only when the element has moved to another parent. The new
        // parent must carry the reference attribute, because a null attr makes the getValue call
        // below throw NullPointerException.
        if (node != cellTemplate.parentNode) {
            cellTemplate.attr = DomNavigation.ChildFinder.asElement(DomUtil.asNode(node)).getAttributeNode(XmlNames.INSTANCE.refAttr);
            cellTemplate.parentNode = node;
        }
        String value = cellTemplate.attr.getValue();
        String str = value;
        String str2 = cellTemplate.cachedValue;
        // Two nulls count as equal. The address is re-parsed only when the text differs from
        // cachedValue, so repeated calls on an unchanged cell return the same cached position.
        if (str == null) {
            if (str2 != null) {
                cellTemplate.cachedValue = str;
                cellTemplate.cachedRange = CellRef.parseAddress(str);
            }
        } else {
            if (!str.equals(str2)) {
                cellTemplate.cachedValue = str;
                cellTemplate.cachedRange = CellRef.parseAddress(str);
            }
        }
        return cellTemplate.cachedRange;
    }

    public CellTemplate(TagInfo context, Element element, TemplateSource part, SheetCellWriter writer, TemplateNode nodeInfo) {

        this.context = context;
        this.element = element;
        this.part = part;
        this.writer = writer;
        this.nodeInfo = nodeInfo;
        // The index starts at 0, and getIndex and setIndex are the only methods here that read or
        // write it.
        setIndex(0);
        Function0$class.$init$(this);
        this.replaced = false;
        this.listeners = (Option) None$.MODULE$;
        Function0<CellRef.CellPosition> function0;
        if (element instanceof AttrElement) {
            function0 = ((AttrElement) element).range;
        } else {
            this.parentNode = element.getParentNode();
            // When the parent has no reference attribute, the template uses the factory's
            // defaultRange, and the attr cache stays unset.
            Attr attr = DomNavigation.ChildFinder.asElement(DomUtil.asNode(this.parentNode)).getAttributeNode(XmlNames.INSTANCE.refAttr);
            if (attr == null) {
                function0 = CellTemplateFactory.INSTANCE.defaultRange;
            } else {
                this.attr = attr;
                this.cachedValue = attr.getValue();
                // The position is parsed eagerly here, so the first apply() call finds cachedValue
                // equal to the attribute text and returns this result.
                this.cachedRange = CellRef.parseAddress(this.cachedValue);
                function0 = this;
            }
        }
        this.rangeSource = function0;
        this.names = DocxUtils.concatArrays(context.attributes, nodeInfo.resolvedNames);
        this.inNameList = false;
        this.name = "";
        // The last two names are inspected only when resolvedNames has more than one entry. For
        // example, resolvedNames [marker, price] gives inNameList true and name "price".
        if (nodeInfo.resolvedNames.length > 1) {
            String previous = this.names[this.names.length - 2];
            String marker = NameConstants.INSTANCE.marker;
            // This is a null-safe equality check between the second-to-last name and the marker.
            this.inNameList = previous == null ? marker == null : previous.equals(marker);
            this.name = this.inNameList ? this.names[this.names.length - 1] : "";
        }
    }
}
