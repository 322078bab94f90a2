/*
 * Static helpers for a templating engine that edits document XML. One group rewrites tag text
 * spread over several text runs, escapes and validates XML text, percent-encodes URIs, splits
 * lines and parses digit strings and namespace declarations. A second group works on DOM Elements
 * and the engine's XmlElement tree; applyTemplaterXml is the main entry point. It takes DOM
 * elements a plugin produced and inserts them around the template's host element, replaces or
 * merges them into it, or syncs the host to a combiner's output. replaceInRuns and
 * mergeElement/syncElement share the caller's StringBuilder, which every method that takes one
 * resets before use.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds only static members and is declared abstract, so callers use it without creating an
 * instance.
 */
abstract class XmlUtils {

    /**
     * Interned name keys: other code compares element and attribute names with equals against
     * these, so each pairs a local name with its namespace URI, or with no namespace.
     */
    public static final InternedKey relationshipId = InternedKey.of("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    public static final InternedKey idAttribute = InternedKey.of("id");
    public static final InternedKey xmlSpaceAttribute = InternedKey.of("space", "http://www.w3.org/XML/1998/namespace");

    static {
        //registers the svg name up front
        InternedKey.of("svg", "http://www.w3.org/2000/svg");
    }

    public static final InternedKey embedAttribute = InternedKey.of("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    public static final InternedKey blipElement = InternedKey.of("blip", "http://schemas.openxmlformats.org/drawingml/2006/main");
    public static final InternedKey svgBlipElement = InternedKey.of("svgBlip", "http://schemas.microsoft.com/office/drawing/2016/SVG/main");
    public static final InternedKey schemeClrElement = InternedKey.of("schemeClr", "http://schemas.openxmlformats.org/drawingml/2006/main");
    public static final InternedKey customImageElement = InternedKey.of("templater-custom-image");
    /**
     * Percent escapes for the 32 control characters below 0x20, indexed by the character value and
     * filled once by the static block below.
     */
    private static final String[] percentEscapes = new String[0x20];

    static {
        for (int i = 0; i < XmlUtils.percentEscapes.length; i++) {
            String hex = Integer.toHexString(i).toUpperCase();
            // Pads single hex digits to two: for i = 10, hex is "A" and the entry becomes "%0A".
            XmlUtils.percentEscapes[i] = '%' + (hex.length() == 1 ? '0' + hex : hex.substring(hex.length() - 2));
        }
    }

    /**
     * Marker attribute on plugin-produced XML. It is removed from every element copied into the
     * document, so it never reaches the output.
     */
    private static final InternedKey htmlTemplaterXmlMarker = InternedKey.of("templater-xml");

    /**
     * Percent-encodes only the characters listed in the switch, plus control characters through
     * the table. Every other character, including other non-ASCII letters, is copied as is. The
     * macron letters are written as their two-byte UTF-8 escapes.
     */
    public static String encodeUri(String value, StringBuilder buffer) { //right now supports only spaces and special chars
        buffer.setLength(0); //reset
        // Counts characters copied unchanged; if it equals the input length, nothing was escaped
        // and the original string is returned instead of a new one.
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case ' ':
                    buffer.append("%20");
                    break;
                case '<':
                    buffer.append("%3C");
                    break;
                case '>':
                    buffer.append("%3E");
                    break;
                case '"':
                    buffer.append("%22");
                    break;
                case '\\':
                    buffer.append("%5C");
                    break;
                case '^':
                    buffer.append("%5E");
                    break;
                case '}':
                    buffer.append("%7D");
                    break;
                case '{':
                    buffer.append("%7B");
                    break;
                case '[':
                    buffer.append("%5B");
                    break;
                case ']':
                    buffer.append("%5D");
                    break;
                case '`':
                    buffer.append("%60");
                    break;
                case '|':
                    buffer.append("%7C");
                    break;
                case '%':
                    buffer.append("%25");
                    break;
                case 'Ā':
                    buffer.append("%C4%80");
                    break;
                case 'ā':
                    buffer.append("%C4%81");
                    break;
                case 'Ē':
                    buffer.append("%C4%92");
                    break;
                case 'ē':
                    buffer.append("%C4%93");
                    break;
                case 'Ī':
                    buffer.append("%C4%AA");
                    break;
                case 'ī':
                    buffer.append("%C4%AB");
                    break;
                case 'Ō':
                    buffer.append("%C5%8C");
                    break;
                case 'ō':
                    buffer.append("%C5%8D");
                    break;
                case 'Ū':
                    buffer.append("%C5%AA");
                    break;
                case 'ū':
                    buffer.append("%C5%AB");
                    break;
                default:
                    if (ch < 0x20) {
                        buffer.append(percentEscapes[ch]);
                    } else {
                        buffer.append(ch);
                        count++;
                    }
            }
        }
        if (value.length() == count) {
            return value;
        }
        return buffer.toString();
    }

    /**
     * Replaces only the first occurrence of search. An input equal to search returns the
     * replacement object itself, and no match returns the input unchanged without touching the
     * buffer.
     */
    public static String replaceFirst(String input, String search, String replacement, StringBuilder buffer) {//NOSONAR
        int idx = input.indexOf(search);
        if (idx == 0 && search.length() == input.length()) { //NOSONAR
            //simple performance shortcut
            return replacement;
        }
        if (idx == -1) {
            return input;
        }
        buffer.setLength(0);
        buffer.append(input, 0, idx);
        buffer.append(replacement);
        buffer.append(input, idx + search.length(), input.length());
        return buffer.toString();
    }//NOSONAR

    /**
     * Finds the first occurrence of search in the concatenated text of the nodes, even when it
     * spans several nodes. The replacement goes into the node where the match starts, and the rest
     * of the match is cut from the following nodes. Returns false, leaving all nodes unchanged,
     * when there is no match.
     */
    public static boolean replaceInRuns(ArrayList<XmlElement> nodes, String search, String replacement, boolean preserve, StringBuilder buffer) { //NOSONAR
        buffer.setLength(0);
        for (XmlElement node : nodes) {
            buffer.append(node.text);
        }
        String singleTextContent = buffer.toString();
        buffer.setLength(0);
        int idx = singleTextContent.indexOf(search);
        if (idx < 0 ) { //NOSONAR
            //not found
            return false;
        }
        // Validation runs only once a match exists, so invalid replacement text throws only when
        // it would actually be written.
        XmlUtils.validateXmlText(replacement);
        //index valid, we can update it
        //search node
        int position = 0;
        int totalLength = 0;
        // Advances past every node whose end is at or before idx, so position lands one past the
        // node that contains the match start. A match starting exactly at a node boundary
        // therefore begins in the next node.
        while (position < nodes.size() && totalLength <= idx) {
            totalLength += nodes.get(position).text.length();
            position++;
        }
        position--;
        // Worked example: texts "ab", "cd{x", "}e" with search "{x}" give idx 4; totalLength stops
        // at 6, so start = 4 - (6 - 4) = 2 inside "cd{x".
        int remainder = totalLength - idx;
        int remove = search.length();
        int start = nodes.get(position).text.length() - remainder;
        while (true) {
            XmlElement node = nodes.get(position++);
            String text = node.text;
            // Continuing the example: the first node keeps "cd" plus the replacement (till 2),
            // then the next node drops one character and keeps "e".
            int till = Math.min(text.length() - start, remove);  //be optimistic
            buffer.append(text, 0, start);
            // The replacement is inserted only on the first pass, while remove still equals the
            // full search length.
            if (remove == search.length()) {
                buffer.append(replacement);
            }
            buffer.append(text, start + till, text.length());
            node.setText(buffer.toString());
            buffer.setLength(0);
            remove -= till;
            if (remove <= 0) {
                //all is removed
                break;
            }
            start = 0;
        }
        if (preserve) {
            // Checks every node, not only the edited ones, and sets xml:space="preserve" on any
            // text that starts or ends with whitespace so the whitespace is kept when the text is
            // written.
            for (int i = nodes.size() - 1; i >= 0; i--) {
                //find updated text nodes (long text for single value) and ensure texts are valid after replace operations
                //this is for text values because they will be escaped and marked as preserve
                XmlElement xmlTextElement = nodes.get(i);
                String text = xmlTextElement.text;
                if (!text.isEmpty() && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1)))) {
                    xmlTextElement.setAttribute(XmlUtils.xmlSpaceAttribute, "preserve");
                }
            }
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException on the first character outside the XML 1.0 character ranges.
     * A valid surrogate pair is checked as one code point and both chars are skipped; a lone
     * surrogate stays in the D800-DFFF range and is rejected.
     */
    public static void validateXmlText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int c = ch;
            if (Character.isHighSurrogate(ch)) {
                if (i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                    c = text.codePointAt(i++);
                }
            }
            if ((c == 0x9) || (c == 0xA) || (c == 0xD) || ((c >= 0x20) && (c <= 0xD7FF)) || ((c >= 0xE000) && (c <= 0xFFFD)) || ((c >= 0x10000) && (c <= 0x10FFFF))) {
                continue;
            }
            throw new IllegalArgumentException("Invalid character detected, code = " + c + " in input value: " + text + ".\n" +
                    "This character would corrupt XML. " +
                    "Either use low level plugin to replace it with an alternative value " +
                    "or fix input value.");
        }
    }

    /**
     * Assumes every character is a digit and does no checks: "042" gives 42, and an empty string
     * gives 0.
     */
    public static int parseDecimal(String part) {
        int res = 0;
        for (int i = 0, m = part.length(); i < m; i++) {
            res = res * 10 + part.charAt(i) - '0';
        }
        return res;
    }

    /**
     * Same as parseDecimal but starts at index start; a start at or past the end gives 0.
     */
    public static int parseDigits(int start, String part) {
        int res = 0;
        for (int i = start, m = part.length(); i < m; i++) {
            res = res * 10 + part.charAt(i) - '0';
        }
        return res;
    }

    /**
     * Parses part[start, end) and returns -1 for an empty range or any non-digit. For example,
     * "ab12c" with start 2 and end 4 gives 12.
     */
    public static int parseDigitsRange(int start, String part, int end) {
        if (start >= end) {
            return -1;
        }
        int res = 0;
        for (int i = start; i < end; i++) {
            char ch = part.charAt(i);
            if (ch < '0' || ch > '9') {
                return -1;
            }
            res = res * 10 + ch - '0';
        }
        return res;
    }

    /**
     * Resolves target against the folder of base. A leading "/" means a path from the root and
     * only the slash is stripped. Otherwise the last base segment is dropped, plus one more for
     * each leading "../". For example, "ppt/slides/slide1.xml" with "../media/x.png" gives
     * "ppt/media/x.png".
     */
    public static String resolveRelativePath(String base, String target) {
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        String[] parts = Utils.splitOn(base, '/');
        int c = parts.length - 1;
        while (target.startsWith("../")) {
            target = target.substring(3);
            c--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c; i++) {
            if (i != 0) {
                sb.append("/");
            }
            sb.append(parts[i]);
        }
        if (c > 0) {
            sb.append("/");
        }
        sb.append(target);
        return sb.toString();
    }

    /**
     * Returns the character just before offset idx in the last node, moving back into earlier
     * nodes while the offset is 0. For example, nodes "ab", "" with idx 0 give 'b'. Returns char 0
     * when no character precedes.
     */
    public static char charAtOffset(ArrayList<XmlElement> nodes, int idx) {
        for (int i = nodes.size() - 1; i >= 0;) {
            XmlElement node = nodes.get(i);
            if (idx == 0) {
                i--;
                if (i >= 0) {
                    idx = nodes.get(i).text.length();
                }
                continue;
            }
            return node.text.charAt(idx - 1);
        }
        return 0;
    }

    /**
     * When arr1 is empty, arr2 itself is returned, not a copy; otherwise a new array holds arr1
     * followed by arr2.
     */
    public static String[] concatArrays(String[] arr1, String[] arr2) {
        if (arr1.length == 0) {
            return arr2;
        } else {
            String[] all = new String[arr1.length + arr2.length];
            for (int i = 0; i < arr1.length; i++) {
                all[i] = arr1[i];
            }
            for (int i = 0; i < arr2.length; i++) {
                all[i + arr1.length] = arr2[i];
            }
            return all;
        }
    }

    /**
     * Removes every trailing '\r' ("a\r\r" gives "a"); null, empty or strings not ending in '\r'
     * come back as the same object.
     */
    public static String stripTrailingCr(String template) {
        if (template == null || template.length() == 0 || template.charAt(template.length() - 1) != '\r') {
            return template;
        }
        int idx = template.length() - 1;
        while (idx >= 0 && template.charAt(idx) == '\r') {
            idx--;
        }
        return template.substring(0, idx + 1);
    }

    /**
     * Splits on '\n' only, so a '\r' stays on its line. Text without a newline returns an
     * immutable single-element list. "a\n\nb" gives ["a", "", "b"], and a trailing newline adds a
     * final "".
     */
    public static List<String> splitLines(String text) {
        int delimiter = '\n';
        int idx = text.indexOf(delimiter);
        if (idx == -1) {
            return Collections.singletonList(text);
        }
        ArrayList<String> lines = new ArrayList<>(4);
        int pos = 0;
        do {
            lines.add(pos == idx ? "" : text.substring(pos, idx));
            pos = idx + 1;
            idx = text.indexOf(delimiter, pos);
        } while (idx != -1);
        lines.add(text.substring(pos));
        return lines;
    }

    /**
     * Splits at whichever of '\n' or '\t' comes next, so "a\tb\nc" gives ["a", "b", "c"]. The
     * pieces do not record which delimiter separated them.
     */
    public static List<String> splitLinesAndTabs(String text) {
        int delimiterA = '\n'; //line
        int delimiterB = '\t'; //tab
        int idxA = text.indexOf(delimiterA);
        int idxB = text.indexOf(delimiterB);
        if (idxA == -1 && idxB == -1) {
            return Collections.singletonList(text);
        }
        ArrayList<String> lines = new ArrayList<>(4);
        int pos = 0;
        do {
            int idx = idxA == -1 ? idxB : (idxB == -1 ? idxA : Math.min(idxA, idxB));
            lines.add(pos == idx ? "" : text.substring(pos, idx));
            pos = idx + 1;
            // Only the delimiter just consumed is searched again; the other index is still ahead
            // of pos and is reused.
            idxA = idxA == idx ? text.indexOf(delimiterA, pos) : idxA;
            idxB = idxB == idx ? text.indexOf(delimiterB, pos) : idxB;
        } while (idxA != -1 || idxB != -1);
        lines.add(text.substring(pos));
        return lines;
    }

    /**
     * Escapes text for XML and returns "" for null or empty input. The result is pure ASCII:
     * markup characters become entities, and every character at or above 0x80 becomes a hex
     * character reference.
     */
    public static String escapeXml(String str, StringBuilder buffer) {
        if (str == null) {
            return "";
        }
        int len = str.length();
        if (len == 0) {
            return "";
        }
        buffer.setLength(0);
        for (int i = 0; i < len; i++) {
            int c = str.charAt(i);
            // A high surrogate with any following char is combined into one code point. For
            // example, D83D DE00 gives (0x7D << 10) | 0x200 = 0x1F600, written as "&#x1f600;".
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len) {
                i++;
                c = (c - (0xD800 - (0x10000 >> 10))) << 10 | str.charAt(i) & 0x3FF;
            }
            if (c < 0x80) {
                // Control characters other than tab, CR and LF are not allowed in XML, so they
                // become the replacement character reference.
                if (c < 0x20 && c != 0x9 && c != 0xD && c != 0xA) {
                    buffer.append("&#xfffd;");
                    continue;
                }
                switch (c) {
                    case '&':
                        buffer.append("&amp;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '\'':
                        buffer.append("&apos;");
                        break;
                    case '"':
                        buffer.append("&quot;");
                        break;
                    default:
                        buffer.append((char) c);
                        break;
                }
            } else if ((c >= 0xD800 && c <= 0xDFFF) || c == 0xFFFE || c == 0xFFFF) {
                buffer.append("&#xfffd;");
            } else {
                buffer.append("&#x");
                buffer.append(Integer.toHexString(c));
                buffer.append(';');
            }
        }
        return buffer.toString();
    }

    /**
     * Looks only at direct children and matches the node name as written, including any prefix;
     * returns the first match or null.
     */
    public static Element findChildElement(Node xml, String name) {
        Node child = xml.getFirstChild();
        while (child != null) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Direct element children in document order; text, comment and other node types are skipped.
     */
    public static ArrayList<Element> childElements(Node xml) {
        ArrayList<Element> nodes = new ArrayList<>();
        Node child = xml.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                nodes.add((Element) child);
            }
            child = child.getNextSibling();
        }
        return nodes;
    }

    public static ArrayList<Element> childElementsNamed(Node xml, String name) {
        ArrayList<Element> nodes = new ArrayList<>();
        Node child = xml.getFirstChild();
        while (child != null) {
            if ((child instanceof Element) && name.equals(child.getNodeName())) {
                nodes.add((Element) child);
            }
            child = child.getNextSibling();
        }
        return nodes;
    }

    /**
     * Gathers every element visited by forEachDescendant under each input node whose interned name
     * is in names, in visiting order.
     */
    public static ArrayList<XmlElement> collectWithNames(ArrayList<XmlElement> nodes, final Set<InternedKey> names) {
        final ArrayList<XmlElement> result = new ArrayList<>();
        for (XmlElement node : nodes) {
            node.forEachDescendant(desc -> {
                if (names.contains(desc.name)) {
                    result.add(desc);
                }
            });
        }
        return result;
    }

    /**
     * Unlike collectWithNames, each input node is itself checked before its descendants are
     * gathered.
     */
    public static ArrayList<XmlElement> collectByName(ArrayList<XmlElement> nodes, InternedKey elementName) {
        ArrayList<XmlElement> results = new ArrayList<>();
        for (XmlElement parent : nodes) {
            if (parent.name.equals(elementName)) {
                results.add(parent);
            }
            parent.collectDescendantsNamed(elementName, results);
        }
        return results;
    }

    /**
     * Walks from node up through its parents, node included, and returns the nearest element with
     * the given name, or null at the root.
     */
    public static XmlElement findFollowing(XmlElement node, InternedKey name) {
        while (node != null) {
            if (name.equals(node.name)) {
                return node;
            }
            node = node.parent;
        }
        return null;
    }

    /**
     * Key built from the element's hash code, made non-negative with abs.
     */
    public static String identityKey(XmlElement xmlElement) {
        return "_ci:e:" + Math.abs(xmlElement.hashCode());
    }

    /**
     * Returns null when there is no markersKey. For example, key "k" with id 3 gives
     * ["_ci:r:k-3"], or ["_ci:ctx", "_ci:r:k-3"] when context plugins exist.
     */
    public static String[] buildRangeMarkers(String markersKey, int markerId, boolean hasContextPlugins, StringBuilder buffer) {
        if (markersKey == null) {
            return null;
        }
        buffer.setLength(0);
        buffer.append("_ci:r:").append(markersKey).append("-").append(markerId);
        String key = buffer.toString();
        if (hasContextPlugins) {
            return new String[]{"_ci:ctx", key};
        }
        return new String[]{key};
    }

    public static <T> T findFirst(ArrayList<T> tags, Predicate<T> selector) {
        for (T tag : tags) {
            if (selector.test(tag)) {
                return tag;
            }
        }
        return null;
    }

    public static <T> int indexOfMatch(ArrayList<T> tags, Predicate<T> selector) {
        for (int i = 0; i < tags.size(); i++) {
            if (selector.test(tags.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static <T> int lastIndexOfMatch(ArrayList<T> tags, Predicate<T> selector) {
        for (int i = tags.size() - 1; i >= 0; i--) {
            if (selector.test(tags.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static <T> boolean anyMatch(ArrayList<T> tags, Predicate<T> selector) {
        for (int i = 0; i < tags.size(); i++) {
            if (selector.test(tags.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean allMatch(ArrayList<T> tags, Predicate<T> selector) {
        for (int i = 0; i < tags.size(); i++) {
            if (!selector.test(tags.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static <T> int countMatches(ArrayList<T> tags, Predicate<T> selector) {
        int count = 0;
        for (int i = 0; i < tags.size(); i++) {
            if (selector.test(tags.get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires a non-empty list: the first element seeds the minimum, so an empty list throws
     * IndexOutOfBoundsException.
     */
    public static <T> int minOf(ArrayList<T> tags, ToIntFunction<T> selector) {
        int min = selector.applyAsInt(tags.get(0));
        for (int i = 1; i < tags.size(); i++) {
            int dist = selector.applyAsInt(tags.get(i));
            if (dist < min) {
                min = dist;
            }
        }
        return min;
    }

    /**
     * Same precondition as minOf: an empty list throws when the first element is read.
     */
    public static <T> int maxOf(ArrayList<T> tags, ToIntFunction<T> selector) {
        int max = selector.applyAsInt(tags.get(0));
        for (int i = 1; i < tags.size(); i++) {
            int dist = selector.applyAsInt(tags.get(i));
            if (dist > max) {
                max = dist;
            }
        }
        return max;
    }

    /**
     * Drops null results and duplicates while keeping the order in which values first appear.
     */
    public static <T, R> LinkedHashSet<R> mapToSet(ArrayList<T> tags, Function<T, R> selector) {
        LinkedHashSet<R> set = new LinkedHashSet<>();
        for (int i = 0; i < tags.size(); i++) {
            R val = selector.apply(tags.get(i));
            if (val != null) {
                set.add(val);
            }
        }
        return set;
    }

    public static <T> ArrayList<T> filterList(ArrayList<T> tags, Predicate<T> selector) {
        ArrayList<T> filtered = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            T val = tags.get(i);
            if (selector.test(val)) {
                filtered.add(val);
            }
        }
        return filtered;
    }

    /**
     * Keeps null results, so the output always has the same size and order as the input.
     */
    public static <T, R> ArrayList<R> mapList(ArrayList<T> tags, Function<T, R> selector) {
        ArrayList<R> mapped = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            R val = selector.apply(tags.get(i));
            mapped.add(val);
        }
        return mapped;
    }

    /**
     * Skips null collections; the initial capacity is only the input count, and the list grows as
     * needed.
     */
    public static <T, R> ArrayList<R> flatMapList(ArrayList<T> tags, Function<T, Collection<R>> selector) {
        ArrayList<R> mapped = new ArrayList<>(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            Collection<R> val = selector.apply(tags.get(i));
            if (val != null) {
                mapped.addAll(val);
            }
        }
        return mapped;
    }

    /**
     * Collects node and its following siblings up to and including last. If last is never reached,
     * collection stops after the final sibling.
     */
    public static ArrayList<XmlElement> collectChain(XmlElement node, XmlElement last) {
        ArrayList<XmlElement> nodes = new ArrayList<>();
        while (true) {
            XmlElement prev = node;
            nodes.add(node);
            node = node.getNextSibling();
            if (node == null || last == prev) {
                return nodes;
            }
        }
    }

    /**
     * Puts the DOM elements in results into the document at the tag's position. It first finds the
     * host element in the tag's ancestor chain whose name matches results[0]. Then it dispatches
     * on the templater-xml attribute of results[0], or on matcher, to insert, replace, merge or
     * run an encoder plugin. Each path removes the tag text from the runs.
     */
    public static void applyTemplaterXml(ParsedTag tag, ArrayList<XmlElement> nodes, Element[] results, HashSet<String> rootContainers, InternedKey wt, Predicate<String> matcher, Map<String, EncoderOptions> xmlEncoderPlugins, StringBuilder buffer, OpcPackage opcPackage) {//NOSONAR
        // With no result elements the tag text is simply erased and the document is otherwise left
        // alone.
        if (results.length == 0 || results[0] == null) {
            //nothing provided
            replaceInRuns(nodes, tag.raw, "", true, buffer);
        } else {
            // Template forwarding nodes stand in for real nodes, so the real parent2 node is used
            // as the starting point of the upward walk.
            XmlElement xmlElement = nodes.get(0);
            if (xmlElement instanceof ForwardingTemplateNode) {
                //get non-template node
                xmlElement = ((ForwardingTemplateNode) xmlElement).parent2;
            }
            InternedKey expectedRoot = xmlElement.resolveName(results[0].getNodeName(), results[0]);
            // Climbs toward the element named like the result's root. The climb stops early under
            // a wt element, so results can also sit directly inside that container.
            while (xmlElement.parent != null && !expectedRoot.equals(xmlElement.name)) { //NOSONAR
                //translate xmlElement to root
                if (wt.equals(xmlElement.parent.name)) {
                    //and body is allowed
                    break;
                }
                xmlElement = xmlElement.parent;
            }
            if (!expectedRoot.equals(xmlElement.name)) { //NOSONAR
                // Without a name match, the host is accepted only below some parent and only when
                // the expected root is a name listed in rootContainers; otherwise this throws.
                if (xmlElement.parent == null || !rootContainers.contains(expectedRoot.name)) {
                    throw new RuntimeException("Invalid xml provided. Unable to detect " + expectedRoot.name + " element nor it's allowed as a body child");
                }
            }

            String replaceWith = "";
            String plugin = results[0].getAttribute("templater-xml");
            EncoderOptions options;

            // Inserts all results after the host, iterating backwards so they keep their order,
            // then removes the host and the tag with it.
            if ("remove-old-xml".equals(plugin) || matcher.test("remove-old-xml")) {
                //just insert without removing
                for (int j = results.length - 1; j >= 0; j--) {
                    XmlElement replacement = xmlElement.fromElement(results[j]);
                    replacement.removeAttribute(htmlTemplaterXmlMarker);
                    xmlElement.insertAfter(replacement);
                }
                replaceInRuns(nodes, tag.raw, replaceWith, true, buffer);
                //just remove this replacement tag from the document
                xmlElement.remove();
            } else if ("replace-xml".equals(plugin) || matcher.test("replace-xml")) {
                // Keeps the host element and its attributes but swaps its whole child list for the
                // element children of the single result.
                if (results.length != 1) {
                    throw new IllegalArgumentException("replace-xml can be used only on a single XML input. Inputs found: " + results.length);
                }
                //regular replace
                replaceInRuns(nodes, tag.raw, replaceWith, true, buffer);
                xmlElement.setChildren(childElements(results[0]));
                //now clear all
                ArrayList<XmlElement> children = xmlElement.getChildren();
                for (XmlElement child : children) {
                    child.removeAttribute(htmlTemplaterXmlMarker);
                }
            } else if ("merge-xml".equals(plugin) || matcher.test("merge-xml")) {
                if (results.length != 1) {
                    throw new IllegalArgumentException("merge-xml can be used only on a single XML input. Inputs found: " + results.length);
                }
                //regular replace
                replaceInRuns(nodes, tag.raw, replaceWith, true, buffer);

                // Merges attributes and children of the single result into the host without
                // removing any existing content.
                mergeElement(xmlElement, results[0]);
                //now clear all
                xmlElement.removeAttribute(htmlTemplaterXmlMarker);
            } else {
                // Looks up the encoder by the attribute value first. Otherwise it takes the first
                // key that matcher accepts; with several matching keys the winner depends on
                // HashMap iteration order.
                options = plugin != null ? xmlEncoderPlugins.get(plugin) : null;
                if (options == null) {
                    //use key matched encoder
                    for (String key : xmlEncoderPlugins.keySet()) {
                        if (matcher.test(key)) {
                            options = xmlEncoderPlugins.get(key);
                            break;
                        }
                    }
                }
                if (options != null) {
                    try {
                        //replace plugin is invoked
                        if (options.removal == EncoderOptions.RemovalOption.BEFORE) {
                            //before
                            replaceInRuns(nodes, tag.raw, replaceWith, true, buffer);
                        }
                        // Serializes the current host into the package's shared reusable buffer
                        // and parses it back into a DOM, so the combiner works on a DOM copy of
                        // the host.
                        DocumentEntry.ReusableOutputBuffer out = opcPackage.contentBuffer;
                        out.reset();
                        XMLStreamWriter sw = opcPackage.xmlOutputFactory.createXMLStreamWriter(out, "UTF-8");
                        sw.writeStartDocument("UTF-8", "1.0");
                        DocumentFactory.CancellationToken deg = DocumentFactory.CancellationToken.NONE;
                        xmlElement.writeTo(sw, deg, out, out);
                        sw.writeEndDocument();
                        sw.close();
                        //reconstruct document for merging
                        ByteArrayInputStream bais = new ByteArrayInputStream(out.getBuffer(), 0, out.size());
                        org.w3c.dom.Document doc = opcPackage.documentBuilder.parse(bais);
                        Element documentElement = doc.getDocumentElement();
                        //!!!PLUGIN CALL!!!
                        Element[] results2 = options.combiner.combine(documentElement, results, tag.name, tag.args);
                        // A null result from the combiner counts as no elements, but a null entry
                        // inside the array is rejected.
                        if (results2 == null) {
                            results2 = new Element[0];
                        }
                        for (int j = 0; j < results2.length; j++) {
                            if (results2[j] == null) {
                                throw new IllegalArgumentException("Invalid xml returned. Null value detected at index: " + j);
                            }
                        }
                        //handle replacement now
                        //iterate to new position
                        int newIndex = Arrays.asList(results2).indexOf(documentElement);
                        for (int j = 0; j < newIndex; j++) {
                            XmlElement replacement = xmlElement.fromElement(results2[j]);
                            replacement.removeAttribute(htmlTemplaterXmlMarker);
                            xmlElement.insertBefore(replacement);
                        }
                        // Iterates backwards because each insertAfter lands directly after the
                        // host, which keeps the original order.
                        for (int j = results2.length - 1; j > newIndex; j--) {
                            XmlElement replacement = xmlElement.fromElement(results2[j]);
                            replacement.removeAttribute(htmlTemplaterXmlMarker);
                            xmlElement.insertAfter(replacement);
                        }
                        // When the combiner's output leaves out the host root, the host is removed
                        // and the method returns before the AFTER tag removal runs.
                        if (newIndex == -1) {
                            //replaced but also removed
                            xmlElement.remove();
                            return;
                        }
                        //handle current
                        syncElement(xmlElement, results2[newIndex]);
                        // AFTER removes the tag text only once the host has been synced with the
                        // combiner's version.
                        if (options.removal == EncoderOptions.RemovalOption.AFTER) {
                            //after
                            replaceInRuns(nodes, tag.raw, replaceWith, true, buffer);
                        }
                    } catch (XMLStreamException | IOException | SAXException ex) {
                        // Checked serialization, I/O and parse errors are rethrown unchecked.
                        throw new RuntimeException(ex);
                    }
                } else {
                    // Without a matching encoder, the tag text is erased and all results are
                    // inserted after the host, while the host itself stays.
                    replaceInRuns(nodes, tag.raw, "", true, buffer);
                    //needs replacement
                    for (int j = results.length - 1; j >= 0; j--) {
                        XmlElement replacement = xmlElement.fromElement(results[j]);
                        replacement.removeAttribute(htmlTemplaterXmlMarker);
                        xmlElement.insertAfter(replacement);
                    }
                }
            }
        }
    }

    /**
     * Makes xmlElement match the DOM element: attributes are added or updated and then dropped
     * when missing in the DOM, and children are aligned by name and synced recursively. Unmatched
     * children are removed and new DOM children are added.
     */
    private static void syncElement(XmlElement xmlElement, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int k = 0; k < attributes.getLength(); k++) {
                Node attr = attributes.item(k);
                String qName = attr.getNodeName();
                // Namespace declarations are keyed by their raw qualified name; other attributes
                // are resolved to namespace-aware keys.
                InternedKey attName = qName.startsWith("xmlns:") ? InternedKey.of(qName) : xmlElement.resolveName(qName, element);
                String attValue = attr.getNodeValue();
                xmlElement.setAttribute(attName, attValue);
            }
        }
        for (XmlElement.XmlAttribute attr : xmlElement.getAttributes()) {
            String attValue = element.getAttribute(attr.qualifiedName);
            // An attribute that is absent or empty on the DOM side is removed, so an empty value
            // cannot be kept through sync.
            if (attValue == null || attValue.isEmpty()) {
                xmlElement.removeAttribute(attr.name);
            }
        }
        int i = 0;
        int j = 0;
        ArrayList<XmlElement> children1 = xmlElement.getChildren();
        ArrayList<Element> children2 = childElements(element);
        // Two-pointer walk over both child lists. Equal names recurse and advance both pointers.
        // On a mismatch, existing children are removed up to the next child with the DOM name, or
        // a new child is inserted before the current one.
        while (i < children1.size() && j < children2.size()) {
            XmlElement ci = children1.get(i);
            Element ndi = children2.get(j);
            InternedKey nameNdi = xmlElement.resolveName(ndi.getNodeName(), ndi);
            if (ci.name.equals(nameNdi)) {
                syncElement(ci, ndi);
                i++;
                j++;
                continue;
            }
            // Example: children [a, b, c] against DOM [a, c]. At b the lookahead finds c, b is
            // removed, and c then matches on the next pass.
            if (ci.getNextSibling() != null) {
                InternedKey idx = nameNdi;
                int newIdx = -1;
                int k = i + 1;
                while (k < children1.size()) {
                    if (children1.get(k).name.equals(idx)) {
                        newIdx = k;
                        break;
                    }
                    k++;
                }
                if (newIdx != -1) {
                    while (i < newIdx) {
                        ci.remove();
                        // children1.get(i) is re-read after each removal, expecting the next child
                        // to have shifted into slot i.
                        ci = children1.get(i);
                        newIdx--;
                    }
                } else {
                    XmlElement replacement = xmlElement.fromElement(ndi);
                    // Neither pointer advances; the next pass compares the inserted child at slot
                    // i against the same DOM child.
                    ci.insertBefore(replacement);
                }
            } else {
                ci.remove();
                i++;
            }
        }
        // Existing children left after the DOM list runs out are removed from the end.
        int remaining = children1.size() - i;
        while (remaining > 0) {
            children1.get(children1.size() - 1).remove();
            remaining--;
        }
        while (j < children2.size()) {
            Element ndj = children2.get(j++);
            XmlElement replacement = xmlElement.fromElement(ndj);
            xmlElement.addChild(replacement);
        }
        // Text is copied only when the DOM element ends in a text node; otherwise it is cleared.
        xmlElement.text = element.getLastChild() != null && element.getLastChild().getNodeType() == Node.TEXT_NODE ? element.getTextContent() : "";
    }

    /**
     * Additive merge: DOM attributes overwrite or add, and nothing is removed. The nth DOM child
     * with a given name merges into the nth existing child with that name, or is appended when
     * there is no such child.
     */
    private static void mergeElement(XmlElement xmlElement, Element element) {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int k = 0; k < attributes.getLength(); k++) {
                Node attr = attributes.item(k);
                String qName = attr.getNodeName();
                InternedKey attName = qName.startsWith("xmlns:") ? InternedKey.of(qName) : xmlElement.resolveName(qName, element);
                String attValue = attr.getNodeValue();
                xmlElement.setAttribute(attName, attValue);
            }
        }
        ArrayList<Element> children2 = childElements(element);
        HashMap<InternedKey, Integer> counter = new HashMap<>();
        for (Element ndj : children2) {
            InternedKey nameNdi = xmlElement.resolveName(ndj.getNodeName(), ndj);
            Integer cntObj = counter.get(nameNdi);
            int cnt = cntObj == null ? 0 : cntObj;
            counter.put(nameNdi, cnt + 1);
            XmlElement childNodeI = null;
            // The per-name counter gives the occurrence index. For example, a second DOM <p>
            // merges into the second existing <p>, or is appended if only one exists.
            if (cnt != 0) {
                ArrayList<XmlElement> allChildNodes = xmlElement.getChildrenNamed(nameNdi);
                if (allChildNodes.size() > cnt) {
                    childNodeI = allChildNodes.get(cnt);
                }
            } else {
                childNodeI = xmlElement.getChild(nameNdi);
            }
            if (childNodeI != null) {
                mergeElement(childNodeI, ndj);
            } else {
                XmlElement replacement = xmlElement.fromElement(ndj);
                xmlElement.addChild(replacement);
            }
        }
        // Text is merged only for leaf DOM elements that start with a text node. It is appended
        // unless already present, so "Hello" plus " world" gives "Hello world", and "Hello" plus
        // "Hello" stays "Hello".
        if (children2.isEmpty() && element.getFirstChild() != null && element.getFirstChild().getNodeType() == Node.TEXT_NODE) {
            String valueText = element.getTextContent();
            String currentText = xmlElement.text;
            if (valueText.length() > 0) {
                if (!currentText.contains(valueText)) {
                    currentText += valueText;
                    xmlElement.setText(currentText);
                }
            }
        }
    }

    /**
     * Only the exact, case-sensitive strings "1" and "true" count as true; null and anything else
     * give false.
     */
    public static boolean isTrueValue(String plugin) {
        if ("1".equals(plugin) || "true".equals(plugin)) {
            return true;
        }
        return false;
    }

    /**
     * Cuts at the last '.' and also drops any digits just before it. For example, "abc12.x" gives
     * "abc" and "abc.x" also gives "abc". Returns null when there is no dot or the remaining
     * prefix is shorter than three characters, as with "ab.x".
     */
    public static String stripNumberedSuffix(String plugin) {
        int idx = plugin.lastIndexOf('.');
        if (idx == -1) {
            return null;
        }
        idx = idx - 1;
        while (idx > 0 && Character.isDigit(plugin.charAt(idx))) {
            idx--;
        }
        if (idx < 2) {
            return null;
        }
        return plugin.substring(0, idx + 1);
    }

    /**
     * Parses space-separated xmlns:prefix="uri" tokens into a prefix-to-URI map that always
     * includes the xml prefix. Returns null for null or empty input.
     */
    public static HashMap<String, String> parseNamespaceDeclarations(String declString) {
        if (declString != null && !declString.isEmpty()) {
            HashMap<String, String> namespaces = new HashMap<>();
            namespaces.put("xml", "http://www.w3.org/XML/1998/namespace");
            String[] declParts = Utils.splitOn(declString, ' ');
            for (String decl : declParts) {
                // Only prefixed declarations are read; a default xmlns= token has no colon and is
                // skipped.
                if (!decl.isEmpty() && decl.startsWith("xmlns:")) {
                    int idx = decl.indexOf('=');
                    if (idx == -1) {
                        continue;
                    }
                    String key = decl.substring(6, idx);
                    // Skips the "xmlns:" prefix, the key, '=' and the opening quote, and drops the
                    // final character. So xmlns:w="urn:x" maps w to urn:x, which assumes a quoted
                    // value with no spaces.
                    namespaces.put(key, decl.substring(8 + key.length(), decl.length() - 1));
                }
            }
            return namespaces;
        }
        return null;
    }
}
