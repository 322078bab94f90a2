/*
 * Static helpers that find, create and order row and cell elements by their "r" attribute. There
 * is also a singleton that holds shared empty arrays. Row lookups walk sibling elements from a
 * start element and compare parsed row numbers. Cell inserts scan a row's cell children so cells
 * stay sorted by column. Both only work if the sibling list is already in row or column order.
 * getOrCreateRow uses the insertion point that findRowNear reports. extractRowsInRange uses
 * findRowAtOrAfter to find where a column span starts before it detaches it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.collection.Iterator;
import scala.reflect.ClassTag$;

final class CellOps {
    static {
        // The private constructor assigns itself to instance, so instance is set as soon as class
        // initialization runs this block.
        new CellOps();
    }

    private CellOps() {
        instance = this;
        this.emptyCells = new ColumnInfo[0];
        this.emptyTables = new RowInfo[0];
        this.tables = new ArrayList<>(0);
        this.pendingShapes = new ArrayList<>(0);
    }

    /**
     * Returns each distinct ColumnInfo from all fragment cells whose column lies inside
     * rowCellRange but is not the range's own column. The HashSet keeps only the first appearance
     * of a cell shared by several fragments, and results stay in first-seen order.
     */
    public final ColumnInfo[] collectCells(TemplateCell[] fragmentCells, CellInfo rowCellRange) {
        HashSet seen = new HashSet(0);
        ArrayList collected = new ArrayList(0);
        int i = 0;
        while (i < fragmentCells.length) {
            for (ColumnInfo cell : fragmentCells[i].cellState.cells) {
                if (seen.add(cell) && rowCellRange.containsIndexed(cell.column) && !rowCellRange.sameAs(cell.column)) {
                    collected.add(cell);
                }
            }
            i++;
        }
        // When nothing matches, the shared zero-length array is returned instead of a new one.
        if (collected.isEmpty()) {
            return this.emptyCells;
        }
        return (ColumnInfo[]) ListOps.instance.toTypedArray(TextUtils.instance.asArrayList(collected), ClassTag$.MODULE$.apply(ColumnInfo.class));
    }

    /**
     * Shared zero-length result of collectCells; an array of length zero has no elements to
     * change, so sharing it costs nothing.
     */
    final ColumnInfo[] emptyCells;
    public static CellOps instance;
    final RowInfo[] emptyTables;
    final ArrayList<RowInfo> tables;
    final ArrayList<PivotTable> pendingShapes;

    /**
     * Scans backwards from the last child to the nearest child named Constants.Tags.row. The loop
     * has no other exit, so grandParent must have such a child.
     */
    public static Element findLastRow(Node grandParent) {
        Node lastChild = grandParent.getLastChild();
        while (true) {
            String nodeName = lastChild.getNodeName();
            String rowTag = Constants.Tags.row;
            if (nodeName != null && nodeName.equals(rowTag)) {
                return (Element) lastChild;
            }
            lastChild = lastChild.getPreviousSibling();
        }
    }

    // Walks the siblings towards the requested row number; the last visited element is kept as the insertion point.
    private static SheetTemplater.RowSearch findRowNear(Element sheet, int rowNum) {
        // The start element's own row number sets the walk direction. If it already equals rowNum,
        // the loop is skipped and the start element is returned as the match.
        int rowAttr = DocxXmlUtils.instance.parseDecimal(sheet.getAttribute("r"));
        boolean forward = rowAttr < rowNum;
        Element el = sheet;
        Element prev = sheet;
        while (forward ? rowAttr < rowNum : rowAttr > rowNum) {
            prev = el;
            Node sibling = forward ? el.getNextSibling() : el.getPreviousSibling();
            if (sibling instanceof Element) {
                el = (Element) sibling;
                rowAttr = DocxXmlUtils.instance.parseDecimal(el.getAttribute("r"));
            } else {
                // A sibling that is not an element, including a text node or the end of the list,
                // forces a value just past rowNum. That ends the loop with no match.
                rowAttr = forward ? rowNum + 1 : rowNum - 1;
            }
        }
        // Example: start r=5, target 8, later siblings 6 and 9. The walk stops at 9, which is not
        // 8, so rowElement is null and rowEnd is the row 6 element.
        if (rowAttr == rowNum) {
            return new SheetTemplater.RowSearch(ElementUtil.instance.identity(el), prev);
        }
        return new SheetTemplater.RowSearch(null, prev);
    }

    public static Element findRowElement(Element sheet, int rowNum) {
        return findRowNear(sheet, rowNum).rowElement;
    }

    /**
     * Appends a new row at the end of tableEl's parent and copies every attribute of tableEl. It
     * then overwrites "r", and doing that last is what lets the given row number replace the
     * copied one.
     */
    public static Element createRowCopy(Element tableEl, String row) {
        Element ref = tableEl.getOwnerDocument().createElement(Constants.Tags.row);
        tableEl.getParentNode().appendChild(ref);
        int length = tableEl.getAttributes().getLength();
        for (int i = 0; i < length; i++) {
            Node attr = tableEl.getAttributes().item(i);
            ref.setAttribute(attr.getNodeName(), attr.getNodeValue());
        }
        ref.setAttribute("r", row);
        return ref;
    }

    /**
     * Returns the row numbered lastRow if findRowNear finds it. Otherwise it creates a row next to
     * the search's rowEnd, copies the fragment row's attributes and sets "r" to currentRowRef.
     */
    public static Element getOrCreateRow(Element sheet, Element fragRowElement, int lastRow, String currentRowRef) {
        SheetTemplater.RowSearch search = findRowNear(sheet, lastRow);
        ElementUtil elementUtil = ElementUtil.instance;
        Element row = elementUtil.isNotNull(search.rowElement) ? elementUtil.toElement(search.rowElement) : null;
        if (row == null) {
            // minRow1 is the start row and maxRow1 the last row visited. If the start lies above
            // the target (a backward walk) or the visited row is already at or past lastRow, the
            // new row goes before rowEnd; otherwise it follows rowEnd. Example: start 5, target 8,
            // rowEnd 6 places the new row after row 6.
            int minRow1 = DocxXmlUtils.instance.parseDecimal(sheet.getAttribute("r"));
            int maxRow1 = DocxXmlUtils.instance.parseDecimal(search.rowEnd.getAttribute("r"));
            Element newRow = fragRowElement.getOwnerDocument().createElement(Constants.Tags.row);
            if (minRow1 > maxRow1 || maxRow1 >= lastRow) {
                // insertBefore runs on fragRowElement's parent, so rowEnd must be a child of that
                // same parent.
                fragRowElement.getParentNode().insertBefore(newRow, search.rowEnd);
            } else {
                XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(search.rowEnd), newRow);
            }
            // Attributes come from the fragment row first, so the "r" set just after replaces the
            // copied value.
            int length = fragRowElement.getAttributes().getLength();
            for (int i = 0; i < length; i++) {
                Node attr = fragRowElement.getAttributes().item(i);
                newRow.setAttribute(attr.getNodeName(), attr.getNodeValue());
            }
            newRow.setAttribute("r", currentRowRef);
            row = newRow;
        }
        return row;
    }

    /**
     * Deep-clones templateCell, sets its ref to cellRef, and inserts it before the first cell
     * whose column exceeds col, appending otherwise. The scan starts at anchor, or at the row's
     * first cell when anchor is null. Example: with cells in columns 1, 2 and 4 and col 3, the
     * scan passes 1 and 2 and inserts before 4.
     */
    public static Element insertCellClone(Element row, Element anchor, String cellRef, int col, Element templateCell) {
        Element newNode = XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(templateCell.cloneNode(true)));
        newNode.setAttribute("r", cellRef);
        Element next = ElementUtil.instance.isNotNull(anchor) ? anchor : XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(row), Constants.Tags.cell);
        boolean inBlock = false;
        while (ElementUtil.instance.isNotNull(next) && !inBlock) {
            Element toElement = ElementUtil.instance.toElement(next);
            if (CellRefs.instance.columnOfRef(toElement.getAttribute("r")) > col) {
                inBlock = true;
            } else {
                next = XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(toElement));
            }
        }
        if (ElementUtil.instance.isNotNull(next)) {
            row.insertBefore(newNode, ElementUtil.instance.toElement(next));
        } else {
            row.appendChild(newNode);
        }
        return newNode;
    }

    /**
     * Returns the first cell child whose column from columnOfRef is at least startCol, or null if
     * none qualifies.
     */
    public static Element findRowAtOrAfter(Element sheet, int startCol) {
        Element next = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(sheet), Constants.Tags.cell);
        if (ElementUtil.instance.isNotNull(next)) {
            int i = 0;
            while (ElementUtil.instance.isNotNull(next)) {
                // Setting i to 1 on a match makes the next pass return that same element
                // unchanged. Running out of children leaves next null, which is returned.
                if (i != 0) {
                    return next;
                }
                Element toElement = ElementUtil.instance.toElement(next);
                int colIndex = CellRefs.instance.columnOfRef(toElement.getAttribute("r"));
                if (colIndex < startCol) {
                    next = XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(toElement));
                } else {
                    i = 1;
                }
            }
            return next;
        }
        return null;
    }

    /**
     * Looks for a cell whose "r" equals before plus refNumber, e.g. "B" and "7" give "B7". With
     * insert false a missing cell yields null. With insert true a new empty cell is placed before
     * the first sibling whose column exceeds the index of before, or appended.
     */
    public static Element findCell(Element row, String before, String refNumber, boolean insert) {
        String cellRef = TextUtils.instance.concat(before, refNumber);
        Element found = null;
        ArrayList<Element> siblings = XmlElements.instance.childElementsNamed(DocxXmlUtils.instance.asNode(row), Constants.Tags.cell);
        for (int i = 0; i < siblings.size(); i++) {
            Element cell = siblings.get(i);
            String attrRef = cell.getAttribute("r");
            if (attrRef != null && attrRef.equals(cellRef)) {
                found = ElementUtil.instance.identity(cell);
                break;
            }
        }
        if (ElementUtil.instance.isNotNull(found) || !insert) {
            return found;
        }
        Element newCell = row.getOwnerDocument().createElement(Constants.Tags.cell);
        newCell.setAttribute("r", cellRef);
        int refColIndex = CellRefs.instance.columnLabelIndex(before);
        Element insertBefore = null;
        for (int i = 0; i < siblings.size(); i++) {
            Element existing = siblings.get(i);
            if (CellRefs.instance.columnOfRef(existing.getAttribute("r")) > refColIndex) {
                insertBefore = ElementUtil.instance.identity(existing);
                row.insertBefore(newCell, existing);
                break;
            }
        }
        if (ElementUtil.instance.isNull(insertBefore)) {
            row.appendChild(newCell);
        }
        return ElementUtil.instance.identity(newCell);
    }

    /**
     * Scans forward from currentCell2, comparing refs shorter first and then lexically, so "A9"
     * sorts before "A10". The scan stops on a match or on the first ref that sorts after newRef.
     * Example: for "A3" over "A1", "A2", "A10" it stops at A10, and a new cell goes before it.
     */
    public static Element findOrCreateCell(Element doc, Element currentCell2, String newRef, boolean insert) {
        Element found = null;
        Element scan = currentCell2;
        if (ElementUtil.instance.isNotNull(currentCell2)) {
            boolean done = false;
            do {
                String thisRef = ElementUtil.instance.toElement(scan).getAttribute(Constants.Tags.cellRefAttribute);
                if (thisRef != null ? thisRef.equals(newRef) : newRef == null) {
                    done = true;
                    found = scan;
                } else if (thisRef.length() < newRef.length() || (thisRef.length() == newRef.length() && thisRef.compareTo(newRef) < 0)) {
                    scan = XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(scan)));
                } else {
                    done = true;
                }
                if (done) {
                    break;
                }
            } while (ElementUtil.instance.isNotNull(scan));
        }
        if (!ElementUtil.instance.isNull(found) || !insert) {
            return found;
        }
        Element newNode = doc.getOwnerDocument().createElement(Constants.Tags.cell);
        newNode.setAttribute(Constants.Tags.cellRefAttribute, newRef);
        found = ElementUtil.instance.identity(newNode);
        // If the scan ran off the end, or stopped on an element whose parent is not doc, the new
        // cell is appended to doc instead.
        if (!ElementUtil.instance.isNotNull(scan) || doc != ElementUtil.instance.toElement(scan).getParentNode()) {
            doc.appendChild(newNode);
            return found;
        }
        doc.insertBefore(newNode, ElementUtil.instance.toElement(scan));
        return found;
    }

    /**
     * For each table element, detaches consecutive children starting at the first whose column
     * reaches range.startColIndex and stopping at the first past range.endColIndex. The result
     * lists them in removal order, each followed by whatever collectPath adds for it.
     */
    public static ArrayList<Element> extractRowsInRange(CellInfo range, scala.collection.Iterable<Element> tableElements) {
        ArrayList removed = new ArrayList();
        Iterator it = tableElements.iterator();
        while (it.hasNext()) {
            Element table = (Element) it.next();
            Element rowEl = findRowAtOrAfter(table, range.startColIndex);
            boolean done = false;
            while (ElementUtil.instance.isNotNull(rowEl) && !done) {
                Element cur = ElementUtil.instance.toElement(rowEl);
                // The next sibling is read before removeChild, because a detached node has no
                // siblings left to continue from.
                rowEl = XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(cur));
                if (CellRefs.instance.columnOfRef(cur.getAttribute("r")) > range.endColIndex) {
                    done = true;
                } else {
                    removed.add(cur);
                    DocxXmlUtils.instance.collectPath(cur, removed);
                    table.removeChild(cur);
                }
            }
        }
        return removed;
    }
}
