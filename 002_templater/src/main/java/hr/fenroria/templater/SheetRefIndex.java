/*
 * Indexes the anchored objects of a part so their cell positions can be moved and copied. The
 * constructor loads a RangeRef for each top-level child that has a from anchor with a column and a
 * row. It loads a SpanRef instead when a complete to anchor is also present. shiftRefs and
 * duplicateBelow change positions only in memory and mark entries as modified; the numbers reach
 * the XML when flushIfDirty or getBounds runs. Loading also tracks the largest object id, so
 * copies can be numbered above it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.math.package$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class SheetRefIndex {
    final OpcPackage context;
    final TemplateSource sheetPart;
    /**
     * The part whose cells the anchors refer to; SpanRef builds its span CellRef against it.
     */
    final TemplateSource targetPart;
    /**
     * Indexed anchors in load order, followed by any copies that duplicateBelow adds.
     */
    final ArrayList<RangeRef> entries;
    /**
     * Set true by shift and duplicateBelow; this class never resets it.
     */
    boolean dirty;
    /**
     * A single scratch buffer shared by all entries for readText. It is cleared on each call, so
     * only the returned String is stable.
     */
    final StringBuilder textBuffer;
    /**
     * While loading, this is the highest id seen; after copies are assigned ids, it is the last id
     * handed out.
     */
    int maxId;

    /**
     * Adds an entry only when the element has a from anchor with both a column and a row; any
     * other element is skipped without error. A to anchor with both children makes the entry a
     * SpanRef; otherwise the entry is a single-cell RangeRef.
     */
    public final void addEntry(Element element, boolean assignIds) {
        Template.DomUtil domUtil1 = Template.DomUtil.instance;
        DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
        Element anchorFrom = domUtil1.firstChildNamed(docxUtils1.asNode(element), XmlNames.instance.anchorFromTag);
        ElementUtil elementUtil1 = ElementUtil.INSTANCE;
        if (elementUtil1.isPresent(anchorFrom)) {
            Template.DomUtil domUtil2 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            ElementUtil elementUtil2 = ElementUtil.INSTANCE;
            Element fromCol = domUtil2.firstChildNamed(docxUtils2.asNode((Node)elementUtil2.same(anchorFrom)), XmlNames.instance.anchorColTag);
            Template.DomUtil domUtil3 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils3 = DocxXmlUtils.instance;
            ElementUtil elementUtil3 = ElementUtil.INSTANCE;
            Element fromRow = domUtil3.firstChildNamed(docxUtils3.asNode((Node)elementUtil3.same(anchorFrom)), XmlNames.instance.anchorRowTag);
            ElementUtil elementUtil4 = ElementUtil.INSTANCE;
            if (elementUtil4.isPresent(fromCol)) {
                ElementUtil elementUtil5 = ElementUtil.INSTANCE;
                if (elementUtil5.isPresent(fromRow)) {
                    Template.DomUtil domUtil4 = Template.DomUtil.instance;
                    DocxXmlUtils docxUtils4 = DocxXmlUtils.instance;
                    Element anchorTo = domUtil4.firstChildNamed(docxUtils4.asNode(element), XmlNames.instance.anchorToTag);
                    ElementUtil elementUtil6 = ElementUtil.INSTANCE;
                    if (elementUtil6.isPresent(anchorTo)) {
                        Template.DomUtil domUtil5 = Template.DomUtil.instance;
                        DocxXmlUtils docxUtils5 = DocxXmlUtils.instance;
                        ElementUtil elementUtil7 = ElementUtil.INSTANCE;
                        Element toCol = domUtil5.firstChildNamed(docxUtils5.asNode((Node)elementUtil7.same(anchorTo)), XmlNames.instance.anchorColTag);
                        Template.DomUtil domUtil6 = Template.DomUtil.instance;
                        DocxXmlUtils docxUtils6 = DocxXmlUtils.instance;
                        ElementUtil elementUtil8 = ElementUtil.INSTANCE;
                        Element toRow = domUtil6.firstChildNamed(docxUtils6.asNode((Node)elementUtil8.same(anchorTo)), XmlNames.instance.anchorRowTag);
                        ElementUtil elementUtil9 = ElementUtil.INSTANCE;
                        if (elementUtil9.isPresent(toCol)) {
                            ElementUtil elementUtil10 = ElementUtil.INSTANCE;
                            if (elementUtil10.isPresent(toRow)) {
                                ArrayList<RangeRef> arrayList = this.entries;
                                ElementUtil elementUtil11 = ElementUtil.INSTANCE;
                                ElementUtil elementUtil12 = ElementUtil.INSTANCE;
                                ElementUtil elementUtil13 = ElementUtil.INSTANCE;
                                ElementUtil elementUtil14 = ElementUtil.INSTANCE;
                                // Both corners are present, so the span keeps the bottom-right
                                // cell and can rewrite it after a move.
                                arrayList.add(new SpanRef(element, elementUtil11.same(fromCol), elementUtil12.same(fromRow), this, elementUtil13.same(toCol), elementUtil14.same(toRow), assignIds));
                                return;
                            }
                        }
                        // A to anchor that lacks its column or row falls back to a single-cell
                        // entry.
                        ArrayList<RangeRef> arrayList = this.entries;
                        ElementUtil elementUtil15 = ElementUtil.INSTANCE;
                        arrayList.add(new RangeRef(element, elementUtil15.same(fromCol), elementUtil15.same(fromRow), this, assignIds));
                        return;
                    }
                    // No to anchor at all gives the same single-cell entry.
                    ArrayList<RangeRef> arrayList = this.entries;
                    ElementUtil elementUtil16 = ElementUtil.INSTANCE;
                    Element fromColValue = elementUtil16.same(fromCol);
                    ElementUtil elementUtil17 = ElementUtil.INSTANCE;
                    arrayList.add(new RangeRef(element, fromColValue, elementUtil17.same(fromRow), this, assignIds));
                }
            }
        }
    }

    /**
     * Moves down by delta rows each entry whose anchor row is at least lowerBound and below
     * limitRow, and whose column lies within the range's column bounds. Example: startRow 5 and
     * lowerLimit 3 give lowerBound 4, so with limitRow 10 an anchor at row 4 moves and one at row
     * 10 stays.
     */
    public final void shiftRefs(CellRef range, int lowerLimit, int limitRow, int delta) {
        int lowerBound = package$.MODULE$.max(range.startRow, lowerLimit) - 1;
        int index = 0;
        while (index < this.entries.size()) {
            RangeRef ref = this.entries.get(index);
            index++;
            if (ref.bounds.row < lowerBound || ref.bounds.row >= limitRow || ref.bounds.column > range.endColIndex || ref.bounds.column < range.startColIndex) continue;
            // shift takes the row delta first; columns never change here.
            ref.shift(delta, 0);
        }
    }

    /**
     * Appends to out each entry whose in-memory bounds fall inside range according to containsIn.
     * out is not cleared first and nothing is flushed.
     */
    public final void collectInRange(CellRef range, ArrayList<RangeRef> out) {
        for (int i = 0; i < this.entries.size(); ++i) {
            RangeRef ref;
            if ((ref = this.entries.get(i)).bounds.containsIn(range)) {
                BoxesRunTime.boxToBoolean(out.add(ref));
                continue;
            }
            BoxedUnit unit = BoxedUnit.UNIT;
        }
    }

    public SheetRefIndex(OpcPackage context, TemplateSource sheetPart, TemplateSource targetPart) {
        this.context = context;
        this.sheetPart = sheetPart;
        this.targetPart = targetPart;
        this.entries = new ArrayList();
        this.dirty = false;
        this.textBuffer = new StringBuilder();
        this.maxId = 0;
        Element flat = sheetPart.getRootElement();
        TemplateNode.ListUtil listUtil = ((TemplateNode.ListUtil)null).INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        Template.DomUtil domUtil = Template.DomUtil.instance;
        DocxXmlUtils docxUtils = DocxXmlUtils.instance;
        final class RefLoader extends AbstractFunction1<Element, BoxedUnit>
        implements Serializable {
            @Override
            public final Object apply(Object v1) {
                Element element = (Element)v1;
                // Existing anchors load with assignIds false, so their ids stay as they are and
                // maxId only records the largest one.
                addEntry(element, false);
                return BoxedUnit.UNIT;
            }

        }
        ((TemplateNode.ListUtil)null).forEach(textUtil.identityList(domUtil.childElements(docxUtils.asNode((Node)flat))), new RefLoader());
    }

    /**
     * A RangeRef that also owns the bottom-right anchor. The span is fixed when the object is
     * built, so a move keeps the same width and height.
     */
    public static final class SpanRef
    extends RangeRef {
        private final SheetRefIndex owner2;
        private final Element endColElement;
        private final Element endRowElement;
        private final boolean includeAll;
        final CellRef span;

        /**
         * Used on clones. Unlike addEntry, it reads every anchor child with requireChild, and it
         * builds the entry with assignIds true so the copy gets a new id.
         */
        @Override
        public final RangeRef fromElement(Element element) {
            Template.DomUtil domUtil1 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
            Element anchorFrom = domUtil1.requireChild(docxUtils1.asNode(element), XmlNames.instance.anchorFromTag);
            Template.DomUtil domUtil2 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            Element fromCol = domUtil2.requireChild(docxUtils2.asNode(anchorFrom), XmlNames.instance.anchorColTag);
            Element fromRow = (Template.DomUtil.instance).requireChild((DocxXmlUtils.instance).asNode(anchorFrom), XmlNames.instance.anchorRowTag);
            Element anchorTo = Template.DomUtil.instance.requireChild(DocxXmlUtils.instance.asNode((Node)element), XmlNames.instance.anchorToTag);
            Element toCol = Template.DomUtil.instance.requireChild(DocxXmlUtils.instance.asNode((Node)anchorTo), XmlNames.instance.anchorColTag);
            Element toRow = Template.DomUtil.instance.requireChild(DocxXmlUtils.instance.asNode((Node)anchorTo), XmlNames.instance.anchorRowTag);
            return new SpanRef(element, fromCol, fromRow, this.owner2, toCol, toRow, true);
        }

        @Override
        public final void writeBounds() {
            super.writeBounds();
            // End cell = current start + span size - 1. Example: start row 4 with height 3 writes
            // end row 6.
            this.endRowElement.setTextContent(Integer.toString(this.bounds.row + this.span.height() - 1));
            this.endColElement.setTextContent(Integer.toString(this.bounds.column + this.span.width() - 1));
        }

        public SpanRef(Element element, Element colElement, Element rowElement, SheetRefIndex owner, Element endColElement, Element endRowElement, boolean includeAll) {
            super(element, colElement, rowElement, owner, includeAll);
            this.owner2 = owner;
            this.endColElement = endColElement;
            this.endRowElement = endRowElement;
            this.includeAll = includeAll;
            // The span runs from the start cell to the end cell read from the XML, with columns
            // converted to column names for CellRef.
            this.span = new CellRef(owner.targetPart, CellRef.columnName(this.bounds.column), this.bounds.row, CellRef.columnName(DocxUtils.parseInt(endColElement.getTextContent())), DocxUtils.parseInt(endRowElement.getTextContent()));
        }
    }

    /**
     * One anchored object. bounds holds the in-memory row and column of its from anchor and can be
     * ahead of the XML until it is flushed.
     */
    public static class RangeRef {
        final Element element;
        private final Element colElement;
        private final Element rowElement;
        final SheetRefIndex owner;
        boolean modified;
        CellRef.CellPosition bounds;
        private final CellRef.CellPosition originalBounds;
        final ArrayList<Element> textNodes;
        /**
         * The descr attribute of the first cNvPr descendant, or None when there is no such element
         * or attribute.
         */
        final Option<Attr> descrAttr;
        final boolean hasPlaceholders;

        /**
         * Joins the text of all drawing text nodes in document order. Because the buffer is
         * shared, calls on entries of the same index must not overlap.
         */
        public final String readText() {
            StringBuilder buffer;
            (buffer = this.owner.textBuffer).setLength(0);
            for (int i = 0; i < this.textNodes.size(); ++i) {
                Node textNode = this.textNodes.get(i);
                buffer.append(textNode.getTextContent());
            }
            return buffer.toString();
        }

        /**
         * Changes only the in-memory bounds and marks this entry and its index as changed;
         * flushIfDirty writes the new values later.
         */
        public final void shift(int rowDelta, int colDelta) {
            this.modified = true;
            this.bounds = new CellRef.CellPosition(this.bounds.row + rowDelta, this.bounds.column + colDelta);
            this.owner.dirty = true;
        }

        /**
         * SpanRef overrides this, so duplicateBelow rebuilds a copy of the same kind as the
         * original.
         */
        public RangeRef fromElement(Element element) {
            Template.DomUtil domUtil1 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
            Element anchorFrom = domUtil1.requireChild(docxUtils1.asNode(element), XmlNames.instance.anchorFromTag);
            Template.DomUtil domUtil2 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            Element fromCol = domUtil2.requireChild(docxUtils2.asNode(anchorFrom), XmlNames.instance.anchorColTag);
            Element fromRow = (Template.DomUtil.instance).requireChild((DocxXmlUtils.instance).asNode(anchorFrom), XmlNames.instance.anchorRowTag);
            return new RangeRef(element, fromCol, fromRow, this.owner, true);
        }

        // Clones this anchor after the last sibling and registers the copy shifted by the given deltas.
        public final RangeRef duplicateBelow(int colDelta, int rowDelta) {
            // Flushes first so the clone carries this entry's current position, and the shift
            // below then applies to that position.
            this.flushIfDirty();
            ElementUtil elementUtil1 = ElementUtil.INSTANCE;
            Template.DomUtil domUtil1 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils1 = DocxXmlUtils.instance;
            Element lastSibling = elementUtil1.same(domUtil1.lastChildElement(docxUtils1.asNode(this.element.getParentNode())));
            Template.DomUtil domUtil2 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils2 = DocxXmlUtils.instance;
            Node siblingNode = docxUtils2.asNode((Node)lastSibling);
            Template.DomUtil domUtil3 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils3 = DocxXmlUtils.instance;
            domUtil3.insertElementBefore(siblingNode, domUtil3.asElement(docxUtils3.asNode(this.element.cloneNode(true))));
            ElementUtil elementUtil2 = ElementUtil.INSTANCE;
            Template.DomUtil domUtil4 = Template.DomUtil.instance;
            DocxXmlUtils docxUtils4 = DocxXmlUtils.instance;
            // The copy is found as the element following what was the last sibling. It is then
            // wrapped by fromElement, which gives it a fresh id.
            RangeRef newRef = this.fromElement(elementUtil2.same(domUtil4.nextElement(docxUtils4.asNode((Node)lastSibling))));
            // This method takes (colDelta, rowDelta) but shift takes (rowDelta, colDelta);
            // swapping them here keeps each delta on its own axis.
            newRef.shift(rowDelta, colDelta);
            this.owner.entries.add(newRef);
            this.owner.dirty = true;
            return newRef;
        }

        /**
         * Writes any pending change to the XML before returning, so the result matches the
         * document.
         */
        public final CellRef.CellPosition getBounds() {
            if (this.modified) {
                this.flushIfDirty();
            }
            return this.bounds;
        }

        /**
         * Clears modified before writing. writeBounds is overridden by SpanRef, which also updates
         * the end anchor.
         */
        public final void flushIfDirty() {
            if (this.modified) {
                this.modified = false;
                this.writeBounds();
            }
        }

        public void writeBounds() {
            this.rowElement.setTextContent(Integer.toString(this.bounds.row));
            this.colElement.setTextContent(Integer.toString(this.bounds.column));
        }

        public RangeRef(Element element, Element colElement, Element rowElement, SheetRefIndex owner, boolean assignIds) {
            this.element = element;
            this.colElement = colElement;
            this.rowElement = rowElement;
            this.owner = owner;
            this.modified = false;
            // CellPosition takes the row, then the column, each parsed from the anchor's text.
            this.bounds = new CellRef.CellPosition(DocxUtils.parseInt(rowElement.getTextContent()), DocxUtils.parseInt(colElement.getTextContent()));
            this.originalBounds = this.bounds;
            this.textNodes = DocxXmlUtils.instance.getElementsByName(element, XmlNames.instance.drawingTextTag);
            ArrayList refs = DocxXmlUtils.instance.getElementsByName(element, XmlNames.instance.cNvPrTag);
            // Only the first cNvPr descendant supplies the id and descr. With none, the id is
            // empty and descr is None.
            String id = refs.isEmpty() ? "" : ((Element)refs.get(0)).getAttribute("id");
            Option<Attr> descr = refs.isEmpty() ? (Option) None$.MODULE$ : Option$.MODULE$.apply(((Element)refs.get(0)).getAttributeNode("descr"));
            if (!id.isEmpty()) {
                // While loading, maxId rises to the largest id seen; when copying, each copy takes
                // maxId + 1. Example: loaded ids 2 and 7 give maxId 7, and the next copy gets id
                // 8.
                int oldId = DocxUtils.parseDigitsInRange(0, id, id.length());
                if (assignIds) {
                    owner.maxId = owner.maxId + 1;
                    ((Element)refs.get(0)).setAttribute("id", Integer.toString(owner.maxId));
                } else if (oldId > owner.maxId) {
                    owner.maxId = oldId;
                }
            }
            this.descrAttr = descr;
            int placeholder = 0;
            int i = 0;
            // Stops at the first text node that contains any of three marker characters, given
            // here as char codes.
            while (placeholder == 0 && i < this.textNodes.size()) {
                Node textNode = this.textNodes.get(i);
                String text = textNode.getTextContent();
                placeholder = text.indexOf(91) != -1 || text.indexOf(123) != -1 || text.indexOf(40) != -1 ? 1 : 0;
                ++i;
            }
            Option<Attr> option = this.descrAttr;
            Option option2 = option.isEmpty() ? None$.MODULE$ : new Some<String>(((Attr)option.get()).getValue());
            String descrString = option2.isEmpty() ? "" : (String)option2.get();
            // Also true when descr contains any of the doubled markers; a missing descr counts as
            // an empty string.
            this.hasPlaceholders = placeholder != 0 || descrString.contains("[[") || descrString.contains("<<") || descrString.contains("{{");
        }
    }
}
