package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

final class XmlTemplateWriter {

    private final Namespace document;
    private final String namespace;
    private boolean dirty = false;
    private final HashMap<Integer, ElementTemplate> templateCache = new HashMap<>();
    private final HashMap<String, Integer> stringIndex = new HashMap<>();
    final StringBuilder buffer = new StringBuilder(4096);
    private final char[] digits = new char[10];
    final ArrayList<Object> items = new ArrayList<>(0);
    private int itemCount;
    private int savedCount;
    private final ArrayList<TemplateNode> singletonList = new ArrayList<>(1);
    private static final QualifiedName rootElementName;

    private final String rootElement;
    private final String itemElement;
    private final String valueElement;
    private static final QualifiedName countAttributeName;

    private final TimeZone timeZone;
    private final int dstOffset;
    private final long epochOffset;
    private final long sqlDateOffset;

    private static final Pattern escapePattern;
    private static final LocalDate epochDate;
    private static final String[] smallIntStrings;
    private static final String[] stringTable;
    private static final String[] decodedStrings;

    // decodes the packed string table, then sets up the constants that depend on it
    static {
        String[] table = new String[17];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0005';
        int pos = -1;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 0x3a;
                        break;
                    case 1:
                        mask = 0x22;
                        break;
                    case 2:
                        mask = 0x76;
                        break;
                    case 3:
                        mask = 0xc;
                        break;
                    case 4:
                        mask = 0x55;
                        break;
                    case 5:
                        mask = 0x7a;
                        break;
                    default:
                        mask = 0x5e;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u000b';
            pos = -1;
            lastPart = true;
        }
        stringTable = table;
        decodedStrings = new String[17];
        rootElementName = QualifiedName.of(decryptString(-14712, -18645), decryptString(-14715, -21918));
        countAttributeName = QualifiedName.ofLocal(decryptString(-14716, -22597));
        escapePattern = Pattern.compile(decryptString(-14706, 10255));
        epochDate = LocalDate.of(1899, 12, 30);
        smallIntStrings = new String[512];
        try {
            for (int i = 0; i < 512; i++) {
                smallIntStrings[i] = Integer.toString(i);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    public XmlTemplateWriter(Function<String, ArrayList<Namespace>> canonicalLookup) {
        int unroll = ImageInfo.flowGuard;
        timeZone = TimeZone.getDefault();
        dstOffset = timeZone.getDSTSavings();
        epochOffset = -new Date(0, 0, -1).getTime();
        int i = unroll;
        sqlDateOffset = -new Date(0, 0, -1, -2, 0).getTime() + dstOffset;

        singletonList.add(null);

        Namespace last = null;
        for (Namespace ns : canonicalLookup.apply(decryptString(-14717, -21601))) {
            Namespace ns1;
            last = ns1 = ns;
            ns1.setWriter((stream, callback, factory, token) -> {
                int unroll1 = ImageInfo.flowGuard;
                TemplateNode root = ns1.rootNode();
                try {
                    XMLOutputFactory xmlFactory = factory;
                    Callback cb = callback;
                    XMLStreamWriter writer;
                    OutputStream out = stream;
                    TemplateNode rootNode = root;
                    XmlTemplateWriter self = this;
                    writer = xmlFactory.createXMLStreamWriter(cb, decryptString(-14708, 26034));
                    writer.writeStartDocument(decryptString(-14713, 1044), decryptString(-14693, 7389));
                    writer.writeStartElement(self.rootElement);
                    rootNode.writeAttributes(writer);
                    int written = 0;
                    Iterator iterator = self.items.iterator();
                    while (iterator.hasNext()) {
                        try {
                            DocumentFactory.CancellationToken cancel = token;
                            Object item;
                            if ((item = iterator.next()) instanceof String) {
                                writer.writeStartElement(self.itemElement);
                                writer.writeStartElement(self.valueElement);
                                String s4 = escapeName((String) item, self.buffer);
                                item = s4;
                                // leading or trailing whitespace gets an extra attribute
                                if (s4.length() > 0 && (Character.isWhitespace(((String) item).charAt(0)) || Character.isWhitespace(((String) item).charAt(((String) item).length() - 1)))) {
                                    writer.writeAttribute(decryptString(-14714, -14437), decryptString(-14718, 9153));
                                }
                                writer.writeCharacters((String) item);
                                writer.writeEndElement();
                                writer.writeEndElement();
                            } else {
                                ((TemplateItem2) item).node.writeTo(writer, cancel, cb, cb);
                            }
                            if (++written == 1024) {
                                written = 0;
                                cancel.throwIfCancellationRequested();
                                cb.onChunk(writer, out);
                            }
                            if (unroll1 != 0) {
                                break;
                            }
                        } catch (IOException e3) {
                            IOException io = e3;
                            throw io;
                        }
                    }
                    writer.writeEndElement();
                    writer.writeEndDocument();
                    writer.close();
                    cb.onEnd(out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            });
            ArrayList list = ns1.rootNode().getChildren();
            items.ensureCapacity(list.size());
            for (TemplateNode node : (ArrayList<TemplateNode>) list) {
                if (!Keys.ITEM.equals(node.qName)) {
                    continue;
                }
                TemplateNode first = node.firstChild();
                Object item;
                if (first == null) {
                    item = unescapeName(node.text, buffer);
                } else if (first == node.lastChild() && !first.hasChildren()) {
                    // a single plain child is stored as its text
                    item = unescapeName(first.text, buffer);
                } else {
                    item = new TemplateItem2(node);
                }
                items.add(item);
                if (i != 0) {
                    break;
                }
            }
            if (i != 0) {
                break;
            }
        }
        try {
            this.document = last;
            namespace = last != null ? last.namespace() : "";
            String qName = last != null ? last.prefixedName(rootElementName) : "";
            rootElement = qName;
            qName = last != null ? last.prefixedName(Keys.ITEM) : "";
            itemElement = qName;
            qName = last != null ? last.prefixedName(Keys.VALUE_ELEMENT) : "";
            valueElement = qName;
            itemCount = items.size();
            savedCount = itemCount;
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    public final String formatInt(int i) {
        int n = CharUtils.encodeInto(0, digits, i);
        return new String(digits, 0, n);
    }

    public final String textOf(TemplateNode node) {
        buffer.setLength(0);
        node.forEachNode(n -> {
            buffer.append(n.text);
        });
        return unescapeName(buffer.toString(), buffer);
    }

    public final String valueText(TemplateTag tag) {
        try {
            if (tag.label != null) {
                return tag.label;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.endMarker != null) {
                return textOf(tag.endMarker);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.parentIndex >= 0) {
                return itemText(tag.parentIndex);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.startMarker == null) {
                return "";
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        return unescapeName(tag.startMarker.text, buffer);
    }

    public final String valueTextWithFlag(TemplateTag tag, boolean[] flags) {
        boolean flag;
        try {
            flag = tag.tagName == null || "".equals(tag.tagName);
            flags[0] = flag;
            if (tag.label != null) {
                return tag.label;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.endMarker != null) {
                return textOf(tag.endMarker);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.parentIndex >= 0) {
                return itemText(tag.parentIndex);
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (tag.startMarker == null) {
                return "";
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        return unescapeName(tag.startMarker.text, buffer);
    }

    private String itemText(int index) {
        int unroll = ImageInfo.flowGuard;
        Object o;
        Object item = o = items.get(index);
        try {
            if (item instanceof String) {
                return (String) o;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        TemplateItem2 ti;
        TemplateItem2 ti1 = ti = (TemplateItem2) o;
        try {
            if (ti1.template != null) {
                return ti.template.content;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        ArrayList list;
        String[] parts = new String[(list = ti.collectNodes()).size()];
        int i1 = 0;
        while (i1 < list.size()) {
            parts[i1] = ((TemplateNode) list.get(i1)).text;
            i1++;
            if (unroll != 0) {
                break;
            }
        }
        int hash = ElementTemplate.keyOf(parts);
        ElementTemplate tmpl;
        ElementTemplate tmpl1 = tmpl = templateCache.get(hash);
        try {
            if (tmpl1 == null) {
                ElementTemplate created = new ElementTemplate(parts, buffer);
                ti.template = created;
                templateCache.put(hash, created);
                return created.content;
            }
            if (tmpl.matches(parts)) {
                ti.template = tmpl;
                return tmpl.content;
            }
            buffer.setLength(0);
            String[] parts1 = parts;
            int length = parts.length;
            int i2 = 0;
            while (i2 < length) {
                String part = parts1[i2];
                buffer.append(part);
                i2++;
                if (unroll != 0) {
                    break;
                }
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        return unescapeName(buffer.toString(), buffer);
    }

    public final void addAttribute(TemplateNode node, String name, Object value) {
        String text = formatObject(value);
        singletonList.set(0, node);
        NodeIds.substitute(singletonList, name, text, false, buffer);
    }

    public final void setValue(TemplateTag tag, String name, Object value) {
        int unroll = ImageInfo.flowGuard;
        boolean isText = isTextValue(value);
        int flag;
        int flag1;
        try {
            flag = flag1 = (!isText && isNonFinite(value)) ? 1 : 0;
        } catch (UncheckedIOException e) {
            throw e;
        }
        String text;
        try {
            text = flag != 0 ? decryptString(-14705, -24619) : formatObject(value);
        } catch (UncheckedIOException e) {
            throw e;
        }
        String text1 = text;
        if (tag.endMarker != null) {
            String name1 = escapeName(name, buffer);
            String text2 = escapeName(text1, buffer);
            NodeIds.substitute(tag.endMarker.qualifiedName(Keys.TEXT), name1, text2, false, buffer);
            return;
        }
        if (tag.tagName != null && tag.parentIndex >= 0 && tag.parentIndex < items.size()) {
            boolean equals = name.equals(tag.label);
            if (equals && !isText) {
                tag.label = text1;
                tag.parentIndex = -1;
                tag.tagName = flag1 != 0 ? "" : null;
                return;
            }
            if (equals && text1.isEmpty()) {
                tag.tagName = null;
                tag.startMarker = null;
                tag.label = null;
                tag.parentIndex = -1;
                return;
            }
            if (tag.label == null) {
                TemplateItem2 ti = (TemplateItem2) items.get(tag.parentIndex);
                TemplateItem2 ti1;
                ArrayList list = (ti1 = new TemplateItem2(new TemplateNode(ti.node))).collectNodes();
                NodeIds.substitute(list, name, escapeName(text1, buffer), false, buffer);
                // nodes left without any text are removed with their parent
                int i2 = list.size() - 1;
                while (i2 >= 0) {
                    TemplateNode node = (TemplateNode) list.get(i2);
                    try {
                        buffer.setLength(0);
                        node.forEachNode(n -> {
                            buffer.append(n.text);
                        });
                        if (buffer.length() == 0) {
                            node.parent.removeFromParent();
                        }
                    } catch (UncheckedIOException e) {
                        throw e;
                    }
                    i2--;
                    if (unroll != 0) {
                        break;
                    }
                }
                items.add(ti1);
                tag.parentIndex = itemCount;
                itemCount++;
                return;
            }
            tag.label = NodeIds.substituteText(tag.label, name, text1, buffer);
            if (flag1 != 0 && equals || !isText && flag1 == 0 && equals) {
                tag.parentIndex = -1;
                return;
            }
            Integer index;
            if ((index = stringIndex.get(tag.label)) == null) {
                index = itemCount;
                stringIndex.put(tag.label, index);
                items.add(tag.label);
                itemCount++;
            }
            tag.parentIndex = index;
            return;
        }
        if (tag.label != null) {
            boolean equals = tag.label.equals(name);
            try {
                tag.label = NodeIds.substituteText(tag.label, name, text1, buffer);
                if ((flag1 == 0 || !equals) && (isText || flag1 != 0 || !equals)) {
                    Integer index;
                    if ((index = stringIndex.get(tag.label)) == null) {
                        index = itemCount;
                        stringIndex.put(tag.label, index);
                        items.add(tag.label);
                        itemCount++;
                    }
                    tag.parentIndex = index;
                } else {
                    tag.parentIndex = -1;
                }
            } catch (UncheckedIOException e) {
                throw e;
            }
            return;
        }
        tag.startMarker = new TemplateNode(tag.startMarker);
        singletonList.set(0, tag.startMarker);
        NodeIds.substitute(singletonList, name, text1, false, buffer);
    }

    public final void setObjectValue(TemplateTag tag, Object value) {
        boolean isText;
        boolean flagText = isText = isTextValue(value);
        int flag;
        int flag1;
        try {
            flag = flag1 = (!isText && isNonFinite(value)) ? 1 : 0;
        } catch (UncheckedIOException e) {
            throw e;
        }
        String text;
        try {
            text = flag != 0 ? decryptString(-14709, -30931) : formatObject(value);
        } catch (UncheckedIOException e) {
            throw e;
        }
        String text1 = text;
        TemplateNode node;
        try {
            node = decryptString(-14707, 21529).equals(tag.tagName) ? tag.endMarker : null;
        } catch (UncheckedIOException e) {
            throw e;
        }
        try {
            if (!flagText) {
                tag.tagName = flag1 != 0 ? "" : null;
                tag.label = text1;
                tag.endMarker = null;
                tag.parentIndex = -1;
                tag.startMarker = null;
            } else if (node != null) {
                TemplateNode child;
                TemplateNode child1 = child = node.findChild(Keys.TEXT);
                try {
                    if (child1 != null) {
                        child.text = text1;
                    } else {
                        node.appendChild(new TemplateNode(Keys.TEXT, node.namespace).withText(text1));
                    }
                } catch (UncheckedIOException e) {
                    throw e;
                }
            } else {
                try {
                    if (text1.isEmpty()) {
                        tag.tagName = null;
                        tag.startMarker = null;
                        tag.label = null;
                        tag.parentIndex = -1;
                    } else {
                        tag.tagName = "";
                        tag.label = text1;
                        Integer index;
                        if ((index = stringIndex.get(text1)) == null) {
                            index = itemCount;
                            stringIndex.put(text1, index);
                            items.add(text1);
                            itemCount++;
                        }
                        tag.parentIndex = index;
                    }
                } catch (UncheckedIOException e) {
                    throw e;
                }
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    public final void removeText(TemplateTag tag, String name) {
        tag.elseMarker = new TemplateNode(Keys.CONTENT, namespace);
        if (tag.tagName != null) {
            String text;
            if (tag.endMarker != null) {
                text = textOf(tag.endMarker);
            } else if (tag.label != null) {
                text = tag.label;
            } else {
                text = itemText(tag.parentIndex);
            }
            tag.tagName = null;
            if (name.equals(text)) {
                tag.elseMarker.text = "";
            } else {
                int index = text.indexOf(name);
                tag.elseMarker.setText(text.substring(0, index) + text.substring(index + name.length()));
            }
        } else {
            tag.elseMarker.text = valueText(tag);
            singletonList.set(0, tag.elseMarker);
            NodeIds.substitute(singletonList, name, "", false, buffer);
        }
        tag.label = null;
        tag.startMarker = null;
        tag.endMarker = null;
    }

    private void addElements(Element[] elements) {
        TemplateNode node = new TemplateNode(Keys.ITEM, namespace);
        int unroll = ImageInfo.flowGuard;
        TemplateNode root = this.document.rootNode();
        int length = elements.length;
        int i = unroll;
        int i1 = 0;
        while (i1 < length) {
            node.appendChild(root.parseElement(elements[i1]));
            i1++;
            if (i != 0) {
                break;
            }
        }
        TemplateItem2 ti = new TemplateItem2(node);
        items.add(ti);
        itemCount++;
    }

    public final void setElements(TemplateTag tag, Element[] elements) {
        tag.endMarker = null;
        tag.parentIndex = itemCount;
        tag.label = null;
        tag.tagName = "";
        addElements(elements);
    }

    public final void appendElements(TemplateNode node, Element[] elements) {
        node.setText(formatInt(itemCount));
        node.parent.setAttribute(Keys.VALUE_ELEMENT, "");
        addElements(elements);
    }

    public final void flush() {
        try {
            if ((dirty || savedCount != itemCount) && document != null) {
                TemplateNode root;
                (root = document.rootNode()).setAttribute(Keys.COUNT, Integer.toString(itemCount));
                root.setAttribute(countAttributeName, Integer.toString(itemCount));
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        dirty = false;
        savedCount = itemCount;
    }

    private String formatDate(Date date) {
        int offset;
        try {
            offset = timeZone.inDaylightTime(date) ? dstOffset : 0;
        } catch (UncheckedIOException e) {
            throw e;
        }
        double d;
        try {
            return (d = (date.getTime() + epochOffset + offset) / 86400000.0) > 60.0 ? Double.toString(d) : d > 0.0 ? Double.toString(d - 1.0) : "";
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    private String formatOffsetDateTime(OffsetDateTime time) {
        try {
            return time.getYear() >= 1900 ? formatDate(new Date(time.toInstant().toEpochMilli())) : "";
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    private String formatZonedDateTime(ZonedDateTime time) {
        try {
            return time.getYear() >= 1900 ? formatDate(new Date(time.toInstant().toEpochMilli())) : "";
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    private String formatLocalDateTime(LocalDateTime time) {
        try {
            return time.getYear() >= 1900 ? formatZonedDateTime(time.atZone(ZoneId.systemDefault())) : "";
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    private String formatSqlDate(java.sql.Date date) {
        int days;
        try {
            return (days = (int) ((date.getTime() + sqlDateOffset) / 86400000L)) > 60 ? formatInt(days) : days > 0 ? formatInt(days - 1) : "";
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    // day number counted from 1899-12-30
    private String formatLocalDate(LocalDate date) {
        if (date.getYear() >= 1900) {
            int days;
            try {
                if ((days = (int) ChronoUnit.DAYS.between(epochDate, date)) > 60) {
                    return formatInt(days);
                }
            } catch (UncheckedIOException e) {
                throw e;
            }
            try {
                if (days > 0) {
                    return formatInt(days - 1);
                }
            } catch (UncheckedIOException e) {
                throw e;
            }
        }
        return "";
    }

    private String formatObject(Object o) {
        dirty = true;
        String s;
        try {
            if (o instanceof String) {
                NodeIds.checkValue(s = (String) o);
                return s;
            }
            if (o == null) {
                return "";
            }
            if (o instanceof Integer) {
                int intValue;
                int i = intValue = (Integer) o;
                try {
                    if (i >= 0 && intValue < 512) {
                        return smallIntStrings[intValue];
                    }
                } catch (UncheckedIOException e) {
                    throw e;
                }
                return Integer.toString(intValue);
            }
            if (o instanceof Long) {
                long longValue;
                long l = longValue = (Long) o;
                try {
                    if (l >= 0 && longValue < 512) {
                        return smallIntStrings[(int) longValue];
                    }
                } catch (UncheckedIOException e) {
                    throw e;
                }
                return Long.toString(longValue);
            }
            if (o instanceof Number) {
                return o.toString();
            }
            if (o instanceof java.sql.Date) {
                java.sql.Date date = (java.sql.Date) o;
                String s3 = s = formatSqlDate(date);
                try {
                    if (s3.isEmpty()) {
                        return date.toString();
                    }
                } catch (UncheckedIOException e) {
                    throw e;
                }
            } else {
                if (o instanceof Date) {
                    Date date = (Date) o;
                    String s4 = s = formatDate(date);
                    try {
                        if (s4.isEmpty()) {
                            return date.toString();
                        }
                    } catch (UncheckedIOException e) {
                        throw e;
                    }
                } else {
                    if (o instanceof LocalDate) {
                        LocalDate date = (LocalDate) o;
                        String s5 = s = formatLocalDate(date);
                        try {
                            if (s5.isEmpty()) {
                                return date.toString();
                            }
                        } catch (UncheckedIOException e) {
                            throw e;
                        }
                    } else {
                        if (o instanceof OffsetDateTime) {
                            OffsetDateTime time = (OffsetDateTime) o;
                            String s6 = s = formatOffsetDateTime(time);
                            try {
                                if (s6.isEmpty()) {
                                    return time.toString();
                                }
                            } catch (UncheckedIOException e) {
                                throw e;
                            }
                        } else {
                            if (o instanceof ZonedDateTime) {
                                ZonedDateTime time = (ZonedDateTime) o;
                                String s7 = s = formatZonedDateTime(time);
                                try {
                                    if (s7.isEmpty()) {
                                        return time.toString();
                                    }
                                } catch (UncheckedIOException e) {
                                    throw e;
                                }
                            } else {
                                if (!(o instanceof LocalDateTime)) {
                                    return o.toString();
                                }
                                LocalDateTime time = (LocalDateTime) o;
                                String s8 = s = formatLocalDateTime(time);
                                try {
                                    if (s8.isEmpty()) {
                                        return time.toString();
                                    }
                                } catch (UncheckedIOException e) {
                                    throw e;
                                }
                            }
                        }
                    }
                }
            }
            String s9 = s;
            return s9;
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    private boolean isTextValue(Object o) {
        try {
            if (o instanceof String) {
                return true;
            } else if (o instanceof Number) {
                return false;
            } else if (o instanceof java.sql.Date) {
                return ((java.sql.Date) o).getTime() + sqlDateOffset >= 86400000L ? false : true;
            } else if (o instanceof Date) {
                int offset;
                try {
                    offset = timeZone.inDaylightTime((Date) o) ? dstOffset : 0;
                } catch (UncheckedIOException e) {
                    throw e;
                }
                try {
                    return ((Date) o).getTime() + epochOffset + offset < 86400000L;
                } catch (UncheckedIOException e) {
                    throw e;
                }
            } else if (o instanceof LocalDate) {
                return ((LocalDate) o).getYear() >= 1900 ? false : true;
            } else if (o instanceof OffsetDateTime) {
                return ((OffsetDateTime) o).getYear() >= 1900 ? false : true;
            } else if (o instanceof ZonedDateTime) {
                return ((ZonedDateTime) o).getYear() >= 1900 ? false : true;
            } else {
                return !(o instanceof LocalDateTime) || ((LocalDateTime) o).getYear() < 1900;
            }
        } catch (UncheckedIOException e3) {
            throw e3;
        }
    }

    private static boolean isNonFinite(Object o) {
        if (o instanceof Double) {
            Double d;
            Double d1 = d = (Double) o;
            try {
                return d1.isNaN() || d.isInfinite();
            } catch (UncheckedIOException e) {
                throw e;
            }
        } else if (o instanceof Float) {
            Float f;
            Float f1 = f = (Float) o;
            try {
                return f1.isNaN() || f.isInfinite();
            } catch (UncheckedIOException e2) {
                throw e2;
            }
        } else {
            return false;
        }
    }

    private static String unescapeName(String s, StringBuilder builder) {
        int unroll = ImageInfo.flowGuard;
        Matcher matcher;
        try {
            if (s == null) {
                return "";
            }
            if (!s.contains(decryptString(-14710, -6226))) {
                return s;
            }
            Matcher matcher1 = matcher = escapePattern.matcher(s);
            try {
                if (!matcher1.find()) {
                    return s;
                }
            } catch (UncheckedIOException e) {
                throw e;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
        builder.setLength(0);
        int i1 = 0;
        do {
            int start = matcher.start();
            int end;
            if ((end = matcher.end()) < s.length()) {
                if (s.charAt(end) != '_') {
                    continue;
                }
                builder.append(s, i1, start);
                if (s.startsWith(decryptString(-14719, 15370), start) && matcher.find()) {
                    i1 = matcher.end();
                    builder.append(s, matcher.start(), i1);
                    if (unroll == 0) {
                        continue;
                    }
                }
                builder.append((char) Integer.parseInt(s.substring(start + 2, start + 6), 16));
                i1 = end + 1;
                matcher.region(i1, s.length());
            }
        } while (matcher.find());
        builder.append(s, i1, s.length());
        return builder.toString();
    }

    private static String escapeName(String s, StringBuilder builder) {
        try {
            if (!s.contains(decryptString(-14720, -6995))) {
                return s;
            }
            Matcher matcher1;
            Matcher matcher = matcher1 = escapePattern.matcher(s);
            try {
                if (!matcher1.find()) {
                    return s;
                }
                int i1 = 0;
                builder.setLength(0);
                do {
                    int end;
                    if ((end = matcher.end()) < s.length() && s.charAt(end) == '_') {
                        int start = matcher.start();
                        builder.append(s, i1, start);
                        i1 = end;
                        builder.append(decryptString(-14711, -6241));
                        builder.append(s, start, end);
                    }
                } while (matcher.find());
                builder.append(s, i1, s.length());
                return builder.toString();
            } catch (UncheckedIOException e) {
                throw e;
            }
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    // decodes one entry of the string table and caches the result
    private static String decryptString(int constId, int RA) {
        int slot = (constId ^ 0xFFFFC68B) & 0xFFFF;
        if (decodedStrings[slot] == null) {
            char[] raw = stringTable[slot].toCharArray();
            int k;
            switch (raw[0] & 0xFF) {
                case 0: k = 4; break;
                case 1: k = 81; break;
                case 2: k = 53; break;
                case 3: k = 61; break;
                case 4: k = 190; break;
                case 5: k = 196; break;
                case 6: k = 134; break;
                case 7: k = 220; break;
                case 8: k = 87; break;
                case 9: k = 180; break;
                case 10: k = 214; break;
                case 11: k = 213; break;
                case 12: k = 43; break;
                case 13: k = 244; break;
                case 14: k = 224; break;
                case 15: k = 144; break;
                case 16: k = 29; break;
                case 17: k = 104; break;
                case 18: k = 183; break;
                case 19: k = 2; break;
                case 20: k = 85; break;
                case 21: k = 57; break;
                case 22: k = 41; break;
                case 23: k = 19; break;
                case 24: k = 123; break;
                case 25: k = 88; break;
                case 26: k = 90; break;
                case 27: k = 238; break;
                case 28: k = 52; break;
                case 29: k = 225; break;
                case 30: k = 108; break;
                case 31: k = 112; break;
                case 32: k = 194; break;
                case 33: k = 23; break;
                case 34: k = 11; break;
                case 35: k = 156; break;
                case 36: k = 228; break;
                case 37: k = 135; break;
                case 38: k = 203; break;
                case 39: k = 189; break;
                case 40: k = 184; break;
                case 41: k = 206; break;
                case 42: k = 94; break;
                case 43: k = 131; break;
                case 44: k = 119; break;
                case 45: k = 179; break;
                case 46: k = 30; break;
                case 47: k = 86; break;
                case 48: k = 39; break;
                case 49: k = 67; break;
                case 50: k = 93; break;
                case 51: k = 46; break;
                case 52: k = 32; break;
                case 53: k = 42; break;
                case 54: k = 254; break;
                case 55: k = 253; break;
                case 56: k = 124; break;
                case 57: k = 201; break;
                case 58: k = 164; break;
                case 59: k = 181; break;
                case 60: k = 191; break;
                case 61: k = 122; break;
                case 62: k = 48; break;
                case 63: k = 114; break;
                case 64: k = 1; break;
                case 65: k = 255; break;
                case 66: k = 198; break;
                case 67: k = 74; break;
                case 68: k = 98; break;
                case 69: k = 118; break;
                case 70: k = 47; break;
                case 71: k = 111; break;
                case 72: k = 72; break;
                case 73: k = 117; break;
                case 74: k = 172; break;
                case 75: k = 130; break;
                case 76: k = 232; break;
                case 77: k = 73; break;
                case 78: k = 235; break;
                case 79: k = 141; break;
                case 80: k = 234; break;
                case 81: k = 125; break;
                case 82: k = 218; break;
                case 83: k = 207; break;
                case 84: k = 107; break;
                case 85: k = 63; break;
                case 86: k = 95; break;
                case 87: k = 82; break;
                case 88: k = 163; break;
                case 89: k = 64; break;
                case 90: k = 106; break;
                case 91: k = 21; break;
                case 92: k = 182; break;
                case 93: k = 116; break;
                case 94: k = 245; break;
                case 95: k = 71; break;
                case 96: k = 187; break;
                case 97: k = 159; break;
                case 98: k = 136; break;
                case 99: k = 78; break;
                case 100: k = 236; break;
                case 101: k = 231; break;
                case 102: k = 140; break;
                case 103: k = 127; break;
                case 104: k = 173; break;
                case 105: k = 115; break;
                case 106: k = 69; break;
                case 107: k = 222; break;
                case 108: k = 109; break;
                case 109: k = 243; break;
                case 110: k = 197; break;
                case 111: k = 15; break;
                case 112: k = 208; break;
                case 113: k = 128; break;
                case 114: k = 221; break;
                case 115: k = 248; break;
                case 116: k = 120; break;
                case 117: k = 150; break;
                case 118: k = 230; break;
                case 119: k = 216; break;
                case 120: k = 162; break;
                case 121: k = 155; break;
                case 122: k = 204; break;
                case 123: k = 168; break;
                case 124: k = 25; break;
                case 125: k = 68; break;
                case 126: k = 28; break;
                case 127: k = 70; break;
                case 128: k = 209; break;
                case 129: k = 51; break;
                case 130: k = 161; break;
                case 131: k = 242; break;
                case 132: k = 250; break;
                case 133: k = 152; break;
                case 134: k = 40; break;
                case 135: k = 6; break;
                case 136: k = 143; break;
                case 137: k = 77; break;
                case 138: k = 212; break;
                case 139: k = 56; break;
                case 140: k = 66; break;
                case 141: k = 65; break;
                case 142: k = 129; break;
                case 143: k = 58; break;
                case 144: k = 55; break;
                case 145: k = 9; break;
                case 146: k = 148; break;
                case 147: k = 12; break;
                case 148: k = 34; break;
                case 149: k = 217; break;
                case 150: k = 226; break;
                case 151: k = 14; break;
                case 152: k = 54; break;
                case 153: k = 99; break;
                case 154: k = 44; break;
                case 155: k = 223; break;
                case 156: k = 36; break;
                case 157: k = 91; break;
                case 158: k = 186; break;
                case 159: k = 251; break;
                case 160: k = 76; break;
                case 161: k = 247; break;
                case 162: k = 60; break;
                case 163: k = 170; break;
                case 164: k = 113; break;
                case 165: k = 33; break;
                case 166: k = 145; break;
                case 167: k = 100; break;
                case 168: k = 35; break;
                case 169: k = 18; break;
                case 170: k = 97; break;
                case 171: k = 165; break;
                case 172: k = 102; break;
                case 173: k = 240; break;
                case 174: k = 126; break;
                case 175: k = 26; break;
                case 176: k = 229; break;
                case 177: k = 142; break;
                case 178: k = 171; break;
                case 179: k = 151; break;
                case 180: k = 211; break;
                case 181: k = 103; break;
                case 182: k = 239; break;
                case 183: k = 147; break;
                case 184: k = 38; break;
                case 185: k = 121; break;
                case 186: k = 17; break;
                case 187: k = 49; break;
                case 188: k = 233; break;
                case 189: k = 139; break;
                case 190: k = 219; break;
                case 191: k = 105; break;
                case 192: k = 241; break;
                case 193: k = 200; break;
                case 194: k = 160; break;
                case 195: k = 96; break;
                case 196: k = 185; break;
                case 197: k = 174; break;
                case 198: k = 59; break;
                case 199: k = 205; break;
                case 200: k = 167; break;
                case 201: k = 83; break;
                case 202: k = 192; break;
                case 203: k = 89; break;
                case 204: k = 80; break;
                case 205: k = 110; break;
                case 206: k = 169; break;
                case 207: k = 252; break;
                case 208: k = 3; break;
                case 209: k = 249; break;
                case 210: k = 20; break;
                case 211: k = 246; break;
                case 212: k = 24; break;
                case 213: k = 50; break;
                case 214: k = 101; break;
                case 215: k = 175; break;
                case 216: k = 84; break;
                case 217: k = 153; break;
                case 218: k = 37; break;
                case 219: k = 227; break;
                case 220: k = 132; break;
                case 221: k = 27; break;
                case 222: k = 133; break;
                case 223: k = 13; break;
                case 224: k = 137; break;
                case 225: k = 193; break;
                case 226: k = 92; break;
                case 227: k = 22; break;
                case 228: k = 7; break;
                case 229: k = 10; break;
                case 230: k = 45; break;
                case 231: k = 195; break;
                case 232: k = 188; break;
                case 233: k = 31; break;
                case 234: k = 146; break;
                case 235: k = 178; break;
                case 236: k = 75; break;
                case 237: k = 138; break;
                case 238: k = 237; break;
                case 239: k = 8; break;
                case 240: k = 202; break;
                case 241: k = 62; break;
                case 242: k = 158; break;
                case 243: k = 5; break;
                case 244: k = 157; break;
                case 245: k = 0; break;
                case 246: k = 166; break;
                case 247: k = 79; break;
                case 248: k = 177; break;
                case 249: k = 199; break;
                case 250: k = 16; break;
                case 251: k = 149; break;
                case 252: k = 176; break;
                case 253: k = 154; break;
                case 254: k = 215; break;
                default: k = 210; break;
            }
            int key0 = (RA & 0xFF) - k;
            if (key0 < 0) key0 += 0x100;
            int key1 = ((RA & 0xFFFF) >>> 8) - k;
            if (key1 < 0) key1 += 0x100;
            for (int i = 0; i < raw.length; i++) {
                if (i % 2 == 0) {
                    raw[i] = (char) (raw[i] ^ key0);
                    key0 = ((key0 >>> 3 | key0 << 5) ^ raw[i]) & 0xFF;
                } else {
                    raw[i] = (char) (raw[i] ^ key1);
                    key1 = ((key1 >>> 3 | key1 << 5) ^ raw[i]) & 0xFF;
                }
            }
            decodedStrings[slot] = new String(raw).intern();
        }
        return decodedStrings[slot];
    }

}
