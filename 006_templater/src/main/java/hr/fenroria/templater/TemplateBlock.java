package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Function;

final class TemplateBlock {
    public final ArchiveEntry source; // the entry in which the definition of this block is located
    public final String name; // the block name
    public final boolean hasCondition; // true if the block has condition
    public final boolean hidden; // true if the block is hidden
    public final String key; // matching key for this block
    public final TemplateNode root; // root node of the block definition
    public final ArchiveEntry parent; // archive entry which contains the block
    public final CellRange counter; // range of rows and columns which define the block
    final StringBuilder buffer;
    private final ArrayList<TemplateNode> nodes = new ArrayList<>(0); // child nodes whose text contains tags
    private final ArrayList<String> texts = new ArrayList<>(0); // text of those nodes
    private final ArrayList<String> keys = new ArrayList<>(0); // escaped text of those nodes
    private final HashMap<TemplateNode, Template> sections = new HashMap<>(0); // all section templates found in this block
    final ArrayList<Template> matched = new ArrayList<>(0); // sections matching the current block
    boolean changed = false;
    boolean modified=false;
    boolean dirty = false;

    private static final XmlName fallbackAttr;
    private static final XmlName hiddenAttr;
    private static final XmlName conditionAttr;

    public TemplateBlock(ArchiveEntry source, ArchiveEntry parent, String name, StringBuilder buffer) {
        this.source = source;
        this.parent = parent;
        this.name = name;
        this.buffer = buffer;

        root = source.getRoot();

        Attribute key=root.findAttribute(Keys.NAME);
        if(key==null) {
            key=root.findAttribute(fallbackAttr);
            if(key==null) throw new RuntimeException(decode(22071, 22614)+source.path);

            root.setAttributeValue(Keys.NAME, key.getValue());
        }

        this.key = key.getValue();
        counter = CellRange.parseRange(parent, root.getAttributeValue(Keys.RANGE));
        hidden = decode(22078, -15831).equals(root.getAttributeValue(hiddenAttr));

        String condition = root.getAttributeValue(conditionAttr);

        hasCondition = !"".equals(condition);
    }

    public final boolean isRenderable() {
        return nodes.size() > 0 && sections.size() > 0;
    }

    public final void bindSections(RenderContext context) {
        TemplateNode blockNode = root.findChildByName(Keys.BLOCKS);

        if (blockNode == null) return;

        nodes.clear();
        texts.clear();
        keys.clear();

        for (TemplateNode node : blockNode.findChildrenByName(Keys.ITEM)) {
            // collect nodes whose text contains tags
            String text = node.getAttributeValue(Keys.NAME);

            if (text.isEmpty()) continue;

            if (text.contains(decode(22075, 1374)) || text.contains(decode(22059, 12386)) || text.contains(decode(22073, 19739))) {
                nodes.add(node);
                texts.add(text);
                keys.add(escapeKey(text));
            }

            // check if the node has a section
            TemplateNode section = node.findChildByName(Keys.SECTION);

            if (section == null) continue;

            Template template = new Template(section, section.text, null, context.resolver, context::resolve, parent, context.options, buffer);

            // check if a token of the section refers to the key of this block
            boolean match = changed;

            if (!match) {
                String key = this.key;

                for (BindingEntry token : template.tokens) {
                    if (token.bound && token.name.equals(key)) {
                        match = true;
                        break;
                    }
                }
            }

            changed = match;

            // keep the section if it is nested or contains one of the keys
            if (template.nested || keys.size() > 0 && ElementUtil.anyMatch(keys, template.text::contains)) {
                sections.put(node, template);
            }
        }
    }

    public final boolean addMatchingSection(Template section) {
        if (ElementUtil.anyMatch(keys, s -> section.text.contains(s))) {
            section.mapKey = key;
            matched.add(section);
            return true;
        }

        return false;
    }

    private String escapeKey(String text) {
        StringBuilder sb = buffer;
        sb.setLength(0);
        sb.append('[');

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '[' || ch == ']' || ch == '\'') {
                sb.append('\'');
            }

            sb.append(ch);
        }

        sb.append(']');

        return sb.toString();
    }

    public final boolean hasTextContaining(String text) {
        if (nodes.isEmpty()) return false;

        for (String value : texts) {
            if (value.contains(text)) {
                return true;
            }
        }

        return false;
    }

    public final void replaceText(String from, String to) {
        int index = ElementUtil.indexOf(texts, text -> text.contains(from));

        if (index == -1) return;

        TemplateNode node = nodes.get(index);
        String value = node.getAttributeValue(Keys.NAME);
        boolean wholeMatch = from.equals(value);
        String replaced = ElementUtil.replace(value, from, to, buffer);

        if (replaced.isEmpty()) throw new IllegalArgumentException(decode(22076, 17716)+value);

        node.setAttributeValue(Keys.NAME, replaced);

        texts.set(index, replaced);

        if (sections.size() > 0) { // update keys (strip [ brackets if it was not a complete key match)
            String oldKey = keys.get(index);
            String from2 = escapeKey(from);
            String to2 = escapeKey(to);

            if (!wholeMatch) {
                // cut ending marks
                from2 = from2.substring(1, from2.length() - 1);
                to2 = to2.substring(1, to2.length() - 1);
            }

            String newKey = ElementUtil.replace(oldKey, from2, to2, buffer);
            keys.set(index, newKey);

            for (Template section : sections.values()) {
                if ((section.changed || section.text.contains(oldKey)) && section.replaceToken(oldKey, newKey, buffer)) {
                    section.save(false);
                }
            }

            for (Template section : matched) {
                if (!section.changed && !section.text.contains(oldKey)) continue;

                section.replaceToken(oldKey, newKey, buffer);
            }
        }

        if (!replaced.contains(decode(22056, -10874)) && !replaced.contains(decode(22066, 16363)) && !replaced.contains(decode(22064, -26215))) { // not dynamic any more
            nodes.remove(index);
            texts.remove(index);
            keys.remove(index);
        }

        modified = true;
        dirty = true;
    }

    final TemplateNode locateNode(TemplatePackage template) {
        String key = this.source.id;
        ArchiveEntry block = template.findEntryForPart(parent.path);

        if (block == null) throw new IllegalArgumentException(decode(22067, 29982)+this.key);

        TemplateNode result = block.getRoot().findFirstChild(node -> key.equals(EmptyArrays.normalize(node.getAttributeValue(TemplatePackage.targetKey))));

        if (result == null) throw new IllegalArgumentException(decode(22074, 27329)+key);

        return result;
    }

    final void syncCounterAttribute() {
        modified=true;

        StringBuilder sb = buffer;
        sb.setLength(0);
        counter.appendTo(sb);
        String range = sb.toString();

        root.setAttributeValue(Keys.RANGE, range);

        for (TemplateNode node : root.findChildrenByName(Keys.REFERENCE)) {
            node.setAttributeValue(Keys.RANGE, range);
        }
    }

    public final void shiftCounter(int dc) {
        if (dc > 0) {
            counter.expandBy(dc, 0);

            syncCounterAttribute();
        }
    }

    public final boolean expandRepeats(int start, int count, String[] captions, RenderContext context) {
        counter.expandInPlace(0, count);

        syncCounterAttribute();

        TemplateNode blockNode = this.root.findChildByName(Keys.BLOCKS);

        if (blockNode == null) return false;

        modified = true;

        ArrayList<TemplateNode> blocks = blockNode.getChildren();
        TemplateNode last = blocks.get(start);
        Template section = this.sections.get(last);

        for (int i = 0; i < count; i++) {
            TemplateNode block = new TemplateNode(last);

            last.insertAfter(block);

            last = block;

            if (section != null) {
                String curText = block.getAttributeValue(Keys.NAME);

                if (curText.isEmpty()) continue;

                if (curText.contains(decode(22075, 1374)) || curText.contains(decode(22059, 12386)) || curText.contains(decode(22073, 19739))) {
                    nodes.add(block);
                    texts.add(curText);
                    keys.add(escapeKey(curText));
                }

                TemplateNode ref = block.findChildByName(Keys.SECTION);

                if (ref == null) continue;

                ref.text = section.renderOffset(counter, i + 1);

                Template newSection = new Template(ref, ref.text, null, context.resolver, context::resolve, parent, context.options, buffer);

                this.sections.put(block, newSection);
            }
        }

        for (int i = 0; i < blocks.size(); i++) {
            TemplateNode block = blocks.get(i);

            block.setAttributeValue(ElementUtil.INDEX, Integer.toString(i+1));

            String oldText = block.getAttributeValue(Keys.NAME);
            String newText = captions[i] != null ? captions[i] : (oldText.length() > 0 ? oldText : decode(22079, 5892) + (i+1+counter.getColumnCount()- count));

            if (!oldText.equals(newText)) {
                block.setAttributeValue(Keys.NAME, newText);
            }

            if (i > start && captions[i] != null) {
                int at = nodes.indexOf(block);
                if (at != -1) {
                    nodes.remove(at);
                    texts.remove(at);
                    keys.remove(at);
                }
                if (newText.contains(decode(22075, 1374)) || newText.contains(decode(22059, 12386)) || newText.contains(decode(22073, 19739))) {
                    nodes.add(block);
                    texts.add(newText);
                    keys.add(escapeKey(newText));
                }
            }
        }

        blockNode.setAttributeValue(Keys.COUNT, Integer.toString(counter.getColumnCount()));

        return true;
    }

    public static void renderAll(ArchiveEntry sectionEntry, ArchiveEntry target, HashMap<String, String> primaryMap, HashMap<String, String> fallbackMap, HashMap<String, String> contentCache, Function<String, ArchiveEntry> resolver, Function<String, String> nodeResolver, Options options, StringBuilder buffer) {
        TemplateNode sectionRoot = sectionEntry.getRoot();
        ArrayList<TemplateNode> nodes = new ArrayList<>();

        sectionRoot.collectDescendantsByName(Keys.CONTENT, nodes);
        sectionRoot.collectDescendantsByName(Keys.SECTION, nodes);

        for(TemplateNode s:nodes) {
            Template t = new Template(s, s.text, null, resolver, nodeResolver, target, options, buffer);

            s.setText(t.renderWithMaps(primaryMap, fallbackMap, contentCache));
        }
    }


    public static TemplateInfo createTemplate(TemplatePackage template, ArchiveEntry entry, ArchiveEntry target, Options options, String type) {
        ArchiveEntry section = template.renameEntry(decode(22077, 9508), decode(22065, -8929), decode(22069, -6917), target);

        // add reference entry for newly added part
        template.createRelationNode(entry.path, decode(22070, -16181), "" + section.path, type);

        EntryInfo data = options.createInfo(entry);
        TemplateNode sectionRoot = section.getRoot();
        Attribute keyAttr = sectionRoot.findAttribute(Keys.NAME);
        String key = keyAttr != null ? keyAttr.getValue() : sectionRoot.getAttributeValue(fallbackAttr);

        // number the new part and give it the allocated name
        sectionRoot.setAttributeValue(ElementUtil.INDEX, Integer.toString(data.index));
        sectionRoot.setAttributeValue(Keys.NAME, data.name);
        sectionRoot.setAttributeValue(fallbackAttr, data.name);

        return new TemplateInfo(key, data.name, section);
    }


    private static final String[] encodedStrings;

    private static final String[] decodedStrings;

    // unpacks the string table, then creates the attribute names which depend on it
    static {
        String[] table = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0012';
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 72;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            } while (++k < chars.length);
            table[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\u0002';
            offset = -1;
            lastPart = true;
        }
        encodedStrings = table;
        decodedStrings = new String[19];
        fallbackAttr = XmlName.of(decode(22058, 28183));
        hiddenAttr = XmlName.of(decode(22072, 19807));
        conditionAttr = XmlName.of(decode(22068, -8547));
    }

    // decodes an entry of the string table and caches it
    private static String decode(int id, int seed) {
        id = (id ^ 0x563A) & 0xFFFF;
        String decoded = decodedStrings[id];
        if (decoded != null) return decoded;
        String s = encodedStrings[id];
        char[] chars = s.toCharArray();
        int base = 0;
        switch (chars[0] & 0xFF) {
            case 0x00:
                base = 0xF0;
                break;
            case 0x01:
                base = 0x32;
                break;
            case 0x02:
                base = 0xB5;
                break;
            case 0x03:
                base = 0x00;
                break;
            case 0x04:
                base = 0x84;
                break;
            case 0x05:
                base = 0x90;
                break;
            case 0x06:
                base = 0xA5;
                break;
            case 0x07:
                base = 0x62;
                break;
            case 0x08:
                base = 0x03;
                break;
            case 0x09:
                base = 0xD7;
                break;
            case 0x0A:
                base = 0x57;
                break;
            case 0x0B:
                base = 0x2C;
                break;
            case 0x0C:
                base = 0x41;
                break;
            case 0x0D:
                base = 0x4C;
                break;
            case 0x0E:
                base = 0x13;
                break;
            case 0x0F:
                base = 0x0A;
                break;
            case 0x10:
                base = 0xEB;
                break;
            case 0x11:
                base = 0x0C;
                break;
            case 0x12:
                base = 0x05;
                break;
            case 0x13:
                base = 0x18;
                break;
            case 0x14:
                base = 0xD5;
                break;
            case 0x15:
                base = 0x8E;
                break;
            case 0x16:
                base = 0xAF;
                break;
            case 0x17:
                base = 0x45;
                break;
            case 0x18:
                base = 0x65;
                break;
            case 0x19:
                base = 0xA8;
                break;
            case 0x1A:
                base = 0x1D;
                break;
            case 0x1B:
                base = 0x2A;
                break;
            case 0x1C:
                base = 0x4F;
                break;
            case 0x1D:
                base = 0x27;
                break;
            case 0x1E:
                base = 0x9C;
                break;
            case 0x1F:
                base = 0x29;
                break;
            case 0x20:
                base = 0x81;
                break;
            case 0x21:
                base = 0xC5;
                break;
            case 0x22:
                base = 0xFC;
                break;
            case 0x23:
                base = 0x11;
                break;
            case 0x24:
                base = 0x89;
                break;
            case 0x25:
                base = 0x04;
                break;
            case 0x26:
                base = 0xE2;
                break;
            case 0x27:
                base = 0xE1;
                break;
            case 0x28:
                base = 0x88;
                break;
            case 0x29:
                base = 0x99;
                break;
            case 0x2A:
                base = 0x50;
                break;
            case 0x2B:
                base = 0xC8;
                break;
            case 0x2C:
                base = 0x52;
                break;
            case 0x2D:
                base = 0x7F;
                break;
            case 0x2E:
                base = 0x25;
                break;
            case 0x2F:
                base = 0x5D;
                break;
            case 0x30:
                base = 0x0E;
                break;
            case 0x31:
                base = 0xC7;
                break;
            case 0x32:
                base = 0xAB;
                break;
            case 0x33:
                base = 0x8A;
                break;
            case 0x34:
                base = 0x2D;
                break;
            case 0x35:
                base = 0x82;
                break;
            case 0x36:
                base = 0x2F;
                break;
            case 0x37:
                base = 0x95;
                break;
            case 0x38:
                base = 0x43;
                break;
            case 0x39:
                base = 0xA4;
                break;
            case 0x3A:
                base = 0xB4;
                break;
            case 0x3B:
                base = 0x6F;
                break;
            case 0x3C:
                base = 0x35;
                break;
            case 0x3D:
                base = 0xF7;
                break;
            case 0x3E:
                base = 0x4D;
                break;
            case 0x3F:
                base = 0xC2;
                break;
            case 0x40:
                base = 0x0D;
                break;
            case 0x41:
                base = 0xDC;
                break;
            case 0x42:
                base = 0x51;
                break;
            case 0x43:
                base = 0x8C;
                break;
            case 0x44:
                base = 0x07;
                break;
            case 0x45:
                base = 0xAE;
                break;
            case 0x46:
                base = 0xC1;
                break;
            case 0x47:
                base = 0xE9;
                break;
            case 0x48:
                base = 0xCF;
                break;
            case 0x49:
                base = 0x5E;
                break;
            case 0x4A:
                base = 0xDA;
                break;
            case 0x4B:
                base = 0x24;
                break;
            case 0x4C:
                base = 0xAD;
                break;
            case 0x4D:
                base = 0x1B;
                break;
            case 0x4E:
                base = 0x02;
                break;
            case 0x4F:
                base = 0x1A;
                break;
            case 0x50:
                base = 0xDE;
                break;
            case 0x51:
                base = 0x64;
                break;
            case 0x52:
                base = 0x14;
                break;
            case 0x53:
                base = 0xC9;
                break;
            case 0x54:
                base = 0x44;
                break;
            case 0x55:
                base = 0x71;
                break;
            case 0x56:
                base = 0x10;
                break;
            case 0x57:
                base = 0xDF;
                break;
            case 0x58:
                base = 0xCA;
                break;
            case 0x59:
                base = 0xBE;
                break;
            case 0x5A:
                base = 0xEC;
                break;
            case 0x5B:
                base = 0x70;
                break;
            case 0x5C:
                base = 0x75;
                break;
            case 0x5D:
                base = 0x3C;
                break;
            case 0x5E:
                base = 0x54;
                break;
            case 0x5F:
                base = 0x6C;
                break;
            case 0x60:
                base = 0xB0;
                break;
            case 0x61:
                base = 0xFD;
                break;
            case 0x62:
                base = 0x7B;
                break;
            case 0x63:
                base = 0x9A;
                break;
            case 0x64:
                base = 0xF6;
                break;
            case 0x65:
                base = 0x17;
                break;
            case 0x66:
                base = 0x0F;
                break;
            case 0x67:
                base = 0xE0;
                break;
            case 0x68:
                base = 0x28;
                break;
            case 0x69:
                base = 0x7A;
                break;
            case 0x6A:
                base = 0x5C;
                break;
            case 0x6B:
                base = 0x98;
                break;
            case 0x6C:
                base = 0x59;
                break;
            case 0x6D:
                base = 0x4E;
                break;
            case 0x6E:
                base = 0x86;
                break;
            case 0x6F:
                base = 0xCB;
                break;
            case 0x70:
                base = 0xD9;
                break;
            case 0x71:
                base = 0xDB;
                break;
            case 0x72:
                base = 0xF5;
                break;
            case 0x73:
                base = 0xB2;
                break;
            case 0x74:
                base = 0x55;
                break;
            case 0x75:
                base = 0x72;
                break;
            case 0x76:
                base = 0x5A;
                break;
            case 0x77:
                base = 0xB1;
                break;
            case 0x78:
                base = 0xBA;
                break;
            case 0x79:
                base = 0x6D;
                break;
            case 0x7A:
                base = 0x3B;
                break;
            case 0x7B:
                base = 0x7E;
                break;
            case 0x7C:
                base = 0x06;
                break;
            case 0x7D:
                base = 0x6A;
                break;
            case 0x7E:
                base = 0xD6;
                break;
            case 0x7F:
                base = 0xA7;
                break;
            case 0x80:
                base = 0x97;
                break;
            case 0x81:
                base = 0xEE;
                break;
            case 0x82:
                base = 0xF9;
                break;
            case 0x83:
                base = 0xED;
                break;
            case 0x84:
                base = 0x33;
                break;
            case 0x85:
                base = 0x26;
                break;
            case 0x86:
                base = 0xFA;
                break;
            case 0x87:
                base = 0x8D;
                break;
            case 0x88:
                base = 0xF3;
                break;
            case 0x89:
                base = 0x76;
                break;
            case 0x8A:
                base = 0x85;
                break;
            case 0x8B:
                base = 0x79;
                break;
            case 0x8C:
                base = 0xF2;
                break;
            case 0x8D:
                base = 0x2E;
                break;
            case 0x8E:
                base = 0x4B;
                break;
            case 0x8F:
                base = 0x68;
                break;
            case 0x90:
                base = 0x8B;
                break;
            case 0x91:
                base = 0xC4;
                break;
            case 0x92:
                base = 0xA6;
                break;
            case 0x93:
                base = 0xE7;
                break;
            case 0x94:
                base = 0xE3;
                break;
            case 0x95:
                base = 0x5B;
                break;
            case 0x96:
                base = 0xC3;
                break;
            case 0x97:
                base = 0xA1;
                break;
            case 0x98:
                base = 0x0B;
                break;
            case 0x99:
                base = 0x1F;
                break;
            case 0x9A:
                base = 0x42;
                break;
            case 0x9B:
                base = 0x78;
                break;
            case 0x9C:
                base = 0x60;
                break;
            case 0x9D:
                base = 0xBD;
                break;
            case 0x9E:
                base = 0xCD;
                break;
            case 0x9F:
                base = 0x92;
                break;
            case 0xA0:
                base = 0x08;
                break;
            case 0xA1:
                base = 0x3E;
                break;
            case 0xA2:
                base = 0x7C;
                break;
            case 0xA3:
                base = 0xD4;
                break;
            case 0xA4:
                base = 0x3F;
                break;
            case 0xA5:
                base = 0x3A;
                break;
            case 0xA6:
                base = 0x22;
                break;
            case 0xA7:
                base = 0x2B;
                break;
            case 0xA8:
                base = 0x83;
                break;
            case 0xA9:
                base = 0x20;
                break;
            case 0xAA:
                base = 0x19;
                break;
            case 0xAB:
                base = 0xCE;
                break;
            case 0xAC:
                base = 0xE4;
                break;
            case 0xAD:
                base = 0x46;
                break;
            case 0xAE:
                base = 0x9D;
                break;
            case 0xAF:
                base = 0xFB;
                break;
            case 0xB0:
                base = 0xF4;
                break;
            case 0xB1:
                base = 0xDD;
                break;
            case 0xB2:
                base = 0x69;
                break;
            case 0xB3:
                base = 0x87;
                break;
            case 0xB4:
                base = 0x40;
                break;
            case 0xB5:
                base = 0x58;
                break;
            case 0xB6:
                base = 0xEF;
                break;
            case 0xB7:
                base = 0x38;
                break;
            case 0xB8:
                base = 0xA3;
                break;
            case 0xB9:
                base = 0xAA;
                break;
            case 0xBA:
                base = 0x15;
                break;
            case 0xBB:
                base = 0xF8;
                break;
            case 0xBC:
                base = 0x9F;
                break;
            case 0xBD:
                base = 0x9E;
                break;
            case 0xBE:
                base = 0x63;
                break;
            case 0xBF:
                base = 0xCC;
                break;
            case 0xC0:
                base = 0x39;
                break;
            case 0xC1:
                base = 0x9B;
                break;
            case 0xC2:
                base = 0xC0;
                break;
            case 0xC3:
                base = 0x37;
                break;
            case 0xC4:
                base = 0xA9;
                break;
            case 0xC5:
                base = 0x3D;
                break;
            case 0xC6:
                base = 0x91;
                break;
            case 0xC7:
                base = 0xBC;
                break;
            case 0xC8:
                base = 0xB6;
                break;
            case 0xC9:
                base = 0xEA;
                break;
            case 0xCA:
                base = 0x53;
                break;
            case 0xCB:
                base = 0x49;
                break;
            case 0xCC:
                base = 0xD3;
                break;
            case 0xCD:
                base = 0x73;
                break;
            case 0xCE:
                base = 0x94;
                break;
            case 0xCF:
                base = 0x77;
                break;
            case 0xD0:
                base = 0x80;
                break;
            case 0xD1:
                base = 0xD2;
                break;
            case 0xD2:
                base = 0x30;
                break;
            case 0xD3:
                base = 0x93;
                break;
            case 0xD4:
                base = 0x5F;
                break;
            case 0xD5:
                base = 0xB8;
                break;
            case 0xD6:
                base = 0x56;
                break;
            case 0xD7:
                base = 0x8F;
                break;
            case 0xD8:
                base = 0x1E;
                break;
            case 0xD9:
                base = 0x21;
                break;
            case 0xDA:
                base = 0xE8;
                break;
            case 0xDB:
                base = 0x6B;
                break;
            case 0xDC:
                base = 0xE5;
                break;
            case 0xDD:
                base = 0x7D;
                break;
            case 0xDE:
                base = 0x67;
                break;
            case 0xDF:
                base = 0xBF;
                break;
            case 0xE0:
                base = 0x23;
                break;
            case 0xE1:
                base = 0xB3;
                break;
            case 0xE2:
                base = 0x47;
                break;
            case 0xE3:
                base = 0xD8;
                break;
            case 0xE4:
                base = 0x6E;
                break;
            case 0xE5:
                base = 0x12;
                break;
            case 0xE6:
                base = 0xAC;
                break;
            case 0xE7:
                base = 0x01;
                break;
            case 0xE8:
                base = 0xA0;
                break;
            case 0xE9:
                base = 0x74;
                break;
            case 0xEA:
                base = 0xD1;
                break;
            case 0xEB:
                base = 0x61;
                break;
            case 0xEC:
                base = 0xE6;
                break;
            case 0xED:
                base = 0xB7;
                break;
            case 0xEE:
                base = 0x09;
                break;
            case 0xEF:
                base = 0xFF;
                break;
            case 0xF0:
                base = 0xA2;
                break;
            case 0xF1:
                base = 0x16;
                break;
            case 0xF2:
                base = 0x96;
                break;
            case 0xF3:
                base = 0x66;
                break;
            case 0xF4:
                base = 0xB9;
                break;
            case 0xF5:
                base = 0xBB;
                break;
            case 0xF6:
                base = 0x36;
                break;
            case 0xF7:
                base = 0x48;
                break;
            case 0xF8:
                base = 0xFE;
                break;
            case 0xF9:
                base = 0xD0;
                break;
            case 0xFA:
                base = 0x31;
                break;
            case 0xFB:
                base = 0x1C;
                break;
            case 0xFC:
                base = 0xF1;
                break;
            case 0xFD:
                base = 0x4A;
                break;
            case 0xFE:
                base = 0xC6;
                break;
            default:
                base = 0x34;
        }
        int evenKey;
        {
            evenKey = seed;
            evenKey = (evenKey & 0xFF) - base;
            if (evenKey < 0) {
                evenKey += 256;
            }
            seed = ((seed & 0xFFFF) >>> 8) - base;
            if (seed < 0) {
                seed += 256;
            }
        }
        for (int k = 0; k < chars.length; k++) {
            if (k % 2 == 0) {
                chars[k] ^= evenKey;
                int next = (evenKey >>> 3 | evenKey << 5);
                next ^= chars[k];
                next &= 0xFF;
                evenKey = next;
            } else {
                chars[k] ^= seed;
                int next = (seed >>> 3 | seed << 5);
                next ^= chars[k];
                next &= 0xFF;
                seed = next;
            }
        }
        decoded = new String(chars).intern();
        decodedStrings[id] = decoded;
        return decoded;
    }

    public static final Comparator<TemplateBlock> orderByIndex = (a, b) -> a.counter.startRow - b.counter.startRow;
}
