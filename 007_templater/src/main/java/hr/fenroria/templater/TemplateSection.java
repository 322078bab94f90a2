/*
 * Holds one table-like section of a templated document: the root element of a source entry, its
 * name, and a cell range parsed against a parent entry. bindFrom scans the section's column
 * elements and tracks columns whose names contain any of three marker substrings, each under a
 * bracketed key. It binds each column formula that uses variables or mentions a key tracked so
 * far. replaceName later renames a tracked column and rewrites its key inside every bound and
 * matched formula part, while expandItems and trimItems resize the range, clone a template column
 * and renumber columns, writing the range back through syncSource. One StringBuilder given at
 * construction is shared as scratch space by every method that builds text, and its contents last
 * only until the next such call.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;

final class TemplateSection {
    /**
     * Orders sections by the start row of their range, ascending, by subtracting the two start
     * rows; it compares position, not size.
     */
    public static final Comparator<TemplateSection> SIZE_ORDER = (a, b) -> a.counter.startRow - b.counter.startRow;
    /**
     * Entry whose root element is this section; findChildNode matches its path against path
     * attributes in the containing entry.
     */
    public final DocumentEntry source;
    /**
     * Entry the range text is parsed against; its extension names the containing entry in
     * findChildNode, and it is the base entry of every formula part built here.
     */
    public final DocumentEntry parent;
    public final XmlElement node;
    /**
     * Section name, taken from NAME or, failing that, the fallback key attribute; containsChange
     * looks for references to it, and matched parts receive it as their rootName.
     */
    public final String value;
    /**
     * Cell range of the section; grow and shrink change it in place, and syncSource writes it back
     * to the element attributes.
     */
    public final CellRange counter;
    public final boolean flagged;
    public final String tag;
    public final boolean hasValue;
    /**
     * nodes, names and keys are parallel lists: index i of each holds one tracked column element,
     * its name and its bracketed key, and every add or remove touches all three together so
     * indexes stay aligned.
     */
    private final ArrayList<XmlElement> nodes = new ArrayList<>(0);
    private final ArrayList<String> names = new ArrayList<>(0);
    private final ArrayList<String> keys = new ArrayList<>(0);
    /**
     * Formula part bound to each column, keyed by the column element rather than by its formula
     * child.
     */
    private final HashMap<XmlElement, TemplatePart> partsByNode = new HashMap<>(0);
    /**
     * Parts from outside this section whose text mentions a tracked key; replaceName rewrites them
     * but, unlike bound parts, does not flush them.
     */
    final ArrayList<TemplatePart> matchedParts = new ArrayList<>(0);
    /**
     * Set by bindFrom when any column formula holds a reference to this section's own name.
     */
    boolean changed = false;
    /**
     * dirty is set whenever the range or the columns change; modified only by replaceName.
     */
    boolean dirty = false;
    boolean modified = false;
    /**
     * Scratch builder shared with toKey, syncSource, XmlUtils.replace and every TemplatePart built
     * here; each user resets it first, so nothing may be left in it across calls.
     */
    final StringBuilder buffer;


    /**
     * Reads every final field from the source root, and writes NAME back onto it when only the key
     * attribute is present.
     */
    public TemplateSection(DocumentEntry source, DocumentEntry parent, String tag, StringBuilder buffer) {

        this.source = source;
        this.parent = parent;
        this.tag = tag;
        this.buffer = buffer;
        this.node = source.root();
        // A missing NAME falls back to the key attribute, whose value is copied into NAME so later
        // reads of NAME on this element succeed; with neither present the section cannot be named
        // and construction fails with the source entry's name in the message.
        XmlAttribute attr = node.attribute(TableNames.NAME);
        if (attr == null) {
            attr = node.attribute(keyAttrName);
            if (attr == null){
                throw new RuntimeException(decode(25042, 28555) + source.name);
            }
            this.node.setAttribute(TableNames.NAME, attr.getValue());
        }
        this.value = attr.getValue();
        this.counter = CellRange.parse(parent, this.node.attributeValue(TableNames.RANGE));
        // True only when the flag attribute equals one fixed constant exactly.
        this.flagged = decode(25040, -11021).equals(this.node.attributeValue(keyAttrFlag));
        this.hasValue = !"".equals(this.node.attributeValue(keyAttrPresent));
    }

    /**
     * True only when at least one column is tracked and at least one formula is bound; either
     * alone is not enough.
     */
    public final boolean hasBindings() {
        return this.nodes.size() > 0 && this.partsByNode.size() > 0;
    }

    /**
     * Rebuilds tracked columns and bound formula parts from the COLUMNS child; without that child
     * it returns at once and keeps whatever an earlier binding left.
     */
    public final void bindFrom(RenderContext context) {
        XmlElement parentNode = this.node.element(TableNames.COLUMNS);
        if (parentNode == null) {
            return;
        }

        // Only the three parallel lists are reset; partsByNode is not cleared here, so a rebind
        // replaces a column's part only when that column binds again.
        this.nodes.clear();
        this.names.clear();
        this.keys.clear();

        for (XmlElement node : parentNode.elements(TableNames.COLUMN)) {
            String name = node.attributeValue(TableNames.NAME);
            // A nameless column is skipped before its formula is looked at, so its formula is
            // never bound.
            if (name.isEmpty()) {
                continue;
            }

            // Only names containing one of the three marker substrings are tracked, and the key is
            // added before the formula check below, so a column's formula can match its own key.
            if (name.contains(decode(25054, -11874)) || name.contains(decode(25048, 10473)) || name.contains(decode(25027, -11351))) {
                this.nodes.add(node);
                this.names.add(name);
                this.keys.add(toKey(name));
            }

            // A tracked column without a formula child binds no part.
            XmlElement valNode = node.element(TableNames.COLUMN_FORMULA);
            if (valNode == null) {
                continue;
            }

            // The part parses the formula text with the context's entries, variable resolver and
            // parse context, and with this section's parent as its base entry.
            TemplatePart part = new TemplatePart(
                valNode, valNode.text, null, context.entries, context::resolveVariable, this.parent, context.parseContext, this.buffer
            );
            // once set, the flag stays set for the remaining columns
            this.changed = this.changed || containsChange(part, this.value);
            // keys grows as the loop goes, so a formula is matched only against keys of this
            // column and of columns before it. Example: if the second column's formula mentions
            // the fifth column's key, it binds here only if it also has variables.
            if (part.hasVariables || this.keys.size() > 0 && XmlUtils.any(this.keys, s -> part.text.contains(s))) {
                this.partsByNode.put(node, part);
            }
        }
    }

    /**
     * Looks for a reference token whose name equals tag exactly and case-sensitively; a
     * non-reference token with the same name does not count.
     */
    private static boolean containsChange(TemplatePart part, String tag) {
        for (Token token : part.tokens) {
            if (token.isReference && token.name.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Claims an outside part when its text contains any tracked key, tagging it with this
     * section's name so replaceName can rewrite it later; with no tracked columns it always
     * returns false.
     */
    public final boolean addIfMatched(TemplatePart part) {
        if (XmlUtils.any(this.keys, s -> part.text.contains(s))) {
            part.rootName = this.value;
            this.matchedParts.add(part);
            return true;
        }
        return false;
    }

    // wraps the name in brackets, escaping brackets and quotes with a quote
    private String toKey(String s) {
        // Resets the shared buffer and returns a new String, so the buffer is free again after the
        // call. Example: a]b becomes [a']b] and it's becomes [it''s].
        StringBuilder sb = this.buffer;
        sb.setLength(0);
        sb.append('[');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[' || ch == ']' || ch == '\'') {
                sb.append('\'');
            }
            sb.append(ch);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Substring test against tracked names, so asking for Q1 also matches Total Q1.
     */
    public final boolean containsName(String name) {
        if (this.nodes.isEmpty()) {
            return false;
        }
        for (String nodeName : this.names) {
            if (nodeName.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the first tracked column whose name contains oldName, then rewrites its bracketed
     * key in every bound and matched part that still shows it.
     */
    public final void replaceName(String oldName, String newName) {
        int index = XmlUtils.indexOf(this.names, s -> s.contains(oldName));
        if (index == -1) {
            return;
        }

        XmlElement node = this.nodes.get(index);
        String currentName = node.attributeValue(TableNames.NAME);
        // Tells whether the whole name is replaced or only a fragment of it, which decides below
        // whether the key is rebuilt whole or spliced.
        boolean singleName = oldName.equals(currentName);
        String renamed = XmlUtils.replace(currentName, oldName, newName, this.buffer);
        // An empty result would leave the column nameless, so it is rejected before any attribute
        // or list changes.
        if (renamed.isEmpty()) {
            throw new IllegalArgumentException(decode(25044, -23010) + currentName);
        }

        node.setAttribute(TableNames.NAME, renamed);
        this.names.set(index, renamed);

        // Keys and parts are touched only when at least one formula is bound.
        if (this.partsByNode.size() > 0) {
            String oldKey = this.keys.get(index);
            // Despite their names, newKey is built from oldName and currentKey from newName; both
            // are escaped the same way toKey escapes whole names.
            String newKey = this.toKey(oldName);
            String currentKey = this.toKey(newName);
            // For a partial rename the outer brackets are cut, leaving escaped fragments to splice
            // into the stored key. Example: column Total Q1 renamed from Q1 to Q2 gives oldKey
            // [Total Q1] and fragments Q1 and Q2, so the new key is [Total Q2]; a full rename of
            // Total to Sum keeps the brackets and turns [Total] into [Sum].
            if (!singleName) {
                newKey = newKey.substring(1, newKey.length() - 1);
                currentKey = currentKey.substring(1, currentKey.length() - 1);
            }

            // Same argument order as the name replacement above: within oldKey, the escaped old
            // text is swapped for the escaped new text.
            currentKey = XmlUtils.replace(oldKey, newKey, currentKey, this.buffer);
            this.keys.set(index, currentKey);

            for (TemplatePart part : this.partsByNode.values()) {
                // A part already modified is retried even if its text no longer shows oldKey;
                // bound parts that change are flushed at once, while matched parts below are only
                // updated.
                if (part.modified || part.text.contains(oldKey)) {
                    if (part.replaceToken(oldKey, currentKey, this.buffer)) {
                        part.flush(false);
                    }
                }
            }

            for (TemplatePart part : this.matchedParts) {
                if (part.modified || part.text.contains(oldKey)) {
                    part.replaceToken(oldKey, currentKey, this.buffer);
                }
            }
        }

        // Once the new name contains no marker the column stops being tracked; its bound part
        // stays in partsByNode.
        if (!(renamed.contains(decode(25053, 24237)) || renamed.contains(decode(25025, 13344)) || renamed.contains(decode(25051, 881)))) {
            this.nodes.remove(index);
            this.names.remove(index);
            this.keys.remove(index);
        }

        this.dirty = true;
        this.modified = true;
    }

    /**
     * Finds, in the entry named by the parent's extension, the element whose normalized path
     * attribute equals this section's source path; it throws rather than return null when either
     * lookup fails.
     */
    final XmlElement findChildNode(Document document) {
        DocumentEntry parentEntry = document.entry(this.parent.extension);
        if (parentEntry == null) {
            throw new IllegalArgumentException(decode(25046, -2408) + this.value);
        }
        // This local tag shadows the tag field and holds the source entry's path.
        final String tag = this.source.path;
        XmlElement item = parentEntry.root().findElement(i -> tag.equals(Paths.normalize(i.attributeValue(Document.PATH))));
        if (item == null) {
            throw new IllegalArgumentException(decode(25024, 18271) + tag);
        }
        return item;
    }

    /**
     * Serializes counter through the shared buffer and writes the same range text to the root and
     * to each ranged child, so all of them agree after grow or shrink.
     */
    final void syncSource() {
        this.dirty = true;
        StringBuilder sb = this.buffer;
        sb.setLength(0);
        this.counter.appendTo(sb);
        String range = sb.toString();
        this.node.setAttribute(TableNames.RANGE, range);
        for (XmlElement item : this.node.elements(TableNames.RANGED_ELEMENT)) {
            item.setAttribute(TableNames.RANGE, range);
        }
    }

    /**
     * A zero or negative count is ignored; otherwise the range is shrunk and written back, while
     * the column elements themselves are left as they are.
     */
    public final void trimItems(int itemCount) {
        if (itemCount <= 0) {
            return;
        }
        counter.shrink(itemCount, 0);
        this.syncSource();
    }

    /**
     * tag is the index of the template column among the COLUMNS children and shadows the tag
     * field; paramArr gives optional names by column index and must be at least as long as the
     * list walked in the second loop.
     */
    public final boolean expandItems(int tag, int itemCount, String[] paramArr, RenderContext context) {
        // The range grows and is written back before the COLUMNS check, so a false return still
        // leaves the larger range in place.
        counter.grow(0, itemCount);
        this.syncSource();
        XmlElement parentItem = this.node.element(TableNames.COLUMNS);
        if (parentItem == null) {
            return false;
        }
        this.dirty = true;
        ArrayList<XmlElement> itemList = parentItem.elementList();
        XmlElement lastItem = itemList.get(tag);
        int j = 0;
        // Each clone is inserted after the previous one, so clones follow the template column in
        // order. The template's part is looked up once; when it has none, clones are plain copies
        // and none are tracked or rebound.
        for (TemplatePart templatePart = this.partsByNode.get(lastItem); j < itemCount; j++) {
            XmlElement cloneItem = new XmlElement(lastItem);
            lastItem.addAfter(cloneItem);
            lastItem = cloneItem;
            if (templatePart != null) {
                String cloneName = cloneItem.attributeValue(TableNames.NAME);
                if (!cloneName.isEmpty()) {
                    if (cloneName.contains(decode(25054, -11874)) || cloneName.contains(decode(25048, 10473)) || cloneName.contains(decode(25027, -11351))) {
                        // A clone name carrying a marker is tracked exactly as bindFrom would
                        // track it.
                        this.nodes.add(cloneItem);
                        this.names.add(cloneName);
                        this.keys.add(toKey(cloneName));
                    }
                    XmlElement valItem = cloneItem.element(TableNames.COLUMN_FORMULA);
                    if (valItem != null) {
                        // The clone formula is rendered from the template part with a 1-based
                        // clone number, then parsed into a fresh part bound to the clone.
                        valItem.text = templatePart.render(counter, 1 + j);
                        TemplatePart newPart = new TemplatePart(valItem, valItem.text, null, context.entries, context::resolveVariable, this.parent, context.parseContext, this.buffer);
                        this.partsByNode.put(cloneItem, newPart);
                    }
                }
            }
        }
        // Second pass numbers the ID of each listed column from 1 in list order and fills in
        // names.
        j = 0;
        while (j < itemList.size()) {
            XmlElement item = itemList.get(j);
            item.setAttribute(XmlUtils.ID, Integer.toString((j + 1)));
            String oldName = item.attributeValue(TableNames.NAME);
            // Name priority is the supplied name, then the existing nonempty name, then a fixed
            // prefix plus a number. Example: with rowCount 5 after growing by 2, j of 0 yields 1 +
            // 0 + 5 - 2 = 4.
            String newName = paramArr[j] != null ? paramArr[j] : oldName.length() > 0 ? oldName : decode(25052, -29089) + (1 + j + this.counter.rowCount() - itemCount);
            if (!oldName.equals(newName)) {
                item.setAttribute(TableNames.NAME, newName);
            }
            // Only columns after the template with a supplied name are retracked: any old entry is
            // removed from all three lists and, if the new name has a marker, re-added at the end,
            // which reorders the lists but keeps them aligned.
            if (j > tag && paramArr[j] != null) {
                int at;
                if ((at = this.nodes.indexOf(item)) != -1) {
                    this.nodes.remove(at);
                    this.names.remove(at);
                    this.keys.remove(at);
                }
                if (newName.contains(decode(25054, -11874)) || newName.contains(decode(25048, 10473)) || newName.contains(decode(25027, -11351))) {
                    this.nodes.add(item);
                    this.names.add(newName);
                    this.keys.add(toKey(newName));
                }
            }
            j++;
        }
        // COUNT mirrors the row count of the grown range.
        parentItem.setAttribute(TableNames.COUNT, Integer.toString(this.counter.rowCount()));
        return true;
    }

    /**
     * Resolves every formula and column formula under the source root: each text becomes a part
     * with entry as its base, is resolved against the tags, sections and attributes maps, and the
     * part that resolve returns, which need not be the same object, is attached to its element.
     */
    public static void bindAll(DocumentEntry source, DocumentEntry entry,
                               HashMap<String, String> tags,
                               HashMap<String, String> sections,
                               HashMap<String, String> attributes,
                               Function<String, DocumentEntry> entries,
                               Function<String, String> variables,
                               ParseContext namer,
                               StringBuilder buffer) {
        ArrayList<XmlElement> textNodes = new ArrayList<>();
        XmlElement rootNode = source.root();
        // Formula elements are gathered before column formulas into one list and processed in that
        // order.
        rootNode.collectDescendants(TableNames.FORMULA, textNodes);
        rootNode.collectDescendants(TableNames.COLUMN_FORMULA, textNodes);
        for (XmlElement textNode : textNodes) {
            TemplatePart part = new TemplatePart(textNode, textNode.text, null, entries, variables, entry, namer, buffer);
            part = part.resolve(tags, sections, attributes);
            textNode.setPart(part);
        }
    }

    /**
     * Creates a new entry under parent, records a reference from entry to it under name, and
     * renames its root with the id and name from the namer for entry; the Result carries the
     * root's previous name, the new name and the new entry.
     */
    public static Result createNode(Document document, DocumentEntry entry, DocumentEntry parent, ParseContext namer, String name) {
        DocumentEntry parentItem = document.createEntry(decode(25045, 10439), decode(25050, 2515), decode(25041, 6056), parent);
        document.addReference(entry.name, decode(25049, -7771), "" + parentItem.name, name);

        Namer parentNamer = namer.namerFor(entry);
        XmlElement itemNode = parentItem.root();
        XmlAttribute topAttr = itemNode.attribute(TableNames.NAME);
        // Read before the attributes below are overwritten, with the same NAME-then-key fallback
        // the constructor uses.
        String oldName = topAttr != null ? topAttr.getValue() : itemNode.attributeValue(keyAttrName);
        itemNode.setAttribute(XmlUtils.ID, Integer.toString(parentNamer.id));
        itemNode.setAttribute(TableNames.NAME, parentNamer.name);
        // Both name attributes get the new name, so either lookup path sees it.
        itemNode.setAttribute(keyAttrName, parentNamer.name);
        return new Result(oldName, parentNamer.name, parentItem);
    }

    /**
     * stringTable holds the masked constants and decodeCache their unmasked forms, both with 19
     * slots that decode indexes.
     */
    private static final String[] stringTable;
    private static final String[] decodeCache;
    static {
        String[] strings = new String[19];
        int index = 0;
        String buffer = "";
        int remaining = buffer.length();
        int offset = -1;
        int packedLength = 69;
        boolean lastBlock = false;
        // two packed blocks, each a sequence of length-prefixed masked strings
        while (true) {
            // Steps past the length character that precedes each packed string; the first string
            // of each block has a preset length instead.
            offset++;
            String packed = buffer.substring(offset, offset + packedLength);
            char[] data = packed.toCharArray();
            // Each character is XORed with a mask that repeats every seven positions.
            for (int i = 0; i < data.length; i++) {
                int j = i % 7;
                data[i] = (char) (data[i] ^ (j == 0 ? 113 : j == 1 ? 91 : j == 2 ? 94 : j == 3 ? 43 : j == 4 ? 98 : j == 5 ? 77 : 111));
            }
            strings[index++] = new String(data).intern();
            offset += packedLength;
            // While characters remain, the one at offset gives the next string's length and the
            // loop reads on.
            if (offset < remaining) {
                packedLength = buffer.charAt(offset);
                continue;
            }
            // The first block, once exhausted, switches to the second with its own preset first
            // length; the end of the second block ends the loop.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            buffer = "";
            remaining = buffer.length();
            packedLength = 18;
            offset = -1;
        }
        stringTable = strings;
        decodeCache = new String[19];
    }

    /**
     * Declared after the static block because static initializers run in textual order and decode
     * needs stringTable and decodeCache to be set first.
     */
    private static final XmlName keyAttrName = XmlName.of(decode(25055, 2685));
    private static final XmlName keyAttrFlag = XmlName.of(decode(25047, -1472));
    private static final XmlName keyAttrPresent = XmlName.of(decode(25043, -2127));

    // unmasks an entry of the string table on first use and caches it
    private static String decode(int id, int key) {
        // The id is XORed with a fixed value and cut to 16 bits to form the table index, which
        // must fall within the 19 slots or the array access throws.
        int index = (id ^ 0x61d1) & 65535;
        // Each entry is unmasked once; later calls return the cached, interned string.
        if (decodeCache[index] == null) {
            char[] chars = stringTable[index].toCharArray();
            int base;
            // The low byte of the first masked character picks a base from a fixed 256-way table.
            switch (chars[0] & ((char) 255)) {
                case 0:
                    base = 193;
                    break;
                case 1:
                    base = 215;
                    break;
                case 2:
                    base = 128;
                    break;
                case 3:
                    base = 36;
                    break;
                case 4:
                    base = 252;
                    break;
                case 5:
                    base = 96;
                    break;
                case 6:
                    base = 174;
                    break;
                case 7:
                    base = 82;
                    break;
                case 8:
                    base = 53;
                    break;
                case 9:
                    base = 169;
                    break;
                case 10:
                    base = 161;
                    break;
                case 11:
                    base = 242;
                    break;
                case 12:
                    base = 235;
                    break;
                case 13:
                    base = 213;
                    break;
                case 14:
                    base = 19;
                    break;
                case 15:
                    base = 49;
                    break;
                case 16:
                    base = 136;
                    break;
                case 17:
                    base = 236;
                    break;
                case 18:
                    base = 237;
                    break;
                case 19:
                    base = 146;
                    break;
                case 20:
                    base = 8;
                    break;
                case 21:
                    base = 209;
                    break;
                case 22:
                    base = 131;
                    break;
                case 23:
                    base = 190;
                    break;
                case 24:
                    base = 100;
                    break;
                case 25:
                    base = 51;
                    break;
                case 26:
                    base = 12;
                    break;
                case 27:
                    base = 94;
                    break;
                case 28:
                    base = 87;
                    break;
                case 29:
                    base = 66;
                    break;
                case 30:
                    base = 179;
                    break;
                case 31:
                    base = 90;
                    break;
                case 32:
                    base = 172;
                    break;
                case 33:
                    base = 111;
                    break;
                case 34:
                    base = 109;
                    break;
                case 35:
                    base = 254;
                    break;
                case 36:
                    base = 81;
                    break;
                case 37:
                    base = 201;
                    break;
                case 38:
                    base = 76;
                    break;
                case 39:
                    base = 175;
                    break;
                case 40:
                    base = 205;
                    break;
                case 41:
                    base = 64;
                    break;
                case 42:
                    base = 183;
                    break;
                case 43:
                    base = 91;
                    break;
                case 44:
                    base = 133;
                    break;
                case 45:
                    base = 211;
                    break;
                case 46:
                    base = 89;
                    break;
                case 47:
                    base = 28;
                    break;
                case 48:
                    base = 3;
                    break;
                case 49:
                    base = 216;
                    break;
                case 50:
                    base = 229;
                    break;
                case 51:
                    base = 73;
                    break;
                case 52:
                    base = 149;
                    break;
                case 53:
                    base = 221;
                    break;
                case 54:
                    base = 65;
                    break;
                case 55:
                    base = 108;
                    break;
                case 56:
                    base = 68;
                    break;
                case 57:
                    base = 170;
                    break;
                case 58:
                    base = 227;
                    break;
                case 59:
                    base = 71;
                    break;
                case 60:
                    base = 148;
                    break;
                case 61:
                    base = 138;
                    break;
                case 62:
                    base = 93;
                    break;
                case 63:
                    base = 177;
                    break;
                case 64:
                    base = 162;
                    break;
                case 65:
                    base = 134;
                    break;
                case 66:
                    base = 85;
                    break;
                case 67:
                    base = 75;
                    break;
                case 68:
                    base = 70;
                    break;
                case 69:
                    base = 56;
                    break;
                case 70:
                    base = 101;
                    break;
                case 71:
                    base = 253;
                    break;
                case 72:
                    base = 54;
                    break;
                case 73:
                    base = 140;
                    break;
                case 74:
                    base = 130;
                    break;
                case 75:
                    base = 192;
                    break;
                case 76:
                    base = 223;
                    break;
                case 77:
                    base = 198;
                    break;
                case 78:
                    base = 152;
                    break;
                case 79:
                    base = 99;
                    break;
                case 80:
                    base = 118;
                    break;
                case 81:
                    base = 115;
                    break;
                case 82:
                    base = 7;
                    break;
                case 83:
                    base = 79;
                    break;
                case 84:
                    base = 116;
                    break;
                case 85:
                    base = 110;
                    break;
                case 86:
                    base = 18;
                    break;
                case 87:
                    base = 26;
                    break;
                case 88:
                    base = 197;
                    break;
                case 89:
                    base = 23;
                    break;
                case 90:
                    base = 0;
                    break;
                case 91:
                    base = 6;
                    break;
                case 92:
                    base = 60;
                    break;
                case 93:
                    base = 37;
                    break;
                case 94:
                    base = 247;
                    break;
                case 95:
                    base = 185;
                    break;
                case 96:
                    base = 121;
                    break;
                case 97:
                    base = 105;
                    break;
                case 98:
                    base = 74;
                    break;
                case 99:
                    base = 124;
                    break;
                case 100:
                    base = 145;
                    break;
                case 101:
                    base = 166;
                    break;
                case 102:
                    base = 208;
                    break;
                case 103:
                    base = 61;
                    break;
                case 104:
                    base = 29;
                    break;
                case 105:
                    base = 207;
                    break;
                case 106:
                    base = 157;
                    break;
                case 107:
                    base = 212;
                    break;
                case 108:
                    base = 251;
                    break;
                case 109:
                    base = 114;
                    break;
                case 110:
                    base = 34;
                    break;
                case 111:
                    base = 14;
                    break;
                case 112:
                    base = 224;
                    break;
                case 113:
                    base = 113;
                    break;
                case 114:
                    base = 69;
                    break;
                case 115:
                    base = 182;
                    break;
                case 116:
                    base = 106;
                    break;
                case 117:
                    base = 210;
                    break;
                case 118:
                    base = 194;
                    break;
                case 119:
                    base = 139;
                    break;
                case 120:
                    base = 158;
                    break;
                case 121:
                    base = 77;
                    break;
                case 122:
                    base = 239;
                    break;
                case 123:
                    base = 184;
                    break;
                case 124:
                    base = 217;
                    break;
                case 125:
                    base = 164;
                    break;
                case 126:
                    base = 122;
                    break;
                case 127:
                    base = 48;
                    break;
                case 128:
                    base = 72;
                    break;
                case 129:
                    base = 160;
                    break;
                case 130:
                    base = 163;
                    break;
                case 131:
                    base = 15;
                    break;
                case 132:
                    base = 173;
                    break;
                case 133:
                    base = 45;
                    break;
                case 134:
                    base = 35;
                    break;
                case 135:
                    base = 4;
                    break;
                case 136:
                    base = 156;
                    break;
                case 137:
                    base = 189;
                    break;
                case 138:
                    base = 168;
                    break;
                case 139:
                    base = 33;
                    break;
                case 140:
                    base = 250;
                    break;
                case 141:
                    base = 58;
                    break;
                case 142:
                    base = 98;
                    break;
                case 143:
                    base = 246;
                    break;
                case 144:
                    base = 43;
                    break;
                case 145:
                    base = 147;
                    break;
                case 146:
                    base = 187;
                    break;
                case 147:
                    base = 80;
                    break;
                case 148:
                    base = 234;
                    break;
                case 149:
                    base = 9;
                    break;
                case 150:
                    base = 30;
                    break;
                case 151:
                    base = 27;
                    break;
                case 152:
                    base = 228;
                    break;
                case 153:
                    base = 123;
                    break;
                case 154:
                    base = 104;
                    break;
                case 155:
                    base = 225;
                    break;
                case 156:
                    base = 220;
                    break;
                case 157:
                    base = 176;
                    break;
                case 158:
                    base = 32;
                    break;
                case 159:
                    base = 202;
                    break;
                case 160:
                    base = 107;
                    break;
                case 161:
                    base = 186;
                    break;
                case 162:
                    base = 16;
                    break;
                case 163:
                    base = 150;
                    break;
                case 164:
                    base = 196;
                    break;
                case 165:
                    base = 67;
                    break;
                case 166:
                    base = 50;
                    break;
                case 167:
                    base = 5;
                    break;
                case 168:
                    base = 119;
                    break;
                case 169:
                    base = 24;
                    break;
                case 170:
                    base = 153;
                    break;
                case 171:
                    base = 57;
                    break;
                case 172:
                    base = 200;
                    break;
                case 173:
                    base = 181;
                    break;
                case 174:
                    base = 218;
                    break;
                case 175:
                    base = 47;
                    break;
                case 176:
                    base = 2;
                    break;
                case 177:
                    base = 31;
                    break;
                case 178:
                    base = 39;
                    break;
                case 179:
                    base = 195;
                    break;
                case 180:
                    base = 40;
                    break;
                case 181:
                    base = 86;
                    break;
                case 182:
                    base = 203;
                    break;
                case 183:
                    base = 167;
                    break;
                case 184:
                    base = 42;
                    break;
                case 185:
                    base = 78;
                    break;
                case 186:
                    base = 20;
                    break;
                case 187:
                    base = 102;
                    break;
                case 188:
                    base = 46;
                    break;
                case 189:
                    base = 103;
                    break;
                case 190:
                    base = 144;
                    break;
                case 191:
                    base = 120;
                    break;
                case 192:
                    base = 52;
                    break;
                case 193:
                    base = 243;
                    break;
                case 194:
                    base = 1;
                    break;
                case 195:
                    base = 142;
                    break;
                case 196:
                    base = 206;
                    break;
                case 197:
                    base = 13;
                    break;
                case 198:
                    base = 248;
                    break;
                case 199:
                    base = 180;
                    break;
                case 200:
                    base = 245;
                    break;
                case 201:
                    base = 240;
                    break;
                case 202:
                    base = 112;
                    break;
                case 203:
                    base = 155;
                    break;
                case 204:
                    base = 238;
                    break;
                case 205:
                    base = 62;
                    break;
                case 206:
                    base = 255;
                    break;
                case 207:
                    base = 230;
                    break;
                case 208:
                    base = 83;
                    break;
                case 209:
                    base = 126;
                    break;
                case 210:
                    base = 219;
                    break;
                case 211:
                    base = 97;
                    break;
                case 212:
                    base = 132;
                    break;
                case 213:
                    base = 244;
                    break;
                case 214:
                    base = 222;
                    break;
                case 215:
                    base = 171;
                    break;
                case 216:
                    base = 10;
                    break;
                case 217:
                    base = 41;
                    break;
                case 218:
                    base = 214;
                    break;
                case 219:
                    base = 143;
                    break;
                case 220:
                    base = 249;
                    break;
                case 221:
                    base = 151;
                    break;
                case 222:
                    base = 129;
                    break;
                case 223:
                    base = 88;
                    break;
                case 224:
                    base = 55;
                    break;
                case 225:
                    base = 204;
                    break;
                case 226:
                    base = 25;
                    break;
                case 227:
                    base = 21;
                    break;
                case 228:
                    base = 44;
                    break;
                case 229:
                    base = 154;
                    break;
                case 230:
                    base = 191;
                    break;
                case 231:
                    base = 117;
                    break;
                case 232:
                    base = 233;
                    break;
                case 233:
                    base = 59;
                    break;
                case 234:
                    base = 199;
                    break;
                case 235:
                    base = 135;
                    break;
                case 236:
                    base = 38;
                    break;
                case 237:
                    base = 231;
                    break;
                case 238:
                    base = 188;
                    break;
                case 239:
                    base = 63;
                    break;
                case 240:
                    base = 84;
                    break;
                case 241:
                    base = 11;
                    break;
                case 242:
                    base = 17;
                    break;
                case 243:
                    base = 22;
                    break;
                case 244:
                    base = 92;
                    break;
                case 245:
                    base = 232;
                    break;
                case 246:
                    base = 226;
                    break;
                case 247:
                    base = 141;
                    break;
                case 248:
                    base = 178;
                    break;
                case 249:
                    base = 159;
                    break;
                case 250:
                    base = 241;
                    break;
                case 251:
                    base = 95;
                    break;
                case 252:
                    base = 125;
                    break;
                case 253:
                    base = 127;
                    break;
                case 254:
                    base = 137;
                    break;
                default:
                    base = 165;
                    break;
            }

            // Two masks come from the key's low and high bytes minus base, wrapped into 0 to 255.
            // Example: key 0x1234 with base 0x20 gives m1 = 0x34 - 0x20 = 20 and m2 = 0x12 - 0x20
            // + 256 = 242.
            int m1 = (key & 0xff) - base;
            m1 = m1 < 0 ? m1 + 256 : m1;
            int m2 = ((key & 65535) >>> 8) - base;
            m2 = m2 < 0 ? m2 + 256 : m2;

            // Even positions use m1 and odd positions m2; after each character its mask becomes
            // the unmasked character XORed with the old mask rotated left by five bits within a
            // byte, so each mask depends on every earlier character of the same parity.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ m1);
                    m1 = ((chars[i] ^ ((m1 << 5) | (m1 >>> 3))) & 255);
                } else {
                    chars[i] = (char) (chars[i] ^ m2);
                    m2 = ((chars[i] ^ ((m2 << 5) | (m2 >>> 3))) & 255);
                }
            }
            decodeCache[index] = new String(chars).intern();
        }
        return decodeCache[index];
    }
}
