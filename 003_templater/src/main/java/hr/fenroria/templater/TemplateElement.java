package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

final class TemplateElement extends TemplateItem {
  public final String tagName;
  TemplateElement parent;
  int depth;
  public ArrayList<Attribute2> attributes;
  public ArrayList<TemplateItem> children;
  String text;
  public String[] names;
  public ArrayList<Substitution> replacements;
  boolean repeatable;
  Boolean enabled;
  private boolean written;

  public TemplateElement(String tagName) { this.tagName = tagName; }

  public final boolean hasAttributes() {
    return attributes != null && attributes.size() > 0;
  }

  public final ArrayList<Attribute2> getAttributes() {
    return attributes == null ? new ArrayList<Attribute2>(0) : attributes;
  }

  public final String getAttribute(String name) {
    if (attributes == null) return "";
    for (var attr : attributes) {
      if (name.equals(attr.name)) return attr.value;
    }
    return "";
  }

  public final String getText() {
    return (children == null || children.size() != 1 || !(children.get(0) instanceof TextNode)) ? (text != null ? text : "") : ((TextNode) children.get(0)).text;
  }

  public final ArrayList<TemplateElement> getChildElements(String tagName) {
    if (children == null) return new ArrayList<>(0);
    var list = new ArrayList<TemplateElement>(4);
    for (int i = 0; i < children.size(); i++) {
      var item = children.get(i);
      if (item instanceof TemplateElement) {
        var child = (TemplateElement) item;
        if (tagName.equals(child.tagName)) list.add(child);
      }
    }
    return list;
  }

  public final TemplateElement nextElementSibling() {
    if (parent == null) return null;
    for (int i = index + 1; i < parent.children.size(); i++) {
      var candidate = parent.children.get(i);
      if (candidate instanceof TemplateElement) return (TemplateElement) candidate;
    }
    return null;
  }

  final TemplateElement copy(String[] names, int index) {
    var copy = new TemplateElement(tagName);
    copy.parent = parent;
    copy.depth = depth;
    copy.attributes = attributes;
    copy.text = text;
    copy.names = names;
    copy.repeatable = repeatable;
    copy.enabled = enabled;
    copy.index = index;
    if (replacements != null) {
      var replacementsCopy = new ArrayList<Substitution>(replacements.size());
      for (var substitution : replacements) {
        replacementsCopy.add(new Substitution(copy, substitution.source, substitution.tag, substitution.offset, substitution.attributeName, substitution.textNode, substitution.value, substitution.resolved));
      }
      copy.replacements = replacementsCopy;
    }
    if (children != null) {
      var childrenCopy = new ArrayList<TemplateItem>(children.size());
      for (int i = 0; i < children.size(); i++) {
        var item = children.get(i);
        if (item instanceof TemplateElement) {
          var child = (TemplateElement) item;
          if (Boolean.TRUE.equals(child.enabled)) {
            child = child.copy(names, child.index);
            child.parent = copy;
          }
          childrenCopy.add(child);
        } else {
          childrenCopy.add(item);
        }
      }
      copy.children = childrenCopy;
    }
    return copy;
  }

  public final void forEachElement(Consumer<TemplateElement> consumer) {
    consumer.accept(this);
    if (children == null) return;
    for (int i = 0; i < children.size(); i++) {
      var item = children.get(i);
      if (item instanceof TemplateElement) ((TemplateElement) item).forEachElement(consumer);
    }
  }

  public final void shiftIndices(int start, int delta) {
    for (int i = start; i < children.size(); i++) {
      var item = children.get(i);
      if (item != null) item.index = i + delta;
    }
  }

  public final int countReplacements() {
    if (Boolean.FALSE.equals(enabled)) return 0;
    var count = 0;
    if (replacements != null) count += replacements.size();
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        var item = children.get(i);
        if (item instanceof TemplateElement) count += ((TemplateElement) item).countReplacements();
      }
    }
    return count;
  }

  static TemplateElement read(XMLStreamReader reader) {
    return readElement(reader, new StringBuilder(), 0);
  }

  public static TemplateElement fromElement(Element element) {
    var item = new TemplateElement(element.getNodeName());
    if (element.hasAttributes()) {
      var attributes = element.getAttributes();
      item.attributes = new ArrayList<>(attributes.getLength());
      for (var i = 0; i < attributes.getLength(); i++) {
        var attribute = attributes.item(i);
        item.attributes.add(new Attribute2(attribute.getNodeName(), attribute.getNodeValue()));
      }
    }
    item.readDomChildren(element);
    return item;
  }

  private void readDomChildren(Element element) {
    if (!element.hasChildNodes()) {
      text = element.getTextContent();
      return;
    }
    var node = element.getFirstChild();
    var sb = new StringBuilder();
    while (node instanceof Text) {
      sb.append(node.getNodeValue());
      node = node.getNextSibling();
    }
    while (node != null) {
      if (node instanceof Element) {
        if (children == null) {
          children = new ArrayList<>(4);
          text = "";
        }
        if (sb.length() > 0) {
          children.add(new TextNode(sb.toString()));
          sb.setLength(0);
        }
        var child = fromElement((Element) node);
        child.index = children.size();
        child.parent = this;
        children.add(child);
      } else if (node instanceof Text) {
        sb.append(node.getNodeValue());
      }
      node = node.getNextSibling();
    }
    if (sb.length() > 0) {
      if (children == null) text = sb.toString();
      else children.add(new TextNode(sb.toString()));
    }
  }

  @SuppressWarnings("squid:S3776")
  private static TemplateElement readElement(XMLStreamReader reader, StringBuilder sb, int depth) {
    try {
      var item = new TemplateElement(qualifiedName(reader.getName(), sb));
      item.depth = depth;
      final int attributeCount = reader.getAttributeCount();
      final int namespaceCount = reader.getNamespaceCount();
      if (attributeCount > 0 || namespaceCount > 0) {
        item.attributes = new ArrayList<>(attributeCount + namespaceCount);
        for (int i = 0; i < attributeCount; i++) {
          var attrName = qualifiedName(reader.getAttributeName(i), sb);
          var attrValue = reader.getAttributeValue(i);
          item.attributes.add(new Attribute2(attrName, attrValue));
        }
        for (int i = 0; i < namespaceCount; i++) {
          final var prefix = reader.getNamespacePrefix(i);
          var name = prefix != null && prefix.length() > 0 ? decodeString(-5359, -23478).concat(String.valueOf(prefix)) : decodeString(-5346, 19020);
          if (!containsAttribute(item.attributes, name)) {
            var value = reader.getNamespaceURI(i);
            item.attributes.add(i, new Attribute2(name, value != null ? value : ""));
          }
        }
      }
      item.readContent(reader.next(), reader, sb);
      return item;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static boolean containsAttribute(ArrayList<Attribute2> attributes, String name) {
    for (int i = 0; i < attributes.size(); i++) {
      if (attributes.get(i).name.equals(name)) return true;
    }
    return false;
  }

  private static String qualifiedName(QName name, StringBuilder builder) {
    if (name.getPrefix().isEmpty()) return name.getLocalPart();
    builder.setLength(0);
    builder.append(name.getPrefix()).append(':').append(name.getLocalPart());
    var result = builder.toString();
    builder.setLength(0);
    return result;
  }

  @SuppressWarnings("squid:S1643")
  private void readContent(int event, XMLStreamReader reader, StringBuilder sb) throws XMLStreamException {
    if (event == XMLStreamConstants.END_ELEMENT) return;
    if (event == XMLStreamConstants.CHARACTERS) {
      sb.setLength(0);
      text = reader.getText();
      sb.append(text);
      event = reader.next();
      while (event == XMLStreamConstants.CHARACTERS) {
        sb.append(reader.getText());
        event = reader.next();
      }
      if (sb.length() > text.length()) text = sb.toString();
      if (event == XMLStreamConstants.END_ELEMENT) return;
      children = new ArrayList<>(4);
      children.add(new TextNode(text));
    } else {
      children = new ArrayList<>(4);
    }
    text = "";
    sb.setLength(0);
    while (event != XMLStreamConstants.END_ELEMENT) {
      if (event == XMLStreamConstants.CHARACTERS) {
        text = reader.getText();
        sb.append(text);
      } else {
        if (event == XMLStreamConstants.START_ELEMENT) {
          if (sb.length() > 0) {
            if (sb.length() > text.length()) text = sb.toString();
            children.add(new TextNode(text));
            text = "";
            sb.setLength(0);
          }
          var item = readElement(reader, sb, depth + 1);
          item.index = children.size();
          item.parent = this;
          children.add(item);
          sb.setLength(0);
        } else {
          if (sb.length() > 0) {
            if (sb.length() > text.length()) text = sb.toString();
            children.add(new TextNode(text));
            text = "";
            sb.setLength(0);
          }
          if (event == XMLStreamConstants.PROCESSING_INSTRUCTION) children.add(new SpecialNode(reader.getPIData(), reader.getPITarget()));
          else children.add(new SpecialNode(event, reader.getText()));
        }
      }
      event = reader.next();
    }
    if (sb.length() > 0) {
      if (sb.length() > text.length()) text = sb.toString();
      children.add(new TextNode(text));
      sb.setLength(0);
    }
    text = null;
  }

  public final TemplateElement write(XMLStreamWriter writer, Charset charset, OutputStream raw, DocumentFactory.CancellationToken cancellationToken, StringBuilder sb, boolean nested, boolean compact, boolean onlyOnce) {
    try {
      int i = -1;
      Substitution replacement = null;
      if (replacements != null && replacements.size() > 0) {
        i = 0;
        replacement = replacements.get(i);
        if (nested) {
          var nestedReplacement = false;
          if (this.replacements != null) for (var j = 0; j < this.replacements.size(); j++) {
            if (!this.replacements.get(j).resolved) {
              nestedReplacement = true;
              break;
            }
          }
          if (nestedReplacement) {
            // unresolved replacements: hand this element back to the caller
            return this;
          }
        }
      }
      final var empty = (this.children == null || this.children.isEmpty()) && (text == null || text.isEmpty());
      if (!written || onlyOnce) {
        if (empty) writer.writeEmptyElement(tagName);
        else writer.writeStartElement(tagName);
      }
      if (!onlyOnce) written = true;
      if (this.attributes != null) {
        for (int ia = 0; ia < this.attributes.size(); ia++) {
          Attribute2 attr = this.attributes.get(ia);
          var av = attr.value;
          if (replacement != null && attr.name.equals(replacement.attributeName)) {
            if (replacement.offset == 0 && av.length() == replacement.tag.text.length()) {
              // full attribute replacement
              if (replacement.value != null) writeAttributeValue(writer, charset, raw, attr.name, replacement.value, sb);
              i++;
              replacement = i < replacements.size() ? replacements.get(i) : null;
            } else {
              var offset = 0;
              sb.setLength(0);
              while (replacement != null && attr.name.equals(replacement.attributeName)) {
                sb.append(av, offset, replacement.offset);
                if (replacement.value != null) sb.append(replacement.value);
                offset = replacement.offset + replacement.tag.text.length();
                i++;
                replacement = i < replacements.size() ? replacements.get(i) : null;
              }
              sb.append(av, offset, av.length());
              writeAttributeValue(writer, charset, raw, attr.name, sb.toString(), sb);
            }
          } else // other attributes, write as usual
          {
            writer.writeAttribute(attr.name, av);
          }
        }
        if (compact) this.attributes = null;
      }
      if (empty) return null;
      if (this.children != null) {
        var index = new int[1];
        index[0] = i;
        // look for Nested replaces and issue
        final var t = this.writeContent(0, writer, charset, raw, cancellationToken, sb, index, nested, compact, onlyOnce);
        if (t != null) return t;
        i = index[0];
      }
      // append text 
      if (text != null && text.length() > 0) {
        writeText(writer, raw, sb, i);
        if (compact) text = null;
      }
      if (compact) replacements = null;
      writer.writeEndElement();
      cancellationToken.throwIfCancellationRequested();
      return null;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public final TemplateElement writeContent(int i, XMLStreamWriter writer, Charset charset, OutputStream raw, DocumentFactory.CancellationToken cancellationToken, StringBuilder sb, int[] index, boolean nested, boolean compact, boolean onlyOnce) {
    Substitution replacement = index[0] != -1 && index[0] != replacements.size() ? replacements.get(index[0]) : null;
    for (; i < this.children.size(); i++) {
      TemplateItem item = this.children.get(i);
      if (item == null) continue;
      if (item instanceof TemplateElement) {
        TemplateElement child = (TemplateElement) item;
        TemplateElement t;
        if ((t = child.write(writer, charset, raw, cancellationToken, sb, nested, compact, onlyOnce)) != null) {
          // a child element was handed back unwritten
          for (var j = 0; j < i; j++) children.set(j, null); // delete previous
          return t;
        }
      } else if (item instanceof TextNode) {
        final TextNode textNode = (TextNode) item;
        if (replacement != null && replacement.textNode == item) {
          var textValue = textNode.text;
          if (replacement.offset == 0 && textValue.length() == replacement.tag.text.length()) {
            // full text replacement
            if (replacement.value != null) writeEscapedText(writer, raw, replacement.value);
            index[0] = ++index[0];
            replacement = index[0] < replacements.size() ? replacements.get(index[0]) : null;
          } else {
            var offset = 0;
            sb.setLength(0);
            while (replacement != null && replacement.textNode == item) {
              sb.append(textValue, offset, replacement.offset);
              if (replacement.value != null) sb.append(replacement.value);
              offset = replacement.offset + replacement.tag.text.length();
              index[0] = ++index[0];
              replacement = index[0] < replacements.size() ? replacements.get(index[0]) : null;
            }
            sb.append(textValue, offset, textValue.length());
            writeEscapedText(writer, raw, sb.toString());
          }
        } else writeEscapedText(writer, raw, textNode.text);
      } else writeNode(writer, (SpecialNode) item);
    }
    if (compact) children = null;
    return null;
  }

  public static void writeNode(XMLStreamWriter writer, SpecialNode node) {
    try {
      final int type = node.type;
      if (type == XMLStreamConstants.COMMENT) writer.writeComment(node.text);
      else if (type == XMLStreamConstants.CDATA) writer.writeCData(node.text);
      else if (type == XMLStreamConstants.CHARACTERS) writer.writeCharacters(node.text);
      else if (type == XMLStreamConstants.ENTITY_REFERENCE) writer.writeEntityRef(node.text);
      else if (type == XMLStreamConstants.DTD) writer.writeDTD(node.text);
      else if (type == XMLStreamConstants.SPACE) writer.writeCharacters(node.text);
      else if (type == XMLStreamConstants.PROCESSING_INSTRUCTION) writer.writeProcessingInstruction(node.target, node.text);
      else throw new XMLStreamException(new StringBuilder(decodeString(-5351, 28017)).append((node).type).toString());
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public final void writeText(XMLStreamWriter writer, OutputStream raw, StringBuilder sb, int index) {
    if (index >= 0 && index < replacements.size()) {
      var replacement = replacements.get(index);
      if (replacement.offset == 0 && this.text.length() == replacement.tag.text.length()) {
        // full text replacement
        if (replacement.value != null) writeEscapedText(writer, raw, replacement.value);
      } else {
        var offset = 0;
        sb.setLength(0);
        do {
          replacement = replacements.get(index);
          sb.append(this.text, offset, replacement.offset);
          if (replacement.value != null) sb.append(replacement.value);
          offset = replacement.offset + replacement.tag.text.length();
          index = ++index;
        } while (index < replacements.size());
        sb.append(this.text, offset, this.text.length());
        writeEscapedText(writer, raw, sb.toString());
      }
    } else {
      writeEscapedText(writer, raw, this.text);
    }
  }

  private static void writeEscapedText(XMLStreamWriter writer, OutputStream raw, String str) {
    try {
      int lastPosition, invalidIndex = findInvalidChar(str, 0);
      if (invalidIndex == -1) {
        // fast path, no invalid chars
        writer.writeCharacters(str);
        return;
      }
      writer.writeCharacters(str.substring(0, invalidIndex));
      lastPosition = invalidIndex;
      do {
        if (lastPosition != invalidIndex) // for doubly invalid chars next to each other
        {
          writer.writeCharacters(str.substring(lastPosition, invalidIndex));
        }
        // each invalid char has to be replaced with entity reference
        writer.flush();
        char ih = str.charAt(invalidIndex);
        raw.write(entityStart);
        var invHex = Integer.toHexString(ih);
        for (int j = 0; j < invHex.length(); j++) raw.write(Character.toUpperCase(invHex.charAt(j)));
        raw.write(';');
        lastPosition = invalidIndex + 1;
        invalidIndex = findInvalidChar(str, lastPosition);
      } while (invalidIndex != -1);
      writer.writeCharacters(str.substring(lastPosition));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static void writeAttributeValue(XMLStreamWriter writer, Charset charset, OutputStream raw, String name, String str, StringBuilder sb) throws IOException, XMLStreamException {
    int lastPosition, invalidIndex = findInvalidChar(str, 0);
    if (invalidIndex == -1) {
      // fast path, no invalid chars
      writer.writeAttribute(name, str);
      return;
    }
    writer.flush();
    sb.setLength(0);
    sb.append(' ').append(name).append('=').append('"');
    appendEscaped(sb, str, 0, invalidIndex);
    lastPosition = invalidIndex;
    do {
      if (lastPosition != invalidIndex) appendEscaped(sb, str, lastPosition, invalidIndex);
      // each invalid char has to be replaced with entity reference
      writer.flush();
      char ih = str.charAt(invalidIndex);
      sb.append(decodeString(-5347, -18976));
      var invHex = Integer.toHexString(ih);
      for (int j = 0; j < invHex.length(); j++) sb.append(Character.toUpperCase(invHex.charAt(j)));
      sb.append(';');
      lastPosition = invalidIndex + 1;
      invalidIndex = findInvalidChar(str, lastPosition);
    } while (invalidIndex != -1);
    appendEscaped(sb, str, lastPosition, str.length());
    sb.append('"');
    // write the whole attribute directly to the stream
    raw.write(sb.toString().getBytes(charset));
  }

  private static void appendEscaped(StringBuilder sb, String input, int start, int end) {
    for (int i = start; i < end; i++) {
      char ch = input.charAt(i);
      switch (ch) {
        case '<':
          sb.append(decodeString(-5352, -691));
          break;
        case '>':
          sb.append(decodeString(-5350, 23646));
          break;
        case '&':
          sb.append(decodeString(-5357, -29858));
          break;
        case '"':
          sb.append(decodeString(-5345, 15281));
          break;
        case '\n':
          sb.append(decodeString(-5349, -25385));
          break;
        case '\r':
          sb.append(decodeString(-5360, 23718));
          break;
        default:
          sb.append(ch);
          break;
      }
    }
  }

  private static int findInvalidChar(String str, int offset) {
    for (int i = offset; i < str.length(); i++) {
      char ch = str.charAt(i);
      int v = Character.isHighSurrogate(ch) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1)) ? str.codePointAt(i++) : ch;
      if (v == 9 || v == 10 || v == 13 || v >= 32 && v <= 55295 || v >= 57344 && v <= 65533 || v >= 65536 && v <= 1114111) continue;
      return i;
    }
    return -1;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final String[] decodedStrings;
  private static final String[] decodeCache;

  private static final byte[] entityStart;

  static {
    String[] strings = new String[11];
    int count = 0;
    String packed = "";
    char length = '\u0017';
    int position = -1;
    boolean lastSegment = false;
    // two packed segments, each a run of length-prefixed entries
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + length).toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {
          case 0:
            mask = 116;
            break;
          case 1:
            mask = 34;
            break;
          case 2:
            mask = 55;
            break;
          case 3:
            mask = 7;
            break;
          case 4:
            mask = 127;
            break;
          case 5:
            mask = 2;
            break;
          default:
            mask = 95;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      strings[count++] = new String(chars).intern();
      if ((position += length) < packed.length()) {
        length = packed.charAt(position);
        continue;
      }
      if (lastSegment) break;
      packed = "";
      length = '\u0005';
      position = -1;
      lastSegment = true;
    }
    decodedStrings = strings;
    decodeCache = new String[11];
    entityStart = decodeString(-5348, 32678).getBytes(StandardCharsets.UTF_8);
  }

  private static String decodeString(int index, int key) {
    index = (index ^ 0xFFFFEB19) & 0x0000FFFF;
    if (decodeCache[index] == null) {
      char[] array = decodedStrings[index].toCharArray();
      int init, delta, tmp;
      switch (array[0] & 0x000000FF) {
        case 0: tmp = 204; break;
        case 1: tmp = 48; break;
        case 2: tmp = 200; break;
        case 3: tmp = 106; break;
        case 4: tmp = 205; break;
        case 5: tmp = 183; break;
        case 6: tmp = 218; break;
        case 7: tmp = 0; break;
        case 8: tmp = 173; break;
        case 9: tmp = 254; break;
        case 10: tmp = 18; break;
        case 11: tmp = 253; break;
        case 12: tmp = 52; break;
        case 13: tmp = 198; break;
        case 14: tmp = 227; break;
        case 15: tmp = 212; break;
        case 16: tmp = 95; break;
        case 17: tmp = 105; break;
        case 18: tmp = 165; break;
        case 19: tmp = 113; break;
        case 20: tmp = 74; break;
        case 21: tmp = 67; break;
        case 22: tmp = 136; break;
        case 23: tmp = 42; break;
        case 24: tmp = 139; break;
        case 25: tmp = 63; break;
        case 26: tmp = 191; break;
        case 27: tmp = 196; break;
        case 28: tmp = 94; break;
        case 29: tmp = 192; break;
        case 30: tmp = 8; break;
        case 31: tmp = 83; break;
        case 32: tmp = 116; break;
        case 33: tmp = 112; break;
        case 34: tmp = 98; break;
        case 35: tmp = 50; break;
        case 36: tmp = 224; break;
        case 37: tmp = 56; break;
        case 38: tmp = 32; break;
        case 39: tmp = 15; break;
        case 40: tmp = 69; break;
        case 41: tmp = 75; break;
        case 42: tmp = 138; break;
        case 43: tmp = 169; break;
        case 44: tmp = 43; break;
        case 45: tmp = 247; break;
        case 46: tmp = 45; break;
        case 47: tmp = 175; break;
        case 48: tmp = 185; break;
        case 49: tmp = 130; break;
        case 50: tmp = 158; break;
        case 51: tmp = 209; break;
        case 52: tmp = 14; break;
        case 53: tmp = 208; break;
        case 54: tmp = 88; break;
        case 55: tmp = 13; break;
        case 56: tmp = 189; break;
        case 57: tmp = 236; break;
        case 58: tmp = 17; break;
        case 59: tmp = 215; break;
        case 60: tmp = 135; break;
        case 61: tmp = 5; break;
        case 62: tmp = 153; break;
        case 63: tmp = 70; break;
        case 64: tmp = 39; break;
        case 65: tmp = 49; break;
        case 66: tmp = 110; break;
        case 67: tmp = 149; break;
        case 68: tmp = 232; break;
        case 69: tmp = 184; break;
        case 70: tmp = 241; break;
        case 71: tmp = 160; break;
        case 72: tmp = 35; break;
        case 73: tmp = 16; break;
        case 74: tmp = 229; break;
        case 75: tmp = 213; break;
        case 76: tmp = 77; break;
        case 77: tmp = 47; break;
        case 78: tmp = 170; break;
        case 79: tmp = 1; break;
        case 80: tmp = 131; break;
        case 81: tmp = 2; break;
        case 82: tmp = 128; break;
        case 83: tmp = 114; break;
        case 84: tmp = 222; break;
        case 85: tmp = 80; break;
        case 86: tmp = 203; break;
        case 87: tmp = 197; break;
        case 88: tmp = 219; break;
        case 89: tmp = 147; break;
        case 90: tmp = 121; break;
        case 91: tmp = 90; break;
        case 92: tmp = 242; break;
        case 93: tmp = 9; break;
        case 94: tmp = 127; break;
        case 95: tmp = 118; break;
        case 96: tmp = 181; break;
        case 97: tmp = 172; break;
        case 98: tmp = 24; break;
        case 99: tmp = 60; break;
        case 100: tmp = 100; break;
        case 101: tmp = 211; break;
        case 102: tmp = 55; break;
        case 103: tmp = 148; break;
        case 104: tmp = 108; break;
        case 105: tmp = 84; break;
        case 106: tmp = 161; break;
        case 107: tmp = 62; break;
        case 108: tmp = 190; break;
        case 109: tmp = 57; break;
        case 110: tmp = 37; break;
        case 111: tmp = 132; break;
        case 112: tmp = 168; break;
        case 113: tmp = 41; break;
        case 114: tmp = 65; break;
        case 115: tmp = 40; break;
        case 116: tmp = 179; break;
        case 117: tmp = 240; break;
        case 118: tmp = 163; break;
        case 119: tmp = 33; break;
        case 120: tmp = 214; break;
        case 121: tmp = 154; break;
        case 122: tmp = 220; break;
        case 123: tmp = 82; break;
        case 124: tmp = 193; break;
        case 125: tmp = 71; break;
        case 126: tmp = 78; break;
        case 127: tmp = 117; break;
        case 128: tmp = 68; break;
        case 129: tmp = 79; break;
        case 130: tmp = 61; break;
        case 131: tmp = 124; break;
        case 132: tmp = 235; break;
        case 133: tmp = 255; break;
        case 134: tmp = 23; break;
        case 135: tmp = 248; break;
        case 136: tmp = 81; break;
        case 137: tmp = 34; break;
        case 138: tmp = 7; break;
        case 139: tmp = 11; break;
        case 140: tmp = 206; break;
        case 141: tmp = 178; break;
        case 142: tmp = 19; break;
        case 143: tmp = 123; break;
        case 144: tmp = 137; break;
        case 145: tmp = 142; break;
        case 146: tmp = 195; break;
        case 147: tmp = 252; break;
        case 148: tmp = 120; break;
        case 149: tmp = 10; break;
        case 150: tmp = 115; break;
        case 151: tmp = 156; break;
        case 152: tmp = 119; break;
        case 153: tmp = 201; break;
        case 154: tmp = 89; break;
        case 155: tmp = 231; break;
        case 156: tmp = 167; break;
        case 157: tmp = 103; break;
        case 158: tmp = 12; break;
        case 159: tmp = 20; break;
        case 160: tmp = 188; break;
        case 161: tmp = 145; break;
        case 162: tmp = 53; break;
        case 163: tmp = 180; break;
        case 164: tmp = 187; break;
        case 165: tmp = 109; break;
        case 166: tmp = 36; break;
        case 167: tmp = 207; break;
        case 168: tmp = 99; break;
        case 169: tmp = 144; break;
        case 170: tmp = 6; break;
        case 171: tmp = 93; break;
        case 172: tmp = 223; break;
        case 173: tmp = 246; break;
        case 174: tmp = 249; break;
        case 175: tmp = 44; break;
        case 176: tmp = 102; break;
        case 177: tmp = 3; break;
        case 178: tmp = 27; break;
        case 179: tmp = 199; break;
        case 180: tmp = 155; break;
        case 181: tmp = 129; break;
        case 182: tmp = 46; break;
        case 183: tmp = 159; break;
        case 184: tmp = 217; break;
        case 185: tmp = 140; break;
        case 186: tmp = 143; break;
        case 187: tmp = 28; break;
        case 188: tmp = 38; break;
        case 189: tmp = 86; break;
        case 190: tmp = 26; break;
        case 191: tmp = 31; break;
        case 192: tmp = 243; break;
        case 193: tmp = 104; break;
        case 194: tmp = 166; break;
        case 195: tmp = 251; break;
        case 196: tmp = 91; break;
        case 197: tmp = 182; break;
        case 198: tmp = 250; break;
        case 199: tmp = 141; break;
        case 200: tmp = 174; break;
        case 201: tmp = 177; break;
        case 202: tmp = 107; break;
        case 203: tmp = 66; break;
        case 204: tmp = 59; break;
        case 205: tmp = 244; break;
        case 206: tmp = 202; break;
        case 207: tmp = 216; break;
        case 208: tmp = 22; break;
        case 209: tmp = 239; break;
        case 210: tmp = 230; break;
        case 211: tmp = 64; break;
        case 212: tmp = 176; break;
        case 213: tmp = 234; break;
        case 214: tmp = 228; break;
        case 215: tmp = 186; break;
        case 216: tmp = 133; break;
        case 217: tmp = 85; break;
        case 218: tmp = 122; break;
        case 219: tmp = 96; break;
        case 220: tmp = 245; break;
        case 221: tmp = 164; break;
        case 222: tmp = 194; break;
        case 223: tmp = 97; break;
        case 224: tmp = 51; break;
        case 225: tmp = 162; break;
        case 226: tmp = 29; break;
        case 227: tmp = 73; break;
        case 228: tmp = 237; break;
        case 229: tmp = 126; break;
        case 230: tmp = 221; break;
        case 231: tmp = 125; break;
        case 232: tmp = 54; break;
        case 233: tmp = 152; break;
        case 234: tmp = 146; break;
        case 235: tmp = 157; break;
        case 236: tmp = 87; break;
        case 237: tmp = 92; break;
        case 238: tmp = 72; break;
        case 239: tmp = 111; break;
        case 240: tmp = 134; break;
        case 241: tmp = 151; break;
        case 242: tmp = 225; break;
        case 243: tmp = 21; break;
        case 244: tmp = 58; break;
        case 245: tmp = 101; break;
        case 246: tmp = 226; break;
        case 247: tmp = 171; break;
        case 248: tmp = 233; break;
        case 249: tmp = 150; break;
        case 250: tmp = 25; break;
        case 251: tmp = 76; break;
        case 252: tmp = 4; break;
        case 253: tmp = 238; break;
        case 254: tmp = 210; break;
        default: tmp = 30; break;
      }
      init = tmp;
      delta = ((key & 0x0000FFFF) >>> 8) - init;
      if (delta < 0) delta += 0x00000100;
      init = (key & 0x000000FF) - init;
      if (init < 0) init += 0x00000100;
      for (int i = 0; i < array.length; i++) {
        if (i % 2 == 0) {
          array[i] = (char) (array[i] ^ init);
          init = ((init >>> 3) | (init << 5)) & 0x000000FF;
          init = (init ^ array[i]) & 0x000000FF;
        } else {
          array[i] = (char) (array[i] ^ delta);
          delta = ((delta >>> 3) | (delta << 5)) & 0x000000FF;
          delta = (delta ^ array[i]) & 0x000000FF;
        }
      }
      decodeCache[index] = new String(array).intern();
    }
    return decodeCache[index];
  }
}
