/*
 * Static helpers for editing Office Open XML packages: relationship-type URIs, percent-encoding of
 * target paths, resolving relative targets, XML escaping, small digit parsers, and replacing a
 * search string whose text is split across several DOM elements. Methods that take a StringBuilder
 * clear it and use it as scratch space, so its earlier contents are lost and one builder must not
 * be shared by calls running at the same time. Several methods return the input reference itself
 * when nothing changes, so callers can detect "no change" by identity.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A collection of docx manipulation methods and fields.
 */
final class DocxUtils {

    /**
     * Relationship type URIs as defined by Office Open XML; the constants below share one prefix
     * and differ only in the final segment.
     */
    public static final String IMAGE_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";

    public static final String TABLE_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/table";

    public static final String COMMENTS_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments";

    public static final String VML_DRAWING_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing";

    public static final String DRAWING_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";

    public static final String CHART_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

    public static final String PIVOT_TABLE_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";

    public static final String PIVOT_CACHE_DEFINITION_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition";

    public static final String WORKSHEET_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

    public static final String HEADER_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/header";

    public static final String FOOTER_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer";

    public static final String HYPERLINK_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";

    public static final String SLIDE_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";

    public static final String NOTES_SLIDE_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/notesSlide";

    public static final String DIAGRAM_DRAWING_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramDrawing";

    public static final String DIAGRAM_DATA_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData";

    public static final String DIAGRAM_COLORS_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramColors";

    public static final String DIAGRAM_QUICK_STYLE_REL_TYPE
            = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramQuickStyle";

    public static final String DIAGRAM_LAYOUT_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramLayout";

    public static final String CSV_REL_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/csv";

    /**
     * "%XX" escapes for code points 0 to 31, indexed directly by the char value.
     */
    private static final String[] PERCENT_ESCAPES = new String[32];

    static {
        for (int i = 0; i < PERCENT_ESCAPES.length; i++) {
            String hex = Integer.toHexString(i).toUpperCase();
            // Example: i=10 gives hex "A", padded to "%0A"; i=31 gives "1F" and becomes "%1F".
            // Below 32 the hex string never exceeds two digits, so the substring keeps it whole.
            PERCENT_ESCAPES[i] = '%' + (hex.length() == 1 ? '0' + hex : hex.substring(hex.length() - 2));
        }
    }

    /**
     * Percent-encodes spaces, quotes, brackets, control characters and a few Latin letters with macron.
     *
     * @param sb returned encoded url will be built in.
     * @return the given str on no change.
     */
    public static String urlEncode(final String str, final StringBuilder sb) {
        // The builder is cleared first; noneMod counts characters copied unchanged, which decides
        // at the end whether the original string can be returned.
        sb.setLength(0);
        int noneMod = 0;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
                case '<':
                    sb.append("%3C");
                    break;
                case '>':
                    sb.append("%3E");
                    break;
                case '\\':
                    sb.append("%5C");
                    break;
                case '^':
                    sb.append("%5E");
                    break;
                case '`':
                    sb.append("%60");
                    break;
                case '{':
                    sb.append("%7B");
                    break;
                case '|':
                    sb.append("%7C");
                    break;
                case '}':
                    sb.append("%7D");
                    break;
                case '[':
                    sb.append("%5B");
                    break;
                case ']':
                    sb.append("%5D");
                    break;
                case '\"':
                    sb.append("%22");
                    break;
                case ' ':
                    sb.append("%20");
                    break;
                // These letters are written as their two UTF-8 bytes; any other non-ASCII
                // character reaches the default branch and is copied unencoded.
                case '\u0100':
                    sb.append("%C4%80");
                    break;
                case '\u0101':
                    sb.append("%C4%81");
                    break;
                case '\u0112':
                    sb.append("%C4%92");
                    break;
                case '\u0113':
                    sb.append("%C4%93");
                    break;
                case '\u012A':
                    sb.append("%C4%AA");
                    break;
                case '\u012B':
                    sb.append("%C4%AB");
                    break;
                case '\u014C':
                    sb.append("%C5%8C");
                    break;
                case '\u014D':
                    sb.append("%C5%8D");
                    break;
                case '\u016A':
                    sb.append("%C5%AA");
                    break;
                case '\u016B':
                    sb.append("%C5%AB");
                    break;
                // Control characters use the precomputed table rather than a per-call conversion.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    sb.append(PERCENT_ESCAPES[str.charAt(i)]);
                    break;
                // The percent sign is escaped too, so the input is treated as unencoded text:
                // "%20" becomes "%2520".
                case '%':
                    sb.append("%25");
                    break;
                default:
                    sb.append(str.charAt(i));
                    noneMod++;
                    break;
            }
        }
        // If every character hit the default branch, the original reference is returned: "a/b.png"
        // comes back as str itself, while "a b.png" yields "a%20b.png". An empty string also
        // returns str.
        return noneMod == str.length() ? str : sb.toString();
    }

    /**
     * Only compare two elements from the same DOM.
     */
    public static int compareDocumentOrder(Element o1, Element o2) {
        // The result describes o2 relative to o1. PRECEDING, or CONTAINS (o2 is an ancestor and so
        // comes first), makes o1 sort after o2. Every other result returns -1, including the same
        // node, so 0 is never returned. Disconnected nodes set extra bits that match no case.
        switch (o1.compareDocumentPosition(o2)) {
            case Node.DOCUMENT_POSITION_PRECEDING:
            case Node.DOCUMENT_POSITION_CONTAINS:
            case (Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING):
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Literal (non-regex) replacement of the first occurrence of find.
     */
    public static String replaceFirst(String str, String find, String replace, StringBuilder sb) {
        final int idx = str.indexOf(find);
        // A match covering the whole string returns replace directly without touching the builder.
        if (idx == 0 && find.length() == str.length()) {
            return replace;
        } else if (idx == -1) {
            return str;
        }
        sb.setLength(0);
        // Example: str "a{x}b", find "{x}", idx 1 gives "a" + replace + "b".
        sb.append(str, 0, idx);
        sb.append(replace);
        sb.append(str, idx + find.length(), str.length());
        return sb.toString();
    }

    /**
     * @param nodes    list of cached nodes or one node with annoyingly spread key.
     * @param find     lookup str while iterating over the nodes.
     * @param replace  str to replace first occurrence with.
     * @param deferSet whether to setAttribute("xml:space", "preserve") on nodes with leading or trailing whitespace.
     * @return true on replace happened or false otherwise.
     */
    public static boolean replaceTextAcrossNodes(ArrayList<Element> nodes,
                                                 String find,
                                                 String replace,
                                                 boolean deferSet,
                                                 StringBuilder stringBuilder) {
        // Text of all nodes is joined so that a match crossing element boundaries can be found as
        // one string.
        stringBuilder.setLength(0);
        for (Element _e : nodes) {
            stringBuilder.append(_e.getTextContent());
        }
        String str = stringBuilder.toString();
        stringBuilder.setLength(0);
        int findIndex = str.indexOf(find);
        if (findIndex < 0) return false;
        // Locate the node in which the match starts.
        int itr = -1;
        int itrStrLen = 0;
        // Advances until the running length passes findIndex, leaving itr on the node where the
        // match starts. Example: texts "ab", "{na", "me}" with find "{name}": findIndex 2; after
        // node 0 the length is 2, which is not past 2, so the loop continues and stops at itr 1
        // with length 5.
        for (int i = 0; i < nodes.size() && itrStrLen <= findIndex; i++) {
            itr++;
            itrStrLen += nodes.get(i).getTextContent().length();
        }
        int curLen = find.length();
        // Offset of the match inside the starting node; in the example 2 - (5 - 3) = 0.
        int lastVisitedIdx = findIndex - (itrStrLen - nodes.get(itr).getTextContent().length());
        // Each pass rewrites one node: the first keeps its prefix, gains replace and keeps its
        // tail, and later nodes only lose the consumed part of the match. In the example node 1
        // becomes replace and node 2 becomes "", so emptied nodes stay in the list with empty
        // text.
        do {
            String tmp = nodes.get(itr++).getTextContent();
            // The number of match characters this node holds: its remaining text, capped at the
            // match length still unconsumed.
            int lastIdx = Math.min(tmp.length() - lastVisitedIdx, curLen);
            stringBuilder.append(tmp, 0, lastVisitedIdx);
            if (curLen == find.length()) {
                stringBuilder.append(replace);
            }
            stringBuilder.append(tmp, lastVisitedIdx + lastIdx, tmp.length());
            nodes.get(itr - 1).setTextContent(stringBuilder.toString());
            stringBuilder.setLength(0);
            curLen -= lastIdx;
            // Later nodes are consumed from their start.
            lastVisitedIdx = 0;
        } while (curLen > 0);
        // After the edit, nodes whose text now begins or ends with whitespace get
        // xml:space="preserve" so that whitespace is marked significant in XML; the attribute is
        // only ever added, never removed.
        if (deferSet) {
            for (int i = nodes.size() - 1; i >= 0; i--) {
                Element _e = nodes.get(i);
                String _s = _e.getTextContent();
                if (!_s.isEmpty() && (Character.isWhitespace(_s.charAt(0))
                        || Character.isWhitespace(_s.charAt(_s.length() - 1)))) {
                    _e.setAttribute("xml:space", "preserve");
                }
            }
        }
        return true;
    }

    /**
     * Parses a string of decimal digits without validating them.
     */
    public static int parseInt(String str) {
        // No sign or overflow handling: "42" gives 42, "" gives 0, and any non-digit adds its
        // offset from '0'.
        int result = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            result = result * 10 + str.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Same as parseInt, starting at index start; for "id17" and start 2 the result is 17.
     */
    public static int parseIntFrom(int start, String str) {
        int result = 0;
        for (int i = start, len = str.length(); i < len; i++) {
            result = result * 10 + str.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Parses str[start, end), returning -1 for an empty range or any non-digit; ("x12y", 1, 3)
     * gives 12.
     */
    public static int parseDigitsInRange(int start, String str, int end) {
        if (start >= end) return -1;
        int result = 0;
        for (int i = start; i < end; i++) {
            char c;
            if ((c = str.charAt(i)) < '0' || c > '9') return -1;
            result = result * 10 + str.charAt(i) - '0';
        }
        return result;
    }

    /**
     * Resolves a relationship target against the path of the part referencing it.
     *
     * @return resource's relative path location in caller scope.
     */
    public static String resolveRelativePath(String callerPath, String targetPath) {
        // file is relative to the package.
        if (targetPath.startsWith("/")) {
            return targetPath.substring(1);
        }
        // The last segment of callerPath is the caller's file name, so end starts as the number of
        // directory segments.
        String[] callerPathSplit = callerPath.split("/");
        int end = callerPathSplit.length - 1;
        // Each leading "../" drops one directory; only this prefix is consumed, and other segments
        // are kept verbatim.
        while (targetPath.startsWith("../")) {
            targetPath = targetPath.substring(3);
            end--;
        }
        // Example: caller "word/document.xml" with "media/a.png" gives "word/media/a.png"; caller
        // "ppt/slides/s1.xml" with "../media/a.png" gives "ppt/media/a.png". If end drops to 0 or
        // below, the target is returned without a directory.
        StringBuilder _sb = new StringBuilder();
        for (int i = 0; i < end; i++) {
            if (i != 0) _sb.append("/");
            _sb.append(callerPathSplit[i]);
        }
        if (end > 0) _sb.append("/");
        _sb.append(targetPath);
        return _sb.toString();
    }

    /**
     * Returns the character just before offset i in the last node. When i is 0 it steps back to
     * the end of the previous node, repeating past empty nodes. Example: nodes "ab", "" with i=0
     * return 'b'. It returns char 0 when no earlier character exists.
     */
    public static char charAtAcrossNodes(ArrayList<Element> nodes, int i) {
        int k = nodes.size() - 1;
        while (k >= 0) {
            if (i != 0) {
                String str = nodes.get(k).getTextContent();
                return str.charAt(i - 1);
            } else {
                k--;
                if (k >= 0) {
                    i = nodes.get(k).getTextContent().length();
                }
            }
        }
        return 0;
    }

    public static String[] concatArrays(String[] a, String[] b) {
        // An empty a returns b itself, not a copy; an empty b still produces a new copy of a.
        if (a.length == 0) return b;
        String[] result = new String[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i];
        }
        for (int i = 0; i < b.length; i++) {
            result[i + a.length] = b[i];
        }
        return result;
    }

    public static String stripTrailingCr(String s) {
        // Null, empty, or no trailing CR returns the same reference.
        if (s == null || s.length() == 0 || s.charAt(s.length() - 1) != '\r') {
            return s;
        }
        int end = s.length() - 1;
        while (end >= 0 && s.charAt(end) == '\r') end--;
        return s.substring(0, end + 1);
    }

    public static List<String> splitLines(String code) {
        // Splits on '\n' only, so any '\r' stays in the lines. Text with no newline returns an
        // immutable singleton list.
        int next = code.indexOf('\n');
        if (next == -1) {
            return Collections.singletonList(code);
        }
        // Break lines.
        List<String> result = new ArrayList<String>(4);
        for (int offset = 0; ; ) {
            result.add((offset == next) ? "" : code.substring(offset, next));
            offset = next + 1;
            if ((next = code.indexOf('\n', offset)) == -1) {
                // The text after the last '\n' is always added, so "a\nb\n" yields ["a", "b", ""].
                result.add(code.substring(offset));
                break;
            }
        }
        return result;
    }

    /**
     * Escapes XML special characters; characters outside ASCII become hexadecimal character references
     * and invalid ones become the replacement character.
     *
     * @param str        - text to escape.
     * @param returnedSB - escaped str built in.
     * @return an empty string for null or empty input, otherwise the escaped str.
     */
    public static String escapeXml(final String str, final StringBuilder returnedSB) {
        // Null and empty input both return "" without clearing the builder.
        if (str == null) {
            return "";
        }
        final int length = str.length();
        if (length == 0) {
            return "";
        }
        returnedSB.setLength(0);
        for (int i = 0; i < length; ++i) {
            char el = str.charAt(i);
            int cp = el & 0xffff;
            if (cp >= 0xD800 && cp <= 0xDBFF) { // > 65535
                if (i + 1 < length) {
                    ++i;
                    // Combines a high surrogate with the next char's low 10 bits into one code
                    // point; subtracting 0xD7C0 folds in the 0x10000 offset. Example: D83D, DE00
                    // gives (0x7D << 10) | 0x200 = 0x1F600. A high surrogate at the end of the
                    // string stays in the surrogate range.
                    cp = ((cp - 0xD7C0) << 10) | (str.charAt(i) & 0x3ff);
                }
            }
            if (cp < 128) {
                // XML 1.0 forbids control characters other than tab, CR and LF, so they become
                // U+FFFD.
                if (cp < 0x20 && cp != 0x09 && cp != 0x0d && cp != 0x0a) {
                    returnedSB.append("&#xfffd;");
                } else if (cp == '&') {
                    returnedSB.append("&amp;");
                } else if (cp == '>') {
                    returnedSB.append("&gt;");
                } else if (cp == '<') {
                    returnedSB.append("&lt;");
                } else if (cp == '\'') {
                    returnedSB.append("&apos;");
                } else if (cp == '\"') {
                    returnedSB.append("&quot;");
                } else {
                    returnedSB.append((char) cp);
                }
            } else {
                // Unpaired surrogates and the noncharacters FFFE and FFFF are replaced with
                // U+FFFD.
                if ((cp >= 0xD800 && cp <= 0xDFFF) || cp == 0xFFFE || cp == 0xFFFF) {
                    returnedSB.append("&#xfffd;");
                } else {
                    // Every other code point of 128 or above becomes a lowercase hex reference, so
                    // the output is plain ASCII; 'é' (0xE9) becomes "&#xe9;".
                    returnedSB.append("&#x");
                    returnedSB.append(Integer.toHexString(cp));
                    returnedSB.append(';');
                }
            }
        }
        return returnedSB.toString();
    }

}
