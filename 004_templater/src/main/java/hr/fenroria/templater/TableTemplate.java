/*
 * Wraps one spreadsheet table part together with the sheet part it sits on, and keeps the table's
 * DOM in step as the template grows. The constructor reads the table's type, name, header-row flag
 * and cell range, plus the columns whose names hold template tags. covers lets callers find the
 * table holding a given cell. resizeColumns changes the shared range, rewrites the refs through
 * updateAutoFilter, and renumbers and renames the column list. findRelationshipTarget finds the
 * sheet's relationship entry that points at this table's file. TableInfo is the value record that
 * TableWriter returns for a newly created table.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TableTemplate {
    /**
     * Holds the part whose root element is the table itself. Its path's file name is what
     * findRelationshipTarget matches, and new column elements are created in its document.
     */
    final DocumentSource workbookPart;
    /**
     * Compared by identity in covers, so callers must pass the same DocumentSource instance, not
     * merely an equal one.
     */
    final DocumentSource sheetPart;
    public final CellRange range;
    final boolean queryTable;
    final String name;
    /**
     * Maps a column name containing "[[", "{{" or "<<" to its tableColumn element. With duplicate
     * names the later column wins. TemplateCell.setValue removes entries and re-adds them as
     * header cells are filled.
     */
    final HashMap<String, Element> placeholders;
    final boolean hasHeaderRow;
    private final Element tableElement;

    public final boolean covers(final DocumentSource part, final String refName) {
        return this.sheetPart == part && this.range.containsCellName(refName);
    }

    /**
     * Resizes the range with left clamped to 0, then appends right placeholder columns. It then
     * renumbers every column element in document order, with ids from 1 and names taken from names
     * by position. names must have at least as many entries as there are columns after the append,
     * or indexing throws. For example, two existing columns and right 3 give five columns with ids
     * 1 to 5 and names[0] to names[4]. Returns false, with the range already resized, when there
     * is no column list or right is not positive.
     */
    public final boolean resizeColumns(int left, int right, final String[] names) {
        this.range.resize(left < 0 ? 0 : left, right);
        this.updateAutoFilter();
        final Element columns = XmlNodes.firstChildNamed(this.tableElement, "tableColumns");
        if (ElementOps.isDefined(columns) && right > 0) {
            // placeholder entries, numbered and named below
            for (int i = 0; i < right; i++) {
                final Element column = this.workbookPart.document().createElement("tableColumn");
                column.setAttribute("id", "id");
                column.setAttribute("name", "name");
                columns.appendChild(column);
            }
            final class ColumnNamer extends AbstractFunction1 implements Serializable {
                @Override
                public Object apply(Object input) {
                    final Tuple2 entry = (Tuple2) input;
                    ((Element) entry._1()).setAttribute("id", Integer.valueOf(entry._2$mcI$sp() + 1).toString());
                    ((Element) entry._1()).setAttribute("name", names[entry._2$mcI$sp()]);
                    return BoxedUnit.UNIT;
                }
            }
            ((ElementSeq) TraitDefaults.zipWithIndex(Stream2.asIterable(NodeLists.asSeq(XmlNodes.childElements(columns))),
                    SeqBuilders.MODULE$.canBuildFrom())).foreach(new ColumnNamer());
            // count follows the resized range rather than the element count; for example, first
            // column 2 and last column 6 give 5.
            columns.setAttribute("count", Integer.valueOf(this.range.lastColumn - this.range.firstColumn + 1).toString());
            return true;
        }
        return false;
    }

    /**
     * Writes the same formatted range into the table's ref and into the ref of each direct
     * autoFilter child, so the filter and the table name the same cells after the call.
     */
    final void updateAutoFilter() {
        this.tableElement.setAttribute("ref", this.range.formatReference());
        final class RefUpdater extends AbstractFunction1 implements Serializable {
            @Override
            public Object apply(Object input) {
                ((Element) input).setAttribute("ref", TableTemplate.this.range.formatReference());
                return BoxedUnit.UNIT;
            }
        }
        Stream2.forEach(NodeLists.asSeq(XmlNodes.childrenNamed(DomUtil.asNode(this.tableElement), "autoFilter")), new RefUpdater());
    }

    /**
     * Matches relationships by comparing the text after the last '/' in each Target attribute with
     * the table part's file name. For example, a Target of "../tables/table2.xml" matches the part
     * path "xl/tables/table2.xml". The first matching element is kept. Throws
     * IllegalArgumentException when the sheet has no relationships part or when no entry matches.
     */
    final Element findRelationshipTarget(Workbook workbook) {
        final String fullName = this.workbookPart.path;
        final String fileName = fullName.substring(fullName.lastIndexOf(47) + 1);
        final Option relationships = workbook.findRelationships(this.sheetPart.path);
        if (!relationships.isEmpty()) {
            final Node body = ((DocumentSource) relationships.get()).document().getDocumentElement();
            Element target = null;
            for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!ElementOps.isNull(target)) break;
                if (child instanceof Element) {
                    Element rel = (Element) child;
                    String filePart = rel.getAttribute("Target");
                    filePart = filePart.substring(filePart.lastIndexOf(47) + 1);
                    if (filePart.equals(fileName)) {
                        target = rel;
                    }
                }
            }
            if (target == null) throw new IllegalArgumentException("Can't find target " + fileName);
            else return target;
        }
        throw new IllegalArgumentException("Can't find table rel");
    }

    public final String getRelationshipId(Workbook workbook) {
        return this.findRelationshipTarget(workbook).getAttribute("Id");
    }

    /**
     * DOM getAttribute gives an empty string for a missing attribute. So an absent headerRowCount
     * counts as having a header row, and an absent tableType as not being a query table.
     */
    public TableTemplate(final DocumentSource workbookPart, final DocumentSource sheetPart) {
        this.workbookPart = workbookPart;
        this.sheetPart = sheetPart;
        this.tableElement = workbookPart.rootElement();
        final String tableType = this.tableElement.getAttribute("tableType");
        this.queryTable = tableType != null && tableType.equals("queryTable");
        final HashMap<String, Element> columns = new HashMap<>();
        final Element columns_ = XmlNodes.firstChildNamed(DomUtil.asNode(this.tableElement), "tableColumns");
        if (ElementOps.isDefined(columns_)) {
            // only columns whose names hold template tags are tracked
            final class ColumnCollector extends AbstractFunction1 implements Serializable {
                @Override
                public Object apply(Object input) {
                    final Element element = (Element) input;
                    final String name = element.getAttribute("name");
                    if (!name.contains("[[") && !name.contains("{{") && !name.contains("<<")) return BoxedUnit.UNIT;
                    return columns.put(name, element);
                }
            }
            Stream2.forEach(NodeLists.asSeq(XmlNodes.childElements(DomUtil.asNode(ElementOps.get(columns_)))), new ColumnCollector());
        }
        this.placeholders = columns;
        // The range is parsed from the table's ref attribute relative to the sheet part;
        // resizeColumns later mutates this same object.
        this.range = ParentMatcher.MODULE$.parse(sheetPart, this.tableElement.getAttribute("ref"));
        this.name = this.tableElement.getAttribute("name");
        final String headerRowCount = this.tableElement.getAttribute("headerRowCount");
        this.hasHeaderRow = headerRowCount == null || !headerRowCount.equals("0");
    }

    /**
     * Immutable record of a created table: the name read from the template, the display name
     * assigned to the copy, and the new part. Equality and hashing use all three fields.
     */
    public static final class TableInfo implements Product, Serializable {
        final String name;
        final String displayName;
        final DocumentSource part;

        @Override
        public final String productPrefix() {
            return "TableInfo";
        }

        @Override
        public final int productArity() {
            return 3;
        }

        @Override
        public final Object productElement(int index) {
            switch (index) {
                case 0:
                    return this.name;
                case 1:
                    return this.displayName;
                case 2:
                    return this.part;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(index).toString());
            }
        }

        @Override
        public final Iterator<Object> productIterator() {
            return ScalaRunTime.typedProductIterator(this);
        }

        @Override
        public final boolean canEqual(Object other) {
            return other instanceof TableInfo;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            // Identity returns true at once; otherwise the fields are compared pairwise, with null
            // equal to null and part compared by its own equals.
            if (this != other) {
                if (other instanceof TableInfo) {
                    TableInfo that = (TableInfo) other;
                    boolean same;
                    if (this.name == null ? that.name == null : this.name.equals(that.name)) {
                        if (this.displayName == null ? that.displayName == null : this.displayName.equals(that.displayName)) {
                            same = this.part == null ? that.part == null : this.part.equals(that.part);
                        } else {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                    if (same) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public TableInfo(String name, String displayName, DocumentSource part) {
            this.name = name;
            this.displayName = displayName;
            this.part = part;
        }
    }
}
