package hr.fenroria.templater;

import static hr.fenroria.templater.ExcelDataTest.MAIN;
import static hr.fenroria.templater.ExcelDataTest.R;
import static hr.fenroria.templater.ExcelDataTest.cells;
import static hr.fenroria.templater.ExcelDataTest.rels;
import static hr.fenroria.templater.ExcelDataTest.row;
import static hr.fenroria.templater.ExcelDataTest.xlsx;
import static hr.fenroria.templater.OoxmlTestFiles.fill;
import static hr.fenroria.templater.OoxmlTestFiles.unzip;
import static hr.fenroria.templater.OoxmlTestFiles.zip;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

class ExcelTemplateTest {

    public static class Item {
        public final String name;
        public final int value;
        public Item(String name, int value) { this.name = name; this.value = value; }
    }

    static final List<Item> ITEMS = List.of(new Item("a", 1), new Item("b", 2), new Item("c", 3));

    /** The package with one part's text changed. */
    static byte[] edit(byte[] pkg, String part, UnaryOperator<String> change) throws Exception {
        List<Object> entries = new ArrayList<>();
        unzip(pkg).forEach((name, text) -> { entries.add(name); entries.add(name.equals(part) ? change.apply(text) : text); });
        return zip(entries.toArray());
    }

    @Test
    void scratch() throws Exception {
        byte[] h = xlsx(row(1, "A1", 0, "B1", 1, "C1", 2), "", List.of("Name", "[[items.name:horizontal-resize]]", "after"));
        Map<String, String> out = fill("xlsx", h, Map.of("items", ITEMS));
        System.out.println("=== H\n" + cells(out, "xl/worksheets/sheet1.xml"));
        byte[] w = xlsx(row(1, "A1", 0, "B1", 1), "", List.of("[[items.name:sheet]]", "[[items.value]]"));
        out = fill("xlsx", w, Map.of("items", ITEMS));
        System.out.println("=== W1 " + out.get("xl/workbook.xml") + "\n" + cells(out, "xl/worksheets/sheet1.xml")+ cells(out, "xl/worksheets/sheet2.xml")+ cells(out, "xl/worksheets/sheet3.xml"));
        w = xlsx(row(1, "A1", 0, "B1", 1), "", List.of("[[items.value]]", "x"));
        w = edit(w, "xl/workbook.xml", t -> t.replace("name=\"Sheet1\"", "name=\"Item {{items.name}}\""));
        out = fill("xlsx", w, Map.of("items", ITEMS));
        System.out.println("=== W2 " + out.get("xl/workbook.xml") + "\n" + cells(out, "xl/worksheets/sheet1.xml")+ cells(out, "xl/worksheets/sheet2.xml")+ cells(out, "xl/worksheets/sheet3.xml"));
    }
}
