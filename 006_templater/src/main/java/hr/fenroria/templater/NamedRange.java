/*
 * Holds one defined name, either backed by its XML element or built from a bare range, together
 * with its parsed cell range. Callers shift rows or columns through shiftRow and shiftCell, which
 * change the range in place and mark the object dirty. flush then writes the prefixed absolute
 * range back into the element's text and clears the flag. The StringBuilder is shared scratch
 * space that flush overwrites, so callers must not keep content in it between calls.
 */
package hr.fenroria.templater;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

final class NamedRange {
    final XmlElement element;
    public final CellRange range;
    public final String name;
    public final DocumentEntry part;
    public final HashSet<String> names;
    final StringBuilder buffer;
    public final boolean printArea;
    /**
     * Orders by ascending start row of the range only; the printArea flag plays no part in the
     * comparison.
     */
    public static final Comparator<NamedRange> BY_PRINT_FLAG = (left, right) -> (left.range.startRow - right.range.startRow);
    /**
     * Set by every shift and cleared by flush, so repeated flushes without edits leave the element
     * untouched.
     */
    boolean dirty = false;
    private NamedRange(XmlElement element, CellRange range, String name, DocumentEntry worksheet, boolean printArea, HashSet<String> names, StringBuilder buffer) {
        this.element = element;
        this.range = range;
        this.name = name;
        this.part = worksheet;
        this.printArea = printArea;
        this.names = names;
        this.buffer = buffer;
        // A negative row count is rejected, so every constructed instance has a usable range.
        if (range.rowCount() < 0) {
            throw new IllegalArgumentException("Invalid named range: " + name);
        }
    }
    /**
     * With no element, flush never writes anything; the sheet comes from the range itself,
     * printArea is false and the names set starts empty.
     */
    public static NamedRange forRange(CellRange range, String name, StringBuilder buffer) {
        return new NamedRange(null, range, name, range.sheet, false, new HashSet<>(), buffer);
    }
    /**
     * printArea is true when the hidden attribute is true or when the name starts with
     * "_xlnm.print_" ignoring case, so "_xlnm.Print_Area" qualifies.
     */
    public NamedRange(XmlElement element, DocumentEntry worksheet, HashSet<String> names, StringBuilder buffer) {
        this(element,
                CellRange.parseSheetQualified(worksheet, element.text),
                element.getAttributeValue(SpreadsheetTags.name),
                worksheet,
                XmlUtils.isTrueValue(element.getAttributeValue(SpreadsheetTags.hidden))
                        || element.getAttributeValue(SpreadsheetTags.name).toLowerCase(Locale.ROOT).startsWith("_xlnm.print_"),
                names,
                buffer);
    }
    public final void shiftRow(int instertionIndex) {
        dirty = true;
        range.expandRows(instertionIndex);
    }
    public final void shiftCell(int startColumn, int numCopies) {
        dirty = true;
        range.grow(startColumn, numCopies);
    }
    public final void flush(String prefix) {
        // Only elements backed by XML get the changed range written back as prefixed absolute text
        if (dirty && element != null) {
            StringBuilder buffer;
            (buffer = this.buffer).setLength(0);
            buffer.append(prefix);
            range.appendAbsolute(buffer);
            element.setText(buffer.toString());
        }
        // Cleared even when there is no element, so a bare range simply drops its pending change.
        dirty = false;
    }
    /**
     * Returns null when there is no '!'; "Data!A1" gives "Data", and "'O''Brien'!A1" loses its
     * outer quotes and doubled quotes to give "O'Brien". lastIndexOf keeps any earlier '!' inside
     * a quoted name.
     */
    public static String sheetNameOf(String rangeName) {
        int separatorIndex = rangeName.lastIndexOf('!');
        if (separatorIndex == -1) {
            return null;
        }
        String sheetPrefix = rangeName.substring(0, separatorIndex);
        if (rangeName.startsWith("'")) {
            // Quoted sheet name: strip the quotes and unescape doubled quotes
            return sheetPrefix.substring(1, sheetPrefix.length() - 1).replace("''", "'");
        } else {
            return sheetPrefix;
        }
    }
    /**
     * The new element is appended to the parent's parent, not to the parent. Only the name
     * attribute is set, and its text is left for the caller.
     */
    static XmlElement createNamedElement(XmlElement parent, String name) {
        XmlElement element = new XmlElement(parent);
        parent.parent.addChild(element);
        element.setAttribute(SpreadsheetTags.name, name);
        return element;
    }
}
