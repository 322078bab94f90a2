/*
 * Holds one named range read from a workbook element: its parsed cell range, its name, its owning
 * sheet and a locked flag, plus a set and a builder passed in from outside. Both shift methods
 * change the range in place and set dirty, so callers can tell which records need writing back.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

final class ColumnInfo {
    final Element element;
    final CellRange range;
    final String name;
    final TemplateSource sheet;
    final boolean locked;
    final HashSet<String> seen;
    final StringBuilder builder;

    boolean dirty;

    public ColumnInfo(Element element, CellRange range, String name, TemplateSource sheet, boolean locked, HashSet<String> seen, StringBuilder builder) {
        this.element = element;
        this.range = range;
        this.name = name;
        this.sheet = sheet;
        this.locked = locked;
        this.seen = seen;
        this.builder = builder;
        // The range is parsed before this check, so a negative height rejects the whole record and
        // the message names the range.
        if (range.height() < 0) {
            throw new IllegalArgumentException("Invalid named range: " + name);
        }
        dirty = false;
    }

    /**
     * The range comes from the element's text after '!', the name from its "name" attribute, and
     * locked is true only when the hidden attribute is exactly "1".
     */
    public ColumnInfo(Element element, TemplateSource sheet, HashSet<String> seen, StringBuilder builder) {
        this(ElementUtil.identity(element), CellRange.parseAfterBang(sheet, element.getTextContent()), element.getAttribute("name"), sheet, "1".equals(element.getAttribute(XmlTags.instance.hiddenAttr)), seen, builder);
    }

    /**
     * Moves the whole range by delta rows, keeping its size, and marks the record for write-back.
     */
    public final void shift(int delta) {
        dirty = true;
        range.moveRows(delta);
    }

    /**
     * Grows the range by the given columns and rows instead of moving it, and marks the record for
     * write-back.
     */
    public final void shift(int cols, int rows) {
        dirty = true;
        range.growBy(cols, rows);
    }
}
