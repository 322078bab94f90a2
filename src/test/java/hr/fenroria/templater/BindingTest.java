/*
 * Tests that fill small text and XML templates and compare the exact output, mostly through
 * TextTemplateTest.fill with a factory and an extension. The data comes from beans, maps, arrays,
 * iterators, enumerations, Scala collections and JDBC result sets from in-memory H2 databases.
 * Other tests cover built-in formatters and collapse handlers, plugins added to the builder, other
 * tag and navigation characters, the low-level Templater calls, cancellation and error messages.
 * Tests that need other settings build their own factory, and the rest share FACTORY.
 */
package hr.fenroria.templater;

import static hr.fenroria.templater.TextTemplateTest.fill;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import scala.collection.JavaConverters;

class BindingTest {

    public static class Item {
        public final String name;
        public Item(String name) { this.name = name; }
    }

    /**
     * Reached by tags without the get or is prefix: [[name]] reads getName, [[active]] reads
     * isActive, and [[first.name]] walks into the nested Item.
     */
    public static class Person {
        public final Item first = new Item("f");
        public final List<Item> items = List.of(new Item("a"), new Item("b"), new Item("c"));
        public String getName() { return "Ana"; }
        public int getAge() { return 30; }
        public boolean isActive() { return true; }
    }

    /**
     * Default settings from Configuration.factory().
     */
    private static final DocumentFactory FACTORY = Configuration.factory();

    @Test
    void beanGettersAndNestedPaths() throws Exception {
        assertEquals("Ana 30 true f\n", fill(FACTORY, "txt", "[[name]] [[age]] [[active]] [[first.name]]\n", new Person()));
    }

    @Test
    void arraysIteratorsAndEnumerationsRepeatLinesInBatches() throws Exception {
        List<Item> three = new Person().items;
        Map<String, Object> data = Map.of("arr", three.toArray(new Item[0]), "it", three.iterator(), "en", Collections.enumeration(three));
        // Even with batches of two, each three-element source still repeats its line three times.
        // The iterator and the enumeration are each read by one tag only, since both can be walked
        // just once.
        DocumentFactory batchesOfTwo = Configuration.builder().streaming(2).build();
        assertEquals("a\nb\nc\n-\na\nb\nc\n-\na\nb\nc\n", fill(batchesOfTwo, "txt", "[[arr.name]]\n-\n[[it.name]]\n-\n[[en.name]]\n", data));
    }

    @Test
    void emptyTypedArrayInCloneSectionRendersNothing() throws Exception {
        // The empty array removes the clone line itself, so only the lines around it remain.
        assertEquals("a\nb\n", fill(FACTORY, "txt", "a\n[[items.name]:clone]\nb\n", Map.of("items", new Item[0])));
    }

    @Test
    void nestedMapKeyExtendingAnotherKey() throws Exception {
        // The key a.b contains the navigation dot, yet [[x.a.b]] gives AB, the value of the whole
        // key, and does not navigate into A.
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("a", "A");
        inner.put("a.b", "AB");
        assertEquals("A AB\n", fill(FACTORY, "txt", "[[x.a]] [[x.a.b]]\n", Map.of("x", inner)));
    }

    @Test
    void navigationPluginsTopAndAt() throws Exception {
        // With ':' as navigation separator, top(2) repeats the line for the first two items (a,
        // b), and at(2) picks the zero-based third item (c).
        DocumentFactory factory = Configuration.builder().navigateSeparator(':', null).build();
        assertEquals("a\nb\nc\n", fill(factory, "txt", "[[items:top(2).name]]\n[[items:at(2).name]]\n", new Person()));
    }

    @Test
    void chainedNavigationOnScalaMap() throws Exception {
        DocumentFactory factory = Configuration.builder().navigateSeparator(':', null).build();
        Object data = JavaConverters.mapAsScalaMapConverter(Map.of("items", new Person().items)).asScala();
        // top(2) keeps a and b, and at(1) then picks b from that shorter list.
        assertEquals("b\n", fill(factory, "txt", "[[items:top(2):at(1).name]]\n", data));
    }

    @Test
    void scalaSeqMapAndOption() throws Exception {
        Map<String, Object> data = Map.of(
                "s", JavaConverters.asScalaBufferConverter(new ArrayList<>(new Person().items)).asScala().toList(),
                "m", JavaConverters.mapAsScalaMapConverter(Map.of("k", "v")).asScala(),
                "o", scala.Option.apply("opt"), "n", scala.Option.empty());
        // The Seq repeats its line once per element, a Some prints its content, and an empty
        // Option prints nothing, as the empty space between the bars shows.
        assertEquals("a\nb\nc\nv opt||\n", fill(FACTORY, "txt", "[[s.name]]\n[[m.k]] [[o]]|[[n]]|\n", data));
    }

    @Test
    void resultSetRowsFromDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:binding")) {
            c.createStatement().execute("create table person(name varchar(20), age int)");
            PreparedStatement insert = c.prepareStatement("insert into person values (?, ?)");
            for (Object[] row : new Object[][] { { "Ana", 30 }, { "Ivo", 41 }, { "Mia", 9 } }) {
                insert.setObject(1, row[0]);
                insert.setObject(2, row[1]);
                insert.executeUpdate();
            }
            // The quoted lowercase aliases make the column labels match the tag names. The filter
            // age > 18 drops the row with 9, and the ordering gives 30 before 41.
            PreparedStatement query = c.prepareStatement("select name as \"name\", age as \"age\" from person where age > ? order by age");
            query.setInt(1, 18);
            assertEquals("Adults\nAna 30\nIvo 41\n", fill(FACTORY, "txt", "[[title]]\n[[people.name]] [[people.age]]\n",
                    Map.of("title", "Adults", "people", query.executeQuery())));
        }
    }

    @Test
    void resultSetRowsWithStreamingOneAndZero() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:streaming")) {
            c.createStatement().execute("create table town(city varchar(20), cnt int)");
            c.createStatement().execute("insert into town values ('Zagreb', 800), ('Split', 300), ('Rijeka', 200)");
            // A new result set is opened for each streaming size because a result set is read
            // once. The timeout makes a hang fail the test instead of blocking it.
            for (int size : new int[] { 1, 0 }) {
                DocumentFactory factory = Configuration.builder().streaming(size).build();
                // The alias count renames column cnt so that [[rows.count]] finds it.
                Map<String, Object> data = Map.of("rows", c.createStatement().executeQuery("select city as \"city\", cnt as \"count\" from town order by cnt desc"));
                assertEquals("Zagreb;800\nSplit;300\nRijeka;200\n", assertTimeoutPreemptively(Duration.ofSeconds(10),
                        () -> fill(factory, "txt", "[[rows.city]];[[rows.count]]\n", data)), "streaming " + size);
            }
        }
    }

    @Test
    void resultSetColumnWithAndWithoutNavigation() throws Exception {
        // the navigation "P" and the plain column share a hash bucket, each keeps its own value
        DocumentFactory factory = Configuration.builder().navigateSeparator(':', null)
                .include((DocumentFactoryBuilder.Navigate) (target, value, tag, arg) -> "P".equals(arg) ? value.toString().toUpperCase() : value).build();
        // The plugin upper-cases only for the argument P and returns every other value unchanged,
        // so the two tags on one line differ only in case.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:navigation")) {
            c.createStatement().execute("create table town(city varchar(20))");
            c.createStatement().execute("insert into town values ('Zagreb'), ('Split')");
            assertEquals("ZAGREB Zagreb\nSPLIT Split\n", fill(factory, "txt", "[[rows.city:P]] [[rows.city]]\n",
                    Map.of("rows", c.createStatement().executeQuery("select city as \"city\" from town"))));
        }
    }

    @Test
    void builtInFormatters() throws Exception {
        // Insertion order matches the order of the tags in the template.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("b", true);
        data.put("d", LocalDate.of(2024, 1, 31));
        data.put("n", 42);
        data.put("e", "");
        data.put("x", "ab");
        data.put("s", "abcdef");
        data.put("l", List.of(1, 2, 3));
        data.put("h", "secret");
        String template = "[[b]:bool(Y,N)] [[d]:offset(2):format(yyyy-MM-dd)] [[n]:format(%05d)] [[e]:empty(-)] "
                + "[[x]:padleft(4,0)] [[x]:padright(4,.)] [[s]:substring(1,2)] [[l]:join(+)] [[h]:hide]|\n";
        // true gives Y. offset(2) adds two days, crossing the month end before formatting. 42
        // gives 00042 and the empty string gives -. ab pads to 00ab and ab.., abcdef gives bc, the
        // list joins to 1+2+3, and hide prints nothing before the bar.
        assertEquals("Y 2024-02-02 00042 - 00ab ab.. bc 1+2+3 |\n", fill(FACTORY, "txt", template, data));
    }

    @Test
    void collapseHandlersRemoveLinesOfEmptyValues() throws Exception {
        // LinkedHashMap is used because Map.of rejects null values.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("x", "");
        data.put("y", null);
        data.put("z", "Z");
        data.put("o", null);
        String template = "a\n[[x]:collapse]\nb\n[[y]:collapse-to(z)]\nc\n[[z]]\nd\n[[o]:collapse-nested]\n[[o.name]]\ne\n";
        // The empty x removes its own line. The null y with collapse-to(z) removes the lines from
        // its own through the [[z]] line, c included. The null o with collapse-nested removes its
        // line and the [[o.name]] line, leaving a, b, d, e.
        assertEquals("a\nb\nd\ne\n", fill(FACTORY, "txt", template, data));
    }

    @Test
    void userPluginsIncludedInBuilder() throws Exception {
        // Trace: upper gives ANA. The handler writes AnaAna and reports THIS_TAG. The Integer age
        // meets the low-level replacer as int:30. last() takes subList(2, 3), which is c. The Item
        // processor writes #f.
        DocumentFactory factory = Configuration.builder()
                .include((DocumentFactoryBuilder.Formatter) (value, meta) -> "upper".equals(meta) ? value.toString().toUpperCase() : value)
                .include((DocumentFactoryBuilder.Handler) (value, meta, tag, index, templater) ->
                        "twice".equals(meta) && templater.replace(tag, value + "" + value) ? Handled.THIS_TAG : Handled.NOTHING)
                .include((DocumentFactoryBuilder.Navigate) (target, value, tag, arg) -> "last()".equals(arg) ? ((List<?>) value).subList(2, 3) : value)
                .include(Item.class, (prefix, templater, item) -> templater.replace(prefix + "name", "#" + item.name))
                .include((DocumentFactoryBuilder.LowLevelReplacer) (value, tag, args) -> value instanceof Integer ? "int:" + value : value)
                .navigateSeparator(':', null)
                .build();
        assertEquals("ANA AnaAna int:30\nc\n#f\n",
                fill(factory, "txt", "[[name]:upper] [[name]:twice] [[age]]\n[[items:last().name]]\n[[first.name]]\n", new Person()));
    }

    @Test
    void builderBuiltAgainTakesPluginIncludedAfterFirstBuild() throws Exception {
        // A plugin added after the first build() still reaches a factory from a later build().
        DocumentFactoryBuilder builder = Configuration.builder();
        builder.build();
        builder.include((DocumentFactoryBuilder.Formatter) (value, meta) -> "upper".equals(meta) ? value.toString().toUpperCase() : value);
        assertEquals("ANA\n", fill(builder.build(), "txt", "[[name]:upper]\n", new Person()));
    }

    @Test
    void escapedArgumentsUnescapedByTheirOwnTagKind() throws Exception {
        DocumentFactory factory = Configuration.builder().include((DocumentFactoryBuilder.Formatter) (value, meta) -> value + "<" + meta + ">").build();
        // The formatter prints its metadata. In the square tag the escaped bracket arrives as a]b,
        // while in the brace tag the backslash is kept.
        assertEquals("v<a]b> v<a\\]b>\n", fill(factory, "txt", "[[x]:a\\]b] {{x}:a\\]b}\n", Map.of("x", "v")));
    }

    @Test
    void unprocessedTagsCallback() throws Exception {
        List<String> reported = new ArrayList<>();
        DocumentFactory factory = Configuration.builder()
                .onUnprocessed((tag, templater, tags, value) -> reported.add(tag + "=" + String.join(",", tags))).build();
        assertEquals("[[first.nope]] Ana\n", fill(factory, "txt", "[[first.nope]] [[name]]\n", new Person()));
        assertEquals(List.of("first.=first.nope"), reported);
    }

    @Test
    void unfilledTagsAreLeftOrMarkedUnprocessed() throws Exception {
        // [[missing]] is left unchanged, while [[first.nope]], whose parent resolved, keeps its
        // escaped metadata and gets :unprocessed appended.
        assertEquals("[[missing]] [[first.nope]:x\\:y:unprocessed] Ana\n",
                fill(FACTORY, "txt", "[[missing]] [[first.nope]:x\\:y] [[name]]\n", new Person()));
    }

    @Test
    void changedTagPattern() throws Exception {
        DocumentFactory factory = Configuration.builder().withMatcher("[a-z]+", DocumentFactoryBuilder.TagPattern.BRACES).build();
        // {{name}} and <<first.name>> are filled, but {{first.name}} is left as written.
        assertEquals("Ana f {{first.name}}\n", fill(factory, "txt", "{{name}} <<first.name>> {{first.name}}\n", new Person()));
    }

    @Test
    void changedNavigationCharacter() throws Exception {
        // With '/' as navigation character, the dotted form no longer navigates and stays literal.
        DocumentFactory factory = Configuration.builder().navigateUsing('/').build();
        assertEquals("f [[first.name]]\n", fill(factory, "txt", "[[first/name]] [[first.name]]\n", new Person()));
    }

    @Test
    void lowLevelTemplaterApi() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String template = "Title [[title]:upper]\n[[row]] [[val]:x]\ntail [[t]] [[t]]\n";
        TemplateDocument doc = FACTORY.open(new ByteArrayInputStream(template.getBytes()), "txt", out);
        Templater t = doc.templater();
        // Each tag name appears once, in order of first appearance, so t appears once although it
        // is used twice.
        assertArrayEquals(new String[] { "title", "row", "val", "t" }, t.tags());
        assertArrayEquals(new String[] { "upper" }, t.getMetadata("title", false));
        assertEquals("x", t.getMetadata("val", 0)[0]);
        // Trace: the row line becomes three copies. row becomes r1 in the first copy. The row at
        // index 1, the third copy, becomes r3. Removing val at index 1 drops the second copy. val
        // then fills only the first remaining copy, so the last keeps [[val]:x].
        assertTrue(t.resize(new String[] { "row", "val" }, 3));
        assertTrue(t.replace("row", "r1"));
        assertEquals(-1, t.replace("row", 1, "r3"));
        assertTrue(t.resize(new Templater.TagPosition[] { new Templater.TagPosition("val", 1) }, 0));
        // The two t tags are filled one by one with 0 then -1 returned, after which the plain
        // replace finds no t left and returns false.
        assertEquals(0, t.replace("t", 0, "T1"));
        assertEquals(-1, t.replace("t", 0, "T2"));
        assertFalse(t.replace("t", "T3"));
        t.replace("title", "hello");
        // The clone is taken after title is filled but before val, so it repeats hello and takes
        // its own val value. close writes it after the original.
        Templater copy = t.clone(1)[0];
        copy.replace("val", "c0");
        t.replace("val", "v0");
        doc.close();
        assertEquals("Title hello\nr1 v0\nr3 [[val]:x]\ntail T1 T2\nTitle hello\nr1 c0\nr3 [[val]:x]\ntail T1 T2\n", out.toString());
    }

    @Test
    void sameNameTagsInOneXmlTextKeepTheirOrderInCopies() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TemplateDocument doc = FACTORY.open(new ByteArrayInputStream("<r><i>[[x]] [[x]]</i></r>".getBytes()), "xml", out);
        Templater t = doc.templater();
        // The resize duplicates the <i> element, and the four replacements fill both x tags of the
        // first copy before those of the second.
        assertTrue(t.resize(new String[] { "x" }, 2));
        for (String v : new String[] { "1", "2", "3", "4" }) t.replace("x", v);
        doc.close();
        assertTrue(out.toString().endsWith("<r><i>1 2</i><i>3 4</i></r>"), out.toString());
    }

    @Test
    void cancellationTokenStopsLongRun() throws Exception {
        // hasNext never ends, so only the token stops processing, here after more than 1000
        // checks.
        Iterator<Item> endless = new Iterator<>() {
            public boolean hasNext() { return true; }
            public Item next() { return new Item("x"); }
        };
        int[] checks = { 0 };
        TemplateDocument doc = FACTORY.open(new ByteArrayInputStream("[[items.name]]\n".getBytes()), "txt",
                new ByteArrayOutputStream(), () -> ++checks[0] > 1000);
        CancellationException e = assertThrows(CancellationException.class, () -> doc.process(Map.of("items", endless)));
        assertEquals("Processing has been canceled", e.getMessage());
    }

    @Test
    void wrongCallsFailWithTheirMessages() {
        // Each wrong call is checked for both its exception type and its exact message.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals("Unsupported extension doc", assertThrows(UnsupportedOperationException.class,
                () -> FACTORY.open(new ByteArrayInputStream(new byte[0]), "doc", out)).getMessage());
        assertEquals("input or output stream not provided", assertThrows(IllegalArgumentException.class,
                () -> FACTORY.open(null, "txt", out)).getMessage());
        assertEquals("extension not provided", assertThrows(IllegalArgumentException.class,
                () -> FACTORY.open(new ByteArrayInputStream(new byte[0]), "", out)).getMessage());
        assertEquals("Can't find template file: missing.txt", assertThrows(FileNotFoundException.class,
                () -> FACTORY.open("missing.txt")).getMessage());
        assertEquals("formatter can't be null", assertThrows(IllegalArgumentException.class,
                () -> Configuration.builder().include((DocumentFactoryBuilder.Formatter) null)).getMessage());
        assertEquals("tag can't be null", assertThrows(IllegalArgumentException.class,
                () -> new Templater.TagPosition(null, 0)).getMessage());
    }
}
