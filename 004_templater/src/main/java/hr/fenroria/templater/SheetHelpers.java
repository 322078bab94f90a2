/*
 * Static helpers that edit a spreadsheet's XML DOM, where rows are elements named XmlNames rowTag
 * with an "r" index attribute and cells are row children named cellTag whose "r" attribute yields
 * a column. The row finders walk sibling rows from a known starting row toward a target index.
 * ensureRowAt builds on findRowPosition to insert a missing row in order, copying a template row's
 * attributes. The cell helpers scan a row's cells in document order and stop at the first cell
 * past a column, so their positions are right only when cells are ordered by column. collectCells
 * works on template data instead, gathering distinct cache references nested in a range.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SheetHelpers {
    /**
     * Singleton: the static initializer creates one instance and the private constructor publishes
     * it here, so instance members are reached through SheetHelpers.MODULE$.
     */
    public static SheetHelpers MODULE$;
    /**
     * Shared zero-length result that collectCells returns when nothing matches, so callers may
     * receive the same array instance repeatedly.
     */
    final CacheRefBuilder[] emptyRefs;
    final TableTemplate[] emptyTables;
    final ArrayList<TableTemplate> tables;
    final ArrayList<FormulaCell> formulas;

    static {
        new SheetHelpers();
    }

    /**
     * Gathers references from every cell's cellInfo.refs in first-seen order, keeping each
     * reference at most once.
     */
    public final CacheRefBuilder[] collectCells(TemplateCell[] cells, CellRange range) {
        HashSet set = new HashSet<>(0);
        ArrayList list = new ArrayList<>(0);
        int i = 0;
        while (i < cells.length) {
            TemplateCell cell = cells[i];
            i++;
            int i1 = 0;
            while (i1 < cell.cellInfo.refs.length) {
                CacheRefBuilder ref = cell.cellInfo.refs[i1];
                i1++;
                // set.add runs first, so a reference seen a second time is skipped even if its
                // first sighting failed the range tests. Only refs for which range.isWithin holds
                // and that are not the very same range are kept.
                if (set.add(ref) && range.isWithin(ref.range) && !range.sameRange(ref.range)) {
                    Boolean.valueOf(list.add(ref));
                    continue;
                }
                UnitValue unit = UnitValue.value;
            }
        }
        // No match returns the shared emptyRefs rather than a new array.
        if (list.isEmpty()) {
            return this.emptyRefs;
        }
        Stream2 streams = Stream2.MODULE$;
        Names names = Names.MODULE$;
        return (CacheRefBuilder[]) Stream2.toArray(Names.asStream(list), ClassTags.MODULE$.of(CacheRefBuilder.class));
    }

    /**
     * Walks backward from the last child to the last child named rowTag. The node must have such a
     * child, since a match is the loop's only exit.
     */
    public static Element findLastNamedChild(Node node) {
        Node lastChild = node.getLastChild();
        while (true) {
            String nodeName = lastChild.getNodeName();
            String rowTag = XmlNames.MODULE$.rowTag;
            if (nodeName != null && nodeName.equals(rowTag)) {
                return (Element) lastChild;
            }
            lastChild = lastChild.getPreviousSibling();
        }
    }

    /**
     * Walks sibling rows from element toward row index i. It returns the match, or null, plus the
     * neighbor, which is the last row visited before the walk reached or passed i. Example:
     * siblings r=3,4,7, start 3, i=5 walks forward to 4 and then 7, stops since 7 > 5, and returns
     * (null, row 4). If element's own index is i, the loop never runs and both fields are element.
     */
    private static SheetProcessor.RowSearch findRowPosition(Element element, int i) {
        DomUtil domUtil = DomUtil.MODULE$;
        int index;
        // Direction is fixed once: forward when the start row lies before i, otherwise backward,
        // including when it equals i.
        int forward = (index = DomUtil.rowIndex(element.getAttribute("r"))) < i ? 1 : 0;
        Element current = element;
        Element neighbor = element;
        while (forward != 0 && index < i || forward == 0 && index > i) {
            neighbor = current;
            Node node;
            // Only Element siblings advance the walk; a null or non-element sibling, such as a
            // text node, ends it.
            if ((node = forward != 0 ? current.getNextSibling() : current.getPreviousSibling()) instanceof Element) {
                Element next;
                current = next = (Element) node;
                DomUtil dom = DomUtil.MODULE$;
                index = DomUtil.rowIndex(next.getAttribute("r"));
                UnitValue unit = UnitValue.value;
                continue;
            }
            // Setting index one step past i in the walk direction ends the loop without a match,
            // leaving neighbor on the last row reached.
            if (forward != 0) {
                index = i + 1;
                UnitValue unit = UnitValue.value;
                continue;
            }
            index = i - 1;
            UnitValue unit = UnitValue.value;
        }
        // A match needs the exact index; stepping over i because of a gap in row numbers yields a
        // null row.
        if (index == i) {
            ElementOps ops = ElementOps.MODULE$;
            return new SheetProcessor.RowSearch(ElementOps.identity(current), neighbor);
        }
        ElementOps ops = ElementOps.MODULE$;
        return new SheetProcessor.RowSearch(null, neighbor);
    }

    /**
     * Returns the row with index i reachable from element, or null when there is none.
     */
    public static Element findRow(Element element, int i) {
        return findRowPosition(element, i).row;
    }

    /**
     * Appends a new row to element's parent, copying every attribute of element. "r" is then
     * overwritten with s, so the new row's index is s rather than element's.
     */
    public static Element appendRow(Element element, String s) {
        Element element1 = element.getOwnerDocument().createElement(XmlNames.MODULE$.rowTag);
        element.getParentNode().appendChild(element1);
        int length = element.getAttributes().getLength();
        for (int i = 0; i < length; i++) {
            Node node1 = element.getAttributes().item(i);
            element1.setAttribute(node1.getNodeName(), node1.getNodeValue());
        }
        element1.setAttribute("r", s);
        return element1;
    }

    /**
     * Returns the row with index i, or creates one next to the neighbor found by findRowPosition,
     * copying element1's attributes and setting "r" to s. element is where the search starts,
     * while element1 is the template whose attributes and parent are used.
     */
    public static Element ensureRowAt(Element element, Element element1, int i, String s) {
        SheetProcessor.RowSearch search;
        Element row = (search = findRowPosition(element, i)).row;
        ElementOps ops = ElementOps.MODULE$;
        Element element2;
        if (ElementOps.isNotNull(row)) {
            ElementOps ops2 = ElementOps.MODULE$;
            element2 = ElementOps.wrap(row);
        } else {
            DomUtil dom = DomUtil.MODULE$;
            int startIndex = DomUtil.rowIndex(element.getAttribute("r"));
            DomUtil dom2 = DomUtil.MODULE$;
            int neighborIndex = DomUtil.rowIndex(search.neighbor.getAttribute("r"));
            Element element3 = element1.getOwnerDocument().createElement(XmlNames.MODULE$.rowTag);
            // startIndex <= neighborIndex < i means the search went forward, so the new row goes
            // after the neighbor. Example: rows 3,4,7 with start 3 and i=5 give neighbor 4 and
            // insertion after it. Start 7 with i=5 walks back to 4 with neighbor 7; 7 < 5 fails,
            // so the row goes before 7.
            if (startIndex <= neighborIndex && neighborIndex < i) {
                XmlNodes nodes = XmlNodes.MODULE$;
                DomUtil dom3 = DomUtil.MODULE$;
                XmlNodes.insertAfter(DomUtil.toNode(search.neighbor), element3);
                UnitValue unit = UnitValue.value;
            } else {
                // insertBefore runs on element1's parent, so search.neighbor must be a child of
                // that same parent.
                element1.getParentNode().insertBefore(element3, search.neighbor);
            }
            int length = element1.getAttributes().getLength();
            for (int i1 = 0; i1 < length; i1++) {
                Node node = element1.getAttributes().item(i1);
                element3.setAttribute(node.getNodeName(), node.getNodeValue());
            }
            // "r" is set after the attribute copy so that the template's own index does not carry
            // over.
            element3.setAttribute("r", s);
            element2 = element3;
        }
        return element2;
    }

    /**
     * Deep-copies element2, sets the copy's "r" to s and inserts it into element before the first
     * cell whose column index exceeds i, appending when none does. The scan starts at element1
     * when it is non-null, otherwise at element's first cellTag child; element1 must then be a
     * child of element for insertBefore to succeed.
     */
    public static Element cloneRowInto(Element element, Element element1, String s, int i, Element element2) {
        XmlNodes nodes = XmlNodes.MODULE$;
        DomUtil dom = DomUtil.MODULE$;
        Element element3;
        (element3 = XmlNodes.toElement(DomUtil.toNode(element2.cloneNode(true)))).setAttribute("r", s);
        ElementOps ops = ElementOps.MODULE$;
        Element element4;
        if (ElementOps.isNotNull(element1)) {
            element4 = element1;
        } else {
            XmlNodes nodes2 = XmlNodes.MODULE$;
            DomUtil dom2 = DomUtil.MODULE$;
            element4 = XmlNodes.firstChildNamed(DomUtil.toNode(element), XmlNames.MODULE$.cellTag);
        }
        Element element5 = element4;
        int i1 = 0;
        while (true) {
            ElementOps ops2 = ElementOps.MODULE$;
            if (!ElementOps.isNotNull(element5) || i1 != 0) {
                break;
            }
            ElementOps ops3 = ElementOps.MODULE$;
            Element element6 = ElementOps.wrap(element5);
            RangeParser parser = RangeParser.MODULE$;
            // Setting the flag stops the scan with element5 still on the first cell past column i,
            // which becomes the insertion point.
            if (RangeParser.columnIndex(element6.getAttribute("r")) > i) {
                i1 = 1;
                continue;
            }
            XmlNodes nodes3 = XmlNodes.MODULE$;
            DomUtil dom3 = DomUtil.MODULE$;
            element5 = XmlNodes.nextElementSibling(DomUtil.toNode(element6));
        }
        ElementOps ops4 = ElementOps.MODULE$;
        if (ElementOps.isNotNull(element5)) {
            ElementOps ops5 = ElementOps.MODULE$;
            element.insertBefore(element3, ElementOps.wrap(element5));
        } else {
            element.appendChild(element3);
        }
        return element3;
    }

    /**
     * Returns the first cell, from element's first cellTag child onward, whose column index is at
     * least i. Example: cells in columns 1, 2 and 5 with i=3 return the column-5 cell. It returns
     * null when element has no cellTag child or no cell reaches i.
     */
    public static Element findNextRow(Element element, int i) {
        XmlNodes nodes = XmlNodes.MODULE$;
        DomUtil dom = DomUtil.MODULE$;
        Element element1 = XmlNodes.firstChildNamed(DomUtil.toNode(element), XmlNames.MODULE$.cellTag);
        ElementOps ops = ElementOps.MODULE$;
        if (ElementOps.isNotNull(element1)) {
            int i1 = 0;
            while (true) {
                ElementOps ops2 = ElementOps.MODULE$;
                if (!ElementOps.isNotNull(element1) || i1 != 0) {
                    return element1;
                }
                ElementOps ops3 = ElementOps.MODULE$;
                Element element2 = ElementOps.wrap(element1);
                RangeParser parser = RangeParser.MODULE$;
                if (RangeParser.columnIndex(element2.getAttribute("r")) >= i) {
                    i1 = 1;
                    continue;
                }
                XmlNodes nodes2 = XmlNodes.MODULE$;
                DomUtil dom2 = DomUtil.MODULE$;
                element1 = XmlNodes.nextElementSibling(DomUtil.toNode(element2));
            }
        }
        ElementOps ops2 = ElementOps.MODULE$;
        element1 = null;
        return element1;
    }

    /**
     * Looks for the cellTag child whose "r" equals the reference Names builds from s and s1. If
     * none exists and z is true, a new cell with that reference goes before the first cell whose
     * column index exceeds RangeParser.columnNumber(s), or is appended. With z false, a missing
     * cell yields null.
     */
    public static Element findOrCreateCell(Element element, String s, String s1, boolean z) {
        String s2 = Names.MODULE$.cellReference(s, s1);
        XmlNodes nodes = XmlNodes.MODULE$;
        DomUtil dom = DomUtil.MODULE$;
        ArrayList list = XmlNodes.childElementsNamed(DomUtil.toNode(element), XmlNames.MODULE$.cellTag);
        ElementOps ops = ElementOps.MODULE$;
        Element element1 = null;
        int i = 0;
        while (i < list.size()) {
            Element element2 = (Element) list.get(i);
            i++;
            String attribute = element2.getAttribute("r");
            if (attribute == null || !attribute.equals(s2)) {
                continue;
            }
            ElementOps ops2 = ElementOps.MODULE$;
            element1 = ElementOps.identity(element2);
            // Setting i to the list size ends the scan at the first match, so with duplicate
            // references the earliest one wins.
            i = list.size();
        }
        ElementOps ops3 = ElementOps.MODULE$;
        if (!ElementOps.isNotNull(element1) && z) {
            Element element2;
            (element2 = element.getOwnerDocument().createElement(XmlNames.MODULE$.cellTag)).setAttribute("r", s2);
            RangeParser parser = RangeParser.MODULE$;
            int columnNumber = RangeParser.columnNumber(s);
            int i1 = 0;
            ElementOps ops4 = ElementOps.MODULE$;
            Element element3 = null;
            while (i1 < list.size()) {
                Element element4 = (Element) list.get(i1);
                i1++;
                RangeParser parser2 = RangeParser.MODULE$;
                // Only the first cell past the column receives the insertion; i1 then jumps to the
                // end, so the new cell is inserted once.
                if (RangeParser.columnIndex(element4.getAttribute("r")) > columnNumber) {
                    ElementOps ops5 = ElementOps.MODULE$;
                    element3 = ElementOps.identity(element4);
                    element.insertBefore(element2, element4);
                    i1 = list.size();
                }
            }
            ElementOps ops6 = ElementOps.MODULE$;
            // element3 stays null when no cell lies past the column, so the new cell goes last.
            if (ElementOps.isNull(element3)) {
                element.appendChild(element2);
            } else {
                UnitValue unit = UnitValue.value;
            }
            ElementOps ops7 = ElementOps.MODULE$;
            return ElementOps.identity(element2);
        }
        return element1;
    }

    /**
     * Walks cell siblings from element1, comparing their refAttr with s by length first and then
     * lexically; within one row this puts "Z5" before "AA5". The walk stops on an equal reference,
     * which is returned, or on the first sibling that sorts after s. On a miss with z true, a new
     * cell with refAttr s goes before that stopping sibling if it is a child of element, or is
     * appended. With z false, a miss returns null.
     */
    public static Element findOrCreateCellAt(Element element, Element element1, String s, boolean z) {
        ElementOps ops = ElementOps.MODULE$;
        Element element2 = null;
        Element element3 = element1;
        ElementOps ops2 = ElementOps.MODULE$;
        if (ElementOps.isNotNull(element1)) {
            int i = 0;
            do {
                ElementOps ops3 = ElementOps.MODULE$;
                String attribute = ElementOps.wrap(element3).getAttribute(XmlNames.MODULE$.refAttr);
                String s1 = attribute;
                if (attribute == null ? s == null : attribute.equals(s)) {
                    element2 = element3;
                    i = 1;
                } else if (s1.length() < s.length() || s1.length() == s.length() && s1.compareTo(s) < 0) {
                    XmlNodes nodes = XmlNodes.MODULE$;
                    DomUtil dom = DomUtil.MODULE$;
                    ElementOps ops4 = ElementOps.MODULE$;
                    element3 = XmlNodes.nextElementSibling(DomUtil.toNode(ElementOps.wrap(element3)));
                } else {
                    // This is the first sibling that sorts after s, and element3 stays on it as
                    // the insertion point.
                    i = 1;
                }
                if (i != 0) {
                    break;
                }
                ElementOps ops5 = ElementOps.MODULE$;
            } while (ElementOps.isNotNull(element3));
        }
        ElementOps ops3 = ElementOps.MODULE$;
        if (ElementOps.isNull(element2) && z) {
            Element element4;
            (element4 = element.getOwnerDocument().createElement(XmlNames.MODULE$.cellTag)).setAttribute(XmlNames.MODULE$.refAttr, s);
            ElementOps ops4 = ElementOps.MODULE$;
            element2 = ElementOps.identity(element4);
            ElementOps ops5 = ElementOps.MODULE$;
            // element3 is null when the walk ran off the end or element1 was null, which leads to
            // an append.
            if (ElementOps.isNotNull(element3)) {
                ElementOps ops6 = ElementOps.MODULE$;
                if (element == ElementOps.wrap(element3).getParentNode()) {
                    ElementOps ops7 = ElementOps.MODULE$;
                    element.insertBefore(element4, ElementOps.wrap(element3));
                    return element2;
                }
            }
            element.appendChild(element4);
        } else {
            UnitValue unit = UnitValue.value;
        }
        return element2;
    }

    /**
     * In each row, detaches cells from the first one at or after range.startColumnIndex up to the
     * last one not past range.endColumnIndex. Each detached cell is added to the returned list in
     * order and also passed to DomUtil.collectInto with the same list.
     */
    public static ArrayList<Element> removeMatchingRows(CellRange range, ElementStream<Element> rows) {
        ArrayList list = new ArrayList<>();
        ElementIterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            Element element;
            Element element1 = findNextRow(element = (Element) iterator.next(), range.startColumnIndex);
            int lastColumn = range.endColumnIndex;
            int i = 0;
            while (true) {
                ElementOps ops = ElementOps.MODULE$;
                if (!ElementOps.isNotNull(element1) || i != 0) {
                    break;
                }
                ElementOps ops2 = ElementOps.MODULE$;
                Element element2 = ElementOps.wrap(element1);
                XmlNodes nodes = XmlNodes.MODULE$;
                DomUtil dom = DomUtil.MODULE$;
                // The next sibling is read before removeChild, because a removed node's
                // nextSibling becomes null and the walk would stop.
                element1 = XmlNodes.nextElementSibling(DomUtil.toNode(element2));
                RangeParser parser = RangeParser.MODULE$;
                // The first cell past endColumnIndex ends this row's scan and stays in place.
                if (RangeParser.columnIndex(element2.getAttribute("r")) > lastColumn) {
                    i = 1;
                    UnitValue unit = UnitValue.value;
                    continue;
                }
                list.add(element2);
                DomUtil.MODULE$.collectInto(element2, list);
                element.removeChild(element2);
            }
        }
        return list;
    }

    private SheetHelpers() {
        MODULE$ = this;
        emptyRefs = new CacheRefBuilder[0];
        emptyTables = new TableTemplate[0];
        tables = new ArrayList<>(0);
        formulas = new ArrayList<>(0);
    }
}
