/*
 * Tests a template engine that fills "[[path]]" tags in an XML template from a map and writes the
 * result to a stream. Each case goes through fill, which opens the template from UTF-8 bytes with
 * the "xml" type, calls process once and then close, and only then reads the bytes back. The
 * output is then checked with the JDK DOM parser, and items flattens its item elements for
 * comparison. The cases cover escaping in text and attributes, repeating an element per list
 * entry, dropping it for an empty list, writing output while a list is still being read, and
 * keeping undeclared entity references.
 */
package hr.fenroria.templater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class XmlTemplateTest {

    /**
     * Its public final fields supply what [[items.id]] and [[items.name]] produce for each list
     * entry, as in "1:Paper" for new Item(1, "Paper").
     */
    public static class Item {
        public final int id;
        public final String name;
        public Item(int id, String name) { this.id = id; this.name = name; }
    }

    /**
     * The item element holds list tags in an attribute and in its text, so each list entry yields
     * one item element, while its items parent has no tag and stays even for an empty list.
     */
    static final String LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><items><item id=\"[[items.id]]\">[[items.name]]</item></items></doc>";

    static String fill(DocumentFactory factory, String template, Object value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TemplateDocument doc = factory.open(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), "xml", out);
        doc.process(value);
        doc.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static List<String> items(Document d) {
        NodeList nl = d.getElementsByTagName("item");
        List<String> r = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(i);
            // Each item becomes "id:text", so a two-entry list reads back as ["1:Paper", "2:Ink"]
            // in document order.
            r.add(e.getAttribute("id") + ":" + e.getTextContent());
        }
        return r;
    }

    @Test
    void replacesTagsInTextAndAttributesEscaped() throws Exception {
        // The value holds <, & and quotes, so the raw output must not contain "A<B", while the
        // parsed attributes and text must give the value back unchanged.
        String value = "A<B & \"C\">";
        String xml = fill(Configuration.factory(), "<doc><p title=\"x [[name]] y\" k=\"[[name]]\">Hi [[name]]!</p></doc>", Map.of("name", value));
        assertTrue(!xml.contains("A<B"), xml);
        org.w3c.dom.Element p = (org.w3c.dom.Element) parse(xml).getElementsByTagName("p").item(0);
        assertEquals("x " + value + " y", p.getAttribute("title"));
        assertEquals(value, p.getAttribute("k"));
        assertEquals("Hi " + value + "!", p.getTextContent());
    }

    @Test
    void repeatsElementPerItemAndRemovesItForEmptyList() throws Exception {
        Map<String, Object> two = Map.of("items", List.of(new Item(1, "Paper"), new Item(2, "Ink")));
        assertEquals(List.of("1:Paper", "2:Ink"), items(parse(fill(Configuration.factory(), LIST, two))));
        // An empty list removes the item element entirely but keeps its items parent.
        Document empty = parse(fill(Configuration.factory(), LIST, Map.of("items", List.of())));
        assertEquals(0, empty.getElementsByTagName("item").getLength());
        assertEquals(1, empty.getElementsByTagName("items").getLength());
    }

    @Test
    void valueFilledBeforeTheListKeepsTheListTagsInTheirCopies() throws Exception {
        // LinkedHashMap keeps title before items, so the plain value is filled first, and both
        // copies of item must still show T next to their own id and name.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("title", "T");
        data.put("items", List.of(new Item(1, "Paper"), new Item(2, "Ink")));
        String xml = fill(Configuration.factory(), "<doc><item><t>[[title]]</t><a>[[items.id]]</a><b>[[items.name]]</b></item></doc>", data);
        assertTrue(xml.endsWith("<doc><item><t>T</t><a>1</a><b>Paper</b></item><item><t>T</t><a>2</a><b>Ink</b></item></doc>"), xml);
    }

    @Test
    void streamingFlushesLargeListAsItGoes() throws Exception {
        // A tail element after the list uses a plain tag, and the last check confirms it lands
        // under doc after 3000 repeated items.
        byte[] template = LIST.replace("</items>", "</items><tail>[[name]]</tail>").getBytes(StandardCharsets.UTF_8);
        for (int packet : new int[] { 100, 16 * 1024 }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String[] seen = new String[1];
            Iterator<Item> items = IntStream.range(0, 3000).mapToObj(i -> {
                // The iterator snapshots the output at the moment it produces entry 2000, that is,
                // while process is still reading the list.
                if (i == 2000) seen[0] = out.toString(StandardCharsets.UTF_8);
                return new Item(i, "n" + i);
            }).iterator();
            TemplateDocument doc = Configuration.builder().streaming(packet).build().open(new ByteArrayInputStream(template), "xml", out);
            doc.process(Map.of("name", "end", "items", items));
            doc.close();
            // With 100-byte packets entry 1500 must already be in that snapshot; with 16 KiB
            // packets it must not yet be there.
            assertEquals(packet == 100, seen[0].contains("id=\"1500\""), "written while reading with streaming(" + packet + ")");
            Document d = parse(out.toString(StandardCharsets.UTF_8));
            List<String> got = items(d);
            assertEquals(3000, got.size());
            assertEquals("2999:n2999", got.get(2999));
            assertEquals("doc", d.getElementsByTagName("tail").item(0).getParentNode().getNodeName());
        }
    }

    @Test
    void keepsUndeclaredEntityReferences() throws Exception {
        // &nbsp; and &copy; are not declared anywhere in this template, yet the output must carry
        // them as written next to the filled value.
        String xml = fill(Configuration.builder().build(), "<doc><p>[[name]]&nbsp;&copy;</p></doc>", Map.of("name", "VALUE"));
        assertTrue(xml.contains("<p>VALUE&nbsp;&copy;</p>"), xml);
    }

    @Test
    void unlicensedCommentPrecedesRoot() throws Exception {
        // An empty list keeps the output small; the check is only that its first node is a fixed
        // notice comment placed before the root element.
        Document d = parse(fill(Configuration.factory(), LIST, Map.of("items", List.of())));
        assertEquals("Unlicensed version. Please register @ licensing.example", ((Comment) d.getFirstChild()).getData());
    }
}
