/*
 * Wraps one spreadsheet table definition and keeps its XML in step as the table is filled. The
 * constructor reads the name, ref range, table type and header-row flag from the source part's
 * tree. readColumns then finds column headers that hold placeholder tags and the calculated column
 * formulas that depend on them. renameColumn rewrites those headers and carries the escaped name
 * into owned and linked formulas. shiftRows and insertColumns grow the range and rewrite the ref
 * through updateRef. The shared scratchBuilder is reset by every helper that uses it, so each
 * result is taken out with toString before the next call.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;

/// Describes a table inside spreadsheet
final class SpreadsheetTable {
    /// Name of the table part
    public final String partName;
    /// A temporary buffer for building strings
    final StringBuilder scratchBuilder;
    /// Source table part
    public final DocumentEntry sourcePart;
    /// Part the table range and formulas are resolved against
    public final DocumentEntry tablePart;

    /// Source table element
    public final XmlElement tableElement;
    /// `true` if table is connected to query table
    public final boolean queryTable;
    /// Range covered by the table
    public final CellRange tableRange;
    /// The table name
    public final String displayName;
    /// Indicates that this table has header row
    public final boolean hasHeaderRow;
    /// Column header elements if present as placeholders
    private final ArrayList<XmlElement> headerCells;
    /// Column names that contain placeholders
    private final ArrayList<String> headerNames;
    /// Escaped column names used in formulas if present as placeholders
    private final ArrayList<String> escapedHeaders;

    /// Maps column header element to a formula. Used for calculated column formulas
    private final HashMap<XmlElement, Formula> columnFormulas;
    /// Formulas that reference columns in this table
    final ArrayList<Formula> linkedColumns;
    /// `True` if source table name is used in any of calculated column formulas
    boolean usesDisplayName = false;
    /// Indicates a dirty condition and requires an update
    boolean dirty = false;
    /// Indicates that table headers have been renamed
    boolean renamed = false;

    /**
     * Unqualified attribute keys read from the table root element, next to the shared keys in
     * SpreadsheetTags.
     */
    private static final InternedKey displayNameAttr = InternedKey.of("displayName");
    private static final InternedKey tableTypeAttr = InternedKey.of("tableType");
    private static final InternedKey headerRowCountAttr = InternedKey.of("headerRowCount");

    /// Returns `true` if there are placeholder headers and column formulas
    public final boolean isReady() {
        // Both lists must be non-empty, so a table with placeholder headers but no dependent
        // formulas is not ready.
        return this.headerCells.size() > 0 && this.columnFormulas.size() > 0;
    }

    /// Comparator that sorts tables by their starting row
    public static final Comparator<SpreadsheetTable> indexComparator = (t1, t2) -> t1.tableRange.startRow - t2.tableRange.startRow;

    /**
     * The three header lists start empty and are filled by readColumns and insertColumns. A table
     * element with neither a name nor a displayName attribute aborts construction with a
     * RuntimeException.
     */
    public SpreadsheetTable(DocumentEntry sourcePart, DocumentEntry tablePart, String partName, StringBuilder scratchBuilder) {
        this.headerCells = new ArrayList<>(0);
        this.headerNames = new ArrayList<>(0);
        this.escapedHeaders = new ArrayList<>(0);
        this.linkedColumns = new ArrayList<>(0);
        this.columnFormulas = new HashMap<>(0);
        this.sourcePart = sourcePart;
        this.tablePart = tablePart;
        this.partName = partName;
        this.scratchBuilder = scratchBuilder;

        this.tableElement = sourcePart.getTree();
        XmlElement.XmlAttribute nameAttr;
        // The name attribute is preferred. When only displayName exists, its value is copied into
        // name, so the element carries name from here on.
        if ((nameAttr = this.tableElement.getAttribute(SpreadsheetTags.name)) == null) {
            if ((nameAttr = this.tableElement.getAttribute(displayNameAttr)) == null) {
                throw new RuntimeException("Unable to find name or displayName attribute of table: " + sourcePart.path);
            }

            this.tableElement.setAttribute(SpreadsheetTags.name, nameAttr.getValue2());
        }

        this.displayName = nameAttr.getValue2();
        // The range is parsed against tablePart, the part that formulas are resolved against,
        // rather than against sourcePart.
        this.tableRange = CellRange.parseRange(tablePart, this.tableElement.getAttributeValue(SpreadsheetTags.ref));
        this.queryTable = "queryTable".equals(this.tableElement.getAttributeValue(tableTypeAttr));
        // Only a headerRowCount of exactly "0" turns the header flag off; any other value, such as
        // "1", leaves it true.
        this.hasHeaderRow = !"0".equals(this.tableElement.getAttributeValue(headerRowCountAttr));
    }

    /// Reads all columns of this table by locating calculatedColumnFormula elements
    public final void readColumns(WorkbookReader reader) {
        // A table without a tableColumns child is left untouched, and so are the lists filled by
        // any earlier call.
        XmlElement columns;
        if ((columns = this.tableElement.getChild(SpreadsheetTags.tableColumns)) == null) {
            return;
        }

        // Table is being translated again. Clear previously
        // used data so our indices match xml structure
        this.headerCells.clear();
        // Only the three index-aligned header lists are cleared. columnFormulas keeps its entries,
        // and a formula read again for the same column element replaces the old one on put.
        this.headerNames.clear();
        this.escapedHeaders.clear();
        for (var column : columns.getChildrenNamed(SpreadsheetTags.tableColumn)) {
            var columnElement = column;
            final String name;
            // A column with an empty name is skipped entirely: it is not registered as a header,
            // and its formula is not read.
            if (!(name = columnElement.getAttributeValue(SpreadsheetTags.name)).isEmpty()) {
                // Check if column is a placeholder
                if (ParsedTag.hasTagOpener(name)) {
                    this.headerCells.add(columnElement);
                    this.headerNames.add(name);
                    // The same index in headerCells, headerNames and escapedHeaders always
                    // describes one column; renameColumn depends on this alignment.
                    this.escapedHeaders.add(escapeName(name));
                }

                XmlElement formulaElement;
                if ((formulaElement = column.getChild(SpreadsheetTags.calculatedColumnFormula)) != null) {
                    var calc = new Formula(formulaElement, formulaElement.text, null,
                            reader.partResolver, s1 -> reader.getSheetTitle(s1), this.tablePart, reader.sheetIndex, this.scratchBuilder);

                    boolean usesName;
                    // Once set, usesDisplayName stays true, and the token scan runs only while it
                    // is false. The scan looks for a placeholder token whose key equals this
                    // table's own displayName.
                    if (!this.usesDisplayName) {
                        var displayName = this.displayName;
                        boolean found = false;
                        for (int i = 0; i < calc.tokens.size(); i++) {
                            var token = calc.tokens.get(i);
                            if (token.isPlaceholder && token.key.equals(displayName)) {
                                found = true;
                                break;
                            }
                        }
                        usesName = found;
                    } else {
                        usesName = true;
                    }
                    this.usesDisplayName = usesName;

                    // A formula is kept if it has references, or if its text contains an escaped
                    // placeholder header. escapedHeaders grows during this loop, so only headers
                    // of this column and the columns before it are tested.
                    if (calc.hasReferences || (this.escapedHeaders.size() > 0 &&
                            XmlUtils.anyMatch(this.escapedHeaders, s1 -> calc.formula.contains(s1)))) {
                        // Register formula
                        this.columnFormulas.put(columnElement, calc);
                    }
                }
            }
        }
    }

    /// Registers a linked column with this table
    public final boolean registerColumn(Formula calc) {
        // Links a formula that mentions any escaped placeholder header of this table and gives it
        // the table's displayName as its variableName. It returns false and changes nothing when
        // no header matches.
        if (XmlUtils.anyMatch(this.escapedHeaders, s -> calc.formula.contains(s))) {
            calc.variableName = this.displayName;
            this.linkedColumns.add(calc);
            return true;
        }

        return false;
    }

    /// Escapes column name
    private String escapeName(String name) {
        // Wraps the name in brackets and puts an apostrophe before each '[', ']' or '\''. For
        // example, Q[1] becomes [Q'[1']]. It resets the shared scratchBuilder.
        StringBuilder builder;
        (builder = this.scratchBuilder).setLength(0);

        builder.append('[');
        for (int i = 0; i < name.length(); i++) {
            char ch;
            if ((ch = name.charAt(i)) == '[' || ch == ']' || ch == '\'') {
                builder.append('\'');
            }

            builder.append(ch);
        }

        builder.append(']');

        return builder.toString();
    }

    /// Returns true if this table contains a column that matches given string
    public final boolean containsHeader(String search) {
        // Matches by substring, and only against placeholder headers, not against every column
        // name.
        if (this.headerCells.isEmpty()) {
            return false;
        }

        for (var name : this.headerNames) {
            if (name.contains(search)) {
                return true;
            }
        }

        return false;
    }

    /// Renames given column to new name
    public final void renameColumn(String search, String replacement) {
        int index;
        // Uses the first placeholder header whose name contains search. When no header matches,
        // nothing changes and no flag is set.
        if ((index = XmlUtils.indexOfMatch(this.headerNames, search1 -> search1.contains(search))) == -1) {
            return;
        }

        var headerCell = this.headerCells.get(index);
        var oldName = headerCell.getAttributeValue(SpreadsheetTags.name);
        // True when search is the whole old name, not just a part of it.
        var isPrefixedReplacement = search.equals(oldName);

        String newName;
        // Only the first occurrence is replaced. If the result is empty, for example when old name
        // X is replaced by an empty string, an exception is thrown before anything is modified.
        if ((newName = XmlUtils.replaceFirst(oldName, search, replacement, this.scratchBuilder)).isEmpty()) {
            // Column name can't be empty
            throw new IllegalArgumentException("Column name can't be empty. Trying to remove value from table header " + oldName);
        }

        // Replace old string with a new one
        headerCell.setAttribute(SpreadsheetTags.name, newName);
        this.headerNames.set(index, newName);

        // Escaped names and formulas are updated only when this table owns calculated formulas.
        if (this.columnFormulas.size() > 0) {
            // Formula references are escaped,
            // so the search and replacement are escaped too
            String oldEscaped = this.escapedHeaders.get(index);
            var search2 = escapeName(search);
            var replacement2 = escapeName(replacement);

            // A whole-name match keeps the brackets, so [AB] is swapped for [C] as a whole
            // reference. A partial match uses only the inner text: renaming A to C in AB turns
            // [AB] into [CB].
            if (!isPrefixedReplacement) {
                // Partial replacement: drop the surrounding brackets
                search2 = search2.substring(1, search2.length() - 1);
                replacement2 = replacement2.substring(1, replacement2.length() - 1);
            }

            // Replace in escaped column name
            String newEscaped = XmlUtils.replaceFirst(oldEscaped, search2, replacement2, this.scratchBuilder);
            this.escapedHeaders.set(index, newEscaped);

            // Update owned columns
            for (var calc : this.columnFormulas.values()) {
                var formula = calc;

                // A formula is touched if it was already modified or still contains the old
                // escaped name. Owned formulas are committed only when a token was actually
                // replaced; linked formulas are not committed here.
                if (formula.modified || formula.formula.contains(oldEscaped)) {
                    if (formula.replaceToken(oldEscaped, newEscaped, this.scratchBuilder)) {
                        formula.commit(false);
                    }
                }
            }

            for (var calc : this.linkedColumns) {
                var formula = calc;
                if (formula.modified || formula.formula.contains(oldEscaped)) {
                    formula.replaceToken(oldEscaped, newEscaped, this.scratchBuilder);
                }
            }
        }

        // A header without a tag opener is dropped from all three lists together, so the lists
        // stay aligned and later renames cannot match it.
        if (!ParsedTag.hasTagOpener(newName)) {
            // Column no longer contains any placeholders
            // and should be removed
            this.headerCells.remove(index);
            this.headerNames.remove(index);
            this.escapedHeaders.remove(index);
        }

        this.dirty = true;
        this.renamed = true;
    }

    /// Finds the relationship element of the table part that targets the source part
    final XmlElement findRelatedElement(OpcPackage pkg) {
        // Looks up the relationships of tablePart and returns the entry whose Target file name
        // equals sourcePart.name. It throws if the rels part or the matching entry is
        // missing.
        var targetName = this.sourcePart.name;
        DocumentEntry relsPart;
        if ((relsPart = pkg.getRelsPart(this.tablePart.path)) == null) {
            throw new IllegalArgumentException("Can't find table relationship " + this.displayName);
        }
        var rels = relsPart.getTree();
        XmlElement target;
        if ((target = rels.findChild(element -> targetName.equals(
                Utils.getFileName(element.getAttributeValue(OpcPackage.targetAttribute))))) == null) {
            throw new IllegalArgumentException("Can't find target " + targetName);
        }

        return target;
    }

    /// Updates internal table ref string
    final void updateRef() {
        // Marks the table dirty and writes the range to ref on the table and on every autoFilter
        // child, so the filter always covers exactly the table.
        this.dirty = true;
        StringBuilder builder;
        (builder = this.scratchBuilder).setLength(0);

        this.tableRange.appendTo(builder);

        var ref = builder.toString();
        this.tableElement.setAttribute(SpreadsheetTags.ref, ref);

        // Copy reference to child auto filter
        for (var autoFilter : this.tableElement.getChildrenNamed(SpreadsheetTags.autoFilter)) {
            autoFilter.setAttribute(SpreadsheetTags.ref, ref);
        }
    }

    /// Grows the table range by given number of rows and updates table ref
    public final void shiftRows(int diff) {
        // Zero or negative differences are ignored. Otherwise only rows are added, bounded by
        // growBounded.
        if (diff <= 0) {
            return;
        }

        this.tableRange.growBounded(diff, 0);
        this.updateRef();
    }

    /// Updates table ref and appends new table column
    public final boolean insertColumns(int index, int count, String[] names, WorkbookReader reader) {
        // Update table reference
        this.tableRange.grow(0, count);
        // The range grows and ref is rewritten before tableColumns is checked, so even a false
        // result leaves the ref widened by count columns.
        this.updateRef();

        XmlElement columns;
        if ((columns = this.tableElement.getChild(SpreadsheetTags.tableColumns)) == null) {
            return false;
        }

        this.dirty = true;
        ArrayList<XmlElement> columnChildren;
        // index is zero-based among all children of tableColumns. Each copy is inserted after the
        // previous copy, so the count copies follow the origin in order.
        var previous = (columnChildren = columns.getChildren()).get(index);
        // When the origin column has no registered formula, the copies get no header or formula
        // registration.
        var originFormula = this.columnFormulas.get(previous);

        // Add n duplicate columns
        for (int i = 0; i < count; i++) {
            var column = new XmlElement(previous);
            previous.insertAfter(column);
            previous = column;

            final String name;
            if (originFormula != null && !(name = column.getAttributeValue(SpreadsheetTags.name)).isEmpty()) {
                if (ParsedTag.hasTagOpener(name)) {
                    this.headerCells.add(column);
                    this.headerNames.add(name);
                    this.escapedHeaders.add(escapeName(name));
                }

                XmlElement element;
                if ((element = column.getChild(SpreadsheetTags.calculatedColumnFormula)) != null) {
                    // Each copy's formula text is rendered for an offset of i + 1 from the origin
                    // column.
                    element.text = originFormula.renderForCell(this.tableRange, i + 1);

                    var calc = new Formula(element, element.text, null,
                            reader.partResolver, s2 -> reader.getSheetTitle(s2), this.tablePart, reader.sheetIndex, this.scratchBuilder);

                    this.columnFormulas.put(column, calc);
                }
            }
        }

        // Update ids of all columns
        for (int i = 0; i < columnChildren.size(); i++) {
            var column = columnChildren.get(i);
            column.setAttribute(XmlUtils.idAttribute, Integer.toString(i + 1));

            var oldName = column.getAttributeValue(SpreadsheetTags.name);
            // An explicit name wins, then a non-empty existing name, then a generated one. For
            // example, with 5 columns after growing, count 2 and i = 0, the generated name is
            // Column4.
            var newName = names[i] != null ? names[i] : (oldName.length() > 0 ? oldName : "Column" + (i + 1 + this.tableRange.columnCount() - count));

            if (!oldName.equals(newName)) {
                column.setAttribute(SpreadsheetTags.name, newName);
            }

            // Register new instance, replacing the entry the column may already have
            if (i > index && names[i] != null) {
                int at;
                if ((at = this.headerCells.indexOf(column)) != -1) {
                    this.headerCells.remove(at);
                    this.headerNames.remove(at);
                    this.escapedHeaders.remove(at);
                }
                if (ParsedTag.hasTagOpener(newName)) {
                    this.headerCells.add(column);
                    this.headerNames.add(newName);
                    this.escapedHeaders.add(escapeName(newName));
                }
            }
        }

        // Update count
        columns.setAttribute(SpreadsheetTags.count, Integer.toString(this.tableRange.columnCount()));

        return true;
    }

    /**
     * Collects totalsRowFormula elements first, then calculatedColumnFormula elements, from the
     * sheet tree. Each is resolved against target with tableRegistry, rendered with the sheet,
     * table and pivot name maps, and the result is inserted after the element.
     */
    public static void rewriteFormulas(DocumentEntry sheet, DocumentEntry target, HashMap<String, String> sheets,
                                       HashMap<String, String> tables, HashMap<String, String> pivots,
                                       Function<String, DocumentEntry> partResolver,
                                       Function<String, String> sheetTitleResolver,
                                       TableNameRegistry tableRegistry, StringBuilder scratchBuilder) {
        var tree = sheet.getTree();
        var formulas = new ArrayList<XmlElement>();

        // Collect totals row formulas
        tree.collectDescendantsNamed(SpreadsheetTags.totalsRowFormula, formulas);

        // Collect calculated column formulas
        tree.collectDescendantsNamed(SpreadsheetTags.calculatedColumnFormula, formulas);

        // Apply the rewritten formula to each collected element
        for (var formula : formulas) {
            formula.setText(new Formula(formula, formula.text, null,
                    partResolver, sheetTitleResolver, target, tableRegistry, scratchBuilder).renderWithSheetNames(sheets, tables, pivots));
        }
    }

    /**
     * Adds a copy of tablePart under xl/tables with the table content type and links it from
     * sourcePart with a root-relative path. The table is registered in the registry, and the
     * registry's index and name become the copy's id, name and displayName.
     */
    public static CreatedTable createTable(OpcPackage pkg, DocumentEntry sourcePart, DocumentEntry tablePart,
                                           TableNameRegistry tableNameRegistry, String id) {
        var source = pkg.copyPart("xl/tables", "table",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml", tablePart);
        pkg.addRelationship(sourcePart.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/table",
                '/' + source.path, id);

        var table = tableNameRegistry.addTable(sourcePart);
        var tree = source.getTree();

        XmlElement.XmlAttribute nameAttr;
        // The old name is read before it is overwritten below: name if present, else displayName.
        var oldName = (nameAttr = tree.getAttribute(SpreadsheetTags.name)) != null ? nameAttr.getValue2() : tree.getAttributeValue(displayNameAttr);
        tree.setAttribute(XmlUtils.idAttribute, Integer.toString(table.index));
        tree.setAttribute(SpreadsheetTags.name, table.name);
        tree.setAttribute(displayNameAttr, table.name);

        return new CreatedTable(oldName, table.name, source);
    }

    /**
     * Returned by createTable. It pairs the table's name before renaming with the name the
     * registry assigned and the newly added part.
     */
    public static final class CreatedTable {
        /// Old name of the table
        public final String name;
        /// New display name of the table
        public final String displayName;
        /// Table part
        public final DocumentEntry part;

        public CreatedTable(String name, String displayName, DocumentEntry part) {
            this.name = name;
            this.displayName = displayName;
            this.part = part;
        }
    }
}
