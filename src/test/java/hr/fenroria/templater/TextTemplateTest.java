package hr.fenroria.templater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTemplateTest {

    public static class Item {
        public final String name;
        public Item(String name) { this.name = name; }
    }

    public static class Order {
        public final String name = "Ana Horvat";
        public final List<Item> items = List.of(new Item("Paper"), new Item("Ink"));
        public String getName() { return name; }
    }

    /** Opens the template as a user does, processes each value, closes and returns the output. */
    static String fill(DocumentFactory factory, String ext, String template, Object... values) throws Exception {
        Charset cs = "utf8".equals(ext) ? StandardCharsets.UTF_8 : Charset.defaultCharset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TemplateDocument doc = factory.open(new ByteArrayInputStream(template.getBytes(cs)), ext, out);
        for (Object v : values) doc.process(v);
        doc.close();
        return out.toString(cs);
    }

    @Test
    void fillsLineTemplatesFromBeanAndMap() throws Exception {
        String template = "Customer: [[name]]\n- [[items.name]];\nend";
        Map<String, Object> map = Map.of("name", "Ana Horvat", "items", List.of(Map.of("name", "Paper"), Map.of("name", "Ink")));
        for (String ext : new String[] { "txt", "csv", "utf8" }) {
            for (Object data : new Object[] { new Order(), map }) {
                assertEquals("Customer: Ana Horvat\n- Paper;\n- Ink;\nend", fill(Configuration.factory(), ext, template, data), ext + " " + data);
            }
        }
        assertEquals("Šime: Đurđa\n", fill(Configuration.factory(), "utf8", "Šime: [[name]]\n", Map.of("name", "Đurđa")));
    }

    @Test
    void twoLineListWhoseFirstLineHoldsAFilledTag() throws Exception {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("title", "T");
        data.put("items", List.of(new Item("a"), new Item("b"), new Item("c")));
        assertEquals("T a\n_a\nT b\n_b\nT c\n_c\n",
                fill(Configuration.factory(), "txt", "[[title]] [[items.name]]\n[[items.name]:padleft(2,_)]\n", data));
    }
}
