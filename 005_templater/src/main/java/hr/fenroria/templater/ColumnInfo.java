/*
 * Holds one table column bound to a worksheet range. The first constructor reads the column's
 * name, hidden flag and range text from a defined-name element; the second takes those values
 * ready-made. The range object is kept and mutated in place by addItem and addRange, and both also
 * raise dirty so later code can tell the column changed.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * Represents a table column field with the underlying worksheet column
 */
final class ColumnInfo {

    /** The defined name element describing the column, if any */
    final Element element;
    
    /** The underlying worksheet column */
    final CellInfo column;
    
    /** The name of the table column */
    final String name;
    
    /** The worksheet part */
    final DocumentSource part;
    
    /** Whether the underlying column is hidden */
    final boolean hidden;
    
    /** Names associated with the column */
    final HashSet<String> names;

    /** Whether this column has been changed */
    boolean dirty;
    
    
    /**
     * Raises dirty, then shifts the column's range by row through moveRows. Nothing shown here
     * clears the flag once it is set.
     */
    public final void addItem(int row) {
        dirty = true;
        column.moveRows(row);
    }
    
    /**
     * Works like addItem but grows the range from start by count, setting dirty before the range
     * changes.
     */
    public final void addRange(int start, int count) {
        dirty = true;
        column.grow(start, count);
    }

    public ColumnInfo(Element element, DocumentSource part, HashSet<String> names) {

        final Element definedName = ElementUtil.identity(element);

        final String text = element.getTextContent();
        
        // The element's text content is parsed as a sheet range reference against the given part,
        // through the shared CellInfoCache.
        final CellInfo column = CellInfoCache.instance.parseSheetRange(part, text);
        final String name = element.getAttribute("name");

        final String hiddenValue = element.getAttribute("hidden");
        
        this.element = definedName;
        this.column = column;
        this.name = name;
        this.part = part;
        // Only the exact value "1" marks the column hidden; any other value leaves it visible.
        this.hidden = (hiddenValue != null) && hiddenValue.equals("1");
        this.names = names;
        this.dirty = false;

    }

    public ColumnInfo(Element element, CellInfo column, String name, DocumentSource part, boolean hidden, HashSet<String> names) {
        this.element = element;
        this.column = column;
        this.name = name;
        this.part = part;
        this.hidden = hidden;
        this.names = names;
        this.dirty = false;
    }
    
}
