/*
 * Keeps one spreadsheet data-validation element's sqref range and its formula1/formula2 children
 * in step while the sheet is expanded. create wraps an existing element and builds a Formula for
 * each formula child present. forRange appends a shifted copy of the element and returns a writer
 * for that copy. onInsert moves the range with its top-left cell; onDelete moves or widens the
 * range for inserted columns, and save writes the final range into sqref. The formulas move
 * through the sheet's formula list. One StringBuilder is shared by a writer and all its copies.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

final class DataValidationWriter {
    /**
     * Formula children are matched in the spreadsheetml namespace, while the prompt and error
     * attribute keys below carry no namespace.
     */
    private static final InternedKey formula1Name = InternedKey.of("formula1", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey formula2Name = InternedKey.of("formula2", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    private static final InternedKey promptName = InternedKey.of("prompt");
    private static final InternedKey promptTitleName = InternedKey.of("promptTitle");
    private static final InternedKey errorName = InternedKey.of("error");
    private static final InternedKey errorTitleName = InternedKey.of("errorTitle");

    public final XmlElement element;
    public final boolean hasMessage;

    /**
     * The range rendered into sqref; onInsert and onDelete call its adjusting methods without
     * assigning a new range.
     */
    private CellRange cursor;
    /**
     * Scratch space shared with copies made by forRange, so its contents are only meaningful right
     * after a render.
     */
    private final StringBuilder buffer;

    private final Formula formula1Writer;
    private final Formula formula2Writer;

    public final XmlElement.XmlAttribute promptAttr;
    public final XmlElement.XmlAttribute promptTitleAttr;
    public final XmlElement.XmlAttribute errorAttr;
    public final XmlElement.XmlAttribute errorTitleAttr;

    private DataValidationWriter(XmlElement element,
                                 CellRange cursor,
                                 StringBuilder buffer,
                                 Formula formula1Writer,
                                 Formula formula2Writer) {
        this.element = element;
        this.cursor = cursor;
        this.buffer = buffer;
        this.formula1Writer = formula1Writer;
        this.formula2Writer = formula2Writer;

        var f1Element = element.getChild(formula1Name);
        var f2Element = element.getChild(formula2Name);

        promptAttr = element.getAttribute(promptName);
        promptTitleAttr = element.getAttribute(promptTitleName);
        errorAttr = element.getAttribute(errorName);
        errorTitleAttr = element.getAttribute(errorTitleName);
        // True when at least one prompt or error attribute contains a tag opener; attributes that
        // are absent count as having no text.
        hasMessage = hasText(promptAttr)
                || hasText(promptTitleAttr)
                || hasText(errorAttr)
                || hasText(errorTitleAttr);
    }

    private static boolean hasText(XmlElement.XmlAttribute attr) {
        return attr != null && ParsedTag.hasTagOpener(attr.value);
    }

    /**
     * Both formulas share the cell, the range's sheet and the buffer. Only formulas that have
     * references are added to the sink, so a formula without references is held by the writer but
     * not tracked by the caller.
     */
    public static DataValidationWriter create(SheetWriter.Cell cell,
                                              XmlElement dataValidation,
                                              CellRange range,
                                              StringBuilder buffer,
                                              WorkbookReader workbook,
                                              ArrayList<Formula> sink) {
        var f1Element = dataValidation.getChild(formula1Name);
        var f2Element = dataValidation.getChild(formula2Name);
        var f1 = f1Element != null
                ? new Formula(f1Element,
                f1Element.text,
                cell,
                workbook.partResolver,
                s -> workbook.getSheetTitle(s),
                range.sheet,
                workbook.sheetIndex,
                buffer)
                : null;
        var f2 = f2Element != null
                ? new Formula(f2Element,
                f2Element.text,
                cell,
                workbook.partResolver,
                s -> workbook.getSheetTitle(s),
                range.sheet,
                workbook.sheetIndex,
                buffer)
                : null;

        if (f1 != null && f1.hasReferences) sink.add(f1);
        if (f2 != null && f2.hasReferences) sink.add(f2);

        return new DataValidationWriter(dataValidation,
                range,
                buffer,
                f1,
                f2);
    }

    public final void save() {
        var buffer = this.buffer;
        // Cleared first because the buffer may still hold a range or formula text written through
        // another writer.
        buffer.setLength(0);
        cursor.render(buffer);
        element.setAttribute(SpreadsheetTags.sqref, buffer.toString());

        // Once the range is written, both formulas are committed with false, so they must not be
        // updated after save.
        disableWriters();
    }

    private void disableWriters() {
        if (formula1Writer != null) formula1Writer.commit(false);
        if (formula2Writer != null) formula2Writer.commit(false);
    }

    /**
     * A missing formula, or one without references, is returned as is, so the copy shares that
     * Formula object. Otherwise it is relocated against the copied element's child, its text is
     * written back, and the new Formula goes to the sink.
     */
    private static Formula writeSubformula(Formula formula,
                                           SheetWriter.Cell cell,
                                           XmlElement dataValidation,
                                           InternedKey formulaName,
                                           CellRange range,
                                           int columnsAdded,
                                           int rowsAdded,
                                           HashMap<String, String> resolvedFormulas,
                                           ArrayList<Formula> sink) {
        if (formula != null && formula.hasReferences) {
            // The child is looked up on the copied element, so the original element's formula text
            // stays unchanged.
            var f1 = dataValidation.getChild(formulaName);
            formula = formula.relocate(cell,
                    f1,
                    range,
                    columnsAdded,
                    rowsAdded,
                    resolvedFormulas);
            f1.text = formula.formula;
            sink.add(formula);
        }

        return formula;
    }

    public final DataValidationWriter forRange(SheetWriter.Cell cell,
                                               CellRange range,
                                               int columnsAdded,
                                               int rowsAdded,
                                               HashMap<String, String> resolvedFormulas,
                                               ArrayList<Formula> sink) {
        var buffer = this.buffer;

        // Commits the original's formulas with false before copying, the same as save does.
        disableWriters();
        var e = new XmlElement(element);

        // the copy is appended next to the original validation
        element.parent.addChild(e);

        // A column offset takes precedence: with columnsAdded 3 and rowsAdded 2 the copy is moved
        // 3 columns and the row count is ignored.
        var newCursor = columnsAdded != 0
                ? cursor.offsetColumns(columnsAdded)
                : cursor.offsetRows(rowsAdded);

        // Clears the shared buffer so the copy's sqref holds only the shifted range.
        buffer.setLength(0);
        newCursor.render(buffer);

        e.setAttribute(SpreadsheetTags.sqref, buffer.toString());

        var f1 = writeSubformula(formula1Writer,
                cell,
                e,
                formula1Name,
                range,
                columnsAdded,
                rowsAdded,
                resolvedFormulas,
                sink);

        var f2 = writeSubformula(formula2Writer,
                cell,
                e,
                formula2Name,
                range,
                columnsAdded,
                rowsAdded,
                resolvedFormulas,
                sink);

        // The new writer keeps the shifted range and the relocated formulas, and reuses the same
        // buffer.
        return new DataValidationWriter(e, newCursor, buffer, f1, f2);
    }

    public final void onInsert(int rows) {
        // Called when the range's top-left cell moves down by rows, so the range moves with it.
        // The formulas are in the sheet's formula list (see create) and move through it.
        cursor.expandRows(rows);
    }

    public final void onDelete(CellRange region, int columns) {
        // A range right of the region is shifted by the column count. A range that overlaps the
        // region or lies inside it is grown by 0 rows and that many columns instead. The formulas
        // move through the formula list, which grows overlapping references itself unless the
        // range starts inside the region; only then do they get onRangeMoved here.
        if (cursor.isAbove(region)) {
            cursor.shiftColumns(columns);
        } else if (cursor.overlaps(region) || region.containsRange(cursor)) {
            cursor.grow(0, columns);

            if (formula1Writer != null && formula1Writer.hasReferences && formula1Writer.refersTo(region)) {
                formula1Writer.onRangeMoved(region, 0, columns);
            }

            if (formula2Writer != null && formula2Writer.hasReferences && formula2Writer.refersTo(region)) {
                formula2Writer.onRangeMoved(region, 0, columns);
            }
        }
    }
}
