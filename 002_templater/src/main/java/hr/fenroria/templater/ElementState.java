/*
 * Tracks comment anchors in a worksheet template and keeps their cell refs and drawing coordinates
 * in step as rows and columns shift. The constructor pairs each "x:ClientData" element of the base
 * template with the comment at the same position in the full template and wraps the pair in a
 * RefEntry. shift and cloneShifted change only the in-memory position and set the changed and
 * dirty flags; writeRef later copies the new position into the ref attribute and the x:Row and
 * x:Column values. findRefsIn and copyRefs return RefEntryRegistry's shared list when they have
 * nothing to return.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.DomExtensions.DomUtil;

final class ElementState {
    /**
     * Every RefEntry of this state, including clones added by copyRefs.
     */
    final ArrayList<RefEntry> entries = new ArrayList<RefEntry>();
    /**
     * Set by any shift or clone, to mark that the entries hold positions not yet written.
     */
    boolean dirty = false;
    /**
     * Scratch buffer reused by every RefEntry.getText call of this state.
     */
    final StringBuilder builder = new StringBuilder();

    /**
     * Moves entries by delta columns when they lie right of range's start column and within its
     * row span. Example: start column 2, rows 5 to 8, entry at row 6 column 3, delta 2 ends at
     * column 5.
     */
    public final void shiftRefs(CellRange range, int delta) {
        for (int i = 0; i < this.entries.size(); i++) {
            RefEntry entry = this.entries.get(i);
            boolean changed = false;
            if (entry.ref.column > range.startColIndex) {
                changed = entry.ref.row >= range.startRow && entry.ref.row <= range.endRow;
            }
            if (changed) {
                entry.shift(0, delta);
            }
        }
    }

    /**
     * Clones each given entry, with its DOM nodes, shifted by the offsets, and records the clones
     * both here and in the returned list.
     */
    public final ArrayList<RefEntry> copyRefs(ArrayList<RefEntry> refs, int rowShift, int colShift) {
        ArrayList<RefEntry> out;
        if (refs.isEmpty()) {
            // An empty input returns the registry's shared list, so callers must not add to the
            // result.
            out = RefEntryRegistry.INSTANCE.entries;
        } else {
            out = new ArrayList<RefEntry>(refs.size());
            for (int i = 0; i < refs.size(); i++) {
                RefEntry entry = refs.get(i).cloneShifted(rowShift, colShift);
                this.entries.add(entry);
                out.add(entry);
            }
            this.dirty = true;
        }
        return out;
    }

    /**
     * Returns the entries whose ref lies inside range; with no entries it returns the shared
     * registry list.
     */
    public final ArrayList<RefEntry> findRefsIn(CellRange range) {
        ArrayList<RefEntry> out;
        if (this.entries.size() == 0) {
            out = RefEntryRegistry.INSTANCE.entries;
        } else {
            out = new ArrayList<RefEntry>();
            for (int i = 0; i < this.entries.size(); i++) {
                RefEntry entry = this.entries.get(i);
                if (entry.ref.containsIn(range)) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    /**
     * Comments without a "ref" attribute are skipped, and pairing stops at the shorter of the two
     * lists.
     */
    public ElementState(TemplateSource fullTemplate, TemplateSource baseTemplate) {
        ArrayList<Element> refs = DocxXmlUtils.instance.getElementsByName(baseTemplate.getRootElement(), "x:ClientData");
        ArrayList<Element> comments = DocxXmlUtils.instance.getElementsByName(fullTemplate.getRootElement(), XmlTags.instance.commentTag);

        for (int i = 0; i < refs.size() && i < comments.size(); i++) {
            Element cell = refs.get(i);
            Element comment = comments.get(i);
            Attr attr = comment.getAttributeNode("ref");
            if (attr != null) {
                // The data element is the ClientData's parent, which is why writeRef searches it
                // for an x:ClientData child.
                Element clientData = DomUtil.asElement(DocxXmlUtils.asNode(cell.getParentNode()));
                this.entries.add(new RefEntry(comment, attr, clientData, this));
            }
        }
    }

    /**
     * One comment anchor: its comment element and ref attribute, the drawing element that carries
     * its coordinates, and the position it should have.
     */
    public static final class RefEntry {
        final Element cellElement;
        private final Attr refAttr;
        final Element dataElement;
        final ElementState owner;
        boolean changed;
        /**
         * Current logical position; it can run ahead of the DOM until writeRef is called.
         */
        CellRange.CellPosition ref;
        /**
         * lastRow and lastCol hold the position last written to the DOM, the base from which
         * writeRef computes offsets.
         */
        private int lastRow;
        private int lastCol;
        final ArrayList<Element> textNodes;
        final boolean hasFormula;

        /**
         * Joins the text of all "t" elements; the owner's shared builder is reset first, so each
         * call returns only this entry's text.
         */
        public final String getText() {
            StringBuilder sb = this.owner.builder;
            sb.setLength(0);

            for (int i = 0; i < this.textNodes.size(); i++) {
                Node node = this.textNodes.get(i);
                sb.append(node.getTextContent());
            }

            return sb.toString();
        }

        /**
         * Replaces the position and sets the flags; the DOM stays unchanged until writeRef runs.
         */
        public final void shift(int rows, int cols) {
            this.changed = true;
            this.ref = new CellRange.CellPosition(this.ref.row + rows, this.ref.column + cols);
            this.owner.dirty = true;
        }

        public final RefEntry cloneShifted(int rowShift, int colShift) {
            // Pending changes are written first, so the clones copy current ref values and
            // coordinates.
            this.writeRef();

            // Clone and insert the cell element
            Element lastCell = ElementUtil.same(DomUtil.lastChildElement(DocxXmlUtils.asNode(this.cellElement.getParentNode())));
            Element clonedCell = DomUtil.asElement(DocxXmlUtils.asNode(this.cellElement.cloneNode(true)));
            DomUtil.insertElementBefore(DocxXmlUtils.asNode(lastCell), clonedCell);
            // The clone is read back as the element that follows the parent's last child element
            // once insertion is done.
            Element newCell = ElementUtil.same(DomUtil.nextElement(DocxXmlUtils.asNode(lastCell)));

            // Clone and insert the data element
            Element lastData = ElementUtil.same(DomUtil.lastChildElement(DocxXmlUtils.asNode(this.dataElement.getParentNode())));
            Element clonedData = DomUtil.asElement(DocxXmlUtils.asNode(this.dataElement.cloneNode(true)));
            DomUtil.insertElementBefore(DocxXmlUtils.asNode(lastData), clonedData);
            // The same clone-and-read-back is done under the data element's parent.
            Element newData = ElementUtil.same(DomUtil.nextElement(DocxXmlUtils.asNode(lastData)));

            // Create the entry for the cloned cell
            RefEntry result = new RefEntry(newCell, newCell.getAttributeNode("ref"), newData, this.owner);
            // The new entry reads its starting position from the cloned ref attribute; shifting
            // then marks it changed, so its own writeRef moves its coordinates by the offset.
            result.shift(rowShift, colShift);
            this.owner.dirty = true;

            return result;
        }

        /**
         * Does nothing unless a shift is pending, and clears the flag first so each change is
         * written once.
         */
        public final void writeRef() {
            if (this.changed) {
                this.changed = false;

                // Update reference string
                TextUtil tu = TextUtil.INSTANCE;
                String colName = CellRange.columnName(this.ref.column);
                this.refAttr.setValue(tu.concat(colName, Integer.toString(this.ref.row)));

                // Offsets are taken against the last written position. Example: a move from row 4
                // to row 6 gives rowOffset 2, so an x:Row value of 3 becomes 5.
                int rowOffset = this.ref.row - this.lastRow;
                int colOffset = this.ref.column - this.lastCol;

                // Look for ClientData definition
                Element defs = DomUtil.firstChildNamed(DocxXmlUtils.asNode(this.dataElement), "x:ClientData");
                // With no x:ClientData child, only the ref attribute is updated.
                if (ElementUtil.isPresent(defs)) {
                    Element rowElem = DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(defs)), "x:Row");
                    Element colElem = DomUtil.firstChildNamed(DocxXmlUtils.asNode(ElementUtil.same(defs)), "x:Column");

                    // Update row coordinate
                    if (rowOffset != 0 && ElementUtil.isPresent(rowElem)) {
                        ElementUtil.same(rowElem).setTextContent(
                                Integer.toString(DocxUtils.parseInt(ElementUtil.same(rowElem).getTextContent()) + rowOffset)
                        );
                    }
                    // Update column coordinate
                    if (colOffset != 0 && ElementUtil.isPresent(colElem)) {
                        ElementUtil.same(colElem).setTextContent(
                                Integer.toString(DocxUtils.parseInt(ElementUtil.same(colElem).getTextContent()) + colOffset)
                        );
                    }
                }

                // Recording the written position makes a later writeRef apply only the change
                // since this one.
                this.lastRow = this.ref.row;
                this.lastCol = this.ref.column;
            }
        }

        /**
         * The starting position comes from the ref attribute and also becomes the last written
         * position, so the first offsets are measured from it.
         */
        public RefEntry(Element cell, Attr refAttr, Element dataElement, ElementState owner) {
            this.cellElement = cell;
            this.refAttr = refAttr;
            this.dataElement = dataElement;
            this.owner = owner;
            this.changed = false;
            this.ref = CellRange.parseAddress(refAttr.getValue());
            this.lastRow = this.ref.row;
            this.lastCol = this.ref.column;

            // Collect text nodes
            this.textNodes = DocxXmlUtils.instance.getElementsByName(cell, "t");

            // Check whether any text contains '[', '{' or '('
            boolean hasFormulaChar = false;
            int i = 0;
            // The scan stops at the first text node holding '[', '{' or '('.
            while (!hasFormulaChar && i < this.textNodes.size()) {
                Node textNode = this.textNodes.get(i);
                String text = textNode.getTextContent();
                hasFormulaChar = text.indexOf('[') != -1
                        || text.indexOf('{') != -1
                        || text.indexOf('(') != -1;
                i++;
            }
            this.hasFormula = hasFormulaChar;
        }
    }
}
