/*
 * Keeps a shared-string list for a spreadsheet template, points cell references at it while
 * placeholders are filled in, and later writes the list out as XML. The constructor loads every
 * ITEM node of the sheets it looks up into values, either as plain text or as a RowEntry, and
 * installs a writer on each sheet that streams those values. The set and remove methods turn a
 * replacement object into text with valueToText. They then point each CellRef at a deduplicated
 * string, a new rich-text entry or a raw value kept outside the list. renderCell and renderNode
 * append processed entries under the rootSheet root, and flushIfChanged writes the new count
 * there. All methods share one StringBuilder and one single-slot node list, so calls must not
 * overlap.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.function.Function;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * One instance serves every sheet returned by the lookup, and the writers installed on those
 * sheets all read the same values list.
 */
final class SheetWriter {
    /**
     * Attribute that flushIfChanged sets on the rootSheet root next to COUNT; both get valueCount.
     */
    private static final QName2 dimensionAttr;
    /**
     * Key given to rootSheet.tagName to get the name of the element the writer opens first.
     */
    private static final QName2 rootTagKey;
    /**
     * Compiled from a decoded string; escapeMatches acts only on its matches that are directly
     * followed by '_'.
     */
    private static final java.util.regex.Pattern escapePattern;
    /**
     * Passed to CollectionUtil.processTags by processChildren and renderNode.
     */
    private static final HashSet<String> skipWords;
    /**
     * Day zero for localDateText: a LocalDate of 1900-01-01 lies 2 days after it.
     */
    private static final LocalDate excelEpoch;
    private static final String[] smallInts;
    static {
        // Cached decimal strings for 0 to 511, indexed by value, so valueToText does not allocate
        // for small Integer and Long values.
        smallInts = new String[512];
        for (int i = 0; i < 512; i++)
            smallInts[i] = Integer.toString(i);
    }
    /**
     * Passed through to processTags as its document context.
     */
    private final TemplateDocument context;
    /**
     * The last sheet returned by the lookup in the constructor, or null when the lookup returned
     * none; new entries are appended under its root and the count is written there.
     */
    private final Sheet rootSheet;
    /**
     * Owner name for every node this class creates; empty when there is no rootSheet.
     */
    private final String sheetName;
    /**
     * Set by every valueToText call and cleared by flushIfChanged.
     */
    private boolean dirty = false;
    /**
     * Keyed only by StringTemplate.hashOf, so each hash holds a single template; sharedStringAt
     * handles entries whose texts collide on a hash.
     */
    private final HashMap<Integer, StringTemplate> formatCache = new HashMap<>();
    /**
     * Maps text to its index in values, but only for strings added by the set methods; strings
     * loaded in the constructor are not entered here.
     */
    private final HashMap<String, Integer> stringIndex = new HashMap<>();
    /**
     * Scratch space shared by nearly every method and by the sheet writers; each user resets it,
     * and results are copied out with toString before the next reuse.
     */
    final StringBuilder buffer = new StringBuilder(4096);
    /**
     * Reused by formatIndex; ten chars are enough for any non-negative int.
     */
    private final char[] digits = new char[10];
    private final java.util.Map<String, CellStyle> styleMap;
    /**
     * Each element is a String or a RowEntry. A CellRef.index or a rendered node's text refers to
     * a position here, and the writer emits the elements in this order.
     */
    final ArrayList<Object> values = new ArrayList<>(0);
    /**
     * Every add to values in this class also increments this count, so new entries take index
     * valueCount before the increment.
     */
    private int valueCount;
    /**
     * valueCount as it was at construction or at the last flush; flushIfChanged compares against
     * it.
     */
    private int savedCount;
    /**
     * Single-slot list (the constructor adds a null slot) that lets one node be passed where
     * CollectionUtil expects a list.
     */
    private final ArrayList<TemplateNode2> nodeHolder = new ArrayList<>(1);
    /**
     * Element names the writer uses for the root, for each plain-string row and for that row's
     * text child; empty when there is no rootSheet.
     */
    private final String rootTag;
    private final String rowTag;
    private final String cellTag;
    /**
     * Captured once at construction, together with the offsets derived from it, so later changes
     * to the default zone do not affect serial dates.
     */
    private final TimeZone timeZone;
    private final int dstSavings;
    /**
     * Negated epoch millis of local midnight on 1899-12-30; adding it to a Date's millis gives
     * millis elapsed since that midnight.
     */
    private final long epochOffset;
    /**
     * Built like epochOffset but from 22:00 local on 1899-12-29, plus the DST savings.
     */
    private final long sqlEpochOffset;
    /**
     * Writes the decimal digits with ObjectUtils.writeDigits into the reused array and returns a
     * new String; used for whole-day serials.
     */
    public final String formatIndex(int value) {
        int len = ObjectUtils.writeDigits(0, digits, value);
        return new String(digits, 0, len);
    }
    /**
     * Concatenates the text of the node and everything it visits. The toString snapshot is taken
     * before stripMarkers resets the same buffer, so the input survives.
     */
    public final String nodeText(TemplateNode2 node) {
        buffer.setLength(0);
        node.visit(child -> buffer.append(child.text));
        return stripMarkers(buffer.toString(), buffer);
    }
    /**
     * Looks for text in fixed order: direct value, inline node, shared index, then value node, and
     * returns "" when none is set. A non-negative index must lie inside values.
     */
    public final String cellText(CellRef ref) {
        if (ref.value != null) return ref.value;
        if (ref.inlineNode != null) {
            return nodeText(ref.inlineNode);
        }
        if (ref.index >= 0) {
            return sharedStringAt(ref.index);
        }
        if (ref.valueNode == null) return "";
        return stripMarkers(ref.valueNode.text, buffer);
    }
    /**
     * Same lookup as cellText; flag must have at least one slot and gets true when the type is
     * null or empty, before any text is looked up.
     */
    public final String cellTextWithFlag(CellRef ref, boolean[] flag) {
        flag[0] = ref.type == null || "".equals(ref.type);
        if (ref.value != null) return ref.value;
        if (ref.inlineNode != null) {
            return nodeText(ref.inlineNode);
        }
        if (ref.index >= 0) {
            return sharedStringAt(ref.index);
        }
        if (ref.valueNode == null) return "";
        return stripMarkers(ref.valueNode.text, buffer);
    }
    /**
     * Returns a plain string entry as it is. For a RowEntry it joins the texts of its text nodes
     * through a StringTemplate, cached both on the entry and in formatCache by hash.
     */
    private String sharedStringAt(int index) {
        Object value = values.get(index);
        if (value instanceof String) return (String) value;
        RowEntry entry = (RowEntry) value;
        if (entry.template != null) return entry.template.text;
        ArrayList<TemplateNode2> children = entry.textNodes();
        String[] texts = new String[children.size()];
        for (int i = 0; i < children.size(); i++)
            texts[i] = children.get(i).text;
        // Hash of the run texts, used as the formatCache key.
        int hash = StringTemplate.hashOf(texts);
        StringTemplate cached;
        if ((cached = formatCache.get(hash)) != null) {
            // On a real match the cached template is attached to the entry, so later calls return
            // at the first check. On a hash collision the texts are joined and stripped without
            // caching, so this entry is recomputed every time.
            if (cached.matches(texts)) return (entry.template = cached).text;
            buffer.setLength(0);
            for (String t : texts) buffer.append(t);
            return stripMarkers(buffer.toString(), buffer);
        }
        // New template built from the texts; it is stored on the entry and under its hash.
        StringTemplate created = new StringTemplate(texts, buffer);
        entry.template = created;
        formatCache.put(hash, created);
        return created.text;
    }
    /**
     * Converts the value, which also sets dirty, and replaces pattern inside the single node
     * through the shared holder list.
     */
    public final void setNodeValue(TemplateNode2 node, String pattern, Object value) {
        String replacement = valueToText(value);
        nodeHolder.set(0, node);
        CollectionUtil.replaceInNodes(nodeHolder, pattern, replacement, false, buffer);
    }
    /**
     * Replaces pattern within a cell's current text. The branches are: inline rich text edited in
     * place; untyped or out-of-range cells holding direct text; typed cells whose whole text is
     * the pattern, which become booleans, raw numbers or an empty cell; shared rich entries copied
     * to a new entry; and plain shared strings re-interned in values.
     */
    public final void setCellValue(CellRef ref, String pattern, Object value) {
        boolean isText = isTextual(value);
        boolean nonFinite = !isText && isNonFiniteFloat(value);
        // A NaN or infinite Double or Float is replaced by a decoded constant instead of going
        // through valueToText.
        String replacement = nonFinite ? decodeString(-12942, 28882) : valueToText(value);
        // Pattern and replacement are both escaped so they line up with the escaped text stored in
        // the INLINE_TEXT children, the only nodes edited here.
        if (ref.inlineNode != null) {
            String escapedPattern = escapeMatches(pattern, buffer);
            String escapedReplacement = escapeMatches(replacement, buffer);
            CollectionUtil.replaceInNodes(ref.inlineNode.childrenNamed(SettingKey.INLINE_TEXT), escapedPattern, escapedReplacement, false, buffer);
            return;
        }
        // This branch covers cells with no type or with an index that does not point into values.
        if (ref.type == null || ref.index < 0 || ref.index >= values.size()) {
            if (ref.value != null) {
                // Whole-text equality is checked before the replacement changes ref.value.
                boolean matchesCache = ref.value.equals(pattern);
                ref.value = CollectionUtil.replaceText(ref.value, pattern, replacement, buffer);
                // Because nonFinite implies !isText, this reduces to a whole-cell match with a
                // non-text value: the result stays a raw value with index -1 instead of entering
                // the shared list.
                if ((nonFinite && matchesCache) || (!isText && !nonFinite && matchesCache)) {
                    ref.index = -1;
                    return;
                }
                // Otherwise the text is shared. An existing equal string reuses its index; for
                // example, two cells that both become "Total" get the same idx.
                Integer idx;
                if ((idx = stringIndex.get(ref.value)) == null) {
                    idx = valueCount;
                    stringIndex.put(ref.value, idx);
                    values.add(ref.value);
                    valueCount++;
                }
                ref.index = idx;
                return;
            }
            // Without direct text the replacement is done inside a new TemplateNode2 created from
            // the old value node, which is stored on ref first.
            ref.valueNode = new TemplateNode2(ref.valueNode);
            nodeHolder.set(0, ref.valueNode);
            CollectionUtil.replaceInNodes(nodeHolder, pattern, replacement, false, buffer);
            return;
        }
        // From here the cell is typed and its index points into values.
        boolean matchesCache = pattern.equals(ref.value);
        // Whole-cell placeholder with a boolean: the cell leaves the shared list, with type "" and
        // index -1.
        if (matchesCache && value instanceof Boolean) {
            ref.value = ((Boolean) value) ? "" : "";
            ref.index = -1;
            ref.type = "";
            return;
        }
        // Whole-cell placeholder with a number: a raw value, typed null, or "" when non-finite.
        if (matchesCache && !isText) {
            ref.value = replacement;
            ref.index = -1;
            ref.type = nonFinite ? "" : null;
            return;
        }
        // Whole-cell placeholder replaced by empty text: every field is cleared, so the cell has
        // no content at all.
        if (matchesCache && replacement.isEmpty()) {
            ref.type = null;
            ref.valueNode = null;
            ref.value = null;
            ref.index = -1;
            return;
        }
        if (ref.value == null) {
            // rich text entry: replace inside a copy and drop the runs that became empty
            String escapedPattern = escapeMatches(pattern, buffer);
            // The entry at ref.index is left unchanged, so other cells that point at it keep their
            // text; the edited copy is appended as a new entry.
            RowEntry entry = (RowEntry) values.get(ref.index);
            RowEntry newEntry = new RowEntry(new TemplateNode2(entry.node));
            ArrayList<TemplateNode2> children = newEntry.textNodes();
            String escapedText = escapeMatches(replacement, buffer);
            CollectionUtil.replaceInNodes(children, escapedPattern, escapedText, false, buffer);
            for (int i = children.size() - 1; i >= 0; i--) {
                TemplateNode2 child = children.get(i);
                buffer.setLength(0);
                child.visit(c -> buffer.append(c.text));
                // A text node whose visited text is now empty causes its parent run to be removed.
                if (buffer.length() == 0)
                    child.parent.remove();
            }
            // Rich entries are not put in stringIndex, so each edit appends a separate entry.
            values.add(newEntry);
            ref.index = valueCount;
            valueCount++;
            return;
        }
        // Plain shared string: same rules as the untyped branch above.
        ref.value = CollectionUtil.replaceText(ref.value, pattern, replacement, buffer);
        if ((nonFinite && matchesCache) || (!isText && !nonFinite && matchesCache)) {
            ref.index = -1;
            return;
        }
        Integer idx;
        if ((idx = stringIndex.get(ref.value)) == null) {
            idx = valueCount;
            stringIndex.put(ref.value, idx);
            values.add(ref.value);
            valueCount++;
        }
        ref.index = idx;
    }
    /**
     * Sets the cell's whole content from value; there is no pattern, so the old text is ignored.
     */
    public final void setCellObject(CellRef ref, Object value) {
        boolean isText = isTextual(value);
        boolean nonFinite = !isText && isNonFiniteFloat(value);
        String replacement = nonFinite ? decodeString(-12931, -337) : valueToText(value);
        // The inline node is used only when the type equals a decoded constant.
        TemplateNode2 node = decodeString(-12932, -438).equals(ref.type) ? ref.inlineNode : null;
        if (isText) {
            // An inline cell keeps its structure: the existing INLINE_TEXT child gets the text, or
            // a new child carrying the text is appended.
            if (node != null) {
                TemplateNode2 sv = node.findChild(SettingKey.INLINE_TEXT);
                if (sv != null) {
                    sv.text = replacement;
                    return;
                }
                sv = new TemplateNode2(SettingKey.INLINE_TEXT, node.ownerName);
                node.appendChild(sv.withText(replacement));
                return;
            }
            // Empty text leaves the cell with no content.
            if (replacement.isEmpty()) {
                ref.type = null;
                ref.valueNode = null;
                ref.value = null;
                ref.index = -1;
                return;
            }
            // Non-empty text becomes a deduplicated shared string.
            ref.type = "";
            ref.value = replacement;
            Integer idx;
            if ((idx = stringIndex.get(replacement)) == null) {
                idx = valueCount;
                stringIndex.put(replacement, idx);
                values.add(replacement);
                valueCount++;
            }
            ref.index = idx;
        } else if (value instanceof Boolean) {
            ref.type = "";
            ref.value = ((Boolean) value) ? "" : "";
            ref.inlineNode = null;
            ref.index = -1;
            ref.valueNode = null;
        } else {
            ref.type = nonFinite ? "" : null;
            ref.value = replacement;
            ref.inlineNode = null;
            ref.index = -1;
            ref.valueNode = null;
        }
    }
    /**
     * Builds a RESULT node holding the cell text with substring removed, then clears value,
     * valueNode and inlineNode; index is left as it was.
     */
    public final void removeCellSubstring(CellRef ref, String substring) {
        ref.resultNode = new TemplateNode2(SettingKey.RESULT, sheetName);
        String original;
        // Typed cells read their text from the inline node, the direct value or the shared list,
        // in that order.
        if (ref.type != null) {
            if (ref.inlineNode != null) {
                original = nodeText(ref.inlineNode);
            } else if (ref.value != null) {
                original = ref.value;
            } else {
                original = sharedStringAt(ref.index);
            }
            ref.type = null;
            // A cell whose whole text equals substring gets an empty result.
            if (substring.equals(original)) {
                ref.resultNode.text = "";
            } else {
                // Only the first occurrence is cut out. substring must occur in the text: indexOf
                // would return -1 and the substring call would then throw.
                int idx = original.indexOf(substring);
                ref.resultNode.setText(original.substring(0, idx) +
                        original.substring(idx + substring.length()));
            }
        } else {
            // An untyped cell copies its text into the result node, and every occurrence there is
            // replaced with "".
            ref.resultNode.text = cellText(ref);
            nodeHolder.set(0, ref.resultNode);
            CollectionUtil.replaceInNodes(nodeHolder, substring, "", false, buffer);
        }
        ref.value = null;
        ref.valueNode = null;
        ref.inlineNode = null;
    }
    /**
     * Appends a new ITEM holding RUN > RUN_TEXT with cellValue under the rootSheet root, then runs
     * tag processing on that text node; rootSheet must be non-null.
     */
    private void appendRowData(String cellValue, MatchContext ctx, org.w3c.dom.Element[] refs) {
        TemplateNode2 sharedStrings = rootSheet.root().appendElement(SettingKey.ITEM, sheetName);
        TemplateNode2 row = new TemplateNode2(SettingKey.RUN, sheetName);
        TemplateNode2 cell = new TemplateNode2(SettingKey.RUN_TEXT, sheetName);
        cell.text = cellValue;
        sharedStrings.appendChild(row);
        row.appendChild(cell);
        nodeHolder.set(0, cell);
        processChildren(nodeHolder, sharedStrings, ctx, refs);
    }
    /**
     * Appends a new ITEM under the rootSheet root holding new nodes created from the given node's
     * children, then processes them.
     */
    private void fillNodeChildren(TemplateNode2 node, MatchContext ctx, org.w3c.dom.Element[] refs) {
        TemplateNode2 sharedStrings = rootSheet.root().appendElement(SettingKey.ITEM, sheetName);
        ArrayList<TemplateNode2> children = node.children();
        TemplateNode2 row = sharedStrings;
        // A single child that is not a RUN is wrapped in one, so the processed content sits inside
        // a run; several children, or a single RUN, go straight under the ITEM.
        if (children.size() == 1) {
            QName2 childName = children.get(0).name;
            if (!SettingKey.RUN.equals(childName)) {
                TemplateNode2 wrap = new TemplateNode2(SettingKey.RUN, sheetName);
                sharedStrings.appendChild(wrap);
                row = wrap;
            }
        }
        for (TemplateNode2 child : children)
            row.appendChild(new TemplateNode2(child));

        processChildren(row.children(), sharedStrings, ctx, refs);
    }
    /**
     * Runs tag processing on rows, then normalizes sst so that each text node sits in a run of its
     * own, and finally appends sst as a new entry.
     */
    private void processChildren(ArrayList<TemplateNode2> rows, TemplateNode2 sst, MatchContext ctx, org.w3c.dom.Element[] refs) {
        CollectionUtil.processTags(ctx, rows, refs, skipWords, SettingKey.ITEM,
                token -> ctx.resolve(token), styleMap, buffer, context);
        // The entry is created before normalization but holds sst itself, so it reflects the later
        // edits.
        RowEntry entry = new RowEntry(sst);
        ArrayList<TemplateNode2> rowList = sst.children();
        if (rowList.isEmpty()) {
            // An item left without children gets one empty text node.
            sst.appendChild(new TemplateNode2(SettingKey.RUN_TEXT, sheetName));
        } else {
            // every text node ends up in a run of its own
            for (int i = 0; i < rowList.size(); i++) {
                TemplateNode2 rowNode = rowList.get(i);
                // A bare text node among several siblings is moved into a new run; a lone bare
                // text node stays as it is.
                if (SettingKey.RUN_TEXT.equals(rowNode.name)
                        && rowList.size() > 1) {
                    TemplateNode2 wrapped = new TemplateNode2(SettingKey.RUN, sheetName);
                    wrapped.appendChild(new TemplateNode2(rowNode));
                    rowNode.insertBefore(wrapped);
                    rowNode.remove();
                }
                if (SettingKey.RUN.equals(rowNode.name)) {
                    ArrayList<TemplateNode2> cells = rowNode.childrenNamed(SettingKey.RUN_TEXT);
                    // A run with several texts is split. For texts a, b and c the result is
                    // run(a), run(b), run(c), each run built from the original.
                    if (cells.size() > 1) {
                        for (int j = 0; j < cells.size(); j++)
                            cells.get(j).remove();
                        // Inserting directly after rowNode in reverse order keeps the texts in
                        // their original order behind the first one.
                        for (int j = cells.size() - 1; j > 0; j--) {
                            TemplateNode2 wrapped = new TemplateNode2(rowNode);
                            wrapped.appendChild(new TemplateNode2(cells.get(j)));
                            rowNode.insertAfter(wrapped);
                        }
                        rowNode.appendChild(new TemplateNode2(cells.get(0)));
                    }
                }
            }
        }
        // The entry lands at index valueCount; callers read it back as valueCount - 1.
        values.add(entry);
        valueCount++;
    }
    /**
     * Builds a new shared entry from the cell's direct value, its existing list entry or its
     * inline node. The cell then points at that entry.
     */
    public final void renderCell(MatchContext ctx, CellRef ref, org.w3c.dom.Element[] refs) {
        if (ref.value != null) {
            appendRowData(ref.value, ctx, refs);
        } else if (ref.index >= 0 && ref.index < values.size()) {
            Object current = values.get(ref.index);
            if (current instanceof RowEntry) {
                fillNodeChildren(((RowEntry) current).node, ctx, refs);
            } else {
                // A null list entry is rendered as empty text.
                String text = current != null ? current.toString() : "";
                appendRowData(text, ctx, refs);
            }
        } else if (ref.inlineNode != null && rootSheet != null) {
            fillNodeChildren(ref.inlineNode, ctx, refs);
        } else if (ref.inlineNode != null) {
            // Without a rootSheet an inline cell is processed in place, and its fields are left
            // untouched.
            renderNode(ctx, ref.inlineNode, refs);
            return;
        } else {
            // A cell with no value, valid index or inline node cannot be rendered.
            throw new UnsupportedOperationException(decodeString(-12958, 11520) + ref.describe());
        }
        // The cell now refers only to the entry just appended: its inline node and value are
        // dropped and its type is "".
        ref.inlineNode = null;
        ref.index = valueCount - 1;
        ref.value = null;
        ref.type = "";
    }
    /**
     * node.parent must exist. With a rootSheet the node's content moves into a new entry, and the
     * parent keeps only that entry's index; otherwise the tags are processed where they are.
     */
    public final void renderNode(MatchContext ctx, TemplateNode2 node, org.w3c.dom.Element[] refs) {
        TemplateNode2 sv = node.parent;
        if (rootSheet != null) {
            fillNodeChildren(node, ctx, refs);
            // The parent's text becomes the new entry's index, and its children are removed so
            // only the index remains.
            sv.text = Integer.toString(valueCount - 1);
            sv.setAttribute(SettingKey.TEXT, "");
            while (sv.firstChild() != null)
                sv.firstChild().remove();
        } else {
            // INLINE is passed as the container key here, where rendered entries use ITEM.
            CollectionUtil.processTags(ctx, node.children(), refs, skipWords,
                    SettingKey.INLINE, s -> ctx.resolve(s), styleMap, buffer, context);
        }
    }
    /**
     * Skips the write unless a value was converted or entries were added since the last flush;
     * both root attributes get valueCount.
     */
    public final void flushIfChanged() {
        if (!dirty && savedCount == valueCount) return;
        if (rootSheet != null) {
            TemplateNode2 dimNode = rootSheet.root();
            dimNode.setAttribute(SettingKey.COUNT, Integer.toString(valueCount));
            dimNode.setAttribute(dimensionAttr, Integer.toString(valueCount));
        }
        dirty = false;
        savedCount = valueCount;
    }
    /**
     * Fractional days since local midnight on 1899-12-30, with DST savings added while daylight
     * time applies. Local 1900-01-02 00:00 gives 3.0, which is 60 or less, so "2.0" is returned. A
     * serial of 0 or less gives "", and the caller falls back to toString.
     */
    private String dateToSerialText(Date date) {
        int dstAdj = timeZone.inDaylightTime(date) ? dstSavings : 0;
        double serial = (date.getTime() + epochOffset + dstAdj) / 8.64E07;
        return serial > 60 ? Double.toString(serial) : serial > 0 ? Double.toString(serial - 1) : "";
    }
    /**
     * Years before 1900 give "", so valueToText falls back to toString.
     */
    private String offsetDateText(OffsetDateTime value) {
        if (value.getYear() >= 1900) {
            Date d = new Date(value.toInstant().toEpochMilli());
            return dateToSerialText(d);
        }
        return "";
    }
    private String zonedDateText(ZonedDateTime value) {
        if (value.getYear() >= 1900) {
            Date d = new Date(value.toInstant().toEpochMilli());
            return dateToSerialText(d);
        }
        return "";
    }
    /**
     * The local date-time is placed in the system default zone before conversion.
     */
    private String localDateTimeText(LocalDateTime value) {
        if (value.getYear() >= 1900)
            return zonedDateText(value.atZone(ZoneId.systemDefault()));
        return "";
    }
    /**
     * Whole days from sqlEpochOffset; integer division drops any fraction of a day.
     */
    private String sqlDateText(java.sql.Date value) {
        int serial = (int) ((value.getTime() + sqlEpochOffset) / 86400000L);
        return serial > 60 ? formatIndex(serial) : serial > 0 ? formatIndex(serial - 1) : "";
    }
    /**
     * Counts whole days from excelEpoch. 1900-03-01 is 61 days after it and returns "61";
     * 1900-01-01 is 2 days after it and returns "1".
     */
    private String localDateText(LocalDate value) {
        if (value.getYear() >= 1900) {
            int serial = (int) java.time.temporal.ChronoUnit.DAYS.between(excelEpoch, value);
            return serial > 60 ? formatIndex(serial) : serial > 0 ? formatIndex(serial - 1) : "";
        }
        return "";
    }
    /**
     * Marks the writer dirty, then picks a conversion by type. Each date form falls back to its
     * own toString when conversion gives "".
     */
    private String valueToText(Object value) {
        dirty = true;
        if (value instanceof String) {
            String s = (String) value;
            // Strings pass through validateText and are returned unchanged.
            CollectionUtil.validateText(s);
            return s;
        }
        if (value == null) return "";
        if (value instanceof Boolean)
            return ((Boolean) value) ? decodeString(-12939, 18763) : decodeString(-12943, 23188);
        if (value instanceof Integer) {
            int v = (Integer) value;
            // Values from 0 to 511 come from the smallInts cache.
            if (v >= 0 && v < 512) return smallInts[v];
            return Integer.toString(v);
        }
        if (value instanceof Long) {
            long v = (Long) value;
            if (v >= 0 && v < 512) return smallInts[(int) v];
            return Long.toString(v);
        }
        // Any other Number, such as Double, uses its own toString.
        if (value instanceof Number)
            return value.toString();
        // java.sql.Date must be tested before Date, because it is a subclass and would otherwise
        // take the millisecond path.
        if (value instanceof java.sql.Date) {
            java.sql.Date d = (java.sql.Date) value;
            String result = sqlDateText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        if (value instanceof Date) {
            Date d = (Date) value;
            String result = dateToSerialText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        if (value instanceof LocalDate) {
            LocalDate d = (LocalDate) value;
            String result = localDateText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        if (value instanceof OffsetDateTime) {
            OffsetDateTime d = (OffsetDateTime) value;
            String result = offsetDateText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        if (value instanceof ZonedDateTime) {
            ZonedDateTime d = (ZonedDateTime) value;
            String result = zonedDateText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        if (value instanceof LocalDateTime) {
            LocalDateTime d = (LocalDateTime) value;
            String result = localDateTimeText(d);
            return result.isEmpty() ? d.toString() : result;
        }
        return value.toString();
    }
    // values that cannot be stored as a serial number (text, dates before the epoch) stay text
    private boolean isTextual(Object value) {
        // Strings are text, and numbers and booleans are not. Dates less than one day past the
        // epoch, or date types with years before 1900, count as text, and so does any other type.
        // java.sql.Date is tested before Date for the same subclass reason.
        if (value instanceof String)
            return true;
        if (value instanceof Number || value instanceof Boolean)
            return false;
        if (value instanceof java.sql.Date)
            return ((java.sql.Date) value).getTime() + sqlEpochOffset < 86400000L;
        if (value instanceof Date) {
            Date d = (Date) value;
            int dstAdj = timeZone.inDaylightTime(d) ? dstSavings : 0;
            return d.getTime() + epochOffset + dstAdj < 86400000L;
        }
        if (value instanceof LocalDate)
            return ((LocalDate) value).getYear() < 1900;
        if (value instanceof OffsetDateTime)
            return ((OffsetDateTime) value).getYear() < 1900;
        if (value instanceof ZonedDateTime)
            return ((ZonedDateTime) value).getYear() < 1900;
        if (value instanceof LocalDateTime)
            return ((LocalDateTime) value).getYear() < 1900;
        return true;
    }
    /**
     * Only Double and Float can be non-finite here; any other Number gives false.
     */
    private static boolean isNonFiniteFloat(Object value) {
        if (value instanceof Double) {
            Double d = (Double) value;
            return d.isNaN() || d.isInfinite();
        }
        if (value instanceof Float) {
            Float f = (Float) value;
            return f.isNaN() || f.isInfinite();
        }
        return false;
    }
    // drops the first six characters of every occurrence of the marker
    private static String stripMarkers(String text, StringBuilder sb) {
        // Null gives "". Text without the marker is returned as the same instance. Otherwise the
        // text between occurrences is copied, and each later search starts one past the skipped
        // span.
        if (text == null) return "";
        int index = text.indexOf(decodeString(-12959, -3427));
        if (index == -1) return text;
        sb.setLength(0);
        int prevIndex = 0;
        do {
            sb.append(text, prevIndex, index);
            prevIndex = index + 6;
        }
        while (prevIndex + 1 < text.length()
                && (index = text.indexOf(decodeString(-12959, -3427), prevIndex + 1)) != -1);
        sb.append(text, prevIndex, text.length());
        return sb.toString();
    }
    // prefixes every pattern match that is directly followed by '_'
    private static String escapeMatches(String text, StringBuilder sb) {
        // The contains check avoids running the regex on text that cannot match.
        if (!text.contains(decodeString(-12957, -1596))) return text;
        java.util.regex.Matcher m = escapePattern.matcher(text);
        if (!m.find()) return text;
        int copyFrom = 0;
        sb.setLength(0);
        do {
            int end = m.end();
            // Matches not followed by '_' are left in place; copyFrom marks how far the text has
            // been copied.
            if (end < text.length() && text.charAt(end) == '_') {
                int start = m.start();
                sb.append(text, copyFrom, start);
                copyFrom = end;
                // The decoded prefix goes before the matched text, which is copied right after it.
                sb.append(decodeString(-12960, -3867));
                sb.append(text, start, end);
            }
        }
        while (m.find());
        sb.append(text, copyFrom, text.length());
        return sb.toString();
    }
    /**
     * Entries decoded by the first static block; decodeString reads them.
     */
    private static final String[] stringTable;
// decodes and caches an entry of the packed string table
private static final String decodeString(int k, int h) {
  // Maps k to a table slot; for example, -12942 is 0xFFFFCD72, which XOR 0xFFFFCD71 gives slot 3.
  int idx = (k ^ 0xFFFFCD71) & 0xFFFF;
  if (stringCache[idx] == null) {
    char[] chars = stringTable[idx].toCharArray();
    // The low byte of the first char selects a seed through the substitution switch.
    int seed = chars[0];
    switch (seed & 0xFF) {
    case 0:
      seed = 0xEE;
      break;
    case 1:
      seed = 0xF6;
      break;
    case 2:
      seed = 0xD5;
      break;
    case 3:
      seed = 0x28;
      break;
    case 4:
      seed = 0x00;
      break;
    case 5:
      seed = 0x5C;
      break;
    case 6:
      seed = 0xEA;
      break;
    case 7:
      seed = 0x46;
      break;
    case 8:
      seed = 0xF9;
      break;
    case 9:
      seed = 0xDD;
      break;
    case 10:
      seed = 0xB3;
      break;
    case 11:
      seed = 0xC9;
      break;
    case 12:
      seed = 0x2E;
      break;
    case 13:
      seed = 0x65;
      break;
    case 14:
      seed = 0xF8;
      break;
    case 15:
      seed = 0x05;
      break;
    case 16:
      seed = 0x4F;
      break;
    case 17:
      seed = 0x3E;
      break;
    case 18:
      seed = 0x85;
      break;
    case 19:
      seed = 0xCC;
      break;
    case 20:
      seed = 0x36;
      break;
    case 21:
      seed = 0x12;
      break;
    case 22:
      seed = 0x59;
      break;
    case 23:
      seed = 0xB1;
      break;
    case 24:
      seed = 0x8D;
      break;
    case 25:
      seed = 0xDC;
      break;
    case 26:
      seed = 0x8E;
      break;
    case 27:
      seed = 0x95;
      break;
    case 28:
      seed = 0xFD;
      break;
    case 29:
      seed = 0x70;
      break;
    case 30:
      seed = 0x86;
      break;
    case 31:
      seed = 0x09;
      break;
    case 32:
      seed = 0x6F;
      break;
    case 33:
      seed = 0x41;
      break;
    case 34:
      seed = 0xD1;
      break;
    case 35:
      seed = 0x33;
      break;
    case 36:
      seed = 0x9D;
      break;
    case 37:
      seed = 0xAA;
      break;
    case 38:
      seed = 0x5B;
      break;
    case 39:
      seed = 0x7E;
      break;
    case 40:
      seed = 0xC6;
      break;
    case 41:
      seed = 0x63;
      break;
    case 42:
      seed = 0x32;
      break;
    case 43:
      seed = 0x61;
      break;
    case 44:
      seed = 0xBD;
      break;
    case 45:
      seed = 0x8C;
      break;
    case 46:
      seed = 0x7B;
      break;
    case 47:
      seed = 0xC4;
      break;
    case 48:
      seed = 0xAD;
      break;
    case 49:
      seed = 0xE0;
      break;
    case 50:
      seed = 0x56;
      break;
    case 51:
      seed = 0xD7;
      break;
    case 52:
      seed = 0x9F;
      break;
    case 53:
      seed = 0x82;
      break;
    case 54:
      seed = 0x47;
      break;
    case 55:
      seed = 0x22;
      break;
    case 56:
      seed = 0xAC;
      break;
    case 57:
      seed = 0x19;
      break;
    case 58:
      seed = 0x1C;
      break;
    case 59:
      seed = 0xF2;
      break;
    case 60:
      seed = 0xAE;
      break;
    case 61:
      seed = 0x96;
      break;
    case 62:
      seed = 0xB4;
      break;
    case 63:
      seed = 0x26;
      break;
    case 64:
      seed = 0x7D;
      break;
    case 65:
      seed = 0x73;
      break;
    case 66:
      seed = 0x17;
      break;
    case 67:
      seed = 0x06;
      break;
    case 68:
      seed = 0xB8;
      break;
    case 69:
      seed = 0x6E;
      break;
    case 70:
      seed = 0xA5;
      break;
    case 71:
      seed = 0x91;
      break;
    case 72:
      seed = 0x07;
      break;
    case 73:
      seed = 0x68;
      break;
    case 74:
      seed = 0xAB;
      break;
    case 75:
      seed = 0x0A;
      break;
    case 76:
      seed = 0xCF;
      break;
    case 77:
      seed = 0xB5;
      break;
    case 78:
      seed = 0x8A;
      break;
    case 79:
      seed = 0xFA;
      break;
    case 80:
      seed = 0x15;
      break;
    case 81:
      seed = 0x9B;
      break;
    case 82:
      seed = 0x99;
      break;
    case 83:
      seed = 0xD8;
      break;
    case 84:
      seed = 0xF4;
      break;
    case 85:
      seed = 0x1E;
      break;
    case 86:
      seed = 0x0D;
      break;
    case 87:
      seed = 0x97;
      break;
    case 88:
      seed = 0xED;
      break;
    case 89:
      seed = 0x67;
      break;
    case 90:
      seed = 0x80;
      break;
    case 91:
      seed = 0x5F;
      break;
    case 92:
      seed = 0x43;
      break;
    case 93:
      seed = 0x93;
      break;
    case 94:
      seed = 0xCD;
      break;
    case 95:
      seed = 0x7C;
      break;
    case 96:
      seed = 0xE6;
      break;
    case 97:
      seed = 0x75;
      break;
    case 98:
      seed = 0x4D;
      break;
    case 99:
      seed = 0xA3;
      break;
    case 100:
      seed = 0x35;
      break;
    case 101:
      seed = 0xBA;
      break;
    case 102:
      seed = 0xEF;
      break;
    case 103:
      seed = 0x60;
      break;
    case 104:
      seed = 0x11;
      break;
    case 105:
      seed = 0x44;
      break;
    case 106:
      seed = 0xC0;
      break;
    case 107:
      seed = 0xA8;
      break;
    case 108:
      seed = 0x89;
      break;
    case 109:
      seed = 0xDB;
      break;
    case 110:
      seed = 0x1D;
      break;
    case 111:
      seed = 0xE1;
      break;
    case 112:
      seed = 0xFF;
      break;
    case 113:
      seed = 0x37;
      break;
    case 114:
      seed = 0x0C;
      break;
    case 115:
      seed = 0x7A;
      break;
    case 116:
      seed = 0x2C;
      break;
    case 117:
      seed = 0x29;
      break;
    case 118:
      seed = 0x3D;
      break;
    case 119:
      seed = 0x94;
      break;
    case 120:
      seed = 0x92;
      break;
    case 121:
      seed = 0xCA;
      break;
    case 122:
      seed = 0x8B;
      break;
    case 123:
      seed = 0x4A;
      break;
    case 124:
      seed = 0x1F;
      break;
    case 125:
      seed = 0xB7;
      break;
    case 126:
      seed = 0x34;
      break;
    case 127:
      seed = 0xBE;
      break;
    case 128:
      seed = 0x98;
      break;
    case 129:
      seed = 0xF5;
      break;
    case 130:
      seed = 0x53;
      break;
    case 131:
      seed = 0x74;
      break;
    case 132:
      seed = 0x01;
      break;
    case 133:
      seed = 0xCB;
      break;
    case 134:
      seed = 0xFC;
      break;
    case 135:
      seed = 0x81;
      break;
    case 136:
      seed = 0xA6;
      break;
    case 137:
      seed = 0xB9;
      break;
    case 138:
      seed = 0xE8;
      break;
    case 139:
      seed = 0xDE;
      break;
    case 140:
      seed = 0xF7;
      break;
    case 141:
      seed = 0x2A;
      break;
    case 142:
      seed = 0x0B;
      break;
    case 143:
      seed = 0x2F;
      break;
    case 144:
      seed = 0x20;
      break;
    case 145:
      seed = 0xC1;
      break;
    case 146:
      seed = 0x64;
      break;
    case 147:
      seed = 0xB0;
      break;
    case 148:
      seed = 0x76;
      break;
    case 149:
      seed = 0x83;
      break;
    case 150:
      seed = 0x50;
      break;
    case 151:
      seed = 0x5A;
      break;
    case 152:
      seed = 0x2B;
      break;
    case 153:
      seed = 0x78;
      break;
    case 154:
      seed = 0x52;
      break;
    case 155:
      seed = 0x9C;
      break;
    case 156:
      seed = 0xC3;
      break;
    case 157:
      seed = 0x6A;
      break;
    case 158:
      seed = 0x18;
      break;
    case 159:
      seed = 0x5D;
      break;
    case 160:
      seed = 0xF0;
      break;
    case 161:
      seed = 0xA7;
      break;
    case 162:
      seed = 0xA0;
      break;
    case 163:
      seed = 0xE4;
      break;
    case 164:
      seed = 0xFE;
      break;
    case 165:
      seed = 0x51;
      break;
    case 166:
      seed = 0x3A;
      break;
    case 167:
      seed = 0x84;
      break;
    case 168:
      seed = 0xEB;
      break;
    case 169:
      seed = 0xD0;
      break;
    case 170:
      seed = 0x55;
      break;
    case 171:
      seed = 0xAF;
      break;
    case 172:
      seed = 0x79;
      break;
    case 173:
      seed = 0x03;
      break;
    case 174:
      seed = 0x72;
      break;
    case 175:
      seed = 0x7F;
      break;
    case 176:
      seed = 0xD9;
      break;
    case 177:
      seed = 0xE9;
      break;
    case 178:
      seed = 0x69;
      break;
    case 179:
      seed = 0x62;
      break;
    case 180:
      seed = 0x71;
      break;
    case 181:
      seed = 0x13;
      break;
    case 182:
      seed = 0x6B;
      break;
    case 183:
      seed = 0x1B;
      break;
    case 184:
      seed = 0x04;
      break;
    case 185:
      seed = 0x1A;
      break;
    case 186:
      seed = 0x40;
      break;
    case 187:
      seed = 0x87;
      break;
    case 188:
      seed = 0xB6;
      break;
    case 189:
      seed = 0x48;
      break;
    case 190:
      seed = 0xE3;
      break;
    case 191:
      seed = 0x08;
      break;
    case 192:
      seed = 0x3F;
      break;
    case 193:
      seed = 0x02;
      break;
    case 194:
      seed = 0x10;
      break;
    case 195:
      seed = 0xA9;
      break;
    case 196:
      seed = 0x6D;
      break;
    case 197:
      seed = 0xBB;
      break;
    case 198:
      seed = 0xBC;
      break;
    case 199:
      seed = 0x14;
      break;
    case 200:
      seed = 0x0F;
      break;
    case 201:
      seed = 0x0E;
      break;
    case 202:
      seed = 0x45;
      break;
    case 203:
      seed = 0xA2;
      break;
    case 204:
      seed = 0x23;
      break;
    case 205:
      seed = 0xE5;
      break;
    case 206:
      seed = 0x66;
      break;
    case 207:
      seed = 0xD4;
      break;
    case 208:
      seed = 0x39;
      break;
    case 209:
      seed = 0x9E;
      break;
    case 210:
      seed = 0x8F;
      break;
    case 211:
      seed = 0x6C;
      break;
    case 212:
      seed = 0xC7;
      break;
    case 213:
      seed = 0xD2;
      break;
    case 214:
      seed = 0x49;
      break;
    case 215:
      seed = 0x88;
      break;
    case 216:
      seed = 0x27;
      break;
    case 217:
      seed = 0x9A;
      break;
    case 218:
      seed = 0xC8;
      break;
    case 219:
      seed = 0x5E;
      break;
    case 220:
      seed = 0xDF;
      break;
    case 221:
      seed = 0x21;
      break;
    case 222:
      seed = 0x58;
      break;
    case 223:
      seed = 0xA1;
      break;
    case 224:
      seed = 0xCE;
      break;
    case 225:
      seed = 0xB2;
      break;
    case 226:
      seed = 0x57;
      break;
    case 227:
      seed = 0x3C;
      break;
    case 228:
      seed = 0xE2;
      break;
    case 229:
      seed = 0x4B;
      break;
    case 230:
      seed = 0xDA;
      break;
    case 231:
      seed = 0x2D;
      break;
    case 232:
      seed = 0x4E;
      break;
    case 233:
      seed = 0xE7;
      break;
    case 234:
      seed = 0xC5;
      break;
    case 235:
      seed = 0xBF;
      break;
    case 236:
      seed = 0x90;
      break;
    case 237:
      seed = 0xF1;
      break;
    case 238:
      seed = 0xD3;
      break;
    case 239:
      seed = 0x38;
      break;
    case 240:
      seed = 0xF3;
      break;
    case 241:
      seed = 0xC2;
      break;
    case 242:
      seed = 0x3B;
      break;
    case 243:
      seed = 0x30;
      break;
    case 244:
      seed = 0xA4;
      break;
    case 245:
      seed = 0x16;
      break;
    case 246:
      seed = 0x24;
      break;
    case 247:
      seed = 0xFB;
      break;
    case 248:
      seed = 0x25;
      break;
    case 249:
      seed = 0x4C;
      break;
    case 250:
      seed = 0xD6;
      break;
    case 251:
      seed = 0x31;
      break;
    case 252:
      seed = 0x54;
      break;
    case 253:
      seed = 0x77;
      break;
    case 254:
      seed = 0x42;
      break;
    default:
      seed = 0xEC;
      break;
    }
    // Two keys, taken from the low and high byte of h minus the seed, modulo 256.
    int keyA = (h & 0xFF) - seed;
    if (keyA < 0)
      keyA += 256;
    int keyB = ((h & 0xFFFF) >>> 8) - seed;
    if (keyB < 0)
      keyB += 256;
    // Even and odd positions use separate rolling keys, and each key is updated from the char it
    // just produced.
    for (int i = 0; i < chars.length; i++) {
      if (i % 2 == 0) {
        chars[i] ^= keyA;
        keyA = (chars[i] ^ (keyA << 5 | keyA >>> 3)) & 0xFF;
      } else {
        chars[i] ^= keyB;
        keyB = (chars[i] ^ (keyB << 5 | keyB >>> 3)) & 0xFF;
      }
    }
    // The result is interned and cached per slot, so later calls with the same k return it
    // whatever h is.
    stringCache[idx] = new String(chars).intern();
  }
  return stringCache[idx];
}
	/**
	 * Twenty-one slots, the same count as the table.
	 */
	private static final String[] stringCache = new String[0x15];
static {
  // two packed blobs of length-prefixed entries, each entry masked with a repeating seven-value key
  String[] table = new String[21];
  int count = 0;
  String blob = "";
  // Each round starts with a preset length for its first entry; after that, each entry's length is
  // the char that follows the previous entry.
  int partLength = 5;
  for (int round = 0; round < 2; round++) {
    if (round == 1) {
      blob = "";
      partLength = 26;
    }
    int blobLength = blob.length();
    // pos starts at -1 and is advanced before each slice, which steps over the length char.
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = blob.substring(pos, pos + partLength).toCharArray();
      int i = 0;
      // The seven-value mask restarts at the first char of each entry.
      do {
        int mask;
        switch (i % 7) {
        case 0:
          mask = 73;
          break;
        case 1:
          mask = 55;
          break;
        case 2:
          mask = 82;
          break;
        case 3:
          mask = 36;
          break;
        case 4:
          mask = 83;
          break;
        case 5:
          mask = 104;
          break;
        default:
          mask = 111;
          break;
        }
        chars[i] ^= mask;
        i++;
      } while (i < chars.length);
      table[count++] = new String(chars).intern();
      // The round ends once pos reaches the end of the blob; otherwise the char at pos gives the
      // next length.
      if ((pos += partLength) >= blobLength)
        break;
      partLength = blob.charAt(pos);
    }
  }
  stringTable = table;
}
static {
		// Runs after the table block because static initializers run in source order, so
		// decodeString finds stringTable and stringCache ready.
		dimensionAttr = QName2.of(decodeString(-12955, 16114));
		rootTagKey = QName2.qualified(decodeString(-12930, -22945), decodeString(-12933, 28654));
		escapePattern = java.util.regex.Pattern.compile(decodeString(-12937, -3676));
		skipWords = new HashSet<>(Arrays.asList(new String[]{
				decodeString(-12944, -24510),
				decodeString(-12934, -30270),
				"", ""}));
		// Used only by localDateText.
		excelEpoch = LocalDate.of(1899, 12, 30);
	}
	/**
	 * Captures zone data, looks up the sheets, installs a writer on each one and loads all of
	 * their ITEM nodes into values. valueCount and savedCount then match, so nothing is flushed
	 * until values change.
	 */
	public SheetWriter(TemplateDocument document, Function<String, ArrayList<Sheet>> sheetLookup,
                       java.util.Map<String, CellStyle> styles) {
        this.timeZone = TimeZone.getDefault();
        this.dstSavings = timeZone.getDSTSavings();
        this.epochOffset = -ZonedDateTime.of(1899, 12, 30, 0, 0, 0, 0, ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        this.sqlEpochOffset = -ZonedDateTime.of(1899, 12, 29, 22, 0, 0, 0, ZoneId.systemDefault())
                .toInstant().toEpochMilli() + dstSavings;
        this.context = document;
        this.styleMap = styles;
        // Creates slot 0, which the set(0, …) calls on nodeHolder need.
        nodeHolder.add(null);
        Sheet firstSheet = null;
        ArrayList<Sheet> sheets = sheetLookup.apply(decodeString(-12940, -14229));
        for (Sheet sheet : sheets) {
            // Overwritten on each pass, so after the loop it holds the last sheet.
            firstSheet = sheet;
            final Sheet current = sheet;
            // The writer runs later, when the sheet is saved, so it sees every entry added by then
            // and the tag fields assigned below.
            sheet.setWriter((stream, bufferStream, factory, token) -> {
                final TemplateNode2 rootNode = current.root();
                DocumentFactory.CancellationToken token1 = token;
                XMLOutputFactory factory1 = factory;
                ByteBufferStream byteStream = bufferStream;
                OutputStream stream1 = stream;
                TemplateNode2 rootNode1 = rootNode;
                SheetWriter writerRef = SheetWriter.this;
                try {
                    // Output goes to byteStream first and reaches stream only through flushTo and
                    // copyTo.
                    XMLStreamWriter writer = factory1.createXMLStreamWriter(byteStream, decodeString(-12941, -1593));
                    writer.writeStartDocument(decodeString(-12935, -23287), decodeString(-12929, 28970));
                    writer.writeStartElement(writerRef.rootTag);
                    rootNode1.writeAttributes(writer);
                    int batchIndex = 0;
                    Iterator iterator = writerRef.values.iterator();
                    while (iterator.hasNext()) {
                        Object value = iterator.next();
                        if (value instanceof String) {
                            writer.writeStartElement(writerRef.rowTag);
                            writer.writeStartElement(writerRef.cellTag);
                            String text = SheetWriter.escapeMatches((String) value, writerRef.buffer);
                            value = text;
                            // An extra decoded attribute is written when the escaped text starts
                            // or ends with whitespace.
                            if (text.length() > 0 && (Character.isWhitespace(((String) value).charAt(0)) || Character.isWhitespace(((String) value).charAt(((String) value).length() - 1)))) {
                                writer.writeAttribute(decodeString(-12938, -21289), decodeString(-12936, -13158));
                            }

                            writer.writeCharacters((String) value);
                            writer.writeEndElement();
                            writer.writeEndElement();
                        } else {
                            ((RowEntry) value).node.writeTo(writer, token1, byteStream, byteStream);
                        }

                        // flush the buffered output every 1024 entries
                        ++batchIndex;
                        // Every 1024 entries the writer checks for cancellation and flushes the
                        // buffered output to stream, so the buffer does not grow with the whole
                        // list.
                        if (batchIndex == 1024) {
                            batchIndex = 0;
                            token1.throwIfCancellationRequested();
                            byteStream.flushTo(writer, stream1);
                        }
                    }

                    writer.writeEndElement();
                    writer.writeEndDocument();
                    writer.close();
                    // Bytes still buffered after close are copied to the target stream.
                    byteStream.copyTo(stream1);
                } catch (IOException e) {
                    // I/O and XML stream failures are rethrown unchecked.
                    throw new UncheckedIOException(e);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            });
            ArrayList<TemplateNode2> children = sheet.root().children();
            values.ensureCapacity(children.size());
            for (TemplateNode2 node : children)
                if (SettingKey.ITEM.equals(node.name)) {
                    // An ITEM with no children stores its own stripped text. A single child
                    // without attributes stores that child's stripped text. Anything else becomes
                    // a RowEntry, so list positions follow ITEM order.
                    this.values.add(node.firstChild() == null
                            ? stripMarkers(node.text, buffer)
                            : (node.firstChild() == node.lastChild() && !node.firstChild().hasAttributes()
                            ? stripMarkers(node.firstChild().text, buffer)
                            : new RowEntry(node)));
                }
        }
        this.rootSheet = firstSheet;
        // Without any sheet, the names and tags are empty strings and rootSheet stays null.
        this.sheetName = rootSheet != null ? rootSheet.name() : "";
        this.rootTag = rootSheet != null ? rootSheet.tagName(rootTagKey) : "";
        this.rowTag = rootSheet != null ? rootSheet.tagName(SettingKey.ITEM) : "";
        this.cellTag = rootSheet != null ? rootSheet.tagName(SettingKey.TEXT) : "";
        // Starts the count at the number of loaded entries.
        this.valueCount = values.size();
        this.savedCount = valueCount;
    }
}
