/*
 * Parses XML into a tree of element, text and raw nodes and writes that tree back through a StAX
 * XMLStreamWriter, replacing placeholder tokens with values on the way out. Trees are built either
 * from an XMLStreamReader (parseStream recursing through parseStreamElement and readContent) or
 * from a DOM Element (fromDom and fillFromDom). Output runs write on an element, which calls
 * writeChildren, which calls write on each child element; one substitution cursor walks the
 * element's substitutions across its attributes, its TextNode children and finally its own text,
 * so that list has to be in document order. A write call that meets an element with unassigned
 * substitutions stops and hands that element back up the call chain, and the emitted flag keeps a
 * later non-final pass from writing a bound start tag twice. Characters outside the XML Char
 * production go to the raw OutputStream as hexadecimal references after the writer is flushed,
 * which only lines up when writer and stream feed the same output.
 */
package hr.fenroria.templater;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Mutable element node whose state changes by phase: a parser fills attributes, children and text,
 * placeholders and hasBindings are attached afterwards, and write passes with firstPassFinal
 * release parts of it again.
 */
final class TemplateElement extends TemplateNode {

    /**
     * Null when the element has no attributes; copy shares this same list with the copy, so
     * changing it in place affects both trees. For elements parsed from a stream, namespace
     * declarations sit ahead of the ordinary attributes.
     */
    public ArrayList<Attribute> attributes;
    /**
     * Null while the element holds only character data (kept in text) or nothing at all; once it
     * exists, each entry's index is expected to equal its position, which getNextSibling relies
     * on. writeChildren may set leading entries to null, and the whole list to null for bound
     * elements on a firstPassFinal pass.
     */
    public ArrayList<TemplateNode> children;
    /**
     * Placeholders consumed in list order while writing: first those whose name equals an
     * attribute name, in attribute order, then those whose context is one of the TextNode
     * children, then any left for the element's own text. Within one value their offsets must
     * ascend, since the splicing loops copy from the previous token end up to each offset.
     */
    public ArrayList<Placeholder2> substitutions;
    public final String tagName;
    /**
     * Only copied here; copy stores the given array on the new element and passes it on to copied
     * bound descendants.
     */
    public String[] paths;
    boolean fixed;
    /**
     * Set by both parsers and by copy; getNextSibling searches this parent's children from index +
     * 1.
     */
    TemplateElement parent;
    /**
     * Character data of an element with no element children. readContent leaves it null once a
     * children list is built, fillFromDom leaves it empty in that case, and writeText splices the
     * remaining substitutions into it.
     */
    String text;
    /**
     * Nesting level from parseStreamElement, with each child one deeper than its parent; fromDom
     * leaves it at zero.
     */
    int depth;

    /**
     * Three states: null means not yet known, so countBindings walks the subtree; false makes
     * countBindings return 0 at once; true marks an element that copy duplicates instead of
     * sharing and that firstPassFinal passes strip after writing.
     */
    private Boolean hasBindings;
    /**
     * Set after a non-final pass writes the start tag of a bound element, so a later non-final
     * pass skips writing that start tag again; a treeFinal pass writes it regardless.
     */
    private boolean emitted;

    /**
     * Bytes written to the raw stream ahead of the uppercase hexadecimal digits of a character
     * that writeEscapedText cannot pass to the writer.
     */
    private static final byte[] hexRefPrefix;
    private static final String[] encryptedStrings;
    /**
     * Cache filled lazily by decrypt, one slot per entry of encryptedStrings.
     */
    private static final String[] decryptedStrings;

    // Unpacks the masked string constants: each chunk is preceded by its length.
    static {
        // Eleven slots, matching the size of the decrypted cache created below.
        String[] strings = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 5;
        int pos = -1;
        boolean secondPart = false;
        while(true) {
            pos++;
            // Each chunk is copied out and every character XORed with a mask picked by its
            // position modulo seven, so positions 0, 7, 14 and so on share one mask.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch(k % 7) {
                    case 0: mask = 85; break;
                    case 1: mask = 82; break;
                    case 2: mask = 6; break;
                    case 3: mask = 60; break;
                    case 4: mask = 112; break;
                    case 5: mask = 41; break;
                    default: mask = 94; break;
                }
                chars[k] = (char) (chars[k] ^ mask);
                k++;
            } while(k < chars.length);
            // Chunks land in consecutive slots in the order read; decrypt later addresses them by
            // these slot numbers.
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            // The character just after a chunk holds the next chunk's length, and pos is left on
            // it so the pos++ at the top of the loop steps past it. The first chunk of each packed
            // string has a fixed length instead, five for the first string and six for the second,
            // and the loop switches to the second string once and ends when it is used up too.
            if(pos < packedLength) {
                chunkLength = packed.charAt(pos);
            } else if(!secondPart) {
                // continue with the second packed string
                secondPart = true;
                packed = "";
                packedLength = packed.length();
                chunkLength = 6;
                pos = -1;
            } else {
                break;
            }
        }
        encryptedStrings = strings;
        decryptedStrings = new String[11];
        // Runs last because decrypt reads encryptedStrings and decryptedStrings, which are only
        // assigned on the two lines above.
        hexRefPrefix = decrypt(14701, 5562).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the tag name is set; all lists stay null and index, depth and flags keep their defaults
     * until a parser or copy fills them.
     */
    public TemplateElement(String tagName) {
        this.tagName = tagName;
    }

    public final boolean hasAttributes() {
        return attributes != null && attributes.size() > 0;
    }

    /**
     * Returns a new empty list rather than null when there are no attributes, so adding to the
     * result in that case does not attach anything to this element.
     */
    public final ArrayList<Attribute> getAttributes() {
        return attributes == null ? new ArrayList<>(0) : attributes;
    }

    /**
     * Returns the value of the first attribute with exactly this name, or an empty string both
     * when it is missing and when the element has no attributes, so callers cannot tell absent
     * from empty. Names from a stream parse carry their prefix, as in p:local.
     */
    public final String getAttribute(String name) {
        if(attributes == null) {
            return "";
        }
        for(Attribute attr : attributes) {
            if(name.equals(attr.name)) {
                return attr.value;
            }
        }
        return "";
    }

    /**
     * A single TextNode child wins over the text field; otherwise the text field is returned, and
     * an element with mixed content yields an empty string since either parser leaves its text
     * null or empty.
     */
    public final String getText() {
        if(children != null && children.size() == 1 && children.get(0) instanceof TextNode) {
            return ((TextNode) children.get(0)).text;
        }
        return text == null ? "" : text;
    }

    /**
     * Looks only at direct children and returns the first element whose tag name matches exactly,
     * or null when there is none or no children list.
     */
    public final TemplateElement getChild(String tagName) {
        if(children == null) {
            return null;
        }
        for(int i = 0; i < children.size(); i++) {
            TemplateNode node = children.get(i);
            if(node instanceof TemplateElement) {
                TemplateElement te = (TemplateElement) node;
                if(tagName.equals(te.tagName)) {
                    return te;
                }
            }
        }
        return null;
    }

    /**
     * Same matching as getChild but collects every match in child order; the empty case returns a
     * fresh list.
     */
    public final ArrayList<TemplateElement> getChildren(String tagName) {
        if(children == null) {
            return new ArrayList<>(0);
        }
        ArrayList<TemplateElement> list = new ArrayList<>(4);
        for(int i = 0; i < children.size(); i++) {
            TemplateNode node = children.get(i);
            if(node instanceof TemplateElement) {
                TemplateElement te = (TemplateElement) node;
                if(tagName.equals(te.tagName)) {
                    list.add(te);
                }
            }
        }
        return list;
    }

    /**
     * Uses this element's index as its position in the parent's children and returns the next
     * element after it, skipping text and raw nodes; it returns null for the root or the last
     * element. An index that no longer matches the position makes it skip or repeat nodes.
     */
    public final TemplateElement getNextSibling() {
        if(parent == null) {
            return null;
        }
        for(int i = index + 1; i < parent.children.size(); i++) {
            TemplateNode node = parent.children.get(i);
            if(node instanceof TemplateElement) {
                return (TemplateElement) node;
            }
        }
        return null;
    }

    /**
     * Builds a copy carrying the given paths and index that shares attributes, text and every
     * child that is not bound, and duplicates only the substitutions and the children whose
     * hasBindings is true. The copy keeps the original parent but is not added to that parent's
     * children here.
     */
    final TemplateElement copy(String[] paths, int index) {
        TemplateElement t2 = new TemplateElement(tagName);
        t2.index = index;
        t2.parent = parent;
        t2.depth = depth;
        t2.attributes = attributes;
        t2.text = text;
        t2.paths = paths;
        t2.fixed = fixed;
        t2.hasBindings = hasBindings;
        if(substitutions != null) {
            // Each placeholder is rebuilt to point at the copy while its context is carried over
            // unchanged; because TextNode children are shared rather than copied, the identity
            // test against context in writeChildren still matches in the copy.
            ArrayList<Placeholder2> list = new ArrayList<>(substitutions.size());
            for(int i = 0; i < substitutions.size(); i++) {
                Placeholder2 p = substitutions.get(i);
                list.add(new Placeholder2(t2, p.index, p.token, p.offset, p.name, p.context, p.value, p.assigned, false));
            }
            t2.substitutions = list;
        }
        if(children == null) {
            return t2;
        }
        ArrayList<TemplateNode> list = new ArrayList<>(children.size());
        for(int i = 0; i < children.size(); i++) {
            TemplateNode node = children.get(i);
            if(node instanceof TemplateElement) {
                TemplateElement te = (TemplateElement) node;
                if(te.hasBindings != null && te.hasBindings) {
                    // A bound child is copied with its own index and the same paths, then
                    // reparented, so its placeholders point into the new subtree; unbound children
                    // stay shared with the original.
                    te = te.copy(paths, te.index);
                    te.parent = t2;
                    list.add(te);
                    continue;
                }
            }
            list.add(node);
        }
        t2.children = list;
        return t2;
    }

    /**
     * Visits this element first and then each element child depth first, in document order; text
     * and raw nodes are skipped.
     */
    public final void forEachElement(Consumer<TemplateElement> consumer) {
        consumer.accept(this);
        if(children == null) {
            return;
        }
        for(int i = 0; i < children.size(); i++) {
            TemplateNode node = children.get(i);
            if(node instanceof TemplateElement) {
                ((TemplateElement) node).forEachElement(consumer);
            }
        }
    }

    /**
     * Renumbers children from position from onwards to their position plus delta, skipping null
     * entries; for from 2 and delta 1 the child at position 2 gets index 3. The children list must
     * not be null.
     */
    public final void shiftIndices(int from, int delta) {
        for(int i = from; i < children.size(); i++) {
            TemplateNode node = children.get(i);
            if(node != null) {
                node.index = i + delta;
            }
        }
    }

    /**
     * The flag becomes true when this element has a substitutions list, even an empty one, or any
     * descendant has substitutions. If the flag was already false, countBindings returns 0 without
     * looking, so only a non-null substitutions list can turn it true again.
     */
    final void refreshHasBindings() {
        hasBindings = substitutions != null || countBindings() > 0;
    }

    /**
     * Adds the sizes of the substitution lists of this element and all element descendants,
     * skipping any subtree whose flag is false; two placeholders here and three in one child give
     * 5.
     */
    public final int countBindings() {
        if(hasBindings != null && !hasBindings) {
            return 0;
        }
        int count = 0;
        if(substitutions != null) {
            count = substitutions.size();
        }
        if(children != null) {
            for(int i = 0; i < children.size(); i++) {
                TemplateNode node = children.get(i);
                if(node instanceof TemplateElement) {
                    count += ((TemplateElement) node).countBindings();
                }
            }
        }
        return count;
    }

    /**
     * The reader must be on the START_ELEMENT of the element to read; one StringBuilder is shared
     * by the whole recursion for names and text runs. On return the reader sits on that element's
     * END_ELEMENT, not past it.
     */
    static TemplateElement parseStream(XMLStreamReader reader) {
        return parseStreamElement(reader, new StringBuilder(), 0);
    }

    /**
     * Copies attributes in NamedNodeMap order using node names, so prefixed names and any
     * namespace declarations the DOM reports as attributes are kept as they appear.
     */
    public static TemplateElement fromDom(Element e) {
        TemplateElement te = new TemplateElement(e.getNodeName());
        if(e.hasAttributes()) {
            NamedNodeMap map = e.getAttributes();
            te.attributes = new ArrayList<>(map.getLength());
            for(int i = 0; i < map.getLength(); i++) {
                Node item = map.item(i);
                te.attributes.add(new Attribute(item.getNodeName(), item.getNodeValue()));
            }
        }
        te.fillFromDom(e);
        return te;
    }

    /**
     * An element with no child nodes takes getTextContent as its text. Otherwise leading Text
     * nodes, CDATA sections included, are joined into text; at the first element child that text
     * becomes a leading TextNode and text is set to empty, and later Text nodes each become their
     * own TextNode without being merged. Comments, processing instructions and other node kinds
     * are skipped here, unlike readContent which keeps them as RawNode.
     */
    private void fillFromDom(Element e) {
        if(!e.hasChildNodes()) {
            text = e.getTextContent();
            return;
        }
        Node n = e.getFirstChild();
        while(n instanceof Text) {
            text = text == null ? n.getNodeValue() : text + n.getNodeValue();
            n = n.getNextSibling();
        }
        while(n != null) {
            if(n instanceof Element) {
                if(children == null) {
                    children = new ArrayList<>(4);
                    if(text != null) {
                        children.add(new TextNode(text));
                    }
                    text = "";
                }
                TemplateElement te = TemplateElement.fromDom((Element) n);
                // index records the position in children, which getNextSibling and shiftIndices
                // depend on.
                te.index = children.size();
                te.parent = this;
                children.add(te);
            } else if(n instanceof Text) {
                if(children == null) {
                    text = text == null ? n.getNodeValue() : text + n.getNodeValue();
                } else {
                    children.add(new TextNode(n.getNodeValue()));
                }
            }
            n = n.getNextSibling();
        }
    }

    /**
     * Reads the current START_ELEMENT: the tag name, the attributes, then the namespace
     * declarations, and finally the content via readContent starting from the next event. Any
     * exception, checked ones included, is passed on unchecked through sneakyThrow.
     */
    private static TemplateElement parseStreamElement(XMLStreamReader reader, StringBuilder sb, int depth) {
        try {
            QName name = reader.getName();
            TemplateElement te = new TemplateElement(qualifiedName(name, sb));
            te.depth = depth;
            int attrCount = reader.getAttributeCount();
            int nsCount = reader.getNamespaceCount();
            if(attrCount > 0 || nsCount > 0) {
                te.attributes = new ArrayList<>(attrCount + nsCount);
                for(int i = 0; i < attrCount; i++) {
                    String nm = qualifiedName(reader.getAttributeName(i), sb);
                    String val = reader.getAttributeValue(i);
                    te.attributes.add(new Attribute(nm, val));
                }
                // Declarations are inserted at position i, ahead of the ordinary attributes, so
                // with attributes a, b and two declarations the list ends as the two declarations
                // followed by a and b. The attribute name is one constant for the default
                // namespace or another constant followed by the prefix.
                for(int i = 0; i < nsCount; i++) {
                    String prefix = reader.getNamespacePrefix(i);
                    String nsName = (prefix == null || prefix.length() <= 0)
                            ? decrypt(14693, 13313) : decrypt(14694, -8654) + prefix;
                    // A declaration whose name is already in the list is skipped, so a reader that
                    // also reports it as an attribute does not produce a duplicate.
                    if(!hasAttributeNamed(te.attributes, nsName)) {
                        String uri = reader.getNamespaceURI(i);
                        // A missing URI is stored as an empty string so the attribute value is
                        // never null.
                        if(uri == null) {
                            uri = "";
                        }
                        te.attributes.add(i, new Attribute(nsName, uri));
                    }
                }
            }
            // reader.next() moves off the START_ELEMENT so readContent sees the first content
            // event, or the END_ELEMENT of an empty element.
            te.readContent(reader.next(), reader, sb);
            return te;
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static boolean hasAttributeNamed(ArrayList<Attribute> attrs, String name) {
        for(int i = 0; i < attrs.size(); i++) {
            if(attrs.get(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns local or prefix:local. The shared buffer is emptied before and after, so this call
     * neither sees nor leaves behind a text run that readContent is gathering.
     */
    private static String qualifiedName(QName name, StringBuilder sb) {
        if(name.getPrefix().isEmpty()) {
            return name.getLocalPart();
        }
        sb.setLength(0);
        sb.append(name.getPrefix()).append(':').append(name.getLocalPart());
        String s = sb.toString();
        sb.setLength(0);
        return s;
    }

    /**
     * Three shapes come out: END_ELEMENT first leaves children and text null; only character data
     * leaves children null and the joined text in text; anything else builds a children list of
     * TextNode, RawNode and element nodes and then sets text to null. The loop stops on the
     * END_ELEMENT that closes this element, because each nested element stops on its own
     * END_ELEMENT and the reader.next() below moves past it.
     */
    private void readContent(int eventType, XMLStreamReader reader, StringBuilder sb) {
        try {
            if(eventType == XMLStreamConstants.END_ELEMENT) {
                return;
            }
            if(eventType == XMLStreamConstants.CHARACTERS) {
                sb.setLength(0);
                text = reader.getText();
                sb.append(text);
                eventType = reader.next();
                while(eventType == XMLStreamConstants.CHARACTERS) {
                    sb.append(reader.getText());
                    eventType = reader.next();
                }
                // text holds only the first chunk, so the buffer is turned into a string only when
                // more chunks were appended; for events a and b the buffer holds ab, longer than
                // a, and text becomes ab.
                if(sb.length() > text.length()) {
                    text = sb.toString();
                }
                if(eventType == XMLStreamConstants.END_ELEMENT) {
                    return;
                }
                // Text followed by a non-closing event starts mixed content: the run so far
                // becomes the first child and the loop below continues from the current event.
                children = new ArrayList<>(4);
                children.add(new TextNode(text));
            } else {
                children = new ArrayList<>(4);
            }
            text = "";
            sb.setLength(0);
            // Here text holds the latest chunk and sb the whole pending run; every branch that
            // adds a non-text node first turns the pending run into one TextNode, so consecutive
            // CHARACTERS events merge.
            while(eventType != XMLStreamConstants.END_ELEMENT) {
                if(eventType == XMLStreamConstants.CHARACTERS) {
                    text = reader.getText();
                    sb.append(text);
                } else if(eventType == XMLStreamConstants.START_ELEMENT) {
                    if(sb.length() > 0) {
                        if(sb.length() > text.length()) {
                            text = sb.toString();
                        }
                        children.add(new TextNode(text));
                        text = "";
                        sb.setLength(0);
                    }
                    // The child reads up to its own END_ELEMENT and is indexed by its position;
                    // the buffer is cleared afterwards because the child used it.
                    TemplateElement te = parseStreamElement(reader, sb, depth + 1);
                    te.index = children.size();
                    te.parent = this;
                    children.add(te);
                    sb.setLength(0);
                } else {
                    if(sb.length() > 0) {
                        if(sb.length() > text.length()) {
                            text = sb.toString();
                        }
                        children.add(new TextNode(text));
                        text = "";
                        sb.setLength(0);
                    }
                    // Every other event, including comments, CDATA, SPACE and entity references,
                    // is kept as a RawNode with its event type, and processing instructions with
                    // their data and target, so writeNode can replay them.
                    if(eventType == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                        children.add(new RawNode(reader.getPIData(), reader.getPITarget()));
                    } else {
                        children.add(new RawNode(eventType, reader.getText()));
                    }
                }
                eventType = reader.next();
            }
            if(sb.length() > 0) {
                if(sb.length() > text.length()) {
                    text = sb.toString();
                }
                children.add(new TextNode(text));
                sb.setLength(0);
            }
            // Null marks mixed content; write then skips its own-text step.
            text = null;
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes this element and its subtree, returning null when the element was closed and
     * otherwise the element where output stopped, with this element left open. unassignedOnly
     * stops at the first element with an unassigned substitution; firstPassFinal releases the
     * attributes, children and text of bound elements and the substitutions of every element once
     * written; treeFinal writes start tags even of elements already emitted.
     */
    public final TemplateElement write(XMLStreamWriter writer, Charset charset, OutputStream stream,
            DocumentFactory.CancellationToken cancellationToken, StringBuilder sb,
            boolean unassignedOnly, boolean firstPassFinal, boolean treeFinal) {
        try {
            Placeholder2 sub2 = null;
            int subIndex = -1;
            if(substitutions != null && substitutions.size() > 0) {
                sub2 = substitutions.get(0);
                subIndex = 0;
                // The check only happens when this element has substitutions, and returning this
                // happens before any output, so nothing of this element has been written yet.
                if(unassignedOnly) {
                    boolean anyUnassigned = false;
                    if(substitutions != null) {
                        for(int i = 0; i < substitutions.size(); i++) {
                            if(!substitutions.get(i).assigned) {
                                anyUnassigned = true;
                                break;
                            }
                        }
                    }
                    if(anyUnassigned) {
                        return this;
                    }
                }
            }
            // An element without children and without text is written as an empty element, which
            // needs no end call, hence the early return below after its attributes.
            boolean selfClosing = (children == null || children.isEmpty())
                    && (text == null || text.isEmpty());
            // The start tag is skipped only when an earlier non-final pass already wrote it; the
            // attribute loop below still runs on every call.
            if(!emitted || treeFinal) {
                if(selfClosing) {
                    writer.writeEmptyElement(tagName);
                } else {
                    writer.writeStartElement(tagName);
                }
            }
            // Only bound elements are marked, and only on non-final passes.
            if(!treeFinal && hasBindings != null && hasBindings) {
                emitted = true;
            }
            if(attributes != null) {
                for(int i = 0; i < attributes.size(); i++) {
                    Attribute attr = attributes.get(i);
                    String value = attr.value;
                    // sub2 is the cursor: a placeholder applies to the current attribute while its
                    // name equals the attribute name, so attribute placeholders must come in
                    // attribute order at the front of the list.
                    if(sub2 != null && attr.name.equals(sub2.name)) {
                        // A token that is the whole value, such as value {x} with token {x} at
                        // offset 0, replaces the attribute; a null value then drops the attribute
                        // entirely.
                        boolean wholeValue = sub2.offset == 0
                                && value.length() == sub2.token.text.length();
                        if(wholeValue) {
                            if(sub2.value != null) {
                                writeAttributeEscaped(writer, charset, stream, attr.name, sub2.value, sb);
                            }
                            subIndex++;
                            sub2 = subIndex < substitutions.size() ? substitutions.get(subIndex) : null;
                        } else {
                            // Partial case: text between tokens is copied and each token replaced,
                            // a null value removing just the token. For a{x}b{y} with offsets 1
                            // and 5 and token length 3, the result is a, the first value, b and
                            // the second value.
                            int pos = 0;
                            sb.setLength(0);
                            while(sub2 != null && attr.name.equals(sub2.name)) {
                                sb.append(value, pos, sub2.offset);
                                if(sub2.value != null) {
                                    sb.append(sub2.value);
                                }
                                pos = sub2.offset + sub2.token.text.length();
                                subIndex++;
                                sub2 = subIndex < substitutions.size() ? substitutions.get(subIndex) : null;
                            }
                            sb.append(value, pos, value.length());
                            // The spliced value is turned into a string before the call because
                            // writeAttributeEscaped reuses the same buffer.
                            writeAttributeEscaped(writer, charset, stream, attr.name, sb.toString(), sb);
                        }
                    } else {
                        writer.writeAttribute(attr.name, value);
                    }
                }
                // Bound elements drop their attributes once written on a firstPassFinal pass.
                if(firstPassFinal && hasBindings != null && hasBindings) {
                    attributes = null;
                }
            }
            if(selfClosing) {
                return null;
            }
            if(children != null) {
                // The substitution index is carried across the children through a one-element array.
                int[] subIndexRef = new int[]{subIndex};
                // When a child stops the pass, its element is passed up and this element's own
                // text and end tag are left unwritten.
                TemplateElement te = writeChildren(0, writer, charset, stream, cancellationToken, sb,
                        subIndexRef, unassignedOnly, firstPassFinal, treeFinal);
                if(te != null) {
                    return te;
                }
                subIndex = subIndexRef[0];
            }
            // Both parsers leave text null or empty when children exist, so this mainly writes
            // text-only elements, splicing from the cursor left after attributes and children.
            if(text != null && text.length() > 0) {
                writeText(writer, stream, sb, subIndex);
                if(firstPassFinal && hasBindings != null && hasBindings) {
                    text = null;
                }
            }
            // Substitutions are dropped for every element on such a pass, bound or not.
            if(firstPassFinal) {
                substitutions = null;
            }
            writer.writeEndElement();
            cancellationToken.throwIfCancellationRequested();
            return null;
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes children from startIndex on, sharing the substitution cursor with write through
     * subIndexRef[0]; a cursor of -1 or at the end of the list means no placeholder is pending,
     * and any other value needs a non-null substitutions list. Null entries, left by an earlier
     * call that stopped, are skipped.
     */
    public final TemplateElement writeChildren(int startIndex, XMLStreamWriter writer, Charset charset,
            OutputStream stream, DocumentFactory.CancellationToken cancellationToken, StringBuilder sb,
            int[] subIndexRef, boolean unassignedOnly, boolean firstPassFinal, boolean treeFinal) {
        int subIndex = subIndexRef[0];
        Placeholder2 sub2 = (subIndex == -1 || subIndex == substitutions.size()) ? null : substitutions.get(subIndex);
        for(int i = startIndex; i < children.size(); i++) {
            TemplateNode child = children.get(i);
            if(child == null) {
                continue;
            }
            if(child instanceof TemplateElement) {
                TemplateElement te = ((TemplateElement) child).write(writer, charset, stream,
                        cancellationToken, sb, unassignedOnly, firstPassFinal, treeFinal);
                if(te != null) {
                    // Dereference all that we do not need anymore.
                    for(int j = 0; j < i; j++) {
                        children.set(j, null);
                    }
                    return te;
                }
            } else if(child instanceof TextNode) {
                TextNode tn = (TextNode) child;
                // A placeholder belongs to this text node only when its context is this very
                // object, compared by identity; whole-value and partial splicing then work as for
                // attributes.
                if(sub2 != null && sub2.context == tn) {
                    String value = tn.text;
                    boolean wholeValue = sub2.offset == 0
                            && value.length() == sub2.token.text.length();
                    if(wholeValue) {
                        if(sub2.value != null) {
                            writeEscapedText(writer, stream, sub2.value);
                        }
                        subIndex++;
                        sub2 = subIndex < substitutions.size() ? substitutions.get(subIndex) : null;
                    } else {
                        int pos = 0;
                        sb.setLength(0);
                        while(sub2 != null && sub2.context == tn) {
                            sb.append(value, pos, sub2.offset);
                            if(sub2.value != null) {
                                sb.append(sub2.value);
                            }
                            pos = sub2.offset + sub2.token.text.length();
                            subIndex++;
                            sub2 = subIndex < substitutions.size() ? substitutions.get(subIndex) : null;
                        }
                        sb.append(value, pos, value.length());
                        writeEscapedText(writer, stream, sb.toString());
                    }
                } else {
                    writeEscapedText(writer, stream, tn.text);
                }
            } else {
                RawNode rn = (RawNode) child;
                writeNode(writer, rn);
            }
        }
        // The list is released only after all children were written; on an early return it stays,
        // with the written entries nulled.
        if(firstPassFinal && hasBindings != null && hasBindings) {
            children = null;
        }
        // The cursor is handed back only on a full run; on an early return the caller's array
        // keeps its earlier value.
        subIndexRef[0] = subIndex;
        return null;
    }

    /**
     * Replays a RawNode through the matching writer call; CHARACTERS and SPACE both go through
     * writeCharacters, and an unknown kind raises an XMLStreamException whose message is a
     * constant followed by the kind number, rethrown unchecked.
     */
    public static void writeNode(XMLStreamWriter writer, RawNode raw) {
        try {
            if(raw.kind == XMLStreamConstants.COMMENT) {
                writer.writeComment(raw.content);
            } else if(raw.kind == XMLStreamConstants.CDATA) {
                writer.writeCData(raw.content);
            } else if(raw.kind == XMLStreamConstants.CHARACTERS) {
                writer.writeCharacters(raw.content);
            } else if(raw.kind == XMLStreamConstants.ENTITY_REFERENCE) {
                writer.writeEntityRef(raw.content);
            } else if(raw.kind == XMLStreamConstants.DTD) {
                writer.writeDTD(raw.content);
            } else if(raw.kind == XMLStreamConstants.SPACE) {
                writer.writeCharacters(raw.content);
            } else if(raw.kind == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                writer.writeProcessingInstruction(raw.target, raw.content);
            } else {
                throw new XMLStreamException(decrypt(14689, 7447) + raw.kind);
            }
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Splices every substitution from subIndex to the end of the list into text, so all
     * placeholders left after attributes and children must belong to this text and ascend by
     * offset. A subIndex of -1 or past the end writes text as is. For Hi {n}! with one token of
     * length 3 at offset 3, the result is Hi and a space, the value, then !.
     */
    public final void writeText(XMLStreamWriter writer, OutputStream stream, StringBuilder sb,
            int subIndex) {
        if(subIndex < 0 || subIndex >= substitutions.size()) {
            writeEscapedText(writer, stream, text);
            return;
        }
        Placeholder2 sub2 = substitutions.get(subIndex);
        // A token covering the whole text replaces it; a null value then writes nothing, leaving
        // the element empty.
        boolean wholeValue = sub2.offset == 0 && text.length() == sub2.token.text.length();
        if(wholeValue) {
            if(sub2.value != null) {
                writeEscapedText(writer, stream, sub2.value);
            }
            return;
        }
        int pos = 0;
        sb.setLength(0);
        do {
            sub2 = substitutions.get(subIndex);
            sb.append(text, pos, sub2.offset);
            if(sub2.value != null) {
                sb.append(sub2.value);
            }
            pos = sub2.offset + sub2.token.text.length();
            subIndex++;
        } while(subIndex < substitutions.size());
        sb.append(text, pos, text.length());
        writeEscapedText(writer, stream, sb.toString());
    }

    /**
     * Valid runs go through writeCharacters; each character the Char check rejects is written
     * directly to the stream as the prefix bytes, its code in uppercase hexadecimal and a
     * semicolon, so U+0001 gives the prefix, 1 and ;. The writer is flushed first so its buffered
     * output reaches the stream before these bytes.
     */
    private static void writeEscapedText(XMLStreamWriter writer, OutputStream stream, String value) {
        try {
            int index = indexOfInvalidChar(value, 0);
            if(index == -1) {
                writer.writeCharacters(value);
                return;
            }
            writer.writeCharacters(value.substring(0, index));
            int p = index;
            do {
                if(p != index) {
                    writer.writeCharacters(value.substring(p, index));
                }
                writer.flush();
                char ch = value.charAt(index);
                stream.write(hexRefPrefix);
                // Only the single UTF-16 unit is encoded, so an unpaired surrogate U+D800 gives
                // the digits D800.
                String hex = Integer.toHexString(ch);
                for(int i = 0; i < hex.length(); i++) {
                    char h = hex.charAt(i);
                    h = Character.toUpperCase(h);
                    // OutputStream.write(int) keeps only the low eight bits of each digit
                    // character.
                    stream.write(h);
                }
                stream.write(';');
                p = index + 1;
                index = indexOfInvalidChar(value, p);
            } while(index != -1);
            writer.writeCharacters(value.substring(p));
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A value with no rejected characters goes to writeAttribute. Otherwise the whole attribute, a
     * leading space, the name, = and the quoted value, is built in sb, with appendEscaped for
     * valid runs and a reference for each rejected character, then encoded with charset and
     * written directly to the stream. The bytes become part of the tag only while the writer has
     * not yet closed the start tag.
     */
    private static void writeAttributeEscaped(XMLStreamWriter writer, Charset charset, OutputStream stream, String name, String value, StringBuilder sb) {
        try {
            int index = indexOfInvalidChar(value, 0);
            if(index == -1) {
                writer.writeAttribute(name, value);
                return;
            }
            // Invalid characters are written as character references, so the attribute
            // is assembled by hand and written straight to the stream after flushing the writer.
            writer.flush();
            sb.setLength(0);
            sb.append(' ').append(name).append('=').append('"');
            appendEscaped(sb, value, 0, index);
            int p = index;
            do {
                if(p != index) {
                    appendEscaped(sb, value, p, index);
                }
                writer.flush();
                char ch = value.charAt(index);
                // Each rejected character becomes a constant prefix, its code in uppercase
                // hexadecimal and a semicolon, as in writeEscapedText but built in the buffer
                // instead of the stream.
                sb.append(decrypt(14688, 1641));
                String hex = Integer.toHexString(ch);
                for(int i = 0; i < hex.length(); i++) {
                    char h = hex.charAt(i);
                    h = Character.toUpperCase(h);
                    sb.append(h);
                }
                sb.append(';');
                p = index + 1;
                index = indexOfInvalidChar(value, p);
            } while(index != -1);
            appendEscaped(sb, value, p, value.length());
            sb.append('"');
            // charset has to match the encoding the writer uses for the same stream, or these
            // bytes will not fit the rest of the output.
            stream.write(sb.toString().getBytes(charset));
        } catch(Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies value from start up to end into sb, putting a constant string in place of each of the
     * six characters &, <, >, double quote, carriage return and line feed; other characters,
     * apostrophe and tab included, are copied as they are.
     */
    private static void appendEscaped(StringBuilder sb, String value, int start, int end) {
        for(int i = start; i < end; i++) {
            char ch = value.charAt(i);
            switch(ch) {
                case '&': sb.append(decrypt(14703, -17042)); break;
                case '<': sb.append(decrypt(14691, -2682)); break;
                case '>': sb.append(decrypt(14690, 6003)); break;
                case '"': sb.append(decrypt(14702, -20052)); break;
                case '\r': sb.append(decrypt(14692, 3213)); break;
                case '\n': sb.append(decrypt(14695, 21690)); break;
                default: sb.append(ch);
            }
        }
    }

    /**
     * Returns the index of the first character outside the Char production from start on, or -1 if
     * none, also for an empty remainder. A valid surrogate pair is checked as one code point and
     * both units are skipped; a high surrogate followed by anything but a low one, a high
     * surrogate at the very end, a lone low surrogate, U+FFFE and U+FFFF are reported at their own
     * index. For a, U+0001, b from 0 the result is 1.
     */
    private static int indexOfInvalidChar(String value, int start) {
        // Char. ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
        for(int i = start; i < value.length(); i++) {
            char ch = value.charAt(i);
            int code = ch;
            if(Character.isHighSurrogate(ch) && i + 1 < value.length()) {
                char lowCh = value.charAt(i + 1);
                if(!Character.isLowSurrogate(lowCh)) {
                    return i;
                }
                // The pair is valid here, so the combined code point lies in 0x10000 to 0x10FFFF
                // and passes the range checks below.
                code = value.codePointAt(i);
                i++;
            }
            if(code != 0x9 && code != 0xA && code != 0xD) {
                if(code >= 0x20 && code <= 0xD7FF) {
                    continue;
                }
                if(code >= 0xE000 && code <= 0xFFFD) {
                    continue;
                }
                if(code >= 0x10000 && code <= 0x10FFFF) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    // Decodes one of the masked string constants; decoded values are cached.
    private static String decrypt(int id, int key) {
        // Maps the id to a slot of the eleven-entry arrays by XOR with a fixed constant; the first
        // call for a slot decodes and interns the string, later calls return the cached one.
        int index = (id ^ 0x3967) & 0xffff;
        if(decryptedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            int shift;
            // The low byte of the first stored character picks a shift from a table of 256
            // entries; that character is then decoded in the loop below like the rest.
            switch(chars[0] & 0xff) {
                case 0: shift = 199; break;
                case 1: shift = 84; break;
                case 2: shift = 192; break;
                case 3: shift = 181; break;
                case 4: shift = 156; break;
                case 5: shift = 6; break;
                case 6: shift = 146; break;
                case 7: shift = 74; break;
                case 8: shift = 141; break;
                case 9: shift = 62; break;
                case 10: shift = 91; break;
                case 11: shift = 67; break;
                case 12: shift = 59; break;
                case 13: shift = 130; break;
                case 14: shift = 121; break;
                case 15: shift = 190; break;
                case 16: shift = 150; break;
                case 17: shift = 253; break;
                case 18: shift = 198; break;
                case 19: shift = 11; break;
                case 20: shift = 246; break;
                case 21: shift = 90; break;
                case 22: shift = 55; break;
                case 23: shift = 41; break;
                case 24: shift = 7; break;
                case 25: shift = 15; break;
                case 26: shift = 80; break;
                case 27: shift = 189; break;
                case 28: shift = 205; break;
                case 29: shift = 65; break;
                case 30: shift = 175; break;
                case 31: shift = 17; break;
                case 32: shift = 44; break;
                case 33: shift = 139; break;
                case 34: shift = 165; break;
                case 35: shift = 54; break;
                case 36: shift = 176; break;
                case 37: shift = 233; break;
                case 38: shift = 129; break;
                case 39: shift = 127; break;
                case 40: shift = 77; break;
                case 41: shift = 157; break;
                case 42: shift = 148; break;
                case 43: shift = 204; break;
                case 44: shift = 70; break;
                case 45: shift = 230; break;
                case 46: shift = 211; break;
                case 47: shift = 29; break;
                case 48: shift = 218; break;
                case 49: shift = 97; break;
                case 50: shift = 174; break;
                case 51: shift = 76; break;
                case 52: shift = 120; break;
                case 53: shift = 166; break;
                case 54: shift = 135; break;
                case 55: shift = 123; break;
                case 56: shift = 26; break;
                case 57: shift = 69; break;
                case 58: shift = 108; break;
                case 59: shift = 231; break;
                case 60: shift = 137; break;
                case 61: shift = 114; break;
                case 62: shift = 94; break;
                case 63: shift = 197; break;
                case 64: shift = 53; break;
                case 65: shift = 92; break;
                case 66: shift = 225; break;
                case 67: shift = 159; break;
                case 68: shift = 126; break;
                case 69: shift = 47; break;
                case 70: shift = 21; break;
                case 71: shift = 238; break;
                case 72: shift = 48; break;
                case 73: shift = 151; break;
                case 74: shift = 251; break;
                case 75: shift = 219; break;
                case 76: shift = 242; break;
                case 77: shift = 102; break;
                case 78: shift = 220; break;
                case 79: shift = 210; break;
                case 80: shift = 85; break;
                case 81: shift = 187; break;
                case 82: shift = 149; break;
                case 83: shift = 39; break;
                case 84: shift = 22; break;
                case 85: shift = 237; break;
                case 86: shift = 99; break;
                case 87: shift = 186; break;
                case 88: shift = 255; break;
                case 89: shift = 100; break;
                case 90: shift = 89; break;
                case 91: shift = 214; break;
                case 92: shift = 217; break;
                case 93: shift = 16; break;
                case 94: shift = 96; break;
                case 95: shift = 132; break;
                case 96: shift = 73; break;
                case 97: shift = 25; break;
                case 98: shift = 36; break;
                case 99: shift = 51; break;
                case 100: shift = 112; break;
                case 101: shift = 88; break;
                case 102: shift = 79; break;
                case 103: shift = 193; break;
                case 104: shift = 245; break;
                case 105: shift = 136; break;
                case 106: shift = 125; break;
                case 107: shift = 140; break;
                case 108: shift = 101; break;
                case 109: shift = 180; break;
                case 110: shift = 202; break;
                case 111: shift = 254; break;
                case 112: shift = 32; break;
                case 113: shift = 109; break;
                case 114: shift = 196; break;
                case 115: shift = 113; break;
                case 116: shift = 58; break;
                case 117: shift = 145; break;
                case 118: shift = 61; break;
                case 119: shift = 45; break;
                case 120: shift = 5; break;
                case 121: shift = 232; break;
                case 122: shift = 18; break;
                case 123: shift = 13; break;
                case 124: shift = 185; break;
                case 125: shift = 171; break;
                case 126: shift = 167; break;
                case 127: shift = 24; break;
                case 128: shift = 208; break;
                case 129: shift = 40; break;
                case 130: shift = 134; break;
                case 131: shift = 3; break;
                case 132: shift = 244; break;
                case 133: shift = 82; break;
                case 134: shift = 0; break;
                case 135: shift = 170; break;
                case 136: shift = 142; break;
                case 137: shift = 105; break;
                case 138: shift = 23; break;
                case 139: shift = 57; break;
                case 140: shift = 222; break;
                case 141: shift = 213; break;
                case 142: shift = 169; break;
                case 143: shift = 221; break;
                case 144: shift = 56; break;
                case 145: shift = 124; break;
                case 146: shift = 153; break;
                case 147: shift = 183; break;
                case 148: shift = 37; break;
                case 149: shift = 155; break;
                case 150: shift = 234; break;
                case 151: shift = 144; break;
                case 152: shift = 111; break;
                case 153: shift = 103; break;
                case 154: shift = 152; break;
                case 155: shift = 27; break;
                case 156: shift = 42; break;
                case 157: shift = 19; break;
                case 158: shift = 173; break;
                case 159: shift = 81; break;
                case 160: shift = 8; break;
                case 161: shift = 14; break;
                case 162: shift = 216; break;
                case 163: shift = 1; break;
                case 164: shift = 236; break;
                case 165: shift = 131; break;
                case 166: shift = 239; break;
                case 167: shift = 164; break;
                case 168: shift = 68; break;
                case 169: shift = 50; break;
                case 170: shift = 46; break;
                case 171: shift = 162; break;
                case 172: shift = 194; break;
                case 173: shift = 158; break;
                case 174: shift = 147; break;
                case 175: shift = 28; break;
                case 176: shift = 223; break;
                case 177: shift = 116; break;
                case 178: shift = 252; break;
                case 179: shift = 87; break;
                case 180: shift = 228; break;
                case 181: shift = 107; break;
                case 182: shift = 20; break;
                case 183: shift = 226; break;
                case 184: shift = 178; break;
                case 185: shift = 215; break;
                case 186: shift = 117; break;
                case 187: shift = 177; break;
                case 188: shift = 95; break;
                case 189: shift = 224; break;
                case 190: shift = 182; break;
                case 191: shift = 168; break;
                case 192: shift = 122; break;
                case 193: shift = 2; break;
                case 194: shift = 241; break;
                case 195: shift = 49; break;
                case 196: shift = 12; break;
                case 197: shift = 128; break;
                case 198: shift = 64; break;
                case 199: shift = 66; break;
                case 200: shift = 52; break;
                case 201: shift = 106; break;
                case 202: shift = 33; break;
                case 203: shift = 179; break;
                case 204: shift = 4; break;
                case 205: shift = 72; break;
                case 206: shift = 60; break;
                case 207: shift = 9; break;
                case 208: shift = 143; break;
                case 209: shift = 83; break;
                case 210: shift = 207; break;
                case 211: shift = 195; break;
                case 212: shift = 35; break;
                case 213: shift = 118; break;
                case 214: shift = 200; break;
                case 215: shift = 98; break;
                case 216: shift = 206; break;
                case 217: shift = 10; break;
                case 218: shift = 43; break;
                case 219: shift = 104; break;
                case 220: shift = 188; break;
                case 221: shift = 110; break;
                case 222: shift = 86; break;
                case 223: shift = 172; break;
                case 224: shift = 133; break;
                case 225: shift = 138; break;
                case 226: shift = 191; break;
                case 227: shift = 160; break;
                case 228: shift = 248; break;
                case 229: shift = 75; break;
                case 230: shift = 34; break;
                case 231: shift = 250; break;
                case 232: shift = 247; break;
                case 233: shift = 78; break;
                case 234: shift = 115; break;
                case 235: shift = 31; break;
                case 236: shift = 201; break;
                case 237: shift = 38; break;
                case 238: shift = 161; break;
                case 239: shift = 30; break;
                case 240: shift = 154; break;
                case 241: shift = 227; break;
                case 242: shift = 119; break;
                case 243: shift = 249; break;
                case 244: shift = 163; break;
                case 245: shift = 184; break;
                case 246: shift = 229; break;
                case 247: shift = 203; break;
                case 248: shift = 209; break;
                case 249: shift = 93; break;
                case 250: shift = 243; break;
                case 251: shift = 240; break;
                case 252: shift = 235; break;
                case 253: shift = 71; break;
                case 254: shift = 212; break;
                default: shift = 63; break;
            }
            // Two 8-bit keys come from the low and high bytes of key minus the shift, wrapped into
            // 0 to 255; a low byte of 10 with a shift of 20 gives 246.
            int low = (key & 0xff) - shift;
            if(low < 0) {
                low += 256;
            }
            int high = ((key & 0xffff) >>> 8) - shift;
            if(high < 0) {
                high += 256;
            }
            // Even positions use the first key and odd ones the second; after each character its
            // key is rotated right by three bits within eight bits and XORed with the decoded
            // character, so a key of 0x81 rotates to 0x30 before that XOR.
            for(int i = 0; i < chars.length; i++) {
                if(i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ low);
                    low = ((low >>> 3 | low << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ high);
                    high = ((high >>> 3 | high << 5) ^ chars[i]) & 0xff;
                }
            }
            decryptedStrings[index] = new String(chars).intern();
        }
        return decryptedStrings[index];
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as it is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(t), and nothing is ever returned.
        throw (T) thrown;
    }
}
