/*
 * Tests the .xlsx engine end to end: each test builds a small package with the ExcelDataTest and
 * OoxmlTestFiles helpers, fills it with a data map through fill, and checks the text of the parts
 * that come back. The helpers edit and types add two steps to that path: edit rewrites one part of
 * a built package before filling, and types reads the cell type attributes of a filled sheet. The
 * cases cover typed cell values, rows and columns repeated from lists, sheets repeated from a
 * list, and everything that has to follow an insertion: formulas, merges, validations, conditional
 * formats, tables, pivot tables, defined names and column definitions. The last cases cover the
 * mark sheet that an unlicensed run adds.
 */
package hr.fenroria.templater;

import static hr.fenroria.templater.ExcelDataTest.MAIN;
import static hr.fenroria.templater.ExcelDataTest.cells;
import static hr.fenroria.templater.ExcelDataTest.parse;
import static hr.fenroria.templater.ExcelDataTest.rels;
import static hr.fenroria.templater.ExcelDataTest.row;
import static hr.fenroria.templater.ExcelDataTest.xlsx;
import static hr.fenroria.templater.OoxmlTestFiles.fill;
import static hr.fenroria.templater.OoxmlTestFiles.unzip;
import static hr.fenroria.templater.OoxmlTestFiles.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Cell values, row/column/sheet repetition and the unlicensed mark of the .xlsx engine. */
class ExcelTemplateTest {

    /**
     * Shared list of three items: expanding it turns one template row or column block into three,
     * so two are inserted and everything after moves by two.
     */
    static final Map<String, Object> ITEMS = Map.of("items", List.of(new ExcelDataTest.Item("a", 1), new ExcelDataTest.Item("b", 2), new ExcelDataTest.Item("c", 3)));

    /** The package with one part's text changed. */
    static byte[] edit(byte[] pkg, String part, UnaryOperator<String> change) throws Exception {
        List<Object> entries = new ArrayList<>();
        // zip takes a flat array of name, content, name, content, so each name must be added just
        // before its text.
        unzip(pkg).forEach((name, text) -> { entries.add(name); entries.add(name.equals(part) ? change.apply(text) : text); });
        return zip(entries.toArray());
    }

    /** The t attribute of each cell of a written sheet ("" when absent). */
    static Map<String, String> types(Map<String, String> out, String sheet) throws Exception {
        // Reads every c element of the sheet, so a cell reference that occurs twice keeps the type
        // of its last occurrence.
        NodeList cs = parse(out.get(sheet)).getElementsByTagName("c");
        Map<String, String> types = new HashMap<>();
        // DOM getAttribute returns an empty string for a missing attribute, which is how a numeric
        // cell shows up here.
        for (int i = 0; i < cs.getLength(); i++) types.put(((Element) cs.item(i)).getAttribute("r"), ((Element) cs.item(i)).getAttribute("t"));
        return types;
    }

    /**
     * A tag inside text yields a string, while a tag that fills a whole cell gives the cell the
     * type of its value: string, number, date or boolean.
     */
    @Test
    void tagInCellTakesTheTypeOfItsValue() throws Exception {
        // Each template cell points at the shared string with the same index, so A1 gets index 0,
        // which is "Name: [[name]]", and A5 gets index 4, which is "kept".
        byte[] template = xlsx(row(1, "A1", 0) + row(2, "A2", 1) + row(3, "A3", 2) + row(4, "A4", 3) + row(5, "A5", 4), "",
                List.of("Name: [[name]]", "[[n]]", "[[d]]", "[[b]]", "kept"));

        Map<String, String> out = fill("xlsx", template, Map.of("name", "Ana", "n", 12.5, "d", LocalDate.of(2024, 1, 15), "b", true));

        Map<String, String> sheet = cells(out, "xl/worksheets/sheet1.xml");
        // The date is written as a day serial: in the 1900 date system, 2024-01-01 is 45292, and
        // fourteen more days give 45306 for 2024-01-15. The boolean true is written as 1.
        assertEquals(List.of("Name: Ana", "12.5", "45306", "1", "kept"), List.of(sheet.get("A1"), sheet.get("A2"), sheet.get("A3"), sheet.get("A4"), sheet.get("A5")));
        Map<String, String> types = types(out, "xl/worksheets/sheet1.xml");
        // Numbers and dates carry no t attribute, booleans get "b", and both text cells stay
        // shared strings.
        assertEquals(List.of("s", "", "", "b", "s"), List.of(types.get("A1"), types.get("A2"), types.get("A3"), types.get("A4"), types.get("A5")));
        // The untouched cell still points into the shared string table, so its text must survive
        // there.
        assertTrue(out.get("xl/sharedStrings.xml").contains("<t>kept</t>"), out.get("xl/sharedStrings.xml"));
    }

    /**
     * Row 2 is the list row. Row 3 holds "Total" and SUM(B2:B2), row 4 holds "below" with a merge
     * and a list validation pointing at $B$3, and rows 5 and 6 hold a table. Each of these must
     * move or grow when two item rows are inserted.
     */
    @Test
    void listRowRepeatsAndWhatReferencesTheRowsFollows() throws Exception {
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1) + row(2, "A2", 2, "B2", 3) + "<row r=\"3\"><c r=\"A3\" t=\"s\"><v>4</v></c><c r=\"B3\"><f>SUM(B2:B2)</f></c></row>"
                        + row(4, "A4", 5) + row(5, "A5", 0, "B5", 1) + row(6, "A6", 5, "B6", 5),
                "<mergeCells count=\"1\"><mergeCell ref=\"A4:B4\"/></mergeCells>"
                        + "<conditionalFormatting sqref=\"B2\"><cfRule type=\"cellIs\" dxfId=\"0\" priority=\"1\" operator=\"greaterThan\"><formula>1</formula></cfRule></conditionalFormatting>"
                        + "<dataValidations count=\"2\"><dataValidation type=\"whole\" sqref=\"B2\"><formula1>0</formula1></dataValidation>"
                        + "<dataValidation type=\"list\" sqref=\"A4\"><formula1>$B$3</formula1></dataValidation></dataValidations>"
                        + "<tableParts count=\"1\"><tablePart r:id=\"rId1\"/></tableParts>",
                List.of("Name", "Value", "[[items.name]]", "[[items.value]]", "Total", "below"),
                "xl/worksheets/_rels/sheet1.xml.rels", rels("rId1", "table", "../tables/table1.xml"),
                "xl/tables/table1.xml", "<table xmlns=\"" + MAIN + "\" id=\"1\" name=\"Table1\" displayName=\"Table1\" ref=\"A5:B6\"><autoFilter ref=\"A5:B6\"/>"
                        + "<tableColumns count=\"2\"><tableColumn id=\"1\" name=\"Name\"/><tableColumn id=\"2\" name=\"Value\"/></tableColumns></table>");
        // The defined names enclose the list row (All), are exactly the list row (Line), or lie
        // below it (Below).
        template = edit(template, "xl/workbook.xml", t -> t.replace("</sheets>", "</sheets><definedNames><definedName name=\"All\">Sheet1!$A$1:$B$3</definedName>"
                + "<definedName name=\"Line\">Sheet1!$A$2:$B$2</definedName><definedName name=\"Below\">Sheet1!$A$4</definedName></definedNames>"));

        // Three items fill rows 2 to 4, so the old rows 3 to 6 become rows 5 to 8.
        Map<String, String> out = fill("xlsx", template, ITEMS);

        Map<String, String> cells = cells(out, "xl/worksheets/sheet1.xml");
        // "Total" moves from row 3 to row 5, "below" from 4 to 6, and the table header "Name" from
        // 5 to 7.
        assertEquals(List.of("a", "1", "b", "2", "c", "3", "Total", "below", "Name"),
                List.of(cells.get("A2"), cells.get("B2"), cells.get("A3"), cells.get("B3"), cells.get("A4"), cells.get("B4"), cells.get("A5"), cells.get("A6"), cells.get("A7")));
        String sheet = out.get("xl/worksheets/sheet1.xml");
        // The sum that referenced only the list row now covers all three item rows, the merge
        // A4:B4 becomes A6:B6, and the conditional format on B2 stretches to B2:B4.
        assertTrue(sheet.contains("<c r=\"B5\"><f>SUM(B2:B4)</f></c>") && sheet.contains("<mergeCell ref=\"A6:B6\"/>") && sheet.contains("<conditionalFormatting sqref=\"B2:B4\">"), sheet);
        assertTrue(sheet.contains("sqref=\"B3\"") && sheet.contains("sqref=\"B4\""), "each new row gets the validation: " + sheet);
        assertTrue(sheet.contains("sqref=\"A6\"><formula1>$B$5</formula1>"), "the validation below and its formula move by the 2 new rows: " + sheet);
        // The table A5:B6 moves two rows down, to A7:B8.
        assertTrue(out.get("xl/tables/table1.xml").contains("ref=\"A7:B8\""), out.get("xl/tables/table1.xml"));
        // The enclosing name grows, the name below moves, and the name of the repeated line is
        // copied once per new line.
        NodeList names = parse(out.get("xl/workbook.xml")).getElementsByTagName("definedName");
        // Names are read in document order, so the copies made for the new rows come after the
        // three original names.
        List<String> refs = new ArrayList<>();
        for (int i = 0; i < names.getLength(); i++) refs.add(names.item(i).getTextContent());
        // All ends at row 3, below the list row, so its end moves to 5. Line keeps row 2 and gets
        // copies for rows 3 and 4, and Below moves from A4 to A6.
        assertEquals(List.of("Sheet1!$A$1:$B$5", "Sheet1!$A$2:$B$2", "Sheet1!$A$6", "Sheet1!$A$3:$B$3", "Sheet1!$A$4:$B$4"), refs);
    }

    /**
     * The worksheet and a chart sheet share the file name sheet1.xml in different folders, and the
     * chart sheet is listed first in the workbook.
     */
    @Test
    void listRowBesideAChartSheetOfTheSameFileNameKeepsItsSheetTitle() throws Exception {
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1) + row(2, "A2", 2), "", List.of("[[items.name]]", "[[items.value]]", "below"),
                "xl/chartsheets/sheet1.xml", "<chartsheet xmlns=\"" + MAIN + "\"/>");
        // Inserts the chart sheet ahead of the worksheet under rId9 and adds a defined name on the
        // row below the list row.
        template = edit(template, "xl/workbook.xml", t -> t.replace("<sheets>", "<sheets><sheet name=\"Chart1\" sheetId=\"2\" r:id=\"rId9\"/>")
                .replace("</sheets>", "</sheets><definedNames><definedName name=\"Below\">Sheet1!$A$2</definedName></definedNames>"));
        // The chart sheet's relationship is placed before the first existing one, so it is also
        // met first in the relationships part.
        template = edit(template, "xl/_rels/workbook.xml.rels", t -> t.replace("<Relationship ", "<Relationship Id=\"rId9\" Type=\"" + ExcelDataTest.R + "/chartsheet\" Target=\"chartsheets/sheet1.xml\"/><Relationship "));

        Map<String, String> out = fill("xlsx", template, ITEMS);

        // The worksheet is found by its own path, not by the chart sheet listed first with the same
        // file name, so the moved name keeps the title Sheet1.
        String workbook = out.get("xl/workbook.xml");
        // One list row with three items adds two rows, so Below moves from A2 to A4 and still
        // names Sheet1.
        assertTrue(workbook.contains("<definedName name=\"Below\">Sheet1!$A$4</definedName>") && !workbook.contains("Chart1!"), workbook);
    }

    /**
     * Whole-column references with three-letter column names must not be read as cell references
     * and shifted when their row moves.
     */
    @Test
    void threeLetterWholeColumnsBelowAListRowStayWholeColumns() throws Exception {
        // Row 2 holds a formula over the columns AAA to AAB and sits below a single list row.
        byte[] template = xlsx(row(1, "A1", 0) + "<row r=\"2\"><c r=\"A2\"><f>SUM(AAA:AAB)</f></c></row>", "", List.of("[[items.name]]"));

        Map<String, String> out = fill("xlsx", template, ITEMS);

        // Only the cell reference moves, from A2 to A4; the column range in the formula stays as
        // it was.
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("<c r=\"A4\"><f>SUM(AAA:AAB)</f></c>"), out.get("xl/worksheets/sheet1.xml"));
    }

    /**
     * The workbook part is found through the package relationships rather than at the fixed path
     * xl/workbook.xml.
     */
    @Test
    void workbookPartAtAnotherPathRepeatsSheets() throws Exception {
        List<Object> entries = new ArrayList<>();
        // Renames each part whose name contains workbook.xml, its relationships part included, and
        // rewrites every mention of the old path. The ":sheet" suffix asks for one sheet per item.
        unzip(xlsx(row(1, "A1", 0, "B1", 1), "", List.of("[[items.name]:sheet]", "[[items.value]]")))
                .forEach((name, text) -> { entries.add(name.replace("workbook.xml", "book.xml")); entries.add(text.replace("xl/workbook.xml", "xl/book.xml")); });

        Map<String, String> out = fill("xlsx", zip(entries.toArray()), ITEMS);

        // The sheets are looked up in, and the copies added to, the relationships of xl/book.xml.
        assertEquals(List.of(Map.of("A1", "a", "B1", "1"), Map.of("A1", "b", "B1", "2"), Map.of("A1", "c", "B1", "3")),
                List.of(cells(out, "xl/worksheets/sheet1.xml"), cells(out, "xl/worksheets/sheet2.xml"), cells(out, "xl/worksheets/sheet3.xml")));
        // The relationship to the third copy is added with an absolute target in the relationships
        // of the renamed workbook.
        assertTrue(out.get("xl/_rels/book.xml.rels").contains("Target=\"/xl/worksheets/sheet3.xml\""), out.get("xl/_rels/book.xml.rels"));
    }

    /**
     * Row 3 lists two items and holds a tag for a field the items lack, row 4 belongs to the empty
     * list "none", and row 5 holds "end".
     */
    @Test
    void unknownTagInListRowMovesWithItsRowAboveAnEmptyList() throws Exception {
        byte[] template = xlsx(row(3, "A3", 0, "B3", 1, "C3", 2) + row(4, "A4", 3, "C4", 5) + row(5, "A5", 4), "",
                List.of("[[items.name]]", "[[items.value]]", "[[items.nosuch]]", "[[none.name]]", "end", "[[none.value]]"));

        // Two items add one row, so the empty list's row moves from 4 to 5 and "end" from 5 to 6;
        // the emptied row stays in place and is not removed.
        Map<String, String> out = fill("xlsx", template, Map.of("items", List.of(new ExcelDataTest.Item("a", 1), new ExcelDataTest.Item("b", 2)), "none", List.of()));

        // The unknown tag moves down with its row and is marked in each copy; only the empty
        // list's row is cleared.
        assertEquals(Map.of("A3", "a", "B3", "1", "C3", "[[items.nosuch]:unprocessed]", "A4", "b", "B4", "2", "C4", "[[items.nosuch]:unprocessed]", "A6", "end"),
                cells(out, "xl/worksheets/sheet1.xml"));
    }

    /**
     * First checks column repetition within one sheet, then repeats a whole sheet per item with a
     * templated sheet name.
     */
    @Test
    void columnsAndWholeSheetsRepeat() throws Exception {
        // B1 repeats to the right. The merge C2:D2 and the validation on C1 lie right of the
        // repeated column and must move.
        byte[] columns = xlsx(row(1, "A1", 0, "B1", 1, "C1", 2) + row(2, "A2", 3, "B2", 4), "<mergeCells count=\"1\"><mergeCell ref=\"C2:D2\"/></mergeCells>"
                        + "<dataValidations count=\"1\"><dataValidation type=\"list\" sqref=\"C1\"><formula1>$C$1</formula1></dataValidation></dataValidations>",
                List.of("Name", "[[items.name]:horizontal-resize]", "after", "Value", "[[items.value]]"));
        Map<String, String> out = fill("xlsx", columns, ITEMS);
        // The value tag below the name tag spreads over the same new columns, and "after" moves
        // from C to E.
        assertEquals(Map.of("A1", "Name", "B1", "a", "C1", "b", "D1", "c", "E1", "after", "A2", "Value", "B2", "1", "C2", "2", "D2", "3"), cells(out, "xl/worksheets/sheet1.xml"));
        // The merge moves two columns right, from C2:D2 to E2:F2.
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"E2:F2\"/>"), out.get("xl/worksheets/sheet1.xml"));
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("sqref=\"E1\"><formula1>$E$1</formula1>"), "the validation right of the column and its formula move by the 2 new columns: " + out.get("xl/worksheets/sheet1.xml"));

        // The sheet name holds a {{items.name}} placeholder, which each sheet copy fills with its
        // own item.
        byte[] sheets = edit(xlsx(row(1, "A1", 0, "B1", 1), "", List.of("[[items.name]:sheet]", "[[items.value]]")),
                "xl/workbook.xml", t -> t.replace("name=\"Sheet1\"", "name=\"Item {{items.name}}\""));
        out = fill("xlsx", sheets, ITEMS);
        String workbook = out.get("xl/workbook.xml");
        assertTrue(workbook.contains("name=\"Item a\"") && workbook.contains("name=\"Item b\"") && workbook.contains("name=\"Item c\"") && !workbook.contains("{{"), workbook);
        assertEquals(List.of(Map.of("A1", "a", "B1", "1"), Map.of("A1", "b", "B1", "2"), Map.of("A1", "c", "B1", "3")),
                List.of(cells(out, "xl/worksheets/sheet1.xml"), cells(out, "xl/worksheets/sheet2.xml"), cells(out, "xl/worksheets/sheet3.xml")));
    }

    /**
     * The repeated block is B:C, two columns wide, so the copies start at B, D and F and the cells
     * to their right move four columns.
     */
    @Test
    void cellRightOfAMergeStartingInsideTheRepeatedColumnsIsKept() throws Exception {
        // Row 2 has a value tag at B, no cell at C or D where the merge C2:D2 lies, and "kept" at
        // E.
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1, "C1", 2) + row(2, "B2", 3, "E2", 4), "<mergeCells count=\"1\"><mergeCell ref=\"C2:D2\"/></mergeCells>",
                List.of("Name", "[[items.name]:horizontal-resize]", "[[items.value]:horizontal-resize]", "[[items.value]]", "kept"));

        Map<String, String> out = fill("xlsx", template, ITEMS);

        // Row 2 has no cell at C, where the merge starts, so no cell of that row is removed.
        Map<String, String> cells = cells(out, "xl/worksheets/sheet1.xml");
        // The value tag of row 2 repeats with the block, and "kept" moves from E to I.
        assertEquals(List.of("1", "2", "3", "kept"), Arrays.asList(cells.get("B2"), cells.get("D2"), cells.get("F2"), cells.get("I2")), cells.toString());
        // The merge starts inside the repeated block yet still moves by four columns, from C2:D2
        // to G2:H2.
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("<mergeCell ref=\"G2:H2\"/>"), out.get("xl/worksheets/sheet1.xml"));
    }

    /**
     * Table column names have to be unique, so headers that all fill with the same text are
     * renamed from the second one on.
     */
    @Test
    void tableHeadersFilledWithOneNameGetNumberedColumnNames() throws Exception {
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1, "C1", 2) + row(2, "A2", 3), "<tableParts count=\"1\"><tablePart r:id=\"rId1\"/></tableParts>",
                List.of("[[a]]", "[[b]]", "[[c]]", "x"),
                "xl/worksheets/_rels/sheet1.xml.rels", rels("rId1", "table", "../tables/table1.xml"),
                "xl/tables/table1.xml", "<table xmlns=\"" + MAIN + "\" id=\"1\" name=\"Table1\" displayName=\"Table1\" ref=\"A1:C2\"><autoFilter ref=\"A1:C2\"/>"
                        + "<tableColumns count=\"3\"><tableColumn id=\"1\" name=\"[[a]]\"/><tableColumn id=\"2\" name=\"[[b]]\"/><tableColumn id=\"3\" name=\"[[c]]\"/></tableColumns></table>");

        // All three headers would become "X".
        Map<String, String> out = fill("xlsx", template, Map.of("a", "X", "b", "X", "c", "X"));

        // The first keeps "X", and the others get Column followed by their position, 2 and 3. The
        // sheet cells below show the same names.
        assertTrue(out.get("xl/tables/table1.xml").contains("<tableColumn id=\"1\" name=\"X\"/><tableColumn id=\"2\" name=\"Column2\"/><tableColumn id=\"3\" name=\"Column3\"/>"), out.get("xl/tables/table1.xml"));
        Map<String, String> cells = cells(out, "xl/worksheets/sheet1.xml");
        assertEquals(List.of("X", "Column2", "Column3"), Arrays.asList(cells.get("A1"), cells.get("B1"), cells.get("C1")));
    }

    /**
     * The pivot table at D1:E3 lies right of the repeated column B, and its cache reads from A1:B1
     * of Sheet1.
     */
    @Test
    void pivotTableRightOfRepeatedColumnMovesWithIt() throws Exception {
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1), "", List.of("Name", "[[items.name]:horizontal-resize]"),
                "xl/worksheets/_rels/sheet1.xml.rels", rels("rId2", "pivotTable", "../pivotTables/pivotTable1.xml"),
                "xl/pivotTables/pivotTable1.xml", "<pivotTableDefinition xmlns=\"" + MAIN + "\" name=\"Pivot1\" cacheId=\"1\"><location ref=\"D1:E3\" firstHeaderRow=\"1\" firstDataRow=\"1\" firstDataCol=\"1\"/></pivotTableDefinition>",
                "xl/pivotTables/_rels/pivotTable1.xml.rels", rels("rId1", "pivotCacheDefinition", "../pivotCache/pivotCacheDefinition1.xml"),
                "xl/pivotCache/pivotCacheDefinition1.xml", "<pivotCacheDefinition xmlns=\"" + MAIN + "\"><cacheSource type=\"worksheet\"><worksheetSource ref=\"A1:B1\" sheet=\"Sheet1\"/></cacheSource></pivotCacheDefinition>");

        // Three items in column B insert two columns after it.
        Map<String, String> out = fill("xlsx", template, ITEMS);

        // Two columns are inserted after B, so the pivot table beside the tag moves two columns right.
        assertTrue(out.get("xl/pivotTables/pivotTable1.xml").contains("ref=\"F1:G3\""), out.get("xl/pivotTables/pivotTable1.xml"));
    }

    /**
     * Column C, between the two tags, carries an outline level in its column definition.
     */
    @Test
    void groupedColumnInsideTheRepeatedColumnsRepeatsWholeColumns() throws Exception {
        // The repeated block is B:D, three columns wide, and B2 holds "under" below the first tag.
        byte[] template = edit(xlsx(row(1, "A1", 0, "B1", 1, "C1", 2, "D1", 3) + row(2, "B2", 4), "", List.of("Name", "[[items.name]:horizontal-resize]", "|", "[[items.value]:horizontal-resize]", "under")),
                "xl/worksheets/sheet1.xml", t -> t.replace("<sheetData>", "<cols><col min=\"3\" max=\"3\" width=\"2\" outlineLevel=\"1\" customWidth=\"1\"/></cols><sheetData>"));

        Map<String, String> out = fill("xlsx", template, ITEMS);

        // The grouped column C lies inside B:D, so the repeated range takes whole columns and the
        // cell under the tags is copied with them.
        Map<String, String> cells = cells(out, "xl/worksheets/sheet1.xml");
        // Copies start at B, E and H, three columns apart, and each copy carries "under" in row 2.
        assertEquals(List.of("a", "b", "c", "under", "under", "under"), Arrays.asList(cells.get("B1"), cells.get("E1"), cells.get("H1"), cells.get("B2"), cells.get("E2"), cells.get("H2")), cells.toString());
    }

    /**
     * An empty list empties the block B:D, and the column definitions inside that block must be
     * hidden too.
     */
    @Test
    void emptyListHidesEveryColumnOfItsColumns() throws Exception {
        byte[] template = edit(xlsx(row(1, "A1", 0, "B1", 1, "C1", 2, "D1", 3), "", List.of("Name", "[[items.name]:horizontal-resize]", "|", "[[items.value]:horizontal-resize]")),
                "xl/worksheets/sheet1.xml", t -> t.replace("<sheetData>", "<cols><col min=\"3\" max=\"3\" width=\"2\" customWidth=\"1\"/></cols><sheetData>"));

        // With no items, the block B:D is left empty.
        Map<String, String> out = fill("xlsx", template, Map.of("items", List.of()));

        // Column C lies inside the emptied columns B:D, so its definition is hidden too.
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("<col min=\"3\" max=\"3\" width=\"2\" customWidth=\"1\" hidden=\"1\"/>"), out.get("xl/worksheets/sheet1.xml"));
    }

    /**
     * Columns B, C and D have widths 5, 2 and 7, and every copy of the block must keep those
     * widths column by column.
     */
    @Test
    void repeatedColumnsCopyTheWidthOfEachOfTheirColumns() throws Exception {
        // The block B:D gets copies at E:G and H:J.
        byte[] template = edit(xlsx(row(1, "A1", 0, "B1", 1, "C1", 2, "D1", 3), "", List.of("Name", "[[items.name]:horizontal-resize]", "|", "[[items.value]:horizontal-resize]")),
                "xl/worksheets/sheet1.xml", t -> t.replace("<sheetData>", "<cols><col min=\"2\" max=\"2\" width=\"5\"/><col min=\"3\" max=\"3\" width=\"2\"/><col min=\"4\" max=\"4\" width=\"7\"/></cols><sheetData>"));

        // The second copy, columns 5 to 7, must carry the widths 5, 2 and 7 in that order.
        Map<String, String> out = fill("xlsx", template, ITEMS);

        // The middle column C is copied with its own width, not given that of D.
        assertTrue(out.get("xl/worksheets/sheet1.xml").contains("<col min=\"5\" max=\"5\" width=\"5\"/><col min=\"6\" max=\"6\" width=\"2\"/><col min=\"7\" max=\"7\" width=\"7\"/>"), out.get("xl/worksheets/sheet1.xml"));
    }

    /**
     * Without a license, a mark sheet is listed first in the workbook, and the filled sheet keeps
     * its own part.
     */
    @Test
    void unlicensedRunAddsTheMarkSheetFirst() throws Exception {
        // Fills a single tag, so only the mark and the value need checking.
        Map<String, String> out = fill("xlsx", xlsx(row(1, "A1", 0), "", List.of("[[name]]")), Map.of("name", "x"));

        Element first = (Element) parse(out.get("xl/workbook.xml")).getElementsByTagName("sheet").item(0);
        assertEquals("Unlicensed version", first.getAttribute("name"));
        // Takes the Target of the relationship whose Id is the first sheet's r:id and drops a
        // leading slash, so it can be used as a part name in the output map.
        String target = out.get("xl/_rels/workbook.xml.rels").replaceAll(".*Id=\"" + first.getAttribute("r:id") + "\"[^>]*Target=\"/?([^\"]+)\".*", "$1");
        assertTrue(out.get(target).contains("Unlicensed version. Please register"), target);
        // The template's own sheet is still filled under its original path.
        assertEquals("x", cells(out, "xl/worksheets/sheet1.xml").get("A1"));
    }

    /**
     * When a table column is copied by column repetition, relative references in its calculated
     * formula move with the column, but absolute ones do not.
     */
    @Test
    void copiedTableColumnFormulaKeepsAbsoluteColumn() throws Exception {
        // The table column at B is the repeated one, and its formula mixes the relative B2 with
        // the absolute $B$2.
        byte[] template = xlsx(row(1, "A1", 0, "B1", 1) + row(2, "A2", 2), "<tableParts count=\"1\"><tablePart r:id=\"rId1\"/></tableParts>",
                List.of("Name", "[[items.name]:horizontal-resize]", "x"),
                "xl/worksheets/_rels/sheet1.xml.rels", rels("rId1", "table", "../tables/table1.xml"),
                "xl/tables/table1.xml", "<table xmlns=\"" + MAIN + "\" id=\"1\" name=\"Table1\" displayName=\"Table1\" ref=\"A1:B2\"><autoFilter ref=\"A1:B2\"/>"
                        + "<tableColumns count=\"2\"><tableColumn id=\"1\" name=\"Name\"/><tableColumn id=\"2\" name=\"[[items.name]:horizontal-resize]\">"
                        + "<calculatedColumnFormula>B2+$B$2</calculatedColumnFormula></tableColumn></tableColumns></table>");

        String table = fill("xlsx", template, ITEMS).get("xl/tables/table1.xml");

        // The copies at C and D get C2 and D2, while $B$2 stays in each of them.
        assertTrue(table.contains("<calculatedColumnFormula>C2+$B$2</calculatedColumnFormula>") && table.contains("<calculatedColumnFormula>D2+$B$2</calculatedColumnFormula>"), table);
    }
}
