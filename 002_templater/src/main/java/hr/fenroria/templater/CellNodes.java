/*
 * Edits spreadsheet-style row and cell elements in a DOM, keeping cells ordered by the column or
 * index parsed from their "r" attribute. The static helpers walk siblings forward or backward to
 * locate a cell, then create, clone or reuse one and insert it before the first sibling that lies
 * past the target, or append it when none does. locateCell feeds cellAt and insertCellAt,
 * firstCellFrom feeds extractCells, and findOrCreateRef and findOrCreateNamed share the same
 * scan-then-insert shape. The single instance built by the static initializer holds shared empty
 * arrays and lists, a reserved-name set, and collectRules, which filters ColumnInfo parts by
 * range.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.CollectionExtensions.ListUtil;
import hr.fenroria.templater.DomExtensions.DomUtil;
import scala.Predef$;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.reflect.ClassTag$;

final class CellNodes {
    /**
     * Assigned inside the private constructor, so it is set as soon as the class is initialized;
     * no other code here creates a second instance.
     */
    public static CellNodes instance;
    /**
     * Shared zero-length result returned by collectRules when nothing qualifies, so every empty
     * answer is this same array.
     */
    final ColumnInfo[] noRules;
    final TableWriter[] noTemplates;
    final ArrayList<TableWriter> templates;
    final ArrayList<CellFormula> pendingRefs;
    /**
     * Immutable Scala set holding the value and formula tag names; it reads XmlTags.instance, so
     * XmlTags must be initialized before this class.
     */
    final Set<String> reservedNames;

    static {
        // The constructor stores itself in instance, so the created object needs no assignment
        // here.
        new CellNodes();
    }

    private CellNodes() {
        instance = this;
        noRules = new ColumnInfo[0];
        noTemplates = new TableWriter[0];
        templates = new ArrayList<TableWriter>(0);
        pendingRefs = new ArrayList<CellFormula>(0);
        reservedNames = (Set<String>) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray(new String[]{XmlTags.instance.valueTag, XmlTags.instance.formulaTag}));
    }


    public static boolean endsWith(StringBuilder sb, String suffix) {
        int tail = suffix.length() - 1;
        int offset = sb.length() - suffix.length();
        boolean ok = offset >= 0;
        for (int i = tail; ok && i >= 0; i--) {
            ok = sb.charAt(offset + i) == suffix.charAt(i);
        }
        return ok;
    }

    /**
     * Gathers the ColumnInfo parts of all templates whose range lies strictly inside range:
     * contained in it but not equal to it.
     */
    public final ColumnInfo[] collectRules(CellTemplate[] templates, CellRange range) {
        HashSet<ColumnInfo> seen = new HashSet<ColumnInfo>(0);
        ArrayList<ColumnInfo> rules = new ArrayList<ColumnInfo>(0);
        for (int index = 0; index < templates.length; index++) {
            CellTemplate t = templates[index];
            for (int i = 0; i < t.nodeInfo.parts.length; i++) {
                ColumnInfo r = t.nodeInfo.parts[i];
                // seen.add runs first, so a part shared by several templates is tested only once
                // and keeps the position of its first occurrence.
                if (seen.add(r) && range.containsRange(r.range) && !range.sameRange(r.range)) {
                    rules.add(r);
                }
            }
        }
        // An empty result returns the shared noRules array instead of allocating a new one.
        if (rules.isEmpty()) {
            return this.noRules;
        } else {
            ListUtil listOps = ListUtil.INSTANCE;
            TextUtil textUtil = TextUtil.INSTANCE;
            return (ColumnInfo[]) ListUtil.toArray(TextUtil.identityList(rules), ClassTag$.MODULE$.apply(ColumnInfo.class));
        }
    }


    /**
     * Walks back from the last child until it reaches a node named rowTag, and returns that node
     * as an Element.
     */
    public static Element lastCellChild(Node rowRoot) {
        Node node = rowRoot.getLastChild();
        String rowTag = XmlTags.instance.rowTag;
        String tagName = node.getNodeName();
        boolean stop = tagName != null && tagName.equals(rowTag);
        while (!stop) {
            node = node.getPreviousSibling();
            tagName = node.getNodeName();
            stop = tagName != null && tagName.equals(rowTag);
        }
        return (Element) node;
    }

    /**
     * Walks siblings from start toward the element whose parsed "r" equals index. It returns
     * RowSearch(match, previous), where match is null when no sibling carries that index and
     * previous is the last element visited before the walk stopped.
     */
    public static RangeTextBuilder.RowSearch locateCell(Element start, int index) {
        int currentIndex = DocxUtils.parseInt(start.getAttribute("r"));
        Element current = start;
        // The direction is fixed once; the loop ends when the walk reaches or passes index.
        // Example: start r=3, index 5, siblings r=4 then r=6, which ends with currentIndex 6 and
        // returns (null, the r=4 element).
        boolean forward = currentIndex < index;
        Element previous = start;
        boolean running = true;

        while (running) {
            if (forward && currentIndex < index) {
                running = true;
            } else if (!forward && currentIndex > index) {
                running = true;
            } else {
                running = false;
            }

            if (running) {
                previous = current;
                Node node = forward ? current.getNextSibling() : current.getPreviousSibling();
                // A non-element sibling, or no sibling at all, ends the walk: currentIndex is
                // pushed one step past index so the loop exits and the equality test below fails.
                if (!(node instanceof Element)) {
                    if (forward) {
                        currentIndex = index + 1;
                    } else {
                        currentIndex = index - 1;
                    }
                } else {
                    Element element = (Element) node;
                    current = element;
                    currentIndex = DocxUtils.parseInt(current.getAttribute("r"));
                }
            }
        }

        // When start already carries index, the loop never runs and both the match and previous
        // are start.
        if (currentIndex == index) {
            ElementUtil elementUtil = ElementUtil.INSTANCE;
            return new RangeTextBuilder.RowSearch(ElementUtil.identity(current), previous);
        }

        ElementUtil elementUtil = ElementUtil.INSTANCE;
        return new RangeTextBuilder.RowSearch(null, previous);
    }

    /**
     * Returns only the match from locateCell, which is null when no sibling carries columnIndex.
     */
    public static Element cellAt(Element row, int columnIndex) {
        return locateCell(row, columnIndex).row;
    }

    /**
     * The new element is named by rowTag and appended as the last child of row's parent, not next
     * to row.
     */
    public static Element appendCell(Element row, String ref) {
        Element cell = row.getOwnerDocument().createElement(XmlTags.instance.rowTag);
        Node parent = row.getParentNode();
        // All of row's attributes are copied onto the new element first, and "r" is then
        // overwritten with ref.
        parent.appendChild(cell);
        int count = row.getAttributes().getLength();

        for (int i = 0; i < count; i++) {
            Node attr = row.getAttributes().item(i);
            String name = attr.getNodeName();
            String value = attr.getNodeValue();
            cell.setAttribute(name, value);
        }

        cell.setAttribute("r", ref);
        return cell;
    }

    /**
     * Reuses the element that locateCell finds for columnIndex when one exists; otherwise it
     * creates a rowTag element, places it next to match.column, copies row's attributes and sets
     * "r" to ref.
     */
    public static Element insertCellAt(Element template, Element row, int columnIndex, String ref) {
        RangeTextBuilder.RowSearch match = locateCell(template, columnIndex);
        Element result;
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        if (ElementUtil.isPresent(match.row)) {
            result = ElementUtil.same(match.row);
        } else {
            int refIndex = DocxUtils.parseInt(template.getAttribute("r"));
            int targetIndex = DocxUtils.parseInt(match.column.getAttribute("r"));
            Element cell = row.getOwnerDocument().createElement(XmlTags.instance.rowTag);

            // This case covers a forward walk that stopped on a sibling lying between template and
            // the target; the new element is positioned through DomUtil relative to that sibling.
            if (refIndex <= targetIndex && targetIndex < columnIndex) {
                DomUtil domUtil = DomUtil.instance;
                DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
                DomUtil.insertElementBefore(DocxXmlUtils.asNode(match.column), cell);
            } else {
                // In every other case the new element goes directly before match.column, which
                // must be a child of row's parent for insertBefore to succeed.
                Node parent = row.getParentNode();
                parent.insertBefore(cell, match.column);
            }

            int count = row.getAttributes().getLength();

            for (int i = 0; i < count; i++) {
                Node attr = row.getAttributes().item(i);
                String name = attr.getNodeName();
                String value = attr.getNodeValue();
                cell.setAttribute(name, value);
            }

            cell.setAttribute("r", ref);
            result = cell;
        }

        return result;
    }

    /**
     * Deep-clones cellTemplate, so the copy carries its children, sets its "r" to cellRef, and
     * inserts it into templateRow in column order.
     */
    public static Element insertClonedCell(Element templateRow, Element row, String cellRef, int columnIndex, Element cellTemplate) {
        DomUtil domUtil = DomUtil.instance;
        DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
        Node cloned = cellTemplate.cloneNode(/* deep = */ true);
        Element cell = DomUtil.asElement(DocxXmlUtils.asNode(cloned));
        cell.setAttribute("r", cellRef);

        ElementUtil elementUtil = ElementUtil.INSTANCE;
        // The scan starts from row when one is given; otherwise it starts from templateRow's first
        // cellTag child.
        boolean hasRow = ElementUtil.isPresent(row);
        Element firstCell;
        if (hasRow) {
            firstCell = row;
        } else {
            DomUtil domUtil2 = DomUtil.instance;
            DocxXmlUtils docXmlUtils2 = DocxXmlUtils.instance;
            firstCell = DomUtil.firstChildNamed(DocxXmlUtils.asNode(templateRow), XmlTags.instance.cellTag);
        }

        Element anchor = firstCell;

        boolean found = false;
        while (ElementUtil.isPresent(anchor) && !found) {
            Element candidate = ElementUtil.same(anchor);
            int current = CellRange.parseColumn(candidate.getAttribute("r"));

            // The first cell whose column exceeds columnIndex is the insertion point. Example:
            // cells at columns 1, 2 and 4 with columnIndex 3 put the clone before column 4; if no
            // cell lies past columnIndex, the clone is appended.
            if (current > columnIndex) {
                found = true;
            } else {
                DomUtil domUtil3 = DomUtil.instance;
                DocxXmlUtils docXmlUtils3 = DocxXmlUtils.instance;
                anchor = DomUtil.nextElement(DocxXmlUtils.asNode(candidate));
            }
        }

        Element reference = anchor;

        if (ElementUtil.isPresent(reference)) {
            templateRow.insertBefore(cell, ElementUtil.same(reference));
        } else {
            templateRow.appendChild(cell);
        }

        return cell;
    }

    /**
     * Despite its name, row is the cell to start from; the result is the first cell at or after
     * columnIndex, or null when the scan runs off the end.
     */
    public static Element firstCellFrom(Element row, int columnIndex) {
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        Element first = ElementUtil.isPresent(row) ? row : null;
        boolean done = false;

        while (ElementUtil.isPresent(first) && !done) {
            Element cell = ElementUtil.same(first);
            int current = CellRange.parseColumn(cell.getAttribute("r"));

            // Using >= means a cell exactly at columnIndex is returned, unlike the strict > used
            // when looking for an insertion point.
            if (current >= columnIndex) {
                done = true;
            } else {
                DomUtil domUtil = DomUtil.instance;
                DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
                first = DomUtil.nextElement(DocxXmlUtils.asNode(cell));
            }
        }

        return first;
    }

    /**
     * Finds the cell whose "r" has the given column letters and row digits, creating one in column
     * order when create is true and none exists.
     */
    public static Element findOrCreateRef(Element row, String letters, String digits, boolean create) {
        DomUtil domUtil = DomUtil.instance;
        DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
        Element cell = DomUtil.firstChildNamed(DocxXmlUtils.asNode(row), XmlTags.instance.cellTag);
        Element next = cell;
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        Element match = null;

        while (ElementUtil.isPresent(next)) {
            String ref = ElementUtil.same(next).getAttribute("r");

            // A ref matches when it starts with letters and its length equals the two parts'
            // lengths combined; with letters "B" and digits "7", "B7" matches and "BC7" fails on
            // length.
            if (ref.startsWith(letters) && ref.length() == letters.length() + digits.length()) {
                match = next;
                next = null;
            } else {
                DomUtil domUtil2 = DomUtil.instance;
                DocxXmlUtils docXmlUtils2 = DocxXmlUtils.instance;
                Element current = ElementUtil.same(next);
                next = DomUtil.nextElement(DocxXmlUtils.asNode(current));
            }
        }

        Element result = match;
        // The cell is created only on a miss with create set; a miss without create returns null.
        if (!ElementUtil.isPresent(result) && create) {
            TextUtil textUtil = TextUtil.INSTANCE;
            String newRef = textUtil.concat(letters, digits);
            Document document = row.getOwnerDocument();
            Element created = document.createElement(XmlTags.instance.cellTag);
            created.setAttribute("r", newRef);
            Element cursor = cell;
            ElementUtil elementUtil2 = ElementUtil.INSTANCE;
            Element anchor = null;
            // The target column comes from the letters alone; the insertion scan restarts from the
            // first cell, not from where the search stopped.
            int targetIndex = CellRange.columnIndex(letters);

            // Insert before the first cell that lies past the target column
            while (ElementUtil.isAbsent(anchor) && ElementUtil.isPresent(cursor)) {
                String current = ElementUtil.same(cursor).getAttribute("r");
                int columnIndex = CellRange.parseColumn(current);
                if (columnIndex > targetIndex) {
                    anchor = cursor;
                    row.insertBefore(created, ElementUtil.same(cursor));
                } else {
                    DomUtil domUtil3 = DomUtil.instance;
                    DocxXmlUtils docXmlUtils3 = DocxXmlUtils.instance;
                    Element moved = ElementUtil.same(cursor);
                    cursor = DomUtil.nextElement(DocxXmlUtils.asNode(moved));
                }
            }

            if (ElementUtil.isAbsent(anchor)) {
                row.appendChild(created);
            }

            result = ElementUtil.identity(created);
        }
        return result;
    }

    /**
     * Scans from cell for a sibling whose refAttr equals name, and optionally creates one at the
     * position that keeps the ordering.
     */
    public static Element findOrCreateNamed(Element row, Element cell, String name, boolean create) {
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        Element match = null;
        Element next = cell;
        ElementUtil elementUtil2 = ElementUtil.INSTANCE;
        boolean present = ElementUtil.isPresent(cell);

        // Entries are ordered by name length, then alphabetically
        while (present) {
            String title = ElementUtil.same(next).getAttribute(XmlTags.instance.refAttr);
            boolean stop = title == null ? name == null : title.equals(name);
            if (stop) {
                match = next;
            } else if (title.length() < name.length() || title.length() == name.length() && title.compareTo(name) < 0) {
                DomUtil domUtil = DomUtil.instance;
                DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
                Element current = ElementUtil.same(next);
                next = DomUtil.nextElement(DocxXmlUtils.asNode(current));
            } else {
                stop = true;
            }

            if (stop) {
                break;
            }

            present = ElementUtil.isPresent(next);
        }

        Element result = match;
        if (ElementUtil.isAbsent(result) && create) {
            Document document = row.getOwnerDocument();
            Element created = document.createElement(XmlTags.instance.cellTag);
            created.setAttribute(XmlTags.instance.refAttr, name);
            result = ElementUtil.identity(created);
            // The new entry goes before next only when next is a direct child of row; if next lies
            // elsewhere, or the scan ran off the end, it is appended to row.
            boolean insert = ElementUtil.isPresent(next);
            if (insert) {
                ElementUtil elementUtil3 = ElementUtil.INSTANCE;
                Node parent = ElementUtil.same(next).getParentNode();
                if (row == parent) {
                    ElementUtil elementUtil4 = ElementUtil.INSTANCE;
                    Element anchor = ElementUtil.same(next);
                    row.insertBefore(created, anchor);
                } else {
                    row.appendChild(created);
                }
            } else {
                row.appendChild(created);
            }
        }

        return result;
    }

    /**
     * Detaches every cell in the column span of range from each row and returns them in document
     * order, each cell followed by its descendants.
     */
    public static ArrayList<Element> extractCells(CellRange range, scala.collection.Iterable<Element> rows) {
        ArrayList<Element> out = new ArrayList<Element>();
        Iterator<Element> it = rows.iterator();

        while (it.hasNext()) {
            Element source = it.next();
            DomUtil domUtil = DomUtil.instance;
            DocxXmlUtils docXmlUtils = DocxXmlUtils.instance;
            Element start = DomUtil.firstChildNamed(DocxXmlUtils.asNode(source), XmlTags.instance.cellTag);
            // The first cellTag child is passed as the start cell, so the scan begins at the first
            // cell at or after startColIndex.
            Element cursor = firstCellFrom(start, range.startColIndex);
            int endIndex = range.endColIndex;
            boolean done = false;

            while (ElementUtil.isPresent(cursor) && !done) {
                Element current = ElementUtil.same(cursor);
                DomUtil domUtil2 = DomUtil.instance;
                DocxXmlUtils docXmlUtils2 = DocxXmlUtils.instance;
                // The next sibling is read before current is removed, because a detached node no
                // longer has a sibling to move to.
                cursor = DomUtil.nextElement(DocxXmlUtils.asNode(current));

                int columnIndex = CellRange.parseColumn(current.getAttribute("r"));
                if (columnIndex > endIndex) {
                    done = true;
                } else {
                    out.add(current);
                    // Descendants are added right after their cell, so out mixes cells and their
                    // inner elements.
                    DocxXmlUtils.instance.collectDescendants(current, out);
                    // Removing the cell from source makes this method change the rows it reads.
                    source.removeChild(current);
                }
            }
        }

        return out;
    }
}
