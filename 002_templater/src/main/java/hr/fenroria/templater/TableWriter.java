/*
 * Wraps one table's XML root element and tracks which of its columns carry placeholder names and
 * which calculated-column formulas matter. The constructor reads the table type, name, header
 * setting and range. loadColumns then fills the parallel name lists and the formula list, and
 * isUsable reports whether both are non-empty. resizeTable grows the range, rewrites the ref
 * attributes and renumbers and renames every column. escapeName and updateAutoFilter reset the
 * shared StringBuilder, so its contents do not survive those calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function1;
import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.ResizableArray;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ScalaRunTime$;

final class TableWriter {
    final TemplateSource sheetPart;
    final TemplateSource workbookPart;
    /**
     * Scratch buffer shared with the CellFormula objects built here.
     */
    public final StringBuilder buffer;

    private final Element tableElement;
    final boolean queryTable;
    /**
     * nameAttrs, names and patterns are parallel lists: entry i of each describes the same
     * placeholder column, and they are always appended together.
     */
    public final ArrayList<Attr> nameAttrs;
    public final ArrayList<String> names;
    public final ArrayList<String> patterns;
    /**
     * Calculated-column formulas kept by loadColumns because they have references or mention a
     * placeholder column.
     */
    final ArrayList<CellFormula> columns;
    final ArrayList<CellFormula> pendingColumns;
    boolean changed;
    boolean refreshed;
    public final CellRef range;
    final String tableName;
    final boolean hasHeaderRow;

    /**
     * A table counts as usable only if at least one column name holds a placeholder and at least
     * one calculated-column formula was kept.
     */
    public final boolean isUsable() {
        return (nameAttrs.size() > 0) && (columns.size() > 0);
    }

    /**
     * Reads each tableColumn child of tableColumns, records placeholder column names and keeps the
     * relevant calculated-column formulas. Columns without a name attribute are skipped entirely,
     * including any formula they hold. If tableColumns is absent, nothing changes.
     */
    public final void loadColumns(final Function1<String, TemplateSource> sheetLookup,
            final Function1<String, String> nameMapper, final Function1<String, Object> flagLookup) {
        final Element tableColumns = DomUtil.firstChildNamed(DocxXmlUtils.asNode(tableElement),
                XmlNames.instance.tableColumnsTag);
        if (NullChecks.isPresent(tableColumns)) {
            final ArrayList<Element> columnElements = DomUtil.childrenNamed(
                    DocxXmlUtils.asNode(NullChecks.same(tableColumns)), XmlNames.instance.tableColumnTag);
            for (final Element column : columnElements) {
                final Attr nameAttr = column.getAttributeNode("name");
                if (nameAttr != null) {
                    final String name = nameAttr.getValue();
                    // column names holding a placeholder tag
                    if (name.contains("[[") ||
                            name.contains("{{") ||
                            name.contains("<<")) {
                        nameAttrs.add(nameAttr);
                        names.add(name);
                        patterns.add(escapeName(name));
                    }
                    final Element columnFormula = DomUtil.firstChildNamed(DocxXmlUtils.asNode(column),
                            XmlNames.instance.calculatedColumnFormulaTag);
                    if (NullChecks.isPresent(columnFormula)) {
                        final CellFormula formula = new CellFormula(NullChecks.same(columnFormula),
                                NullChecks.same(columnFormula).getTextContent(), sheetLookup, nameMapper, workbookPart,
                                flagLookup, buffer);
                        // changed accumulates with OR, so one formula mentioning the table name
                        // keeps it true.
                        changed = changed || formula.containsText(tableName);
                        // patterns grows during the loop, so a formula is matched only against
                        // placeholder columns at or before its own column. A formula in the first
                        // column cannot match a placeholder named in the third.
                        if (formula.hasReferences ||
                                patterns.size() > 0 && ListUtil.exists(TextUtil.identityList(patterns),
                                        new AbstractFunction1<CharSequence, Object>() {
                                    @Override
                                    public final Object apply(final CharSequence placeholder) {
                                        return formula.formulaText.contains(placeholder);
                                    }
                                })) {
                            columns.add(formula);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a bracketed column reference, putting an apostrophe before each '[', ']' or
     * apostrophe. For example, "a[b]" becomes "[a'[b']]" and "{{x}}" becomes "[{{x}}]". The shared
     * buffer is overwritten.
     */
    public final String escapeName(final String name) {
        buffer.setLength(0);
        buffer.append('[');
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            if (ch == '[' || ch == ']' || ch == '\'') {
                buffer.append('\'');
            }
            buffer.append(ch);
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Returns false when no placeholder columns were recorded; otherwise it scans names in order
     * and stops at the first one containing the needle.
     */
    public final boolean hasNameContaining(final String needle) {
        boolean found = false;
        if (!nameAttrs.isEmpty()) {
            int i = 0;
            while (!found && i < names.size()) {
                found = names.get(i).contains(needle);
                i += 1;
            }
        }
        return found;
    }

    public final String getRelationshipId(final OpcPackage pkg) {
        return findRelationship(pkg).getAttribute("Id");
    }

    /**
     * Searches the relationships part belonging to workbookPart for the first element child whose
     * normalized Target equals sheetPart's extension. It throws IllegalArgumentException when that
     * relationships part does not exist or when no child matches.
     */
    final Element findRelationship(final OpcPackage pkg) {
        final String target = sheetPart.extension;
        Element element = null;
        Option<TemplateSource> partOpt = pkg.findRelationshipsPart(workbookPart.name);
        if (!partOpt.isEmpty()) {
            Node relRoot = partOpt.get().getRootElement();
            Node node = relRoot.getFirstChild();
            // The loop ends as soon as element is set, so a later duplicate target is never
            // chosen.
            while (node != null && NullChecks.isAbsent(element)) {
                if (node instanceof Element) {
                    final Element currentElement = (Element) node;
                    final String attribute = currentElement.getAttribute("Target");
                    final String normalized = Base64Util.normalizeTarget(attribute);
                    if (normalized == null ? target == null : normalized.equals(target)) {
                        element = currentElement;
                    }
                }
                node = node.getNextSibling();
            }
        } else {
            throw new IllegalArgumentException("Can't find table rel");
        }
        if (element == null) {
            throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[] {
                    "Can't find target ", "" })).s(Predef$.MODULE$.genericWrapArray(new Object[] { target })));
        } else {
            return element;
        }
    }

    /**
     * Writes the current range text into the table's ref and into the ref of every direct
     * autoFilter child. The text is built once and captured by the closure, because the buffer may
     * be reused afterwards.
     */
    final void updateAutoFilter() {
        refreshed = true;
        buffer.setLength(0);
        range.appendTo(buffer);
        final String ref = buffer.toString();
        tableElement.setAttribute("ref", ref);
        ListUtil.forEach(TextUtil.identityList(DomUtil.childrenNamed(DocxXmlUtils.asNode(tableElement), "autoFilter")),
                new AbstractFunction1<Element, BoxedUnit>(){
            @Override
            public final BoxedUnit apply(final Element autoFilter) {
                autoFilter.setAttribute("ref", ref);
                return BoxedUnit.UNIT;
            }
        });
    }

    /**
     * Grows the range by rowsToAdd rows, with a negative value treated as 0, and by cols columns,
     * then refreshes the refs. These range and ref changes happen even when the method later
     * returns false because tableColumns is missing.
     */
    public final boolean resizeTable(final int rowsToAdd, final int cols, final String[] newNames) {
        range.growBy(rowsToAdd >= 0 ? rowsToAdd : 0, cols);
        updateAutoFilter();
        final Element tableColumns = DomUtil.firstChildNamed(tableElement, XmlNames.instance.tableColumnsTag);
        if (NullChecks.isPresent(tableColumns)) {
            refreshed = true;
            for (int i = 0; i < cols; i++) {
                // append placeholder columns, renamed below
                final Element col = sheetPart.getDocument().createElement(XmlNames.instance.tableColumnTag);
                col.setAttribute("id", "id");
                col.setAttribute("name", "name");
                tableColumns.appendChild(col);
            }
            // The list covers every column, old and new, so newNames must have an entry for each.
            // With 3 existing columns and cols = 2, ids become 1 to 5 and newNames[0] to
            // newNames[4] are read; a shorter array throws ArrayIndexOutOfBoundsException.
            final ArrayList<Element> columns = DomUtil.childElements(tableColumns);
            ((ResizableArray) ListUtil.toArrayBuffer(TextUtil.identityList(columns))
                    .zipWithIndex(ArrayBuffer$.MODULE$.canBuildFrom())).
                    foreach(new AbstractFunction1<Tuple2<Element, Object>, Object>(){
                @Override
                public final Object apply(final Tuple2<Element, Object> colAndIndex) {
                    if (colAndIndex != null) {
                        final Element col = colAndIndex._1();
                        final int i = colAndIndex._2$mcI$sp();
                        col.setAttribute("id", String.valueOf(i + 1));
                        final String name = newNames[i];
                        col.setAttribute("name", name);
                        // Renamed columns that hold a placeholder are appended to the three
                        // parallel lists, in the same way as in loadColumns.
                        if (name.contains("[[") ||
                                name.contains("{{") ||
                                name.contains("<<")) {
                            nameAttrs.add(colAndIndex._1().getAttributeNode("name"));
                            names.add(name);
                            return patterns.add(escapeName(name));
                        } else {
                            return BoxedUnit.UNIT;
                        }
                    } else {
                        // The zipWithIndex pairs are never null here; this branch only mirrors a
                        // Scala pattern match.
                        throw new MatchError(colAndIndex);
                    }
                }
            });
            // The count comes from the grown range's width, not from the number of column
            // elements.
            tableColumns.setAttribute("count", String.valueOf(range.width()));
            return true;
        } else {
            return false;
        }
    }

    public final boolean containsCell(final TemplateSource part, final CellRef.RangeEndpoint cellRef) {
        // The part is compared by identity, so an equal but separate TemplateSource object does
        // not match.
        return workbookPart == part && range.containsCell(cellRef);
    }

    public TableWriter(final TemplateSource sheetPart, final TemplateSource workbookPart, final StringBuilder buffer) {
        this.sheetPart = sheetPart;
        this.workbookPart = workbookPart;
        this.buffer = buffer;

        this.tableElement = sheetPart.getRootElement();
        final String tableType = tableElement.getAttribute("tableType");
        // DOM getAttribute returns an empty string for a missing attribute, so a table without
        // tableType is not a query table.
        this.queryTable = tableType != null && tableType.equals("queryTable");
        this.nameAttrs = new ArrayList<Attr>(0);
        this.names = new ArrayList<String>(0);
        this.patterns = new ArrayList<String>(0);
        this.columns = new ArrayList<CellFormula>(0);
        this.pendingColumns = new ArrayList<CellFormula>(0);
        this.changed = false; // at least one formula references the table name
        this.refreshed = false; // set once the table range is rewritten
        this.range = CellRef.parseRange(workbookPart, tableElement.getAttribute("ref"));
        this.tableName = tableElement.getAttribute("name");
        final String headerCount = tableElement.getAttribute("headerRowCount");
        // A header row is assumed unless headerRowCount is exactly "0"; a missing attribute counts
        // as having a header.
        this.hasHeaderRow = headerCount == null || !headerCount.equals("0");
    }

    /**
     * Scala-style product record for a copied table, holding the old name, the new display name
     * and the new part. Equality compares all three fields with null-safe equals.
     */
    public static final class TableInfo implements Product, Serializable {
        final String name;
        final String displayName;
        final TemplateSource part;

        public TableInfo(final String name, final String displayName, final TemplateSource part) {
            this.name = name;
            this.displayName = displayName;
            this.part = part;
            Product$class.$init$(this);
        }

        public final String productPrefix() {
            return "TableInfo";
        }

        public final int productArity() {
            return 3;
        }

        /**
         * Index order matches the constructor arguments: 0 is name, 1 is displayName, 2 is part.
         * Any other index throws IndexOutOfBoundsException.
         */
        public final Object productElement(final int index) {
            switch (index) {
                case 0:
                    return name;
                case 1:
                    return displayName;
                case 2:
                    return part;
                default:
                    throw new IndexOutOfBoundsException(String.valueOf(index));
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(final Object other) {
            return other instanceof TableInfo;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof TableInfo) {
                final TableInfo that = (TableInfo) other;
                return (name == null ? that.name == null : name.equals(that.name))
                        && (displayName == null ? that.displayName == null : displayName.equals(that.displayName))
                        && (part == null ? that.part == null : part.equals(that.part));
            }
            return false;
        }
    }
}
