/*
 * Tracks XML elements that carry a "ref" range attribute, such as the mergeCell elements
 * createCell adds, each paired with a parsed CellRange2 so queries can work on ranges. Every
 * method that moves a range calls updateRefAttribute afterwards to keep the XML in step. Every
 * method that adds or removes an element under a parent calls ElementPruner.pruneEmptyElement, so
 * the parent's "count" matches its children. Lookups filter by owner document or sheet part,
 * compared by identity, then by range relation. attachFormula links a FormulaCell to the entry
 * that starts at its cell, and collectRelated uses that link when it stretches ranges.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CellRegistry {
    /**
     * Entries in insertion order; lookups that return a single result take the first match in this
     * order.
     */
    final ArrayList<CellEntry> entries = new ArrayList();

    public final boolean hasEntries() {
        if (this.entries.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shifts by columns every entry on the same sheet part for which reference.isLeftOf(range)
     * holds, then rewrites its "ref"; entries on other sheets are left untouched.
     */
    public final void updateIndex(CellRange2 range, int columns) {
        for (int i = 0; i < this.entries.size(); i++) {
            CellEntry ce;
            if ((ce = this.entries.get(i)).reference.sheet == range.sheet && ce.reference.isLeftOf(range)) {
                ce.reference.moveColumns(columns);
                ce.updateRefAttribute();
            }
        }
    }

    /**
     * Removes, from both the list and the XML, every entry whose reference lies within range. i
     * advances only when nothing was removed, because a removal shifts the next entry into slot i.
     * After each removal the parent's "count" is rewritten, or the parent itself is removed once
     * it has no child elements left.
     */
    public final void removeCells(CellRange2 range) {
        int i = 0;

        while (i < this.entries.size()) {
            CellEntry ce;
            if ((ce = this.entries.get(i)).reference.isWithin(range)) {
                XmlElements xmlElements = XmlElements.instance;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;

                Element parent = xmlElements.asElement(docxXmlUtils.asNode(ce.element.getParentNode()));
                this.entries.remove(i);
                parent.removeChild(ce.element);
                ElementPruner elementPruner = ElementPruner.INSTANCE;
                ElementPruner.pruneEmptyElement(parent);
            } else {
                i++;
            }
        }
    }

    /**
     * For each given entry, appends a deep clone of its element to the same parent, moves the
     * clone's range by copyColumns and copyRows, writes its new "ref" and registers it. The
     * clone's range is parsed from the copied "ref", so it starts equal to the source's range
     * before being moved.
     */
    public final void copyCells(ArrayList<CellEntry> cells, int copyColumns, int copyRows) {
        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;

        int i = 0;

        while (i < cells.size()) {
            CellEntry clone = cells.get(i);
            CellEntry targetCell;
            (targetCell = new CellEntry(xmlElements.asElement(docxXmlUtils.asNode(clone.element.cloneNode(true))), clone.reference.sheet)).reference.moveColumns(copyColumns);
            targetCell.reference.moveRows(copyRows);
            this.entries.add(targetCell);
            targetCell.updateRefAttribute();
            Element parent = xmlElements.asElement(docxXmlUtils.asNode(clone.element.getParentNode()));
            parent.appendChild(targetCell.element);
            ElementPruner elementPruner = ElementPruner.INSTANCE;
            ElementPruner.pruneEmptyElement(parent);
            i++;
        }
    }

    /**
     * Returns the first entry in the same document whose range contains the given range, or None.
     */
    public final Option<CellEntry> findCell(CellRange2 range, Document doc) {
        Option result = (Option) None$.MODULE$;

        for (int i = 0; result.isEmpty() && i < this.entries.size(); i++) {
            CellEntry ce;
            if ((ce = this.entries.get(i)).element.getOwnerDocument() == doc && range.isWithin(ce.reference)) {
                result = new Some(ce);
            }
        }

        return result;
    }

    /**
     * Reads the "ref" of the formula element's parent and, if it parses as a single cell, attaches
     * the formula to the first entry in the same document whose range starts at that column and
     * row. Nothing happens when there are no entries, when the ref does not parse or when no entry
     * starts there.
     */
    public final void attachFormula(FormulaCell formula) {
        if (this.entries.size() > 0) {
            String ref = ((Element) formula.element.getParentNode()).getAttribute(XmlNames.INSTANCE.refAttr);
            Option cellIndex;
            if ((cellIndex = CellRefs.instance.parseCellIndex(ref)).isDefined()) {
                CellEntry entry;
                Document doc = formula.element.getOwnerDocument();
                int col = ((CellRange2.IndexedCell) cellIndex.get()).column;
                int row = ((CellRange2.IndexedCell) cellIndex.get()).row;

                for (int i = 0; i < this.entries.size(); ++i) {
                    if ((entry = this.entries.get(i)).element.getOwnerDocument() == doc && entry.reference.startColIndex == col && entry.reference.startRow == row) {
                        entry.formula = new Some(formula);
                        // Setting i to the size ends the loop after the first match.
                        i = this.entries.size();
                    }
                }
            }

        }
    }

    /**
     * Collects the entries in doc whose range lies entirely inside range; findCellsByRange also
     * accepts partial overlaps.
     */
    public final ArrayList<CellEntry> findCellsByRef(CellRange2 range, Document doc) {
        if (this.entries.size() == 0) {
            // The shared empty list is returned when nothing is registered, so callers must not
            // add to the result.
            return ElementPruner.INSTANCE.emptyList;
        } else {
            ArrayList result = new ArrayList(4);

            for (int i = 0; i < this.entries.size(); i++) {
                CellEntry ce;
                if ((ce = this.entries.get(i)).element.getOwnerDocument() == doc && ce.reference.isWithin(range)) {
                    result.add(ce);
                }
            }

            return result;
        }
    }

    /**
     * Collects the entries in doc whose range overlaps range at all; an empty registry returns the
     * same shared list as findCellsByRef.
     */
    public final ArrayList<CellEntry> findCellsByRange(CellRange2 range, Document doc) {
        if (this.entries.size() == 0) {
            return ElementPruner.INSTANCE.emptyList;
        } else {
            ArrayList result = new ArrayList(4);

            for (int i = 0; i < this.entries.size(); i++) {
                CellEntry ce;
                if ((ce = this.entries.get(i)).element.getOwnerDocument() == doc && ce.reference.overlaps(range)) {
                    result.add(ce);
                }
            }

            return result;
        }
    }

    /**
     * Appends a new mergeCell element, with ref set from range, under the document's mergeCells
     * element, then registers it. When mergeCells is absent it is created right after sheetData
     * with "count" 1; an existing "count" is parsed as an integer and incremented, so a
     * non-numeric count throws NumberFormatException. A sheet without sheetData throws
     * IllegalArgumentException before anything is inserted.
     */
    public final CellEntry createCell(CellRange2 range, Document doc) {
        Element mergeCells;
        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;

        ElementUtil elementUtil = ElementUtil.instance;
        Element mergeElement = xmlElements.findChildNamed(docxXmlUtils.asNode((Node) doc.getDocumentElement()), XmlNames.INSTANCE.mergeCells);
        if (elementUtil.isNotNull(mergeElement)) {
            mergeCells = elementUtil.toElement(mergeElement);
            Predef$ predef = Predef$.MODULE$;
            mergeCells.setAttribute("count", BoxesRunTime.boxToInteger((new StringOps(mergeCells.getAttribute("count"))).toInt() + 1).toString());
        } else {
            mergeCells = doc.createElement(XmlNames.INSTANCE.mergeCells);
            mergeCells.setAttribute("count", "1");
            Element sheetData = xmlElements.findChildNamed(docxXmlUtils.asNode((Node) doc.getDocumentElement()), XmlNames.INSTANCE.sheetData);
            if (!elementUtil.isNotNull(sheetData)) {
                throw new IllegalArgumentException("Unable to find sheetData");
            }

            xmlElements.insertAfter(docxXmlUtils.asNode((Node) elementUtil.toElement(sheetData)), mergeCells);
        }

        Element mergeCell;
        (mergeCell = doc.createElement(XmlNames.INSTANCE.mergeCell)).setAttribute("ref", range.toReference());
        mergeCells.appendChild(mergeCell);
        // The entry re-parses the "ref" just written, so its range is built from
        // range.toReference() against range.sheet.
        CellEntry entry = new CellEntry(mergeCell, range.sheet);
        this.entries.add(entry);
        return entry;
    }

    /**
     * Returns None when nothing is registered; otherwise returns Some of the entries to treat as
     * part of the post region, possibly empty. Entries overlapping postReference are always
     * included, and entries that end above preReference.startRow are ignored. Any other entry may
     * expand only if it overlaps preReference, is not inside postReference and contains none of
     * the template cells.
     */
    public final Option<ArrayList<CellEntry>> collectRelated(Seq<TemplateCell> templateCells, CellRange2 preReference, CellRange2 postReference, int postCellBottom, HashSet<FormulaCell> affectedFormulas) {
        if (this.entries.isEmpty()) {
            return (Option) None$.MODULE$;
        } else {
            ArrayList postCells = new ArrayList();
            // The template cells are parsed once up front, so the per-entry check only compares
            // indexes.
            Seq parsedTemplateCells = (Seq)templateCells.map(new AbstractFunction1<TemplateCell, CellRange2.IndexedCell>() {
                @Override
                public final Object apply(Object value) {
                    TemplateCell tc = (TemplateCell) value;
                    CellRefs cellRefs = CellRefs.instance;
                    return cellRefs.parseCell(tc.getRowReference());
                }
            }, Seq$.MODULE$.canBuildFrom());

            for(int i = 0; i < this.entries.size(); ++i) {
                CellEntry entry;
                if ((entry = this.entries.get(i)).reference.overlaps(postReference)) {
                    postCells.add(entry);
                } else if (entry.reference.endRow >= preReference.startRow) {
                    boolean mayExpand = entry.reference.overlaps(preReference) && !entry.reference.isWithin(postReference) && parsedTemplateCells.forall(new AbstractFunction1<CellRange2.IndexedCell, Object>() {
                        @Override
                        public final Object apply(Object value) {
                            CellRange2.IndexedCell c = (CellRange2.IndexedCell) value;
                            return BoxesRunTime.boxToBoolean(!entry.reference.containsIndexed(c));
                        }
                    });

                    // An eligible entry with at least as many rows as postReference is stretched
                    // in place to postCellBottom + 1 rows and its formula is shifted, unless that
                    // formula is already in affectedFormulas. A shorter eligible entry is returned
                    // instead.
                    if (entry.reference.rowCount() >= postReference.rowCount() && mayExpand) {
                        entry.reference.setRowCount(postCellBottom + 1);
                        entry.updateRefAttribute();
                        if (entry.formula.isDefined() && !affectedFormulas.contains(entry.formula.get())) {
                            ((FormulaCell)entry.formula.get()).shiftRows(postReference, postCellBottom);
                        }
                    } else if (mayExpand) {
                        postCells.add(entry);
                    }
                }
            }

            return new Some(postCells);
        }
    }

    /**
     * Adds the entries' own reference objects for this part, so later changes to those ranges also
     * move the registered entries.
     */
    public final void gatherReferences(PackagePart part, ArrayList<CellRange2> references) {
        for (int i = 0; i < this.entries.size(); i++) {
            CellEntry ce;
            if ((ce = this.entries.get(i)).reference.sheet == part) {
                references.add(ce.reference);
            }
        }
    }

    public CellRegistry() {
    }

    /**
     * Pairs an element carrying a "ref" attribute with the range parsed from it and an optional
     * formula. Changes to the range show up in the XML only after updateRefAttribute.
     */
    public static final class CellEntry {
        final Element element;
        final CellRange2 reference;
        Option<FormulaCell> formula;

        public final void updateRefAttribute() {
            this.element.setAttribute("ref", this.reference.toReference());
        }

        public CellEntry(Element element, PackagePart sheet) {
            this.element = element;
            CellRefs cellRefs = CellRefs.instance;
            this.reference = cellRefs.parseAnyRange(sheet, element.getAttribute("ref"));
            // No formula is linked until attachFormula sets one.
            this.formula = (Option) None$.MODULE$;
        }
    }
}
