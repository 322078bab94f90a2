/*
 * Maintains SharedFormulaEntry objects for range elements of one or more sheet documents, each
 * pairing a DOM element with the CellRange parsed from its ref. Every operation that moves, copies
 * or creates an entry writes the range back to ref. Every operation that removes or copies an
 * element refreshes its container's count through EmptyElementPruner. Lookups filter entries by
 * owner document, while shiftEntries and collectRanges filter by sheet identity. createEntry
 * builds mergeCell children under a mergeCells container placed after sheetData.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Index of range entries backed by elements of the sheet XML.
 * Every change of an entry's range is written back to the element's ref attribute.
 */
final class NodeIndex {
    final ArrayList<SharedFormulaEntry> entries = new ArrayList<>();

    public boolean hasEntries() {
        return entries.size() > 0;
    }

    public void shiftEntries(CellRange targetRange, int shiftDelta) {
        for (int i = 0; i < entries.size(); i++) {
            SharedFormulaEntry entry = entries.get(i);
            // Only entries on the same sheet object that lie to the right of the target move, and
            // ref is rewritten after each move.
            if (entry.range.sheet == targetRange.sheet && entry.range.isRightOf(targetRange)) {
                entry.range.moveColumns(shiftDelta);
                entry.updateRefAttribute();
            }
        }
    }

    public void removeEntriesFor(CellRange targetRange) {
        int i = 0;
        // i advances only when nothing is removed, because remove shifts the next entry into slot
        // i.
        while (i < entries.size()) {
            SharedFormulaEntry entry = entries.get(i);
            if (entry.range.isWithin(targetRange)) {
                // The parent is captured before removeChild, because a detached element has no
                // parent. Pruning then updates the parent's count or removes it.
                Element sf = XmlNodes.toElement(DomUtil.INSTANCE.identityNode(entry.element.getParentNode()));
                entries.remove(i);
                sf.removeChild(entry.element);
                EmptyElementPruner.INSTANCE.pruneIfEmpty(sf);
            } else {
                i++;
            }
        }
    }

    public void copyEntries(ArrayList<SharedFormulaEntry> entriesToCopy, int columnShift, int rowShift) {
        for (int i = 0; i < entriesToCopy.size(); i++) {
            SharedFormulaEntry entry = entriesToCopy.get(i);
            // The deep clone still carries the original ref, so the new entry starts with the same
            // range and is then moved by the given shifts before ref is rewritten.
            SharedFormulaEntry newEntry = new SharedFormulaEntry(
                    XmlNodes.toElement(DomUtil.INSTANCE.identityNode(entry.element.cloneNode(true))),
                    entry.range.sheet);
            newEntry.range.moveColumns(columnShift);
            newEntry.range.moveRows(rowShift);
            entries.add(newEntry);
            newEntry.updateRefAttribute();

            // append the copy to the parent of the original element
            Element sf = XmlNodes.toElement(DomUtil.INSTANCE.identityNode(entry.element.getParentNode()));
            sf.appendChild(newEntry.element);
            EmptyElementPruner.INSTANCE.pruneIfEmpty(sf);
        }
    }

    public Optional<SharedFormulaEntry> findEntry(CellRange range, Document doc) {
        Optional<SharedFormulaEntry> result = (Optional<SharedFormulaEntry>) (Optional) None.INSTANCE;
        for (int i = 0; result.isEmpty() && i < entries.size(); i++) {
            SharedFormulaEntry entry = entries.get(i);
            // Returns the first entry of that document whose range fully contains range, or None.
            if (entry.element.getOwnerDocument() == doc && range.isWithin(entry.range)) {
                result = new Box<>(entry);
            }
        }
        return result;
    }

    public ArrayList<SharedFormulaEntry> findEntriesFor(CellRange range, Document doc) {
        // Returns the shared empty list from EmptyElementPruner, so callers must not add to the
        // result.
        if (entries.size() == 0) {
            return EmptyElementPruner.INSTANCE.emptyList;
        }
        ArrayList<SharedFormulaEntry> result = new ArrayList<>(4);
        for (int i = 0; i < entries.size(); i++) {
            SharedFormulaEntry entry = entries.get(i);
            if (entry.element.getOwnerDocument() == doc && entry.range.overlaps(range)) {
                result.add(entry);
            }
        }
        return result;
    }

    public SharedFormulaEntry createEntry(CellRange cellRange, Document doc) {
        Element mergeCells = XmlNodes.INSTANCE.firstChildNamed(
                DomUtil.INSTANCE.identityNode(doc.getDocumentElement()),
                XmlNames.INSTANCE.mergeCellsTag);
        Element parent;
        // An existing container has its count raised by one. Otherwise, a new container with count
        // 1 goes right after sheetData, and a sheet without sheetData raises
        // IllegalArgumentException.
        if (ElementOps.INSTANCE.isNotNull(mergeCells)) {
            parent = ElementOps.INSTANCE.unwrap(mergeCells);
            parent.setAttribute("count",
                    Integer.valueOf(new StringOps(parent.getAttribute("count")).toInt() + 1).toString());
        } else {
            parent = doc.createElement(XmlNames.INSTANCE.mergeCellsTag);
            parent.setAttribute("count", "1");
            Element sheetData = XmlNodes.INSTANCE.firstChildNamed(
                    DomUtil.INSTANCE.identityNode(doc.getDocumentElement()),
                    XmlNames.INSTANCE.sheetDataTag);
            if (ElementOps.INSTANCE.isNotNull(sheetData)) {
                XmlNodes.INSTANCE.insertAfter(
                        DomUtil.INSTANCE.identityNode(ElementOps.INSTANCE.unwrap(sheetData)), parent);
            } else {
                throw new IllegalArgumentException("Unable to find sheetData");
            }
        }

        Element e2 = doc.createElement(XmlNames.INSTANCE.mergeCellTag);
        e2.setAttribute("ref", cellRange.formatReference());
        parent.appendChild(e2);
        SharedFormulaEntry entry = new SharedFormulaEntry(e2, cellRange.sheet);
        entries.add(entry);
        return entry;
    }

    public Optional<ArrayList<SharedFormulaEntry>> collectAffected(
            CellSeq<TemplateCell> templateCells,
            CellRange rangeToClear,
            CellRange cellRange,
            int rowDelta,
            HashSet<FormulaCell> pendingFC) {
        // None is returned only when the index is empty; otherwise a list, possibly empty, is
        // returned. Listed entries are not removed from the index here.
        if (entries.isEmpty()) {
            return (Optional<ArrayList<SharedFormulaEntry>>) (Optional) None.INSTANCE;
        }
        ArrayList<SharedFormulaEntry> toRemove = new ArrayList<>();
        CellSeq<Position> frs = templateCells.map(
                new FormulaRefMapper(), SeqFactory.INSTANCE.cellBuilder());
        for (int i = 0; i < entries.size(); i++) {
            SharedFormulaEntry entry = entries.get(i);
            // Entries overlapping cellRange are always listed. Others that end at or below
            // rangeToClear.startRow are exclusive when they overlap rangeToClear and some template
            // cell's parent position lies outside them.
            if (entry.range.overlaps(cellRange)) {
                toRemove.add(entry);
            } else if (entry.range.endRow >= rangeToClear.startRow) {
                boolean exclusive = entry.range.overlaps(rangeToClear) &&
                        !entry.range.isWithin(cellRange) &&
                        frs.exists(new ExcludeRangePredicate(entry));
                // An exclusive entry at least as tall as cellRange grows by rowDelta + 1 rows, and
                // its cached formula is shifted unless that formula is in pendingFC. A shorter
                // exclusive entry is listed instead.
                if (entry.range.rowCount() >= cellRange.rowCount() && exclusive) {
                    entry.range.extendRows(rowDelta + 1);
                    entry.updateRefAttribute();
                    if (entry.cachedValue.isPresent() && !pendingFC.contains(entry.cachedValue.get())) {
                        entry.cachedValue.get().shiftRows(cellRange, rowDelta);
                    }
                } else if (exclusive) {
                    toRemove.add(entry);
                }
            }
        }
        return new Box<>(toRemove);
    }

    public void collectRanges(DocumentSource sheet, ArrayList<CellRange> ranges) {
        for (int i = 0; i < entries.size(); i++) {
            SharedFormulaEntry entry = entries.get(i);
            // Adds the live CellRange objects, not copies, so later changes made through this
            // index show in the caller's list.
            if (entry.range.sheet == sheet) {
                ranges.add(entry.range);
            }
        }
    }

    /**
     * Range entry backed by a DOM element whose ref attribute holds the range.
     */
    public static final class SharedFormulaEntry {
        final Element element;
        final CellRange range;
        /**
         * Starts as None; collectAffected shifts the held formula's rows when the entry grows.
         */
        Optional<FormulaCell> cachedValue;

        /**
         * Reads `ref` from the element to build range; sets up internal cachedValue.
         */
        public SharedFormulaEntry(Element element, DocumentSource sheet) {
            this.element = element;
            this.range = ImageLoader.INSTANCE.parseCellRange(sheet, element.getAttribute("ref"));
            this.cachedValue = (Optional<FormulaCell>) (Optional) None.INSTANCE;
        }

        /**
         * Writes `range.formatReference()` into element's "ref" attribute.
         */
        public void updateRefAttribute() {
            element.setAttribute("ref", range.formatReference());
        }
    }
}
