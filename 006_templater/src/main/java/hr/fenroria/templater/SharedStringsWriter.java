/*
 * Keeps a spreadsheet's shared-string table in memory and rewrites cell values against it while a
 * template is filled. The constructor loads every shared-string part into `entries`. Each item is
 * stored either as a decoded plain string or as a `SharedStringEntry` that wraps a rich item node,
 * and the constructor installs a content writer that later writes that list back out. Readers find
 * a cell's text through `sharedValue`, then `formulaNode`, then `sharedIndex`, then `element`.
 * Writers format values with `formatValue` and only ever append items, so indexes already given to
 * cells stay valid. `count` follows the list length, and `flush` copies it into the root's count
 * attributes.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;

import hr.fenroria.templater.SheetWriter.Cell;

/**
 * Methods reuse `scratch`, `singleNodeList` and `digitBuffer` from call to call. Text built in
 * them must become a `String` before the next call that uses them.
 */
final class SharedStringsWriter {
    private final static InternedKey uniqueCountName = InternedKey.of("uniqueCount");
    private final static InternedKey sstName = InternedKey.of("sst", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    /**
     * Matches `_x` plus four hex digits only. `escapeUnderscores` checks the closing underscore
     * itself.
     */
    private final static Pattern escapePattern = Pattern.compile("_x[0-9A-Fa-f]{4}");
    private final static HashSet<String> runTagNames = new HashSet<>(Arrays.asList("si", "is", "r", "t"));
    /**
     * Day zero for `localDateToSerial`. The date 1899-12-31 is day 1.
     */
    private final static LocalDate excelEpoch = LocalDate.of(1899, 12, 30);
    /**
     * Key for a rich item's text runs. `joined` is all segments concatenated and then decoded, and
     * `segments` keeps the raw run texts so `matches` can compare them.
     */
    static final class RichTextKey {
        private String[] segments;
        public final String joined;

        public RichTextKey(String[] segments, StringBuilder scratch) {
            this.segments = segments;

            scratch.setLength(0);
            for (var s : segments)
                scratch.append(s);
            // `scratch.toString()` is evaluated before `decodeEscapedUnderscores` clears
            // `scratch`, so reusing the same builder is fine here.
            joined = decodeEscapedUnderscores(scratch.toString(), scratch);
        }

        /**
         * Adds up the string hashes, so order is ignored. For example `["a","b"]` and `["b","a"]`
         * give the same value, which is why a hit must be confirmed with `matches`.
         */
        public static int hashOf(String[] strings) {
            var hash = 0;
            for (var s : strings)
                hash += s.hashCode();
            return hash;
        }

        public final boolean matches(String[] strings) {
            if (segments.length != strings.length)
                return false;
            for (int i = 0; i < segments.length; i++)
                if (!segments[i].equals(strings[i]))
                    return false;
            return true;
        }
    }

    static final class SharedStringEntry {
        public final XmlElement node;
        private ArrayList<XmlElement> runs;
        public RichTextKey richText;

        /**
         * Finds the text descendants on first use and keeps the list for later calls.
         */
        public final ArrayList<XmlElement> getRuns() {
            if (runs == null)
                runs = node.findDescendants(SpreadsheetTags.text);
            return runs;
        }

        public SharedStringEntry(XmlElement node) {
            this.node = node;
        }
    }

    private final OpcPackage context;
    private final DocumentEntry sharedStringsPart;
    private final String namespacePrefix;
    private boolean dirty = false;
    /**
     * Rich-text keys by `hashOf` value. A different entry can occupy the slot when two run lists
     * have the same sum.
     */
    private final HashMap<Integer, RichTextKey> entriesByHash = new HashMap<>();
    /**
     * Index of each plain string appended by this writer. Strings loaded in the constructor are
     * not registered here, so a value equal to one of them gets a new index.
     */
    private final HashMap<String, Integer> indexByString = new HashMap<>();
    final StringBuilder scratch = new StringBuilder(4096);
    private final char[] digitBuffer = new char[10];
    private final Map<String, EncoderOptions> parts;
    /**
     * Holds either a `String` or a `SharedStringEntry`, in shared-string index order.
     */
    final ArrayList<Object> entries = new ArrayList<>(0);
    /**
     * Starts at the loaded size and goes up with every append, so it stays equal to
     * `entries.size()`.
     */
    private int count;
    private int lastSavedCount;
    /**
     * A one-slot list, so a single node can be passed where `replaceInRuns` expects a list. The
     * constructor puts the slot in place before any `set(0, …)`.
     */
    private final ArrayList<XmlElement> singleNodeList = new ArrayList<>(1);

    private final String rootName;
    private final String itemName;
    private final String textName;

    public SharedStringsWriter(OpcPackage context, Function<String, ArrayList<DocumentEntry>> entriesBy, Map<String, EncoderOptions> parts) {
        this.context = context;
        this.parts = parts;
        singleNodeList.add(null);
        DocumentEntry last = null;
        // Every part with the shared-strings content type is loaded into the same `entries` list.
        // The last part becomes `sharedStringsPart` and provides the qualified names.
        for (var entry : entriesBy.apply("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml")) {
            last = entry;
            entry.setEncoder((output, output_buffer, writer0, token) -> {
                var tree = entry.getTree();
                // names are assigned after this lambda is created, so they are read through a reference
                var self = this;
                try {
                    var writer = writer0.createXMLStreamWriter(output_buffer, "UTF-8");
                    writer.writeStartDocument("UTF-8", "1.0");
                    writer.writeStartElement(self.rootName);
                    tree.writeAttributes(writer);
                    var i = 0;
                    // Plain strings are written as a new item holding one text element. Rich
                    // entries write their own node.
                    for (var obj : entries) {
                        if (obj instanceof String s) {
                            writer.writeStartElement(self.itemName);
                            writer.writeStartElement(self.textName);
                            // Escaping first means literal `_xHHHH_` text survives the decode
                            // applied when the file is read again.
                            s = escapeUnderscores(s, scratch);
                            // Leading or trailing whitespace needs `xml:space="preserve"`. Empty
                            // strings skip the `charAt` checks.
                            if (s.length() > 0 && (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length() - 1))))
                                writer.writeAttribute("xml:space", "preserve");
                            writer.writeCharacters(s);
                            writer.writeEndElement();
                            writer.writeEndElement();
                        } else
                            ((SharedStringEntry)obj).node.writeTo(writer, token, output_buffer, output_buffer);
                        i++;
                        // Every 1024 items, the writer checks for cancellation and lets the buffer
                        // flush to the output if it has grown large.
                        if (i == 1024) {
                            i = 0;
                            token.throwIfCancellationRequested();
                            output_buffer.flushIfLarge(writer, output);
                        }
                    }
                    writer.writeEndElement();
                    writer.writeEndDocument();
                    writer.close();
                    // Anything still in the buffer after the document is closed is moved to the
                    // output here.
                    output_buffer.drainTo(output);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            });
            var nodes = entry.getTree().getChildren();
            entries.ensureCapacity(nodes.size());
            for (var node : nodes)
                if (SpreadsheetTags.sharedStringItem.equals(node.name)) {
                    // An item with no children takes its own text. An item whose single child has
                    // no children takes that child's text. Anything else is kept as a node, so run
                    // formatting is preserved.
                    var firstChild = node.getFirstChild();
                    Object entry0 = firstChild == null ? decodeEscapedUnderscores(node.text, scratch)
                            : firstChild == node.getLastChild() && !firstChild.hasChildren() ? decodeEscapedUnderscores(firstChild.text, scratch)
                            : new SharedStringEntry(node);
                    entries.add(entry0);
                }
        }
        sharedStringsPart = last;
        // With no shared-string part, the prefix and names are empty strings, and the methods that
        // build items or write output must not be reached.
        namespacePrefix = last != null ? last.getArchiveName() : "";
        rootName = last != null ? last.qualify(sstName) : "";
        itemName = last != null ? last.qualify(SpreadsheetTags.sharedStringItem) : "";
        textName = last != null ? last.qualify(SpreadsheetTags.textElement) : "";
        count = entries.size();
        lastSavedCount = count;
    }

    /**
     * Writes the decimal digits into the ten-char `digitBuffer` and builds a `String` from it.
     */
    public final String formatIndex(int index) {
        var pos = Utils.writeNumber(0, digitBuffer, index);
        return new String(digitBuffer, 0, pos);
    }

    /**
     * Joins the text of every descendant in document order, then decodes it.
     */
    public final String getNodeText(XmlElement node) {
        scratch.setLength(0);
        node.forEachDescendant(x -> scratch.append(x.text));
        return decodeEscapedUnderscores(scratch.toString(), scratch);
    }

    public final String getCellText(Cell cell) {
        if (cell.sharedValue != null)
            return cell.sharedValue;
        if (cell.formulaNode != null)
            return getNodeText(cell.formulaNode);
        var sharedIndex = cell.sharedIndex;
        if (sharedIndex >= 0)
            return getSharedString(sharedIndex);
        return cell.element == null ? "" : decodeEscapedUnderscores(cell.element.text, scratch);
    }

    public final String getCellTextChecked(Cell cell, boolean[] isNumeric) {
        // A cell with no type or with type `"n"` counts as numeric. The text lookup that follows
        // is the same as in `getCellText`.
        isNumeric[0] = cell.cellType == null || "n".equals(cell.cellType);
        if (cell.sharedValue != null)
            return cell.sharedValue;
        if (cell.formulaNode != null)
            return getNodeText(cell.formulaNode);
        var sharedIndex = cell.sharedIndex;
        if (sharedIndex >= 0)
            return getSharedString(sharedIndex);
        return cell.element == null ? "" : decodeEscapedUnderscores(cell.element.text, scratch);
    }

    /**
     * Plain entries are returned as they are. Rich entries get their joined text through a
     * `RichTextKey`, which is cached on the entry after the first lookup.
     */
    private String getSharedString(int index) {
        var obj = entries.get(index);
        if (obj instanceof String)
            return (String)obj;
        var sharedEntry = (SharedStringEntry)obj;
        if (sharedEntry.richText != null)
            return sharedEntry.richText.joined;
        var parts = sharedEntry.getRuns();
        var strParts = new String[parts.size()];
        for (var i = 0; i < parts.size(); i++)
            strParts[i] = parts.get(i).text;
        // Rich items with the same run texts share one key and one joined string.
        var hash = RichTextKey.hashOf(strParts);
        var rt = entriesByHash.get(hash);
        if (rt != null) {
            // A slot held by a different run list with the same sum fails this check. The text is
            // then joined and decoded from this entry's own parts.
            if (rt.matches(strParts)) {
                sharedEntry.richText = rt;
                return rt.joined;
            }
            scratch.setLength(0);
            for (var s : strParts)
                scratch.append(s);
            return decodeEscapedUnderscores(scratch.toString(), scratch);
        }
        rt = new RichTextKey(strParts, scratch);
        sharedEntry.richText = rt;
        entriesByHash.put(hash, rt);
        return rt.joined;
    }

    /**
     * The formatted value replaces `oldValue` inside the runs of the given node only.
     */
    public final void setNodeValue(XmlElement targetNode, String oldValue, Object newValue0) {
        var newValue = formatValue(newValue0);
        singleNodeList.set(0, targetNode);
        XmlUtils.replaceInRuns(singleNodeList, oldValue, newValue, false, scratch);
    }

    /**
     * Replaces `oldValue` within the cell's current text. The value is stored as a number,
     * boolean, error, shared string or rich item, depending on what the new value is and whether
     * it replaces the whole old text.
     */
    public final void replaceCellValue(Cell cell, String oldValue, Object newValue0) {
        // True for strings, pre-1900 dates and unknown types. Those go into the string table,
        // while numbers, booleans and later dates become plain cell values.
        var isNonText = isTextLike(newValue0);
        var isNaN = !isNonText && isNonFinite(newValue0);
        var newValue = isNaN ? "#NUM!" : formatValue(newValue0);
        // Formula or inline-string cells are edited in place, with both strings escaped to match
        // the raw run text.
        if (cell.formulaNode != null) {
            oldValue = escapeUnderscores(oldValue, scratch);
            newValue = escapeUnderscores(newValue, scratch);
            XmlUtils.replaceInRuns(cell.formulaNode.getChildrenNamed(SpreadsheetTags.text), oldValue, newValue, false, scratch);
        } else if (cell.cellType != null && cell.sharedIndex >= 0 && cell.sharedIndex < entries.size()) {
            // True only when the template text is the cell's whole value, so the cell may change
            // type.
            var isEqual = oldValue.equals(cell.sharedValue);
            // A boolean that replaces the whole value turns the cell into a boolean cell holding
            // `"1"` or `"0"`.
            if (isEqual && newValue0 instanceof Boolean) {
                cell.sharedValue = (Boolean)newValue0 ? "1" : "0";
                cell.sharedIndex = -1;
                cell.cellType = "b";
            } else if (isEqual && !isNonText) {
                cell.sharedValue = newValue;
                cell.sharedIndex = -1;
                cell.cellType = isNaN ? "e" : null;
            } else if (isEqual && newValue.isEmpty()) {
                cell.sharedIndex = -1;
                cell.cellType = null;
                cell.element = null;
                cell.sharedValue = null;
            } else {
                // No cached string means the shared entry is rich. Its node is used to build a new
                // entry, the replacement is made in its runs, and that new entry is appended. The
                // original item stays untouched for other cells that point to it.
                if (cell.sharedValue == null) {
                    oldValue = escapeUnderscores(oldValue, scratch);
                    var se = (SharedStringEntry)entries.get(cell.sharedIndex);
                    var ses = new SharedStringEntry(new XmlElement(se.node));
                    var nodes = ses.getRuns();
                    XmlUtils.replaceInRuns(nodes, oldValue, escapeUnderscores(newValue, scratch),  false, scratch);
                    // Walks backward and removes the run holding any text element that is now
                    // empty after the replacement.
                    for (var i = nodes.size() - 1; i >= 0; i--) {
                        var n = nodes.get(i);
                        scratch.setLength(0);
                        n.forEachDescendant(x -> scratch.append(x.text));
                        if (scratch.length() == 0)
                            n.parent.remove();
                    }
                    entries.add(ses);
                    cell.sharedIndex = count;
                    count++;
                } else {
                    // Replaces only the first match. For example, with cell text `"Hi {{a}}"`, old
                    // value `"{{a}}"` and new value `"Bob"`, the result is `"Hi Bob"`.
                    cell.sharedValue = XmlUtils.replaceFirst(cell.sharedValue, oldValue, newValue, scratch);
                    // Because `isNaN` already implies `!isNonText`, this test reduces to `isEqual
                    // && !isNonText`.
                    if ((isNaN && isEqual) || (!isNonText && !isNaN && isEqual))
                        cell.sharedIndex = -1;
                    else {
                        // Identical strings produced by replacements share one index.
                        var index = indexByString.get(cell.sharedValue);
                        if (index == null) {
                            index = count;
                            indexByString.put(cell.sharedValue, index);
                            entries.add(cell.sharedValue);
                            count++;
                        }
                        cell.sharedIndex = index;
                    }
                }
            }
        } else {
            // Same first-match replacement and string sharing as above, for cells without a valid
            // shared index.
            if (cell.sharedValue != null) {
                var wasEqual = cell.sharedValue.equals(oldValue);
                cell.sharedValue = XmlUtils.replaceFirst(cell.sharedValue, oldValue, newValue, scratch);
                if ((isNaN && wasEqual) || (!isNonText && !isNaN && wasEqual))
                    cell.sharedIndex = -1;
                else {
                    var index = indexByString.get(cell.sharedValue);
                    if (index == null) {
                        index = count;
                        indexByString.put(cell.sharedValue, index);
                        entries.add(cell.sharedValue);
                        count++;
                    }
                    cell.sharedIndex = index;
                }
            } else {
                // A new element is built from the old one, so the replacement does not touch the
                // original node.
                cell.element = new XmlElement(cell.element);
                singleNodeList.set(0, cell.element);
                XmlUtils.replaceInRuns(singleNodeList, oldValue, newValue, false, scratch);
            }
        }
    }

    /**
     * Sets the whole cell value. The formatted text decides the cell type: inline rich text,
     * empty, shared string, boolean, or a plain number or error.
     */
    public final void setCellValue(Cell cell, Object value0) {
        var isNonText = isTextLike(value0);
        var isNaN = !isNonText && isNonFinite(value0);
        var value = isNaN ? "#NUM!" : formatValue(value0);
        // For inline-string cells, `formulaNode` holds the rich value whose text element is
        // rewritten.
        var richValue = "inlineStr".equals(cell.cellType) ? cell.formulaNode : null;
        if (isNonText) {
            // Inline strings keep their node. The first text child takes the value, or a new text
            // element is added when there is none.
            if (richValue != null) {
                var textNode = richValue.getChild(SpreadsheetTags.text);
                if (textNode != null)
                    textNode.text = value;
                else
                    richValue.addChild(new XmlElement(SpreadsheetTags.text, richValue.prefix).withText(value));
            } else if (value.isEmpty()) {
                cell.cellType = null;
                cell.element = null;
                cell.sharedValue = null;
                cell.sharedIndex = -1;
            } else {
                cell.cellType = "s";
                cell.sharedValue = value;
                // Identical values set through this method reuse one shared index.
                var index = indexByString.get(value);
                if (index == null) {
                    index = count;
                    indexByString.put(value, index);
                    entries.add(value);
                    count++;
                }
                cell.sharedIndex = index;
            }
        } else if (value0 instanceof Boolean) {
            cell.cellType = "b";
            cell.sharedValue = (Boolean)value0 ? "1" : "0";
            cell.formulaNode = null;
            cell.sharedIndex = -1;
            cell.element = null;
        } else {
            cell.cellType = isNaN ? "e" : null;
            cell.sharedValue = value;
            cell.formulaNode = null;
            cell.sharedIndex = -1;
            cell.element = null;
        }
    }

    public final void removeFromCell(Cell cell, String removeString) {
        // Every path ends with this new value node as the cell's only content, because the other
        // value fields are cleared at the end.
        cell.valueNode = new XmlElement(SpreadsheetTags.value, namespacePrefix);
        if (cell.cellType != null) {
            String value;
            if (cell.formulaNode != null)
                value = getNodeText(cell.formulaNode);
            else if (cell.sharedValue != null)
                value = cell.sharedValue;
            else
                value = getSharedString(cell.sharedIndex);
            cell.cellType = null;
            // Removing the whole text leaves an empty value. Otherwise only the first occurrence
            // is cut out, and the cell becomes untyped.
            if (removeString.equals(value))
                cell.valueNode.text = "";
            else {
                var index = value.indexOf(removeString);
                cell.valueNode.setText(value.substring(0, index) + value.substring(index + removeString.length()));
            }
        }
        else {
            // An untyped cell goes through the run replacement on the new value node instead.
            cell.valueNode.text = getCellText(cell);
            singleNodeList.set(0, cell.valueNode);
            XmlUtils.replaceInRuns(singleNodeList, removeString, "", false, scratch);
        }
        cell.sharedValue = null;
        cell.element = null;
        cell.formulaNode = null;
    }

    /**
     * Wraps `str0` in a new item as item, then run, then text element. The templater is then
     * applied to that text element.
     */
    private void addStringItem(String str0, ParsedTag nodeTag, Element[] args) {
        var siNode = sharedStringsPart.getTree().newWithName(SpreadsheetTags.sharedStringItem, namespacePrefix);
        var runNode = new XmlElement(SpreadsheetTags.richTextRun, namespacePrefix);
        var textNode = new XmlElement(SpreadsheetTags.textElement, namespacePrefix);
        textNode.text = str0;
        siNode.addChild(runNode);
        runNode.addChild(textNode);
        singleNodeList.set(0, textNode);
        applyRuns(singleNodeList, siNode, nodeTag, args);
    }

    private void addRichItem(XmlElement srcNode, ParsedTag nodeTag, Element[] args) {
        var siNode = sharedStringsPart.getTree().newWithName(SpreadsheetTags.sharedStringItem, namespacePrefix);
        var srcTextNodes = srcNode.getChildren();
        var textNode = siNode;
        // A single child that is not a run, such as a lone text element, is put inside a new run,
        // so the templater always works on run contents.
        if (srcTextNodes.size() == 1 && !SpreadsheetTags.richTextRun.equals(srcTextNodes.get(0).name)) {
            var runNode = new XmlElement(SpreadsheetTags.richTextRun, namespacePrefix);
            siNode.addChild(runNode);
            textNode = runNode;
        }
        for (var srcTextChild : srcTextNodes)
            textNode.addChild(new XmlElement(srcTextChild));
        applyRuns(textNode.getChildren(), siNode, nodeTag, args);
    }

    /**
     * Runs the templater over the item's runs, normalizes the result, and appends it. The new
     * item's index is `count - 1` after this call.
     */
    private void applyRuns(ArrayList<XmlElement> srcTree, XmlElement siNode, ParsedTag nodeTag, Element[] args) {
        XmlUtils.applyTemplaterXml(nodeTag, srcTree, args, runTagNames, SpreadsheetTags.sharedStringItem, s -> nodeTag.hasArg(s), parts, scratch, context);
        var sharedEntry = new SharedStringEntry(siNode);
        var textNodes = siNode.getChildren();
        // An empty item gets one empty text element, so its XML stays a valid item.
        if (textNodes.isEmpty())
            siNode.addChild(new XmlElement(SpreadsheetTags.textElement, namespacePrefix));
        else
            for (var i = 0; i < textNodes.size(); i++) {
                var textNode = textNodes.get(i);
                // Text elements that sit directly in the item next to other children are moved
                // into a run of their own.
                if (SpreadsheetTags.textElement.equals(textNode.name) && textNodes.size() > 1) {
                    var runNode = new XmlElement(SpreadsheetTags.richTextRun, namespacePrefix);
                    runNode.addChild(new XmlElement(textNode));
                    textNode.insertBefore(runNode);
                    textNode.remove();
                }
                if (SpreadsheetTags.richTextRun.equals(textNode.name)) {
                    var textParts = textNode.getChildrenNamed(SpreadsheetTags.textElement);
                    // Splits a run with several text elements into one run per element. For
                    // example, t0 t1 t2 becomes run+t0, run+t1, run+t2. Inserting from the last
                    // element backward keeps them in source order after the original run.
                    if (textParts.size() > 1) {
                        for (var j = 0; j < textParts.size(); j++)
                            textParts.get(j).remove();
                        for (var j = textParts.size() - 1; j > 0; j--) {
                            var part = new XmlElement(textNode);
                            part.addChild(new XmlElement(textParts.get(j)));
                            textNode.insertAfter(part);
                        }
                        textNode.addChild(new XmlElement(textParts.get(0)));
                    }
                }
            }
        entries.add(sharedEntry);
        count++;
    }
    /**
     * Applies a template tag to a cell and appends the result as a new shared item. The cell is
     * then pointed at that item, except on the inline path.
     */
    public final void writeCell(ParsedTag nodeTag, Cell cell, Element[] args) {
        if (cell.sharedValue != null)
            addStringItem(cell.sharedValue, nodeTag, args);
        else {
            var index = cell.sharedIndex;
            // Out-of-range index: without a part, a formula node is templated inline. With a part,
            // it becomes a new rich item. A cell with neither cannot be written here.
            if (index < 0 || index >= entries.size())
                if (cell.formulaNode == null || sharedStringsPart == null)
                    if (cell.formulaNode != null) {
                        writeRichText(nodeTag, cell.formulaNode, args);
                        return;
                    } else
                        throw new UnsupportedOperationException("Unsupported XML location: " + cell.refString());
                else
                    addRichItem(cell.formulaNode, nodeTag, args);
            else {
                // An existing entry is used as the source, so the original item is never changed.
                var obj = entries.get(index);
                if (obj instanceof SharedStringEntry)
                    addRichItem(((SharedStringEntry)obj).node, nodeTag, args);
                else
                    addStringItem(obj != null ? obj.toString() : "", nodeTag, args);
            }
        }
        // Both item builders append exactly one entry, so `count - 1` is the item just added.
        cell.formulaNode = null;
        cell.sharedIndex = count - 1;
        cell.sharedValue = null;
        cell.cellType = "s";
    }

    /**
     * With a shared-string part, the rich node becomes a new item. Its parent then holds only that
     * item's index with type `"s"`, and its children are removed.
     */
    public final void writeRichText(ParsedTag nodeTag, XmlElement srcNode, Element[] args) {
        var node = srcNode.parent;
        if (sharedStringsPart != null) {
            addRichItem(srcNode, nodeTag, args);
            node.text = Integer.toString(count - 1);
            node.setAttribute(SpreadsheetTags.cellType, "s");
            while (node.getFirstChild() != null)
                node.getFirstChild().remove();
        } else {
            // With no part, the templater edits the inline-string children in place.
            XmlUtils.applyTemplaterXml(nodeTag, srcNode.getChildren(), args, runTagNames, SpreadsheetTags.inlineString, s -> nodeTag.hasArg(s), parts, scratch, context);
        }
    }

    /**
     * Both count attributes are set to `count`, which is the number of entries. This happens only
     * after a value was formatted or items were appended since the last flush.
     */
    public final void flush() {
        if ((dirty || lastSavedCount != count) && sharedStringsPart != null) {
            var sstRoot = sharedStringsPart.getTree();
            sstRoot.setAttribute(SpreadsheetTags.count, Integer.toString(count));
            sstRoot.setAttribute(uniqueCountName, Integer.toString(count));
        }
        dirty = false;
        lastSavedCount = count;
    }

    /**
     * Field initializers run in declaration order after the constructor's own initializers, so
     * `timeZone` and `dstSavings` must stay above the offsets that read them.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final int dstSavings = timeZone.getDSTSavings();
    /**
     * The negated epoch milliseconds of local midnight on 1899-12-30. Adding it to a time gives
     * milliseconds since that midnight.
     */
    private final long excelEpochOffsetMillis = -ZonedDateTime.of(1899, 12, 30, 0, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli();
    private final long sqlDateOffsetMillis = -ZonedDateTime.of(1899, 12, 29, 22, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli() + dstSavings;

    /**
     * Adds DST savings for instants in daylight time, then divides by milliseconds per day. For
     * example, 1900-03-01 at noon gives 61.5, which is kept. 1900-01-01 at noon gives 2.5, which
     * becomes 1.5 because serials up to 60 are lowered by one. A serial of 0 or less gives an
     * empty string.
     */
    private String dateToSerial(Date date) {
        var offset = timeZone.inDaylightTime(date) ? dstSavings : 0;
        var serialDate = ((double)(date.getTime() + excelEpochOffsetMillis + offset)) / 86400000.0;
        return serialDate > 60.0 ? Double.toString(serialDate) : serialDate > 0.0 ? Double.toString(serialDate - 1.0) : "";
    }

    private String offsetToSerial(OffsetDateTime date) {
        return date.getYear() >= 1900 ? dateToSerial(new Date(date.toInstant().toEpochMilli())) : "";
    }

    private String zonedToSerial(ZonedDateTime date) {
        return date.getYear() >= 1900 ? dateToSerial(new Date(date.toInstant().toEpochMilli())) : "";
    }

    /**
     * Local date-times are placed in the system zone first, then converted as an instant.
     */
    private String localDateTimeToSerial(LocalDateTime date) {
        return date.getYear() >= 1900 ? zonedToSerial(date.atZone(ZoneId.systemDefault())) : "";
    }

    /**
     * Integer division truncates to whole days. The same rule for 60 and below applies, but whole
     * day numbers are returned.
     */
    private String sqlDateToSerial(java.sql.Date date) {
        var epochDays = (int)((date.getTime() + sqlDateOffsetMillis) / 86400000);
        return epochDays > 60 ? formatIndex(epochDays) : epochDays > 0 ? formatIndex(epochDays - 1) : "";
    }

    /**
     * Counts calendar days from `excelEpoch`. For example, 1900-03-01 is 61 and stays 61, while
     * 1900-01-01 is 2 and becomes 1. Years before 1900 give an empty string.
     */
    private String localDateToSerial(LocalDate date) {
        if (date.getYear() >= 1900) {
            var epochDays = (int)ChronoUnit.DAYS.between(excelEpoch, date);
            return epochDays > 60 ? formatIndex(epochDays) : epochDays > 0 ? formatIndex(epochDays - 1) : "";
        }
        return "";
    }

    /**
     * Cached text for 0 through 511, so common small integers create no new strings.
     */
    private static final String[] smallIntStrings = new String[512];
    static {
        for (var i = 0; i < smallIntStrings.length; i++)
            smallIntStrings[i] = Integer.toString(i);
    }

    /**
     * Turns any value into cell text and marks the table dirty. Null becomes an empty string.
     * `java.sql.Date` is tested before `Date`, its superclass, and `Integer`/`Long` before
     * `Number`. A date whose serial comes out empty falls back to `toString()`.
     */
    private String formatValue(Object value) {
        dirty = true;
        String dateStr;
        if (value instanceof String) {
            String fmtString = (String)value;
            XmlUtils.validateXmlText(fmtString);
            return fmtString;
        } else if (value == null)
            return "";
        else if (value instanceof Boolean)
            return (boolean)(Boolean)value ? "TRUE" : "FALSE";
        else if (value instanceof Integer) {
            var valueInt = (int)(Integer)value;
            return valueInt >= 0 && valueInt < smallIntStrings.length ? smallIntStrings[valueInt] : Integer.toString(valueInt);
        } else if (value instanceof Long) {
            var valueInt = (long)(Long)value;
            return valueInt >= 0 && valueInt < smallIntStrings.length ? smallIntStrings[(int)valueInt] : Long.toString(valueInt);
        } else if (value instanceof Number)
            return value.toString();
        else if (value instanceof java.sql.Date)
            return !(dateStr = sqlDateToSerial((java.sql.Date)value)).isEmpty() ? dateStr : value.toString();
        else if (value instanceof Date)
            return !(dateStr = dateToSerial((Date)value)).isEmpty() ? dateStr : value.toString();
        else if (value instanceof LocalDate)
            return !(dateStr = localDateToSerial((LocalDate)value)).isEmpty() ? dateStr : value.toString();
        else if (value instanceof OffsetDateTime)
            return !(dateStr = offsetToSerial((OffsetDateTime)value)).isEmpty() ? dateStr : value.toString();
        else if (value instanceof ZonedDateTime)
            return !(dateStr = zonedToSerial((ZonedDateTime)value)).isEmpty() ? dateStr : value.toString();
        else if (value instanceof LocalDateTime)
            return !(dateStr = localDateTimeToSerial((LocalDateTime)value)).isEmpty() ? dateStr : value.toString();
        else
            return value.toString();
    }

    /**
     * Pre-1900 dates count as text, matching the empty serials that `formatValue` then replaces
     * with `toString()`. Unknown types also count as text.
     */
    private boolean isTextLike(Object value) {
        if (value instanceof String)
            return true;
        else if (value instanceof Number)
            return false;
        else if (value instanceof Boolean)
            return false;
        else if (value instanceof java.sql.Date)
            return ((java.sql.Date)value).getTime() + sqlDateOffsetMillis < 86400000;
        else if (value instanceof Date) {
            var date = (Date)value;
            var offset = timeZone.inDaylightTime(date) ? dstSavings : 0;
            return ((date.getTime() + excelEpochOffsetMillis + offset) < 86400000);
        } else if (value instanceof LocalDate)
            return ((LocalDate)value).getYear() < 1900;
        else if (value instanceof OffsetDateTime)
            return ((OffsetDateTime)value).getYear() < 1900;
        else if (value instanceof ZonedDateTime)
            return ((ZonedDateTime)value).getYear() < 1900;
        else if (value instanceof LocalDateTime)
            return ((LocalDateTime)value).getYear() < 1900;
        return true;
    }
    /**
     * NaN or infinite `Double`/`Float` values are reported here, so callers can store `"#NUM!"`
     * with type `"e"`.
     */
    private static boolean isNonFinite(Object value) {
        return (value instanceof Double) && (((Double)value).isNaN() || ((Double)value).isInfinite())
            || (value instanceof Float) && (((Float)value).isNaN() || ((Float)value).isInfinite());
    }

    // drops every _x005F escape prefix from the text
    private static String decodeEscapedUnderscores(String str, StringBuilder scratch) {
        // Null gives an empty string. Text without the prefix is returned as it is, with no copy
        // into `scratch`.
        if (str == null)
            return "";
        int index;
        if ((index = str.indexOf("_x005F")) == -1)
            return str;
        scratch.setLength(0);
        int srcOfs = 0;
        do {
            // Copies the text up to the match, then skips the six prefix characters and keeps
            // whatever follows.
            scratch.append(str, srcOfs, index);
            srcOfs = index + 6;
            if (srcOfs + 1 < str.length())
                index = str.indexOf("_x005F", srcOfs + 1);
            else
                index = -1;
        } while (index != -1);
        scratch.append(str, srcOfs, str.length());
        return scratch.toString();
    }
    // prefixes each _xHHHH_ sequence with _x005F so it is kept as literal text
    private static String escapeUnderscores(String str, StringBuilder scratch) {
        // Text with no matching sequence is returned unchanged, without touching `scratch`.
        int srcOfs = 0;
        if (!str.contains("_x"))
            return str;
        var escapes = escapePattern.matcher(str);
        if (!escapes.find())
            return str;
        scratch.setLength(0);
        do {
            int index = escapes.end();
            // Only a match followed by `_` is escaped. For example, `a_x00AB_b` becomes
            // `a_x005F_x00AB_b`, while `_x00AB` with no closing underscore is copied as it is.
            if (index < str.length() && str.charAt(index) == '_') {
                index = escapes.start();
                scratch.append(str, srcOfs, index );
                srcOfs = escapes.end();
                scratch.append("_x005F");
                scratch.append(str, index, srcOfs);
            }
        } while (escapes.find());
        scratch.append(str, srcOfs, str.length());
        return scratch.toString();
    }
}
