/*
 * Keeps a shared table of text parts, each a plain String or a RichTextPart, which the constructor
 * loads from archive entries, and lets cells (Element2) read, replace, set, strip and re-emit
 * their text against that table. formatValue turns values into cell text: numbers and booleans
 * directly, date types as day serials counted from 1899-12-30. New parts are appended to parts
 * with partCount kept equal to its size, and markSynced copies that count into the root's
 * attributes. The writer registered on each entry streams parts as XML when it runs, so parts
 * added later still appear. Many methods clear and reuse one scratch StringBuilder, textBuffer.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * Instances share one StringBuilder, one node list and unsynchronized caches across calls, so an
 * instance must not be used by several threads at once.
 */
final class TemplateRenderer {

    /**
     * Raw entries built by the static block, one per chunk; decodeString reads an entry by slot
     * and never changes this array.
     */
    private static final String[] stringTable;

    /**
     * Decoded text per slot, filled lazily by decodeString; it has the same length, 22, as
     * stringTable.
     */
    private static final String[] stringCache;

    /**
     * Attribute that markSynced sets to partCount next to the count attribute.
     */
    private static final AttributeName attrName;
    /**
     * Qualified by the root entry in the constructor to give itemTag, the name of the root element
     * the writer emits.
     */
    private static final AttributeName xmlnsName;

    /**
     * Used by decodeEscapes and escapeUnderscores; a match counts only when the character right
     * after it is '_', and decodeEscapes reads four hex digits from two to six characters past its
     * start.
     */
    private static final Pattern escapePattern;
    /**
     * Names handed to CollectionUtils.processNodes by emitNodes and emitTarget.
     */
    private static final HashSet<String> skipNames;

    /**
     * Day zero for formatLocalDate; epochOffset and sqlEpochOffset are built on the same local
     * midnight.
     */
    private static final LocalDate excelEpoch;

    /**
     * Cached decimal texts for 0..511, so formatValue can return small Integer and Long values
     * without building a new String.
     */
    private static final String[] smallIntStrings;

    static {
        // The string table is stored as two encoded blocks; each block is a sequence of chunks,
        // the first of a fixed length and every further one prefixed by its length.
        String[] table = new String[22];
        // Index of the next table entry; the two blocks together must yield at most 22 chunks, the
        // array's length.
        int count = 0;
        String encoded = "";
        // Length of the first chunk of the first block; every later chunk length is read from the
        // data itself.
        int chunkLength = 4;
        int pos = 0;
        boolean secondBlock = false;
        while (true) {
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // Each character is xored with one of seven masks picked by its position in the
                // chunk modulo 7, so the mask cycle restarts with every chunk.
                switch (k % 7) {
                    case 0: mask = 100; break;
                    case 1: mask = 76; break;
                    case 2: mask = 2; break;
                    case 3: mask = 119; break;
                    case 4: mask = 41; break;
                    case 5: mask = 112; break;
                    default: mask = 79; break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Interning lets equal decoded texts share one String instance.
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            // A character left after a chunk is the next chunk's length; it is consumed before
            // that chunk is read.
            if (pos < encoded.length()) {
                chunkLength = encoded.charAt(pos);
                pos++;
                continue;
            }
            // When the second block runs out as well, the table is complete; the first time, the
            // loop restarts on the second block with a first chunk of three characters.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            encoded = "";
            chunkLength = 3;
            pos = 0;
        }
        stringTable = table;
        // decodeString caches by the same slot numbers it uses for stringTable, hence the equal
        // size.
        stringCache = new String[22];
        // These decodeString calls must follow the assignments of stringTable and stringCache,
        // because the static block runs in textual order and decodeString reads both arrays.
        attrName = AttributeName.named(decodeString(-8598, -7946));
        xmlnsName = AttributeName.namespaced(decodeString(-8591, -27065), decodeString(-8578, 27345));
        escapePattern = Pattern.compile(decodeString(-8593, -28909));
        skipNames = new HashSet<>(Arrays.asList(decodeString(-8596, 32135), decodeString(-8580, 4431), "", ""));
        // With 1899-12-30 as day 0, 1900-01-01 is day 2 and 1900-03-01 is day 61.
        excelEpoch = LocalDate.of(1899, 12, 30);
        smallIntStrings = new String[512];
        try {
            // Index i holds Integer.toString(i), which formatValue returns for values 0 to 511.
            for (int i = 0; i < 512; i++) {
                smallIntStrings[i] = Integer.toString(i);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    /**
     * Package handed to CollectionUtils.processNodes when bindings are resolved.
     */
    private final DocxPackage context;
    /**
     * Last entry returned by the archive lookup, or null when there was none; null makes
     * emitBinding and emitTarget resolve nodes in place and makes markSynced skip its attribute
     * update.
     */
    private final ArchiveEntry rootNode;
    /**
     * Namespace of rootNode, or empty without it, given to every node this class creates.
     */
    private final String rootTag;
    /**
     * Set by each formatValue call and cleared by markSynced, so any value write forces the count
     * attributes to be rewritten even when partCount is unchanged.
     */
    private boolean dirty = false;

    /**
     * JoinedText per hash of a rich part's node texts; on a hash collision the first entry stays
     * and partText joins the new texts without caching them.
     */
    private final HashMap<Integer, JoinedText> compiledCache = new HashMap<>();
    /**
     * Index in parts of each string added by assignValue or setValue, so equal texts share one
     * part; strings loaded by the constructor are not entered here.
     */
    private final HashMap<String, Integer> stringIndex = new HashMap<>();
    /**
     * Scratch buffer cleared and refilled by many methods, including the helpers it is passed to;
     * callers take toString before handing it on.
     */
    final StringBuilder textBuffer = new StringBuilder(4096);

    /**
     * Ten characters hold the digits of any non-negative int; callers pass only positive day
     * serials.
     */
    private final char[] charBuffer = new char[10];
    /**
     * ArrayUtils.writeDigits fills charBuffer from index 0 and returns the digit count, which
     * bounds the new String.
     */
    public final String charsToString(int n) {
        int len = ArrayUtils.writeDigits(0, charBuffer, n);
        return new String(charBuffer, 0, len);
    }

    /**
     * Binding table passed to processNodes when emitted parts are resolved.
     */
    private final Map<String, Binding> bindings;
    /**
     * Shared text parts; a part's position is the index cells store, and each entry is either a
     * String or a RichTextPart.
     */
    final ArrayList<Object> parts = new ArrayList<>(0);
    /**
     * Kept equal to parts.size(): every add to parts here is followed by an increment, so a
     * freshly added part's index is the value partCount had before it.
     */
    private int partCount;
    /**
     * partCount as of the last markSynced call, or as of construction.
     */
    private int syncedCount;
    /**
     * One-element list reused to pass a single node to CollectionUtils.replaceInNodes; the
     * constructor adds its only element, so set(0, ...) works.
     */
    private final ArrayList<TemplateNode> nodeSlot = new ArrayList<>(1);

    /**
     * Element names for the writer, all qualified by rootNode; they are empty when no entry was
     * found.
     */
    private final String itemTag;
    private final String listTag;
    private final String valueTag;

    /**
     * Texts of all nodes visited by forEachNode are concatenated and then escapes are decoded;
     * toString is taken before decodeEscapes clears the same buffer.
     */
    public final String nodeText(TemplateNode n) {
        textBuffer.setLength(0);
        n.forEachNode(child -> textBuffer.append(child.text));
        return decodeEscapes(textBuffer.toString(), textBuffer);
    }

    /**
     * The first available source wins: a direct value, then the rich node, then the part at
     * u.index, then the single text node; a cell with none of these reads as empty text.
     */
    public final String displayText(Element2 u) {
        try {
            if (u.value != null) return u.value;
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.node != null) return nodeText(u.node);
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.index >= 0) return partText(u.index);
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.textNode == null) return "";
        } catch (UncheckedIOException e) { throw e; }

        return decodeEscapes(u.textNode.text, textBuffer);
    }

    /**
     * Same order as displayText; before reading, flag[0] is set to whether u.type is null or
     * empty.
     */
    public final String displayTextFlagged(Element2 u, boolean[] flag) {
        try {
            flag[0] = u.type == null || "".equals(u.type);
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.value != null) return u.value;
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.node != null) return nodeText(u.node);
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.index >= 0) return partText(u.index);
        } catch (UncheckedIOException e) { throw e; }

        try {
            if (u.textNode == null) return "";
        } catch (UncheckedIOException e) { throw e; }

        return decodeEscapes(u.textNode.text, textBuffer);
    }

    /**
     * index must lie within parts; a String part is returned as stored, and a rich part's text is
     * joined and cached.
     */
    private String partText(int index) {
        Object part = parts.get(index);
        try {
            if (part instanceof String) return (String) part;
        } catch (UncheckedIOException e) { throw e; }

        RichTextPart run = (RichTextPart) part;

        try {
            // A part that was joined before keeps its JoinedText, so repeated reads skip the work
            // below.
            if (run.joined != null) return run.joined.text;
        } catch (UncheckedIOException e) { throw e; }

        // Otherwise the texts of the part's text nodes are collected in order and looked up by
        // their combined hash.
        ArrayList<TemplateNode> emitted = run.textNodes();
        int nodeCount = emitted.size();
        String[] nodeTexts = new String[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodeTexts[i] = emitted.get(i).text;
        }

        // Equal sequences of node texts share one JoinedText: if two parts' text nodes both read
        // 'a' then 'b', they hash alike and the second part reuses the first part's object.
        int h = JoinedText.hashOf(nodeTexts);
        JoinedText compiled = compiledCache.get(h);
        try {
            if (compiled != null) {
                if (compiled.matches(nodeTexts)) {
                    run.joined = compiled;
                    return compiled.text;
                }
            }
        } catch (UncheckedIOException e) { throw e; }

        // No entry under this hash yet: build one, attach it to the part and cache it.
        if (compiled == null) {
            compiled = new JoinedText(nodeTexts, textBuffer);
            run.joined = compiled;
            compiledCache.put(h, compiled);
            return compiled.text;
        }

        // Hash collision with different texts: join and decode without caching or attaching, so
        // this case is recomputed on every read.
        textBuffer.setLength(0);
        for (String t : nodeTexts) {
            textBuffer.append(t);
        }
        return decodeEscapes(textBuffer.toString(), textBuffer);
    }

    /**
     * Formats value and replaces tokenName with it in the given node only.
     */
    public final void applyNodeValue(TemplateNode node, String tokenName, Object value) {
        String text = formatValue(value);
        nodeSlot.set(0, node);
        CollectionUtils.replaceInNodes(nodeSlot, tokenName, text, false, textBuffer);
    }

    /**
     * Replaces tokenName in the cell with the text of value. A cell with a rich node is edited
     * there; a typed cell whose index points into parts goes through the branches below; an
     * untyped cell with a value edits that value; any other cell gets a new text node. legacy
     * marks values kept as text (strings, dates before the serial range, other types) and nan
     * marks non-finite doubles and floats.
     */
    public final void assignValue(Element2 u, String tokenName, Object value) {
        boolean legacy;
        boolean nan;

        try { legacy = isLegacyDate(value); }
        catch (UncheckedIOException e) { throw e; }

        try { nan = !legacy && isNonFinite(value); }
        catch (UncheckedIOException e) { throw e; }

        String text;
        try {
            if (nan) text = decodeString(-8594, 17445);
            else text = formatValue(value);
        } catch (UncheckedIOException e) { throw e; }

        // Token and replacement are escaped alike, so the search runs on the same escaped form
        // that stored text uses.
        if (u.node != null) {
            String token = escapeUnderscores(tokenName, textBuffer);
            String rep = escapeUnderscores(text, textBuffer);
            ArrayList<TemplateNode> targets = u.node.descendants(AttributeNames.value);
            CollectionUtils.replaceInNodes(targets, token, rep, false, textBuffer);
            return;
        }

        try {
            // A typed cell with a valid index refers to a shared part; match means the whole
            // current value equals the token, as in a cell holding nothing but the token.
            if (u.type != null && u.index >= 0 && u.index < parts.size()) {
                boolean match = tokenName.equals(u.value);
                try {
                    // A whole-cell token replaced by a Boolean turns the cell into a direct flag
                    // value detached from parts.
                    if (match && value instanceof Boolean) {
                        u.value = ((Boolean) value).booleanValue() ? "" : "";
                        u.index = -1;
                        u.type = "";
                        return;
                    }
                } catch (UncheckedIOException e) { throw e; }

                try {
                    // A whole-cell token replaced by a number or an in-range date stores the text
                    // directly and detaches the cell from parts; a cell holding only the token and
                    // given 5 ends with value '5' and index -1.
                    if (match && !legacy) {
                        u.value = text;
                        u.index = -1;
                        u.type = (nan ? "" : null);
                        return;
                    }
                } catch (UncheckedIOException e) { throw e; }

                try {
                    // A whole-cell token whose value formats to empty text, as null does, leaves
                    // the cell blank.
                    if (match && text.isEmpty()) {
                        u.type = null;
                        u.textNode = null;
                        u.value = null;
                        u.index = -1;
                        return;
                    }
                } catch (UncheckedIOException e) { throw e; }

                // Without a direct value the cell points at a rich part: a new RichTextPart is
                // built from a new TemplateNode made from that part's node, the token is replaced
                // in its text nodes, and it is appended as a new part the cell then points at.
                if (u.value == null) {
                    String token = escapeUnderscores(tokenName, textBuffer);
                    RichTextPart source = (RichTextPart) parts.get(u.index);
                    RichTextPart variant = new RichTextPart(new TemplateNode(source.node));
                    ArrayList<TemplateNode> targets = variant.textNodes();
                    CollectionUtils.replaceInNodes(targets, token, escapeUnderscores(text, textBuffer), false, textBuffer);
                    // A text node left empty by the replacement has its parent removed, dropping
                    // the run that held it.
                    for (int i = targets.size() - 1; i >= 0; i--) {
                        TemplateNode target = targets.get(i);
                        try {
                            textBuffer.setLength(0);
                            target.forEachNode(child -> textBuffer.append(child.text));
                            if (textBuffer.length() == 0) target.parent.remove();
                        } catch (UncheckedIOException e) { throw e; }
                    }
                    parts.add(variant);
                    // partCount still holds the new part's position, because parts.add appended
                    // the part at that position.
                    u.index = partCount;
                    partCount++;
                    return;
                }

                try {
                    // The token is replaced inside the shared text; the result is then either kept
                    // directly or stored as a new or reused shared string.
                    u.value = CollectionUtils.replaceInText(u.value, tokenName, text, textBuffer);
                } catch (UncheckedIOException e) { throw e; }

                try {
                    // A whole-cell match of a non-finite value keeps the text directly instead of
                    // sharing it.
                    if ((nan && match) || (!legacy && !nan && match)) {
                        u.index = -1;
                        return;
                    }
                } catch (UncheckedIOException e) { throw e; }

                // Equal results share one part: a second cell producing the same text gets the
                // same index and adds no part.
                Integer existing = stringIndex.get(u.value);
                if (existing == null) {
                    existing = partCount;
                    stringIndex.put(u.value, existing);
                    parts.add(u.value);
                    partCount++;
                }
                u.index = existing;
                return;
            }
        } catch (UncheckedIOException e) { throw e; }

        // An untyped cell with a direct value: replace inside it, keep a whole-cell match as
        // direct text, and otherwise share the result through stringIndex.
        if (u.value != null) {
            boolean match = u.value.equals(tokenName);
            try {
                u.value = CollectionUtils.replaceInText(u.value, tokenName, text, textBuffer);
                if ((nan && match) || (!legacy && !nan && match)) {
                    u.index = -1;
                    return;
                }
            } catch (UncheckedIOException e) { throw e; }

            Integer existing = stringIndex.get(u.value);
            if (existing == null) {
                existing = partCount;
                stringIndex.put(u.value, existing);
                parts.add(u.value);
                partCount++;
            }
            u.index = existing;
            return;
        }

        // A new TemplateNode made from the current text node is stored on the cell and then edited
        // through nodeSlot.
        u.textNode = new TemplateNode(u.textNode);
        nodeSlot.set(0, u.textNode);
        CollectionUtils.replaceInNodes(nodeSlot, tokenName, text, false, textBuffer);
    }

    /**
     * Sets the whole cell to value with no token search. Texts and out-of-range dates stay
     * textual, Booleans become flag values, and numbers and in-range dates are stored as direct
     * text with the part index, node and text node cleared.
     */
    public final void setValue(Element2 u, Object value) {
        boolean legacy = isLegacyDate(value);
        boolean nan = !legacy && isNonFinite(value);

        // Non-finite numbers get a fixed decoded text instead of their toString.
        String text = nan ? decodeString(-8581, -5891) : formatValue(value);
        // row is set only when u.type equals the text decoded here; other cells ignore their node
        // in this method.
        TemplateNode row = decodeString(-8585, -13921).equals(u.type) ? u.node : null;

        if (legacy) {
            try {
                // With a row, the text goes into its value child, which is created in the row's
                // namespace when missing; parts stay untouched.
                if (row != null) {
                    TemplateNode valueNode = row.child(AttributeNames.value);
                    if (valueNode != null) {
                        valueNode.text = text;
                    } else {
                        row.addChild(new TemplateNode(AttributeNames.value, row.namespace).withText(text));
                    }
                    return;
                }
            } catch (UncheckedIOException e) { throw e; }

            try {
                // Empty text, as null formats to, blanks the cell.
                if (text.isEmpty()) {
                    u.type = null;
                    u.textNode = null;
                    u.value = null;
                    u.index = -1;
                    return;
                }
            } catch (UncheckedIOException e) { throw e; }

            // Non-empty text becomes a shared string, reusing the existing index when stringIndex
            // already holds the same text.
            u.type = "";
            u.value = text;
            Integer existing = stringIndex.get(text);
            if (existing == null) {
                existing = partCount;
                stringIndex.put(text, existing);
                parts.add(text);
                partCount++;
            }
            u.index = existing;
            return;
        }

        // Both remaining branches leave only u.value set, so displayText returns it afterwards.
        if (value instanceof Boolean) {
            String flagText;
            try {
                u.type = "";
                flagText = ((Boolean) value).booleanValue() ? "" : "";
            } catch (UncheckedIOException e) { throw e; }

            u.value = flagText;
            u.node = null;
            u.index = -1;
            u.textNode = null;
        } else {
            u.type = (nan ? "" : null);
            u.value = text;
            u.node = null;
            u.index = -1;
            u.textNode = null;
        }
    }

    /**
     * Builds u.replacementNode holding the cell's text with searchText taken out, then clears the
     * cell's value, text node and node so only the replacement carries its text.
     */
    public final void removeText(Element2 u, String searchText) {
        u.replacementNode = new TemplateNode(AttributeNames.cellText, rootTag);
        try {
            if (u.type == null) {
                // An untyped cell starts from its display text and lets replaceInNodes cut
                // searchText out of it.
                u.replacementNode.text = displayText(u);
                nodeSlot.set(0, u.replacementNode);
                CollectionUtils.replaceInNodes(nodeSlot, searchText, "", false, textBuffer);
            } else {
                String source;
                if (u.node != null) source = nodeText(u.node);
                else if (u.value != null) source = u.value;
                else source = partText(u.index);

                // The cell becomes untyped before its new text is set.
                u.type = null;
                // A typed cell drops searchText once: a source equal to it leaves empty text,
                // otherwise its first occurrence is cut out, so 'ab{x}cd' with '{x}' gives 'abcd';
                // searchText must occur in source.
                if (searchText.equals(source)) {
                    u.replacementNode.text = "";
                } else {
                    int idx = source.indexOf(searchText);
                    u.replacementNode.setText(source.substring(0, idx) + source.substring(idx + searchText.length()));
                }
            }
        } catch (UncheckedIOException e) { throw e; }
        u.value = null;
        u.textNode = null;
        u.node = null;
    }

    /**
     * Appends a new item under the root holding one run with one text node set to text, then
     * resolves and registers it as a part through emitNodes; rootNode must be set.
     */
    private void emitValue(String text, ContentResolver resolver, Element[] elements) {
        TemplateNode item = rootNode.root().addElement(AttributeNames.stringItem, rootTag);
        TemplateNode run = new TemplateNode(AttributeNames.run, rootTag);
        TemplateNode runText = new TemplateNode(AttributeNames.runText, rootTag);
        runText.text = text;
        item.addChild(run);
        run.addChild(runText);
        nodeSlot.set(0, runText);
        emitNodes(nodeSlot, item, resolver, elements);
    }

    /**
     * Appends a new item under the root, fills it with new nodes made from node's children, then
     * resolves and registers it like emitValue; rootNode must be set.
     */
    private void emitNode(TemplateNode node, ContentResolver resolver, Element[] elements) {
        TemplateNode item = rootNode.root().addElement(AttributeNames.stringItem, rootTag);
        ArrayList<TemplateNode> wrappers = node.children();

        TemplateNode target = item;
        if (wrappers.size() == 1) {
            AttributeName key = wrappers.get(0).key;
            // a single child that is not a run gets wrapped into one
            if (!AttributeNames.run.equals(key)) {
                TemplateNode run = new TemplateNode(AttributeNames.run, rootTag);
                item.addChild(run);
                target = run;
            }
        }

        for (TemplateNode wrapper : wrappers) {
            target.addChild(new TemplateNode(wrapper));
        }

        // Processing starts from target's children, which are the new run's contents when a
        // wrapper run was added.
        emitNodes(target.children(), item, resolver, elements);
    }

    /**
     * Resolves bindings in the emitted nodes, normalizes the item's runs and appends the item as
     * the newest part, raising partCount by one.
     */
    private void emitNodes(ArrayList<TemplateNode> emitted, TemplateNode item, ContentResolver resolver, Element[] elements) {
        CollectionUtils.processNodes(resolver, emitted, elements, TemplateRenderer.skipNames, AttributeNames.stringItem, s -> resolver.resolve(s), bindings, textBuffer, context);
        RichTextPart plainRun = new RichTextPart(item);
        ArrayList<TemplateNode> runNodes = item.children();

        // An item left with no children gets an empty text node so it still writes a text element.
        if (runNodes.isEmpty()) {
            item.addChild(new TemplateNode(AttributeNames.runText, rootTag));
        } else {
            for (int i = 0; i < runNodes.size(); i++) {
                TemplateNode n = runNodes.get(i);
                // A bare text node beside other children is moved into a run of its own.
                if (AttributeNames.runText.equals(n.key) && runNodes.size() > 1) {
                    TemplateNode wrapper = new TemplateNode(AttributeNames.run, rootTag);
                    wrapper.addChild(new TemplateNode(n));
                    n.insertBefore(wrapper);
                    n.remove();
                }

                ArrayList<TemplateNode> textKids;
                // a run with several text children is split into one run per text
                if (AttributeNames.run.equals(n.key) && (textKids = n.descendants(AttributeNames.runText)).size() > 1) {
                    // For a run with texts A, B and C, all three are removed, runs holding C and
                    // then B are inserted right after it, which leaves the order A, B, C, and the
                    // run itself gets A back.
                    for (int j = 0; j < textKids.size(); j++) textKids.get(j).remove();
                    for (int j = textKids.size() - 1; j > 0; j--) {
                        TemplateNode copy = new TemplateNode(n);
                        copy.addChild(new TemplateNode(textKids.get(j)));
                        n.insertAfter(copy);
                    }
                    n.addChild(new TemplateNode(textKids.get(0)));
                }
            }
        }
        // The item is appended as a part only after its runs are normalized.
        this.parts.add(plainRun);
        partCount++;
    }

    /**
     * Re-emits a cell's content as a new rich part and points the cell at it. The source is chosen
     * in displayText's order, except that a cell with only a text node has no usable source and
     * throws UnsupportedOperationException with the cell's description.
     */
    public final void emitBinding(ContentResolver resolver, Element2 u, Element[] elements) {
        if (u.value != null) {
            emitValue(u.value, resolver, elements);
        } else if (u.index >= 0 && u.index < parts.size()) {
            // A String part is emitted as a one-text item; a rich part is rebuilt from its node's
            // children.
            Object part = parts.get(u.index);
            if (part instanceof RichTextPart) {
                emitNode(((RichTextPart) part).node, resolver, elements);
            } else {
                String text;
                try {
                    text = (part != null ? part.toString() : "");
                } catch (UncheckedIOException e) { throw e; }
                emitValue(text, resolver, elements);
            }
        } else if (u.node != null && rootNode != null) {
            emitNode(u.node, resolver, elements);
        } else if (u.node != null) {
            emitTarget(resolver, u.node, elements);
            return;
        } else {
            throw new UnsupportedOperationException(new StringBuilder(decodeString(-8587, 10347)).append(u.describe()).toString());
        }
        // partCount - 1 is the index emitNodes just appended; the cell now depends only on that
        // part.
        u.node = null;
        u.index = partCount - 1;
        u.value = null;
        u.type = "";
    }

    /**
     * With a root entry, node is emitted as a new part and its parent is rewritten to carry that
     * part's index: its text becomes, say, '12' when partCount reaches 13, an attribute is set and
     * all its children are removed. Without one, node's children are resolved in place as inline
     * strings.
     */
    public final void emitTarget(ContentResolver resolver, TemplateNode node, Element[] elements) {
        TemplateNode target = node.parent;
        if (rootNode != null) {
            emitNode(node, resolver, elements);
            target.text = Integer.toString(partCount - 1);
            target.setAttribute(AttributeNames.text, "");
            while (target.firstChild() != null) {
                target.firstChild().remove();
            }
            return;
        }
        CollectionUtils.processNodes(resolver, node.children(), elements, TemplateRenderer.skipNames, AttributeNames.inlineString, s -> resolver.resolve(s), bindings, textBuffer, context);
    }

    /**
     * Writes partCount into the root's count attribute and attrName when a value was formatted or
     * the part count changed since the last call, and only when a root entry exists; the tracking
     * state is reset in every case.
     */
    public final void markSynced() {
        try {
            if ((dirty || syncedCount != partCount) && rootNode != null) {
                TemplateNode syncNode = rootNode.root();
                syncNode.setAttribute(AttributeNames.count, Integer.toString(partCount));
                syncNode.setAttribute(attrName, Integer.toString(partCount));
            }
        } catch (UncheckedIOException e) { throw e; }
        dirty = false;
        syncedCount = partCount;
    }

    /**
     * Zone and DST savings are read once per instance, so dateToSerial and isLegacyDate keep the
     * zone that was default at construction.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final int dstSavings = timeZone.getDSTSavings();
    /**
     * Date(year - 1900, month, day) normalizes day -1 of January 1900 to 1899-12-30 at local
     * midnight, so getTime() + epochOffset is milliseconds since that midnight.
     */
    private final long epochOffset = -new Date(0, 0, -1).getTime();
    /**
     * Same origin moved two hours earlier, hour -2 giving 22:00 on 1899-12-29, plus the DST
     * savings, so a java.sql.Date at local midnight lies at least two hours into its day before
     * sqlDateToSerial truncates.
     */
    private final long sqlEpochOffset = -new Date(0, 0, -1, -2, 0).getTime() + (long) dstSavings;

    /**
     * Returns fractional days since 1899-12-30 as Double.toString text, adding dstSavings while
     * the zone is in daylight time. 1900-03-01 00:00 gives 61.0 and is kept; 1900-02-28 gives 60,
     * which is reduced by one to 59.0; a date at or before the origin gives empty text.
     */
    private String dateToSerial(Date dt) {
        int dst;
        try {
            dst = timeZone.inDaylightTime(dt) ? dstSavings : 0;
        } catch (UncheckedIOException e) { throw e; }
        double serial = (dt.getTime() + epochOffset + (long) dst) / (double) (24 * 60 * 60 * 1000);
        try {
            if (serial > 60) return Double.toString(serial);
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (serial > 0) return Double.toString(serial - 1);
            return "";
        } catch (UncheckedIOException e) { throw e; }
    }

    private String formatOffsetDateTime(OffsetDateTime odt) {
        try {
            // Dates before 1900 give empty text, which formatValue replaces with the value's own
            // toString.
            if (odt.getYear() >= 1900) return dateToSerial(new Date(odt.toInstant().toEpochMilli()));
            return "";
        } catch (UncheckedIOException e) { throw e; }
    }

    private String formatZonedDateTime(ZonedDateTime zdt) {
        try {
            if (zdt.getYear() >= 1900) return dateToSerial(new Date(zdt.toInstant().toEpochMilli()));
            return "";
        } catch (UncheckedIOException e) { throw e; }
    }

    private String formatLocalDateTime(LocalDateTime ldt) {
        try {
            // Interpreted in the default zone at call time and then handled like a ZonedDateTime.
            if (ldt.getYear() >= 1900) return formatZonedDateTime(ldt.atZone(ZoneId.systemDefault()));
            return "";
        } catch (UncheckedIOException e) { throw e; }
    }

    /**
     * Whole days since sqlEpochOffset's origin: 1900-03-01 gives 61 and is kept, 1 to 60 are
     * reduced by one, and 0 or less gives empty text.
     */
    private String sqlDateToSerial(java.sql.Date sqlDate) {
        int serial = (int) ((sqlDate.getTime() + sqlEpochOffset) / (24 * 60 * 60 * 1000));
        try {
            if (serial > 60) return charsToString(serial);
            if (serial > 0) return charsToString(serial - 1);
            return "";
        } catch (UncheckedIOException e) { throw e; }
    }

    /**
     * Whole days from excelEpoch: 1900-03-01 gives 61, and 1900-01-01 gives 2, returned as 1;
     * years before 1900 give empty text.
     */
    private String formatLocalDate(LocalDate ld) {
        if (ld.getYear() >= 1900) {
            int serial = (int) ChronoUnit.DAYS.between(excelEpoch, ld);
            try {
                if (serial > 60) return charsToString(serial);
                if (serial > 0) return charsToString(serial - 1);
            } catch (UncheckedIOException e) { throw e; }
        }
        return "";
    }

    /**
     * Marks the renderer dirty and turns value into cell text. java.sql.Date is tested before Date
     * because it is a subclass; each date type whose serial is empty falls back to its toString.
     */
    private String formatValue(Object value) {
        dirty = true;
        // Strings pass CollectionUtils.checkText and are returned unchanged.
        if (value instanceof String) { String s; CollectionUtils.checkText(s = (String) value); return s; }
        try {
            if (value == null) return "";
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (value instanceof Boolean) { if (((Boolean) value)) return decodeString(-8577, -10265); return decodeString(-8588, -2673); }
        } catch (UncheckedIOException e) { throw e; }
        // Values 0..511 come from the cache, so 42 returns smallIntStrings[42].
        if (value instanceof Integer) {
            int n = (Integer) value;
            try {
                if (n >= 0 && n < 512) return smallIntStrings[n];
            } catch (UncheckedIOException e) { throw e; }
            return Integer.toString(n);
        }
        if (value instanceof Long) {
            long l = (Long) value;
            try {
                if (l >= 0 && l < 512) return smallIntStrings[(int) l];
            } catch (UncheckedIOException e) { throw e; }
            return Long.toString(l);
        }
        try {
            // Other numbers use their own toString, so a Double 2.5 gives '2.5'.
            if (value instanceof Number) return value.toString();
        } catch (UncheckedIOException e) { throw e; }
        if (value instanceof java.sql.Date) {
            java.sql.Date sd = (java.sql.Date) value;
            String s = sqlDateToSerial(sd);
            try {
                if (s.isEmpty()) return sd.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        if (value instanceof Date) {
            Date d = (Date) value;
            String s = dateToSerial(d);
            try {
                if (s.isEmpty()) return d.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        if (value instanceof LocalDate) {
            LocalDate ld = (LocalDate) value;
            String s = formatLocalDate(ld);
            try {
                if (s.isEmpty()) return ld.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        if (value instanceof OffsetDateTime) {
            OffsetDateTime odt = (OffsetDateTime) value;
            String s = formatOffsetDateTime(odt);
            try {
                if (s.isEmpty()) return odt.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        if (value instanceof ZonedDateTime) {
            ZonedDateTime zdt = (ZonedDateTime) value;
            String s = formatZonedDateTime(zdt);
            try {
                if (s.isEmpty()) return zdt.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        if (value instanceof LocalDateTime) {
            LocalDateTime ldt = (LocalDateTime) value;
            String s = formatLocalDateTime(ldt);
            try {
                if (s.isEmpty()) return ldt.toString();
            } catch (UncheckedIOException e) { throw e; }
            return s;
        }
        return value.toString();
    }

    /**
     * True for values the callers keep as text: strings, java.sql.Date and Date values less than
     * one day past the serial origin, LocalDate, OffsetDateTime and ZonedDateTime before 1900, and
     * every other type, null included, since the last test is true unless the value is a
     * LocalDateTime from 1900 on. Numbers and Booleans are false.
     */
    private boolean isLegacyDate(Object v) {
        try {
            if (v instanceof String) return true;
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (v instanceof Number) return false;
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (v instanceof Boolean) return false;
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (v instanceof java.sql.Date) return ((java.sql.Date) v).getTime() + sqlEpochOffset < 24 * 60 * 60 * 1000L;
        } catch (UncheckedIOException e) { throw e; }
        if (v instanceof Date) {
            Date d = (Date) v;
            int dst;
            try {
                dst = timeZone.inDaylightTime(d) ? dstSavings : 0;
            } catch (UncheckedIOException e) { throw e; }
            try {
                return d.getTime() + epochOffset + dst < 24 * 60 * 60 * 1000L;
            } catch (UncheckedIOException e) { throw e; }
        }
        try {
            if (v instanceof LocalDate) return ((LocalDate) v).getYear() < 1900;
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (v instanceof OffsetDateTime) return ((OffsetDateTime) v).getYear() < 1900;
        } catch (UncheckedIOException e) { throw e; }
        try {
            if (v instanceof ZonedDateTime) return ((ZonedDateTime) v).getYear() < 1900;
        } catch (UncheckedIOException e) { throw e; }
        try {
            return !(v instanceof LocalDateTime) || ((LocalDateTime) v).getYear() < 1900;
        } catch (UncheckedIOException e) { throw e; }
    }

    /**
     * True only for a Double or Float that is NaN or infinite; other types, BigDecimal included,
     * give false.
     */
    private static boolean isNonFinite(Object v) {
        if (v instanceof Double) {
            Double d;
            try {
                return ((d = (Double) v)).isNaN() || d.isInfinite();
            } catch (UncheckedIOException e) { throw e; }
        }
        if (v instanceof Float) {
            Float f;
            try {
                return ((f = (Float) v)).isNaN() || f.isInfinite();
            } catch (UncheckedIOException e) { throw e; }
        }
        return false;
    }

    /**
     * Replaces each escape, a pattern match followed by '_', with the character whose code is the
     * four hex digits two to five characters into the match. Null gives empty text, and text
     * without the marker or without any match is returned unchanged with sb untouched.
     */
    private static String decodeEscapes(String text, StringBuilder sb) {
        try {
            if (text == null) return "";
            if (!text.contains(decodeString(-8595, -19367))) return text;
        } catch (UncheckedIOException e) { throw e; }
        Matcher fm = escapePattern.matcher(text);
        if (!fm.find()) return text;
        sb.setLength(0);
        int copyFrom = 0;
        do {
            int escStart = fm.start();
            int escEnd = fm.end();
            // A match not followed by '_' is left in place and later copied with the surrounding
            // text.
            if (escEnd >= text.length() || text.charAt(escEnd) != '_')
                continue;
            sb.append(text, copyFrom, escStart);
            try {
                // When the escape begins with this marker and another match follows, the marker is
                // dropped and that next match is copied undecoded, so it survives decoding
                // literally.
                if (text.startsWith(decodeString(-8584, 3891), escStart) && fm.find()) {
                    copyFrom = fm.end();
                    sb.append(text, fm.start(), copyFrom);
                    continue;
                }
            } catch (UncheckedIOException e) { throw e; }
            // The digits 0041, for instance, give the character 'A'.
            char decoded = (char) Integer.parseInt(text.substring(escStart + 2, escStart + 6), 16);
            sb.append(decoded);
            // Skipping the trailing '_' and limiting the matcher's region to the rest of the text
            // keeps decoded characters from being matched again.
            copyFrom = escEnd + 1;
            fm.region(copyFrom, text.length());
        } while (fm.find());
        sb.append(text, copyFrom, text.length());
        return sb.toString();
    }

    /**
     * Prepends a fixed decoded prefix to each pattern match followed by '_', leaving the match and
     * its '_' in place; text without the marker or a match is returned as is. assignValue and the
     * writer apply it before text is stored or written.
     */
    private static String escapeUnderscores(String text, StringBuilder sb) {
        try {
            if (!text.contains(decodeString(-8583, -24913))) return text;
        } catch (UncheckedIOException e) { throw e; }
        Matcher fm = escapePattern.matcher(text);
        try {
            if (!fm.find()) return text;
        } catch (UncheckedIOException e) { throw e; }
        int copyFrom = 0;
        sb.setLength(0);
        do {
            int escEnd = fm.end();
            // A match without a trailing '_' is copied unchanged with the following segment.
            if (escEnd >= text.length() || text.charAt(escEnd) != '_') continue;
            int escStart = fm.start();
            sb.append(text, copyFrom, escStart);
            copyFrom = escEnd;
            sb.append(decodeString(-8586, 13722));
            sb.append(text, escStart, escEnd);
        } while (fm.find());
        sb.append(text, copyFrom, text.length());
        return sb.toString();
    }

    /**
     * Finds the entries for a decoded name, registers a writer on each and loads each entry's item
     * children into parts in document order. The last entry becomes rootNode and supplies the
     * namespace and element names; with no entry those are empty and rootNode is null.
     */
    public TemplateRenderer(DocxPackage context, Function<String, ArrayList<ArchiveEntry>> archiveLookup, Map<String, Binding> bindings) {
        this.context = context;
        this.bindings = bindings;
        // nodeSlot gets its single slot before any method can call set(0, ...).
        this.nodeSlot.add(null);
        ArchiveEntry lastEntry = null;
        for (ArchiveEntry entry : archiveLookup.apply(decodeString(-8582, 23293))) {
            lastEntry = entry;
            // The writer runs later and reads parts at that time, so parts added after
            // construction are written too.
            entry.setWriter((stream, buffer, writerFactory, cancellation) -> {
                // the tag fields are assigned only after the writer is registered
                TemplateRenderer renderer = this;
                TemplateNode trNode = entry.root();
                try {
                    // Writes one root element carrying the root's attributes, then one element per
                    // part in index order, so positions in the output match the indexes cells
                    // hold.
                    XMLStreamWriter writer = writerFactory.createXMLStreamWriter(buffer, decodeString(-8589, 4076));
                    writer.writeStartDocument(decodeString(-8590, -23307), decodeString(-8597, -24959));
                    writer.writeStartElement(renderer.itemTag);
                    trNode.writeAttributes(writer);
                    int counter = 0;
                    for (Object part : parts) {
                        if (part instanceof String) {
                            writer.writeStartElement(renderer.listTag);
                            writer.writeStartElement(renderer.valueTag);
                            String textPart = escapeUnderscores((String) part, textBuffer);
                            // Text that starts or ends with whitespace gets one extra attribute on
                            // the value element; empty text never gets it.
                            if (textPart.length() > 0 && (Character.isWhitespace(textPart.charAt(0)) || Character.isWhitespace(textPart.charAt(textPart.length() - 1)))) {
                                writer.writeAttribute(decodeString(-8592, -29468), decodeString(-8579, -13832));
                            }
                            writer.writeCharacters(textPart);
                            writer.writeEndElement();
                            writer.writeEndElement();
                        } else {
                            ((RichTextPart) part).node.writeTo(writer, cancellation, buffer, buffer);
                        }
                        counter++;
                        // Every 1024 parts the writer checks for cancellation and flushes the
                        // buffer to the stream, so buffered output stays bounded on large tables.
                        if (counter == 1024) {
                            counter = 0;
                            cancellation.throwIfCancellationRequested();
                            buffer.flushTo(writer, stream);
                        }
                    }
                    writer.writeEndElement();
                    writer.writeEndDocument();
                    writer.close();
                    buffer.finish(stream);
                } catch (IOException e) { throw new UncheckedIOException(e); }
                catch (XMLStreamException e) { throw new RuntimeException(e); }
            });
            ArrayList<TemplateNode> items = entry.root().children();
            this.parts.ensureCapacity(items.size());
            for (TemplateNode t : items) {
                // Only item children become parts; any other child gets no index.
                if (!AttributeNames.stringItem.equals(t.key)) continue;
                TemplateNode first = t.firstChild();
                // An item with no child stores its own decoded text, an item whose single child
                // has no children stores that child's decoded text, and anything else is kept
                // whole as a RichTextPart.
                this.parts.add(first == null ? decodeEscapes(t.text, this.textBuffer) : (first == t.lastChild() && !first.hasChildren() ? decodeEscapes(first.text, this.textBuffer) : new RichTextPart(t)));
            }
        }
        this.rootNode = lastEntry;
        try {
            rootTag = lastEntry != null ? lastEntry.namespace() : "";
        } catch (UncheckedIOException e) { throw e; }
        try {
            this.itemTag = lastEntry != null ? lastEntry.qualifiedName(xmlnsName) : "";
        } catch (UncheckedIOException e) { throw e; }
        try {
            this.listTag = lastEntry != null ? lastEntry.qualifiedName(AttributeNames.stringItem) : "";
        } catch (UncheckedIOException e) { throw e; }
        try {
            this.valueTag = lastEntry != null ? lastEntry.qualifiedName(AttributeNames.text) : "";
        } catch (UncheckedIOException e) { throw e; }
        // Both counts start equal, so markSynced writes nothing until a value is formatted or the
        // part count changes.
        this.partCount = parts.size();
        this.syncedCount = this.partCount;
    }

    // Decodes an entry of the string table; the seed selects the two rolling xor keys.
    private static String decodeString(int id, int seed) {
        // The low 16 bits of id xored with the constant give the slot, which must be below 22.
        int slot = (id ^ 0xffffde7f) & 0xffff;
        // The cache is keyed by slot alone, so later calls return the first result for that slot
        // whatever seed they pass.
        if (stringCache[slot] == null) {
            char[] chars = stringTable[slot].toCharArray();
            int shift;
            // The low byte of the first stored character picks a shift from this fixed table of
            // 256 values.
            switch (chars[0] & 0xff) {
                case 0: shift = 136; break;
                case 1: shift = 173; break;
                case 2: shift = 78; break;
                case 3: shift = 77; break;
                case 4: shift = 92; break;
                case 5: shift = 159; break;
                case 6: shift = 184; break;
                case 7: shift = 174; break;
                case 8: shift = 36; break;
                case 9: shift = 75; break;
                case 10: shift = 146; break;
                case 11: shift = 108; break;
                case 12: shift = 121; break;
                case 13: shift = 93; break;
                case 14: shift = 244; break;
                case 15: shift = 31; break;
                case 16: shift = 207; break;
                case 17: shift = 114; break;
                case 18: shift = 58; break;
                case 19: shift = 142; break;
                case 20: shift = 250; break;
                case 21: shift = 225; break;
                case 22: shift = 55; break;
                case 23: shift = 131; break;
                case 24: shift = 123; break;
                case 25: shift = 47; break;
                case 26: shift = 236; break;
                case 27: shift = 49; break;
                case 28: shift = 66; break;
                case 29: shift = 89; break;
                case 30: shift = 64; break;
                case 31: shift = 134; break;
                case 32: shift = 128; break;
                case 33: shift = 132; break;
                case 34: shift = 84; break;
                case 35: shift = 130; break;
                case 36: shift = 53; break;
                case 37: shift = 144; break;
                case 38: shift = 163; break;
                case 39: shift = 17; break;
                case 40: shift = 124; break;
                case 41: shift = 150; break;
                case 42: shift = 158; break;
                case 43: shift = 117; break;
                case 44: shift = 179; break;
                case 45: shift = 176; break;
                case 46: shift = 116; break;
                case 47: shift = 118; break;
                case 48: shift = 16; break;
                case 49: shift = 71; break;
                case 50: shift = 70; break;
                case 51: shift = 67; break;
                case 52: shift = 107; break;
                case 53: shift = 210; break;
                case 54: shift = 109; break;
                case 55: shift = 191; break;
                case 56: shift = 252; break;
                case 57: shift = 212; break;
                case 58: shift = 194; break;
                case 59: shift = 127; break;
                case 60: shift = 30; break;
                case 61: shift = 249; break;
                case 62: shift = 95; break;
                case 63: shift = 209; break;
                case 64: shift = 217; break;
                case 65: shift = 56; break;
                case 66: shift = 8; break;
                case 67: shift = 204; break;
                case 68: shift = 120; break;
                case 69: shift = 83; break;
                case 70: shift = 166; break;
                case 71: shift = 165; break;
                case 72: shift = 162; break;
                case 73: shift = 6; break;
                case 74: shift = 229; break;
                case 75: shift = 14; break;
                case 76: shift = 102; break;
                case 77: shift = 18; break;
                case 78: shift = 97; break;
                case 79: shift = 206; break;
                case 80: shift = 208; break;
                case 81: shift = 192; break;
                case 82: shift = 79; break;
                case 83: shift = 27; break;
                case 84: shift = 230; break;
                case 85: shift = 231; break;
                case 86: shift = 48; break;
                case 87: shift = 218; break;
                case 88: shift = 147; break;
                case 89: shift = 215; break;
                case 90: shift = 104; break;
                case 91: shift = 160; break;
                case 92: shift = 4; break;
                case 93: shift = 88; break;
                case 94: shift = 251; break;
                case 95: shift = 129; break;
                case 96: shift = 80; break;
                case 97: shift = 195; break;
                case 98: shift = 185; break;
                case 99: shift = 234; break;
                case 100: shift = 52; break;
                case 101: shift = 172; break;
                case 102: shift = 153; break;
                case 103: shift = 25; break;
                case 104: shift = 175; break;
                case 105: shift = 21; break;
                case 106: shift = 5; break;
                case 107: shift = 164; break;
                case 108: shift = 161; break;
                case 109: shift = 96; break;
                case 110: shift = 220; break;
                case 111: shift = 171; break;
                case 112: shift = 12; break;
                case 113: shift = 245; break;
                case 114: shift = 26; break;
                case 115: shift = 189; break;
                case 116: shift = 28; break;
                case 117: shift = 10; break;
                case 118: shift = 72; break;
                case 119: shift = 113; break;
                case 120: shift = 133; break;
                case 121: shift = 235; break;
                case 122: shift = 216; break;
                case 123: shift = 232; break;
                case 124: shift = 65; break;
                case 125: shift = 68; break;
                case 126: shift = 103; break;
                case 127: shift = 19; break;
                case 128: shift = 203; break;
                case 129: shift = 110; break;
                case 130: shift = 177; break;
                case 131: shift = 125; break;
                case 132: shift = 138; break;
                case 133: shift = 188; break;
                case 134: shift = 193; break;
                case 135: shift = 0; break;
                case 136: shift = 140; break;
                case 137: shift = 154; break;
                case 138: shift = 50; break;
                case 139: shift = 62; break;
                case 140: shift = 42; break;
                case 141: shift = 122; break;
                case 142: shift = 151; break;
                case 143: shift = 2; break;
                case 144: shift = 181; break;
                case 145: shift = 190; break;
                case 146: shift = 54; break;
                case 147: shift = 200; break;
                case 148: shift = 87; break;
                case 149: shift = 3; break;
                case 150: shift = 137; break;
                case 151: shift = 34; break;
                case 152: shift = 76; break;
                case 153: shift = 141; break;
                case 154: shift = 119; break;
                case 155: shift = 219; break;
                case 156: shift = 221; break;
                case 157: shift = 51; break;
                case 158: shift = 100; break;
                case 159: shift = 43; break;
                case 160: shift = 81; break;
                case 161: shift = 45; break;
                case 162: shift = 57; break;
                case 163: shift = 222; break;
                case 164: shift = 106; break;
                case 165: shift = 182; break;
                case 166: shift = 178; break;
                case 167: shift = 149; break;
                case 168: shift = 239; break;
                case 169: shift = 240; break;
                case 170: shift = 74; break;
                case 171: shift = 22; break;
                case 172: shift = 82; break;
                case 173: shift = 243; break;
                case 174: shift = 148; break;
                case 175: shift = 29; break;
                case 176: shift = 155; break;
                case 177: shift = 37; break;
                case 178: shift = 167; break;
                case 179: shift = 91; break;
                case 180: shift = 205; break;
                case 181: shift = 73; break;
                case 182: shift = 202; break;
                case 183: shift = 63; break;
                case 184: shift = 38; break;
                case 185: shift = 40; break;
                case 186: shift = 169; break;
                case 187: shift = 248; break;
                case 188: shift = 247; break;
                case 189: shift = 201; break;
                case 190: shift = 198; break;
                case 191: shift = 183; break;
                case 192: shift = 32; break;
                case 193: shift = 112; break;
                case 194: shift = 11; break;
                case 195: shift = 152; break;
                case 196: shift = 60; break;
                case 197: shift = 94; break;
                case 198: shift = 20; break;
                case 199: shift = 15; break;
                case 200: shift = 157; break;
                case 201: shift = 39; break;
                case 202: shift = 13; break;
                case 203: shift = 35; break;
                case 204: shift = 254; break;
                case 205: shift = 44; break;
                case 206: shift = 24; break;
                case 207: shift = 143; break;
                case 208: shift = 213; break;
                case 209: shift = 224; break;
                case 210: shift = 255; break;
                case 211: shift = 227; break;
                case 212: shift = 145; break;
                case 213: shift = 226; break;
                case 214: shift = 214; break;
                case 215: shift = 223; break;
                case 216: shift = 211; break;
                case 217: shift = 9; break;
                case 218: shift = 46; break;
                case 219: shift = 111; break;
                case 220: shift = 59; break;
                case 221: shift = 98; break;
                case 222: shift = 241; break;
                case 223: shift = 242; break;
                case 224: shift = 196; break;
                case 225: shift = 61; break;
                case 226: shift = 156; break;
                case 227: shift = 126; break;
                case 228: shift = 69; break;
                case 229: shift = 99; break;
                case 230: shift = 86; break;
                case 231: shift = 1; break;
                case 232: shift = 199; break;
                case 233: shift = 180; break;
                case 234: shift = 253; break;
                case 235: shift = 135; break;
                case 236: shift = 237; break;
                case 237: shift = 85; break;
                case 238: shift = 105; break;
                case 239: shift = 101; break;
                case 240: shift = 115; break;
                case 241: shift = 33; break;
                case 242: shift = 90; break;
                case 243: shift = 168; break;
                case 244: shift = 186; break;
                case 245: shift = 246; break;
                case 246: shift = 139; break;
                case 247: shift = 23; break;
                case 248: shift = 170; break;
                case 249: shift = 228; break;
                case 250: shift = 7; break;
                case 251: shift = 41; break;
                case 252: shift = 197; break;
                case 253: shift = 187; break;
                case 254: shift = 238; break;
                default: shift = 233; break;
            }
            // Each byte of seed, minus the shift modulo 256, starts one key: the low byte for even
            // positions and the high byte for odd ones.
            int evenKey = (seed & 0xff) - shift;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((seed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) oddKey += 256;
            for (int pos = 0; pos < chars.length; pos++) {
                if (pos % 2 == 0) {
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    // After each character is decoded, its key is rotated right by three bits
                    // within a byte and xored with that decoded character, so each key value
                    // depends on the text before it.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
                }
            }
            // Interned so equal results share one instance.
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }
}
