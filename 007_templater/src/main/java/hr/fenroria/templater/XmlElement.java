package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final class XmlElement extends Content {

    public final String name;
    XmlElement parent;
    int depth;
    public ArrayList<MarkupAttribute> attributes;
    public ArrayList<Content> children;
    String text;

    public String[] path;
    public ArrayList<TextReplacement> replacements;
    boolean collapsed;
    Boolean repeated;

    private boolean written;

    private static final byte[] hexPrefix;
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;

    // unpacks the encrypted string table
    static {
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '\u0003';
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            String part = packed.substring(position, position + partLength);
            char[] chars = part.toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 40;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = ""
                    .length();
            partLength = '\u0017';
            position = -1;
            lastBlock = true;
        }
        encryptedStrings = decoded;
        decryptedStrings = new String[11];
        hexPrefix = decrypt(1898, 19315).getBytes(StandardCharsets.UTF_8);
    }

    public XmlElement(String name) {
        this.name = name;
    }

    public final boolean hasAttributes() {
        return attributes != null && attributes.size() > 0;
    }

    public final ArrayList<MarkupAttribute> getAttributes() {
        return attributes == null ? new ArrayList<MarkupAttribute>(0) : attributes;
    }

    public final String getAttribute(String name) {
        if (attributes == null) {
            return "";
        }
        for (MarkupAttribute a : attributes) {
            if (name.equals(a.name)) {
                return a.value;
            }
        }
        return "";
    }

    public final String getText() {
        if (children != null
                && children.size() == 1
                && (children.get(0) instanceof XmlText)) {
            return ((XmlText) children.get(0)).text;
        }
        return this.text != null ? this.text : "";
    }

    public final ArrayList<XmlElement> getChildElements(String name) {
        if (children == null) {
            return new ArrayList<XmlElement>(0);
        }
        ArrayList<XmlElement> result = new ArrayList<XmlElement>(4);
        for (int i = 0; i < children.size(); i++) {
            Content c = children.get(i);
            if (c instanceof XmlElement) {
                XmlElement e = (XmlElement) c;
                if (name.equals(e.name)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    public final XmlElement getNextSibling() {
        if (parent == null) {
            return null;
        }
        for (int i = index + 1; i < parent.children.size(); i++) {
            Content c = parent.children.get(i);
            if (c instanceof XmlElement) {
                return (XmlElement) c;
            }
        }
        return null;
    }

    final XmlElement copyWithPath(String[] path, int index) {
        XmlElement result = new XmlElement(name);
        result.parent = parent;
        result.depth = depth;
        result.attributes = attributes;
        result.text = text;
        result.path = path;
        result.collapsed = collapsed;
        result.repeated = repeated;
        result.index = index;
        if (replacements != null) {
            ArrayList<TextReplacement> newReplacements = new ArrayList<TextReplacement>(replacements.size());
            for (int i = 0; i < replacements.size(); i++) {
                TextReplacement oldR = replacements.get(i);
                TextReplacement newR = new TextReplacement(result, oldR.source, oldR.match, oldR.offset, oldR.attribute, oldR.node, oldR.replacement, oldR.written, false);
                newReplacements.add(newR);
            }
            result.replacements = newReplacements;
        }
        if (children != null) {
            ArrayList<Content> newChildren = new ArrayList<Content>(children.size());
            for (int i = 0; i < children.size(); i++) {
                Content c = children.get(i);
                if (c instanceof XmlElement) {
                    XmlElement ce = (XmlElement) c;
                    if (Boolean.TRUE.equals(ce.repeated)) {
                        XmlElement copy = ce.copyWithPath(path, ce.index);
                        copy.parent = result;
                        newChildren.add(copy);
                    } else {
                        newChildren.add(c);
                    }
                } else {
                    newChildren.add(c);
                }
            }
            result.children = newChildren;
        }
        return result;
    }

    public final void forEachElement(Consumer<XmlElement> action) {
        action.accept(this);
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Content c = children.get(i);
            if (c instanceof XmlElement) {
                ((XmlElement) c).forEachElement(action);
            }
        }
    }

    public final void offsetIndices(int start, int offset) {
        for (int i = start; i < children.size(); i++) {
            Content c = children.get(i);
            if (c != null) {
                c.index = i + offset;
            }
        }
    }

    public final int countReplacements() {
        if (Boolean.FALSE.equals(repeated)) {
            return 0;
        }
        int count = 0;
        if (replacements != null) {
            count += replacements.size();
        }
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                Content c = children.get(i);
                if (c instanceof XmlElement) {
                    count += ((XmlElement) c).countReplacements();
                }
            }
        }
        return count;
    }

    static XmlElement parseElement(XMLStreamReader reader) {
        return parseElementAt(reader, new StringBuilder(), 0);
    }

    public static XmlElement fromDomElement(org.w3c.dom.Element e) {
        XmlElement result = new XmlElement(e.getNodeName());
        if (e.hasAttributes()) {
            NamedNodeMap map = e.getAttributes();
            result.attributes = new ArrayList<MarkupAttribute>(map.getLength());
            for (int i = 0; i < map.getLength(); i++) {
                Node att = map.item(i);
                MarkupAttribute a = new MarkupAttribute(att.getNodeName(), att.getNodeValue());
                result.attributes.add(a);
            }
        }
        result.readDomContent(e);
        return result;
    }

    private void readDomContent(Element e) {
        if (!e.hasChildNodes()) {
            text = e.getTextContent();
            return;
        }
        Node n = e.getFirstChild();
        StringBuilder sb = new StringBuilder();
        while (n instanceof Text) {
            sb.append(n.getNodeValue());
            n = n.getNextSibling();
        }
        while (n != null) {
            if (n instanceof Element) {
                if (children == null) {
                    children = new ArrayList<Content>(4);
                    text = "";
                }
                if (sb.length() > 0) {
                    children.add(new XmlText(sb.toString()));
                    sb.setLength(0);
                }
                XmlElement child = XmlElement.fromDomElement((Element) n);
                child.index = children.size();
                child.parent = this;
                children.add(child);
            } else if (n instanceof Text) {
                sb.append(n.getNodeValue());
            }
            n = n.getNextSibling();
        }
        if (sb.length() > 0) {
            if (children == null) {
                text = sb.toString();
            } else {
                children.add(new XmlText(sb.toString()));
            }
        }
    }

    private static XmlElement parseElementAt(XMLStreamReader reader, StringBuilder sb, int depth) {
        try {
            QName name = reader.getName();
            XmlElement element = new XmlElement(qualifiedName(name, sb));
            element.depth = depth;
            int attcount = reader.getAttributeCount();
            int nscount = reader.getNamespaceCount();
            if (attcount > 0 || nscount > 0) {
                element.attributes = new ArrayList<MarkupAttribute>(attcount + nscount);
                for (int i = 0; i < attcount; i++) {
                    String attrname = qualifiedName(reader.getAttributeName(i), sb);
                    String value = reader.getAttributeValue(i);
                    element.attributes.add(new MarkupAttribute(attrname, value));
                }
                for (int i = 0; i < nscount; i++) {
                    String prefix = reader.getNamespacePrefix(i);
                    String nsname = prefix == null || prefix.length() <= 0 ? decrypt(1897, -30624) : decrypt(1902, 21483).concat(String.valueOf(prefix));
                    if (!hasAttributeNamed(element.attributes, nsname)) {
                        String ns = reader.getNamespaceURI(i);
                        element.attributes.add(i, new MarkupAttribute(nsname, (ns != null ? ns : "")));
                    }
                }
            }
            int kind = reader.next();
            element.readContent(kind, reader, sb);
            return element;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean hasAttributeNamed(ArrayList<MarkupAttribute> attributes, String name) {
        for (int i = 0; i < attributes.size(); i++) {
            MarkupAttribute a = attributes.get(i);
            if (a.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String qualifiedName(QName name, StringBuilder sb) {
        if (name.getPrefix().isEmpty()) {
            return name.getLocalPart();
        } else {
            sb.setLength(0);
            sb.append(name.getPrefix()).append(':').append(name.getLocalPart());
            String qname = sb.toString();
            sb.setLength(0);
            return qname;
        }
    }

    private void readContent(int kind, XMLStreamReader reader, StringBuilder sb) throws XMLStreamException {
        if (kind == XMLStreamReader.END_ELEMENT) {
            return;
        }
        if (kind == XMLStreamReader.CHARACTERS) {
            sb.setLength(0);
            text = reader.getText();
            sb.append(text);
            kind = reader.next();
            while (kind == XMLStreamReader.CHARACTERS) {
                sb.append(reader.getText());
                kind = reader.next();
            }
            if (sb.length() > text.length()) {
                text = sb.toString();
            }
            if (kind == XMLStreamReader.END_ELEMENT) {
                return;
            }
            children = new ArrayList<Content>(4);
            children.add(new XmlText(text));
        } else {
            children = new ArrayList<Content>(4);
        }
        text = "";
        sb.setLength(0);
        while (kind != XMLStreamReader.END_ELEMENT) {
            if (kind == XMLStreamReader.CHARACTERS) {
                text = reader.getText();
                sb.append(text);
            } else if (kind == XMLStreamReader.START_ELEMENT) {
                if (sb.length() > 0) {
                    if (sb.length() > text.length()) {
                        text = sb.toString();
                    }
                    children.add(new XmlText(text));
                    text = "";
                    sb.setLength(0);
                }
                XmlElement child = parseElementAt(reader, sb, depth + 1);
                child.index = children.size();
                child.parent = this;
                children.add(child);
                sb.setLength(0);
            } else {
                if (sb.length() > 0) {
                    if (sb.length() > text.length()) {
                        text = sb.toString();
                    }
                    children.add(new XmlText(text));
                    text = "";
                    sb.setLength(0);
                }
                if (kind == XMLStreamReader.PROCESSING_INSTRUCTION) {
                    children.add(new XmlRawNode(reader.getPIData(), reader.getPITarget()));
                } else {
                    children.add(new XmlRawNode(kind, reader.getText()));
                }
            }
            kind = reader.next();
        }
        if (sb.length() > 0) {
            if (sb.length() > text.length()) {
                text = sb.toString();
            }
            children.add(new XmlText(text));
            sb.setLength(0);
        }
        text = null;
    }

    public final XmlElement writeElement(XMLStreamWriter writer, Charset encoding, OutputStream stream, DocumentFactory.CancellationToken cancellationToken, StringBuilder sb, boolean contextStored, boolean replaced, boolean partialeElement) {
        try {
            TextReplacement TextReplacement = null;
            int replacementIndex = -1;
            if (replacements != null && replacements.size() > 0) {
                TextReplacement = replacements.get(0);
                replacementIndex = 0;
                if (contextStored) {
                    boolean hasUnwritten = false;
                    if (replacements != null) {
                        for (int i = 0; i < replacements.size(); i++) {
                            if (!replacements.get(i).written) {
                                hasUnwritten = true;
                                break;
                            }
                        }
                    }
                    if (hasUnwritten) {
                        return this;
                    }
                }
            }
            boolean emptyElement = (children == null || children.isEmpty()) && (text == null || text.isEmpty());
            if (!written || partialeElement) {
                if (emptyElement) {
                    writer.writeEmptyElement(name);
                } else {
                    writer.writeStartElement(name);
                }
            }
            if (!partialeElement) {
                written = true;
            }
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    MarkupAttribute a = attributes.get(i);
                    String value = a.value;
                    if (TextReplacement != null && a.name.equals(TextReplacement.attribute)) {
                        if (TextReplacement.offset == 0 && value.length() == TextReplacement.match.text.length()) {
                            if (TextReplacement.replacement != null) {
                                writeAttribute(writer, encoding, stream, a.name, TextReplacement.replacement, sb);
                            }
                            replacementIndex++;
                            TextReplacement = (replacementIndex < replacements.size() ? replacements.get(replacementIndex) : null);
                        } else {
                            int pos = 0;
                            sb.setLength(0);
                            while (TextReplacement != null && a.name.equals(TextReplacement.attribute)) {
                                sb.append(value, pos, TextReplacement.offset);
                                if (TextReplacement.replacement != null) {
                                    sb.append(TextReplacement.replacement);
                                }
                                pos = TextReplacement.offset + TextReplacement.match.text.length();
                                replacementIndex++;
                                TextReplacement = (replacementIndex < replacements.size() ? replacements.get(replacementIndex) : null);
                            }
                            sb.append(value, pos, value.length());
                            writeAttribute(writer, encoding, stream, a.name, sb.toString(), sb);
                        }
                    } else {
                        writer.writeAttribute(a.name, value);
                    }
                }
                if (replaced) {
                    this.attributes = null;
                }
            }
            if (emptyElement) {
                return null;
            }
            if (this.children != null) {
                int[] index = new int[]{replacementIndex};
                XmlElement partial = writeChildren(0, writer, encoding, stream, cancellationToken, sb, index, contextStored, replaced, partialeElement);
                if (partial != null) {
                    return partial;
                }
                replacementIndex = index[0];
            }
            if (this.text != null && this.text.length() > 0) {
                writeText(writer, stream, sb, replacementIndex);
                if (replaced) {
                    this.text = null;
                }
            }
            if (replaced) {
                this.replacements = null;
            }
            writer.writeEndElement();
            cancellationToken.throwIfCancellationRequested();
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final XmlElement writeChildren(int start, XMLStreamWriter writer, Charset encoding, OutputStream stream, DocumentFactory.CancellationToken cancellationToken, StringBuilder sb, int[] replacementIndex, boolean truncate, boolean replaced, boolean partialElement) {
        TextReplacement TextReplacement;
        int index = replacementIndex[0];
        TextReplacement = (index != -1 && index != replacements.size() ? replacements.get(index) : null);
        for (int i = start; i < children.size(); i++) {
            Content c = children.get(i);
            if (c == null) {
                continue;
            }
            if (c instanceof XmlElement) {
                XmlElement ce = (XmlElement) c;
                XmlElement partial = ce.writeElement(writer, encoding, stream, cancellationToken, sb, truncate, replaced, partialElement);
                if (partial != null) {
                    for (int k = 0; k < i; k++) {
                        children.set(k, null);
                    }
                    return partial;
                }
                continue;
            }
            if (c instanceof XmlText) {
                XmlText ct = (XmlText) c;
                if (TextReplacement != null && TextReplacement.node == ct) {
                    String value = ((XmlText) c).text;
                    if (TextReplacement.offset == 0 && value.length() == TextReplacement.match.text.length()) {
                        if (TextReplacement.replacement != null) {
                            writeEscapedText(writer, stream, TextReplacement.replacement);
                        }
                        index++;
                        TextReplacement = (index < replacements.size() ? replacements.get(index) : null);
                        continue;
                    }
                    int pos = 0;
                    sb.setLength(0);
                    do {
                        sb.append(value, pos, TextReplacement.offset);
                        if (TextReplacement.replacement != null) {
                            sb.append(TextReplacement.replacement);
                        }
                        pos = TextReplacement.offset + TextReplacement.match.text.length();
                        index++;
                        TextReplacement = (index < replacements.size() ? replacements.get(index) : null);
                    } while (TextReplacement != null && TextReplacement.node == ct);
                    sb.append(value, pos, value.length());
                    writeEscapedText(writer, stream, sb.toString());
                    continue;
                }
                writeEscapedText(writer, stream, ((XmlText) c).text);
            } else {
                writeNode(writer, (XmlRawNode) c);
            }
        }
        if (replaced) {
            this.children = null;
        }
        replacementIndex[0] = index;
        return null;
    }

    public static void writeNode(XMLStreamWriter writer, XmlRawNode node) {
        try {
            if (node.type == XMLStreamReader.COMMENT) {
                writer.writeComment(node.data);
            } else if (node.type == XMLStreamReader.CDATA) {
                writer.writeCData(node.data);
            } else if (node.type == XMLStreamReader.CHARACTERS) {
                writer.writeCharacters(node.data);
            } else if (node.type == XMLStreamReader.ENTITY_REFERENCE) {
                writer.writeEntityRef(node.data);
            } else if (node.type == XMLStreamReader.DTD) {
                writer.writeDTD(node.data);
            } else if (node.type == XMLStreamReader.SPACE) {
                writer.writeCharacters(node.data);
            } else if (node.type == XMLStreamReader.PROCESSING_INSTRUCTION) {
                writer.writeProcessingInstruction(node.target, node.data);
            } else {
                throw new XMLStreamException(decrypt(1891, -27572) + node.type);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeText(XMLStreamWriter writer, OutputStream stream, StringBuilder sb, int replacementIndex) {
        if (replacementIndex < 0 || replacementIndex >= replacements.size()) {
            writeEscapedText(writer, stream, this.text);
        } else {
            TextReplacement replacement = replacements.get(replacementIndex);
            if (replacement.offset == 0 && this.text.length() == replacement.match.text.length()) {
                if (replacement.replacement != null) {
                    writeEscapedText(writer, stream, replacement.replacement);
                }
            } else {
                int pos = 0;
                sb.setLength(0);
                do {
                    TextReplacement r = replacements.get(replacementIndex);
                    sb.append(this.text, pos, r.offset);
                    if (r.replacement != null) {
                        sb.append(r.replacement);
                    }
                    pos = r.offset + r.match.text.length();
                    replacementIndex++;
                } while (replacementIndex < replacements.size());
                sb.append(this.text, pos, this.text.length());
                writeEscapedText(writer, stream, sb.toString());
            }
        }
    }

    private static void writeEscapedText(XMLStreamWriter writer, OutputStream stream, String s) {
        try {
            int index;
            index = indexOfInvalidChar(s, 0);
            if (index == -1) {
                writer.writeCharacters(s);
                return;
            }
            writer.writeCharacters(s.substring(0, index));
            int last = index;
            do {
                if (last != index) {
                    writer.writeCharacters(s.substring(last, index));
                }
                writer.flush();
                char ch = s.charAt(index);
                stream.write(hexPrefix);
                String hex = Integer.toHexString(ch);
                for (int j = 0; j < hex.length(); j++) {
                    stream.write(Character.toUpperCase(hex.charAt(j)));
                }
                stream.write(';');
                last = index + 1;
            } while ((index = indexOfInvalidChar(s, last)) != -1);
            writer.writeCharacters(s.substring(last));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static void writeAttribute(XMLStreamWriter writer, Charset encoding, OutputStream stream, String attribute, String value, StringBuilder sb) throws IOException, XMLStreamException {
        int index = indexOfInvalidChar(value, 0);
        if (index == -1) {
            writer.writeAttribute(attribute, value);
            return;
        }
        writer.flush();
        sb.setLength(0);
        sb.append(' ').append(attribute).append('=').append('"');
        appendEscaped(sb, value, 0, index);
        int last = index;
        do {
            if (last != index) {
                appendEscaped(sb, value, last, index);
            }
            writer.flush();
            char ch = value.charAt(index);
            sb.append(decrypt(1890, 23683));
            String hex = Integer.toHexString(ch);
            for (int j = 0; j < hex.length(); j++) {
                sb.append(Character.toUpperCase(hex.charAt(j)));
            }
            sb.append(';');
            last = index + 1;
        } while ((index = indexOfInvalidChar(value, last)) != -1);
        appendEscaped(sb, value, last, value.length());
        sb.append('"');
        stream.write(sb.toString().getBytes(encoding));
    }

    private static void appendEscaped(StringBuilder sb, String s, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append(decrypt(1901, 5898));
                    break;
                case '<':
                    sb.append(decrypt(1903, -9161));
                    break;
                case '>':
                    sb.append(decrypt(1888, 10355));
                    break;
                case '"':
                    sb.append(decrypt(1899, -2806));
                    break;
                case '\r':
                    sb.append(decrypt(1896, 27123));
                    break;
                case '\n':
                    sb.append(decrypt(1900, 22224));
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
    }

    private static int indexOfInvalidChar(String s, int offset) {
        for (int i = offset; i < s.length(); i++) {
            char high = s.charAt(i);
            int codePoint = high;
            if (Character.isHighSurrogate(high) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                codePoint = s.codePointAt(i++);
            }
            // allowed XML character ranges
            if (!(codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                    || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                    || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                    || (codePoint >= 0x10000 && codePoint <= 0x10FFFF))) {
                return i;
            }
        }
        return -1;
    }

    // decrypts an entry of the string table once and caches it
    private static String decrypt(int id, int key) {
        int k = (id ^ 0x76a) & 0xFFFF;
        if (decryptedStrings[k] == null) {
            char[] w = encryptedStrings[k].toCharArray();
            int[] seeds = {
                    160, 214, 255, 31, 131, 11, 175, 165, 37, 133, 104, 164, 76, 246, 203, 124,
                    59, 102, 97, 213, 96, 192, 189, 14, 138, 152, 55, 71, 167, 253, 158, 209,
                    136, 41, 20, 5, 139, 239, 251, 120, 155, 244, 87, 67, 212, 32, 137, 1,
                    215, 171, 88, 231, 159, 241, 70, 33, 223, 34, 39, 115, 242, 151, 84, 238,
                    46, 129, 36, 50, 75, 48, 101, 126, 112, 200, 219, 113, 161, 142, 23, 63,
                    183, 199, 13, 73, 110, 109, 248, 82, 229, 42, 28, 12, 193, 240, 26, 35,
                    157, 38, 21, 7, 221, 153, 207, 191, 80, 119, 47, 43, 53, 74, 182, 29,
                    57, 121, 177, 174, 25, 40, 51, 217, 85, 52, 107, 114, 90, 220, 69, 222,
                    235, 225, 162, 118, 3, 10, 211, 128, 190, 83, 228, 173, 226, 184, 236, 145,
                    134, 208, 201, 249, 170, 103, 0, 66, 149, 178, 72, 125, 54, 95, 176, 218,
                    132, 154, 197, 166, 91, 45, 81, 24, 230, 19, 254, 144, 143, 204, 250, 233,
                    216, 234, 78, 56, 15, 150, 127, 123, 92, 89, 168, 60, 169, 68, 227, 194,
                    147, 180, 156, 49, 185, 8, 79, 44, 17, 122, 22, 172, 198, 61, 4, 187,
                    247, 188, 9, 62, 65, 186, 148, 146, 105, 135, 16, 195, 6, 237, 111, 64,
                    243, 245, 93, 77, 86, 206, 18, 210, 30, 116, 196, 179, 205, 252, 27, 181,
                    224, 130, 141, 58, 202, 108, 94, 163, 98, 99, 232, 100, 106, 2, 117, 140
            };
            int seed = seeds[w[0] & 0xFF];
            int l = (key & 255) - seed;
            if (l < 0) l += 256;
            int r = ((key & 0xFFFF) >>> 8) - seed;
            if (r < 0) r += 256;
            for (int i = 0; i < w.length; i++) {
                if (i % 2 == 0) {
                    w[i] ^= l;
                    l = ((l >>> 3) | (l << 5)) ^ w[i];
                    l &= 0xFF;
                } else {
                    w[i] ^= r;
                    r = ((r >>> 3) | (r << 5)) ^ w[i];
                    r &= 0xFF;
                }
            }
            decryptedStrings[k] = new String(w).intern();
        }
        return decryptedStrings[k];
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
