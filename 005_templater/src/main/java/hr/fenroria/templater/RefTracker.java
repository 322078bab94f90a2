/*
 * Tracks elements named Constants.Tags.comment whose "ref" names a cell. Each is paired with the
 * parent of an x:ClientData element from a second part, so moving, removing or copying a cell
 * range keeps both parts in step. offset changes positions only in memory, and commit writes them
 * to the XML. dirty on the tracker records that something changed. Pairing goes purely by index in
 * document order, so both parts must list their elements in matching order.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RefTracker {
    final ArrayList<TrackedRef> entries;
    /**
     * Set whenever an entry moves, is removed or is copied; nothing shown here clears it.
     */
    boolean dirty;
    /**
     * Scratch buffer shared by every entry's getText; its contents only mean something during a
     * single call.
     */
    final StringBuilder textBuffer;

    /**
     * Offsets only entries whose column is strictly greater than cellInfo's start column and whose
     * row lies in startRow..endRow inclusive; all other entries keep their position.
     */
    public final void shiftEntries(CellInfo cellInfo, int rowDelta) {
        int i = 0;
        while (i < entries.size()) {
            TrackedRef ref = entries.get(i);
            i++;
            if (ref.position.column > cellInfo.startColIndex && ref.position.row >= cellInfo.startRow && ref.position.row <= cellInfo.endRow) {
                ref.offset(0, rowDelta);
            }
        }
    }

    /**
     * Detaches both XML elements of every entry inside cellInfo and drops it from entries. i
     * advances only when nothing was removed, because a removal shifts the next entry into slot i.
     */
    public final ArrayList<TrackedRef> removeEntriesIn(CellInfo cellInfo) {
        ArrayList removed = new ArrayList();
        int i = 0;
        while (i < entries.size()) {
            TrackedRef ref = entries.get(i);
            if (ref.position.isWithin(cellInfo)) {
                dirty = true;
                ref.cellElement.getParentNode().removeChild(ref.cellElement);
                ref.dataElement.getParentNode().removeChild(ref.dataElement);
                entries.remove(i);
                removed.add(ref);
            } else {
                i++;
            }
        }
        return removed;
    }

    /**
     * With no refs, the shared empty list is returned, so callers must not add to the result.
     */
    public final ArrayList<TrackedRef> duplicateEntries(ArrayList<TrackedRef> refs, int columnOffset, int rowOffset) {
        if (refs.isEmpty()) {
            return EmptyRefList.instance.emptyList;
        }
        ArrayList copies = new ArrayList(refs.size());
        for (int i = 0; i < refs.size(); i++) {
            TrackedRef ref = refs.get(i);
            // Committing first makes the clones carry the source's current ref and anchor text. It
            // also lets the copy's constructor take that position as its origin.
            ref.commit();
            // Each clone goes after the last element child of its source's parent. It is then read
            // back as the next sibling of that former last child.
            Element insertAfter = ElementUtil.instance.toElement(XmlElements.instance.lastChildElement(DocxXmlUtils.instance.asNode(ref.cellElement.getParentNode())));
            XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(insertAfter), XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(ref.cellElement.cloneNode(true))));
            ElementUtil elementUtil2 = ElementUtil.instance;
            Element newCell = elementUtil2.toElement(XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(insertAfter)));
            Element insertAfter2 = elementUtil2.toElement(XmlElements.instance.lastChildElement(DocxXmlUtils.instance.asNode(ref.dataElement.getParentNode())));
            XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(insertAfter2), XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(ref.dataElement.cloneNode(true))));
            TrackedRef copy = new TrackedRef(newCell, newCell.getAttributeNode("ref"), elementUtil2.toElement(XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(insertAfter2))), ref.owner);
            // The copy starts at the committed position and moves by the requested offsets in
            // memory; its own commit writes them out.
            copy.offset(rowOffset, columnOffset);
            ref.owner.dirty = true;
            TrackedRef added = copy;
            entries.add(added);
            copies.add(added);
        }
        dirty = true;
        return copies;
    }

    /**
     * Returns the entries inside cellInfo without removing them. If there are no entries at all,
     * it returns the shared empty list.
     */
    public final ArrayList<TrackedRef> findEntries(CellInfo cellInfo) {
        if (entries.size() == 0) {
            return EmptyRefList.instance.emptyList;
        }
        ArrayList matched = new ArrayList();
        for (int i = 0; i < entries.size(); i++) {
            TrackedRef ref = entries.get(i);
            if (ref.position.isWithin(cellInfo)) {
                matched.add(ref);
            }
        }
        return matched;
    }

    /**
     * Pairs the i-th comment with the i-th x:ClientData, stopping at the shorter list. A comment
     * without a ref attribute is skipped, but it still uses up its ClientData partner. The stored
     * data element is the ClientData's parent, which is where commit searches.
     */
    public RefTracker(DocumentSource commentsPart, DocumentSource drawingPart) {
        ArrayList dataElements = DocxXmlUtils.instance.findElementsByName(drawingPart.getRootElement(), "x:ClientData");
        ArrayList comments = DocxXmlUtils.instance.findElementsByName(commentsPart.getRootElement(), Constants.Tags.comment);
        this.entries = new ArrayList();
        this.textBuffer = new StringBuilder();
        int length = Math.min(dataElements.size(), comments.size());
        for (int i = 0; i < length; i++) {
            Element dataEl = (Element) dataElements.get(i);
            Element cellEl = (Element) comments.get(i);
            Attr attr = cellEl.getAttributeNode("ref");
            if (attr != null) {
                this.entries.add(new TrackedRef(cellEl, attr, XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(dataEl.getParentNode())), this));
            }
        }
    }

    /**
     * One tracked comment: its element and ref attribute, the paired data element, the owning
     * tracker, and the current position next to the origin read at construction or last commit.
     */
    public static final class TrackedRef {
        final Element cellElement;
        private final Attr refAttr;
        final Element dataElement;
        final RefTracker owner;
        boolean modified;
        CellInfo.CellInfoValue position;
        private int originCol;
        private int originRow;
        final ArrayList<Element> textNodes;

        /**
         * Joins the text of every "t" element found under the comment at construction. It reuses
         * the owner's buffer, so the returned String is the only lasting result.
         */
        public final String getText() {
            StringBuilder sb = this.owner.textBuffer;
            sb.setLength(0);
            for (int i = 0; i < this.textNodes.size(); i++) {
                sb.append(((Node) this.textNodes.get(i)).getTextContent());
            }
            return sb.toString();
        }

        /**
         * Changes position in memory only and marks both this entry and its owner as changed;
         * nothing touches the XML until commit.
         */
        public final void offset(int rowDelta, int columnDelta) {
            this.modified = true;
            this.position = new CellInfo.CellInfoValue(this.position.row + rowDelta, this.position.column + columnDelta);
            this.owner.dirty = true;
        }

        // Writes the moved position back to the ref attribute and shifts the anchor row/column of the drawing.
        public final void commit() {
            if (this.modified) {
                this.modified = false;
                this.refAttr.setValue(TextUtils.instance.concat(CellRefs.instance.columnLabel(this.position.column), Integer.toString(this.position.row)));
                // Example: origin row 4 offset by 3 gives position row 7. commit writes the ref as
                // the column label plus "7" and adds 3 to the x:Row text.
                int rowDelta = this.position.row - this.originRow;
                int colDelta = this.position.column - this.originCol;
                this.originRow = this.position.row;
                this.originCol = this.position.column;
                Element clientData = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(this.dataElement), "x:ClientData");
                if (ElementUtil.instance.isNotNull(clientData)) {
                    Element rowEl = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(clientData)), "x:Row");
                    Element colEl = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(clientData)), "x:Column");
                    if (rowDelta != 0 && ElementUtil.instance.isNotNull(rowEl)) {
                        ElementUtil.instance.toElement(rowEl).setTextContent(Integer.toString(DocxXmlUtils.instance.parseDecimal(ElementUtil.instance.toElement(rowEl).getTextContent()) + rowDelta));
                    }
                    if (colDelta != 0 && ElementUtil.instance.isNotNull(colEl)) {
                        ElementUtil.instance.toElement(colEl).setTextContent(Integer.toString(DocxXmlUtils.instance.parseDecimal(ElementUtil.instance.toElement(colEl).getTextContent()) + colDelta));
                    }
                }
            }
        }

        public TrackedRef(Element cellEl, Attr refAttr, Element dataEl, RefTracker owner) {
            this.cellElement = cellEl;
            this.refAttr = refAttr;
            this.dataElement = dataEl;
            this.owner = owner;
            this.modified = false;
            // position and both origin fields come from the ref at construction, so the first
            // commit measures its deltas from this point; each commit then moves the origin.
            this.position = CellRefs.instance.parseCell(refAttr.getValue());
            this.originRow = this.position.row;
            this.originCol = this.position.column;
            this.textNodes = DocxXmlUtils.instance.findElementsByName(cellEl, "t");
        }
    }
}
