/*
 * Holds one parsed XML element of a template as a mutable tree and writes it back out with
 * placeholder replacements applied. Trees are built either from a StAX reader through read,
 * readElement and readContent, or from a DOM element through fromDom. Children are
 * TemplateElement, XmlText and RawNode items, and each gets a priority equal to its index at
 * insertion. During writing, write walks the attributes, writeChildren walks the children and
 * writeText handles the element's own text, all consuming the element's placeholders in list order
 * through one shared index. With throwUnready set, writing stops at the first element holding an
 * unreplaced placeholder and returns it, nulling siblings already written so a later pass resumes
 * there.
 */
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

/**
 * Represents single XML element of a template.
 */
final class TemplateElement extends ArgParser {

    /** Name of the current node. */
    public final String tagName;

    /** Parent node of current node. */
    TemplateElement parent;

    /** Depth of node inside whole XML template. */
    int depth;

    /** Attributes of current node. */
    public ArrayList<StringPair> attributes;

    /** Direct children. */
    public ArrayList<ArgParser> children;

    /** Node text content. If node has no children this contains text-only content. Otherwise, this contains spaces of direct text content such as \r\n, tab or white space. */
    String text;

    /** Nested keys where parts of this node depend of. */
    public String[] keys;

    /** List of all expressions contained within current node. */
    public ArrayList<Placeholder> placeholders;

    /** Whether element is inlined. */
    boolean inlined;

    /** Whether this element or any of its descendants contains placeholders. */
    private Boolean hasDynamic;

    /** Whether start element was already written. */
    private boolean emitted;

    /**
     * Prefix of a hexadecimal character reference, kept as UTF-8 bytes because writeEscapedText
     * writes it straight to the output stream rather than through the XML writer.
     */
    private static final byte[] HEX_ENTITY_PREFIX = "&#x".getBytes(StandardCharsets.UTF_8);

    /**
     * Construct.
     * @param tagName Name of current node.
     */
    public TemplateElement(String tagName) {
        this.tagName = tagName;
    }

    /** Returns true if current node contains at least one attribute. */
    public final boolean hasAttributes() {
        return (attributes != null && attributes.size() > 0);
    }

    /** Return attributes of current node. */
    public final ArrayList<StringPair> getAttributes() {
        // Returns a new empty list when there are no attributes, so adding to that result does not
        // give this element attributes; otherwise the live list is returned.
        if (attributes == null)
            return new ArrayList<StringPair>(0);
        return this.attributes;
    }

    /**
     * Gets single attribute value for provided name.
     * @param name Name of the attribute to return value for.
     * @return Value of the attribute or empty string if attribute not found.
     */
    public final String getAttribute(final String name) {
        if (this.attributes == null)
            return "";
        // The first attribute with a matching name wins; a missing attribute and one with an empty
        // value both give an empty string.
        for (StringPair att : this.attributes)
            if (name.equals(att.first))
                return att.second;
        return "";
    }

    /** Gets text contained within node. */
    public final String getText() {
        // A single XmlText child takes precedence, since readContent moves text into children and
        // sets text to null; otherwise the field is used, with null read as empty.
        if (children != null && children.size() == 1 && children.get(0) instanceof XmlText)
            return ((XmlText)children.get(0)).text;
        return text == null ? "" : text;
    }

    /** Gets child with specified name or null if not found. */
    public final TemplateElement getChild(String name) {
        if (this.children == null)
            return null;
        // Only TemplateElement children are checked and the first with an equal tag name is
        // returned, so text, comment and other raw nodes are skipped.
        for(int i = 0; i < this.children.size(); i++) {
            ArgParser xe;
            if ((xe = children.get(i)) instanceof TemplateElement) {
                TemplateElement n = (TemplateElement)xe;
                if (name.equals(n.tagName))
                    return n;
            }
        }
        return null;
    }

    /** Gets all direct children from specified name. */
    public final ArrayList<TemplateElement> getChildren(String name) {

        if (this.children == null)
            return new ArrayList<TemplateElement>(0);

        ArgParser xe;
        TemplateElement n;
        // Collects every direct element child with the tag name in child order; deeper descendants
        // are not searched.
        ArrayList<TemplateElement> cc = new ArrayList<TemplateElement>(4);
        for(int i = 0; i < this.children.size(); i++)
            if ((xe = children.get(i)) instanceof TemplateElement && name.equals((n = (TemplateElement)xe).tagName))
                cc.add(n);
        return cc;

    }

    /** Return next element in current parent after this element. */
    public final TemplateElement nextElement() {
        ArgParser xe;
        if (this.parent == null) return null;
        // Scans the parent's children from this.priority + 1, so it relies on priority matching
        // this element's index in the parent's list, as readContent and readDomChildren set it.
        for(int i = this.priority + 1; i < parent.children.size(); i++)
            if ((xe = parent.children.get(i)) instanceof TemplateElement)
                return (TemplateElement)xe;
        return null;
    }

    /**
     * Creates copy of current element but with provided keys and index. This method is used for merging.
     * @param keys Keys to use for cloned template
     * @param index Index of cloned template (simulating array index).
     * @return Cloned instance.
     */
    final TemplateElement copyWith(String[] keys, int index) {
        // The copy keeps parent and depth, so compareOrder places it where the original sits, but
        // it takes the given keys and uses index as its priority.
        TemplateElement c = new TemplateElement(this.tagName);
        c.parent = this.parent;
        c.depth = this.depth;
        // Attributes and text are shared by reference with the original, so changing the attribute
        // list through one element changes it for both.
        c.attributes = this.attributes;
        c.text = this.text;
        c.keys = keys;
        c.inlined = this.inlined;
        c.hasDynamic = this.hasDynamic;
        c.priority = index;
        if (placeholders != null) {
            ArrayList<Placeholder> p = new ArrayList<Placeholder>(this.placeholders.size());
            for(int i = 0; i < placeholders.size(); i++) {
                Placeholder orig = placeholders.get(i);
                // Placeholders are recreated with the copy as owner, so their paths are built from
                // the new keys; they keep offsets and replacement state and are marked as not
                // trackable.
                p.add(new Placeholder(c, orig.index, orig.spec, orig.offset, orig.name, orig.textNode, orig.replacement, orig.replaced, false));
            }
            c.placeholders = p;
        }
        if (children != null) {
            ArrayList<ArgParser> ch = new ArrayList<ArgParser>(children.size());
            for(int i = 0; i < children.size(); i++) {
                ArgParser xe;
                TemplateElement t;
                // Only children whose hasDynamic is already true are deep-copied, with the same
                // keys and their own priority; a child with hasDynamic null or false is treated as
                // static.
                if ((xe = children.get(i)) instanceof TemplateElement && (t = (TemplateElement)xe).hasDynamic != null && t.hasDynamic) {
                    TemplateElement clone = t.copyWith(keys, t.priority);
                    clone.parent = c;
                    ch.add(clone);
                } else {
                    // Static elements and XmlText items are shared, which keeps
                    // Placeholder.textNode identical to the XmlText in the copied list, as the
                    // identity test in writeChildren needs.
                    ch.add(xe);
                }
            }
            c.children = ch;
        }
        return c;
    }

    /**
     * Applies method to all subelements.
     * @param c Consumer to use for iteration.
     */
    public final void forEachElement(Consumer<TemplateElement> c) {
        // Visits this element first, then each element child recursively in child order, so the
        // traversal is pre-order; text and raw nodes are never passed to the consumer.
        c.accept(this);
        if (this.children == null)
            return;
        ArgParser xe;
        for(int i = 0; i < this.children.size(); i++) {
            if ((xe = this.children.get(i)) instanceof TemplateElement) {
                ((TemplateElement)xe).forEachElement(c);
            }
        }
    }

    /**
     * Reprioritizes all children.
     * @param startIndex Index to start with.
     * @param indexIncrement How much to increase index for single add.
     */
    public final void offsetIndices(int startIndex, int indexIncrement) {
        ArgParser c;
        int a = startIndex;
        // Each non-null child from startIndex gets priority equal to its position plus
        // indexIncrement; for example, startIndex 2 and indexIncrement 1 give the child at
        // position 2 priority 3 and the one at position 3 priority 4.
        while (a < this.children.size()) {
            if ((c = this.children.get(a)) != null)
                c.priority = a + indexIncrement;
            a++;
        }
    }

    /**
     * Refreshes whether current node or its child tree contains placeholders.
     */
    final void refreshDynamicFlag() {
        // True when this element has a placeholder list, even an empty one, or when any
        // placeholder is counted in the subtree; the flag then steers copying in copyWith and
        // removal during write.
        this.hasDynamic = this.placeholders != null || (this.countPlaceholders() > 0);
    }

    /**
     * Returns total placeholder count from current node as well as entire child tree
     */
    public final int countPlaceholders() {
        // A cached false flag prunes the whole subtree and gives 0; a null or true flag counts
        // this element's placeholders plus those of every element descendant.
        if (hasDynamic != null && !hasDynamic)
            return 0;
        int count = 0;
        if (this.placeholders != null)
            count += this.placeholders.size();
        if (children != null) {
            ArgParser c;
            for(int i = 0; i < children.size(); i++)
                if ((c = children.get(i)) instanceof TemplateElement)
                    count += ((TemplateElement)c).countPlaceholders();
        }
        return count;
    }

    /**
     * Reads XML reader and returns read main template node.
     * @param r XMLReader to use for reading XML structure.
     * @return Template node model.
     */
    static TemplateElement read(final XMLStreamReader r) {
        // Expects the reader to be positioned on the root start element; the root is read at depth
        // 0 and the reader is left on its end element.
        return readElement(r, new StringBuilder(), 0);
    }

    public static TemplateElement fromDom(Element node) {
        // Attributes are taken in DOM order; namespace declarations appear only if the DOM reports
        // them as attributes.
        TemplateElement e = new TemplateElement(node.getNodeName());
        if (node.hasAttributes()) {
            NamedNodeMap atts = node.getAttributes();
            e.attributes = new ArrayList<StringPair>(atts.getLength());
            for (int i = 0; i < atts.getLength(); i++) {
                Node a = atts.item(i);
                e.attributes.add(new StringPair(a.getNodeName(), a.getNodeValue()));
            }
        }
        e.readDomChildren(node);
        return e;
    }

    private void readDomChildren(Element node) {
        if (!node.hasChildNodes()) {
            // With no child nodes, the whole text content becomes text and children stays null,
            // like a text-only element from readContent.
            this.text = node.getTextContent();
            return;
        }
        Node n = node.getFirstChild();
        final StringBuilder t = new StringBuilder();
        // Read text start, if any; adjacent text and CDATA nodes are joined in t.
        while (n instanceof Text) {
            t.append(n.getNodeValue());
            n = n.getNextSibling();
        }
        // While we run into DOM nodes...
        while (n != null) {
            if (n instanceof Element) {
                // Initialize children
                if (children == null) {
                    children = new ArrayList<ArgParser>(4);
                    // Once an element child exists, text is reset to an empty string and text
                    // lives in XmlText children, as in readContent.
                    this.text = "";
                }
                // A pending text run is flushed as an XmlText before the child, so child order
                // matches document order.
                if (t.length() > 0) {
                    children.add(new XmlText(t.toString()));
                    t.setLength(0);
                }
                TemplateElement local = TemplateElement.fromDom((Element)n);
                // Priority is the child's index in the list at insertion, counting text items too,
                // which nextElement relies on.
                local.priority = children.size();
                local.parent = this;
                children.add(local);
            } else if (n instanceof Text) {
                t.append(n.getNodeValue());
            }
            // Go to nextSibling
            n = n.getNextSibling();
        }
        // A text-only element keeps its text in text; a trailing run becomes the last XmlText.
        if (t.length() > 0) {
            if (children == null)
                this.text = t.toString();
            else
                children.add(new XmlText(t.toString()));
        }
    }

	private static TemplateElement readElement(final XMLStreamReader r, final StringBuilder temp, final int depth) {
        try {
            final QName runEle = r.getName();
            // A name with prefix w and local part p becomes the tag name w:p; without a prefix,
            // only the local part is used.
            TemplateElement e = new TemplateElement(qualifiedName(runEle, temp));
            e.depth = depth;
            int attC = r.getAttributeCount();
            int nsp = r.getNamespaceCount();
            if (attC > 0 || nsp > 0) {
                // StAX reports namespace declarations separately from attributes, so they are
                // turned back into xmlns attributes and written out again with the element.
                e.attributes = new ArrayList<StringPair>(attC + nsp);
                for(int a = 0; a < attC; a++) {
                    String name = qualifiedName(r.getAttributeName(a), temp);
                    String val = r.getAttributeValue(a);
                    e.attributes.add(new StringPair(name, val));
                }
                for(int a = 0; a < nsp; a++) {
                    String nsx, ns = r.getNamespacePrefix(a);
                    // A prefix w gives xmlns:w; a null or empty prefix gives the default
                    // declaration xmlns.
                    nsx = (ns != null && ns.length() > 0) ? "xmlns:" + ns : "xmlns";
                    if (!hasAttributeNamed(e.attributes, nsx)) {
                        String nsv = r.getNamespaceURI(a);
                        // Declarations are inserted at index a, ahead of ordinary attributes, and
                        // skipped when an attribute of that name already exists; a null URI is
                        // stored as an empty string.
                        e.attributes.add(a, new StringPair(nsx, (nsv != null ? nsv : "")));
                    }
                }
            }
            // readContent consumes events up to and including this element's END_ELEMENT, so the
            // caller's next r.next() moves past it.
            e.readContent(r.next(), r, temp);
            return e;
        } catch (Throwable ex) {
            // Any failure, including a checked XMLStreamException, is rethrown unchanged rather
            // than wrapped.
            throw sneakyThrow(ex);
        }
    }

	private static boolean hasAttributeNamed(ArrayList<StringPair> atts, String name) {
		// Exact-name lookup, used to avoid duplicating a namespace declaration that is already
		// present as an attribute.
		for (int i = 0; i < atts.size(); i++) {
			if (atts.get(i).first.equals(name))
				return true;
		}
		return false;
	}


    /**
     * Returns full qualified name for specified element QName for provided string builder.
     * @param name Qualified name to use.
     * @param t StringBuilder that gets used only if element has prefix.
     * @return String containing name of element or it's prefixed full name.
     */
    private static String qualifiedName(final QName name, final StringBuilder t) {
        if (name.getPrefix().isEmpty())
            return name.getLocalPart();
        // The shared builder is cleared before and after use, so the caller's buffer is left
        // empty, as readContent expects after reading a child.
        t.setLength(0);
        t.append(name.getPrefix()).append(':').append(name.getLocalPart());
        String re = t.toString();
        t.setLength(0);
        return re;
    }

    /**
     * Reads content and updates current node.
     * @param event Event for which data is received.
     * @param r XMLReader to read from.
     * @param t StringBuilder reused as a buffer to reduce memory consumption.
     * @throws XMLStreamException When XML stream is not valid.
     */
    private void readContent(int event, final XMLStreamReader r, final StringBuilder t) throws XMLStreamException {

        // An element with no content keeps children and text null, which write treats as empty.
        if (event == XMLStreamReader.END_ELEMENT)
            return;

        if (event == XMLStreamReader.CHARACTERS) {
            t.setLength(0);
            // A parser may split text into several CHARACTERS events; they are joined in t, and a
            // new string is built only when more than one fragment arrived.
            this.text = r.getText();
            t.append(this.text);
            event = r.next();
            while (event == XMLStreamReader.CHARACTERS) {
                t.append(r.getText());
                event = r.next();
            }
            if (t.length() > this.text.length())
                this.text = t.toString();
            // Text-only element ends here
            if (event == XMLStreamReader.END_ELEMENT)
                return;
            // Then initialize children and add text to it
            this.children = new ArrayList<ArgParser>(4);
            // Text followed by other content becomes the first XmlText child instead of staying in
            // text.
            this.children.add(new XmlText(text));
        } else {
            // Initialize empty children collection
            this.children = new ArrayList<ArgParser>(4);
        }

        // From here on, text holds only the last fragment, which lets a run of one fragment be
        // stored without building a new string.
        this.text = "";
        t.setLength(0);

        // Start reading children
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.CHARACTERS) {
                this.text = r.getText();
                // Adjacent CHARACTERS events accumulate in t until a non-text event ends the run.
                t.append(this.text);
            } else if (event == XMLStreamReader.START_ELEMENT) {
                // Apply direct text values and reset it
                if (t.length() > 0) {
                    // A pending text run is flushed as an XmlText before the child, so child order
                    // matches document order.
                    if (t.length() > this.text.length())
                        this.text = t.toString();
                    children.add(new XmlText(text));
                    text = "";
                    t.setLength(0);
                }
                // The same builder is passed down, so it must be empty at this point; children sit
                // one level deeper than this element.
                TemplateElement local = readElement(r, t, this.depth + 1);
                // Priority is the child's index in the list at insertion, counting text and raw
                // nodes too, which nextElement relies on.
                local.priority = children.size();
                local.parent = this;
                children.add(local);
                // Reset length, just in case
                t.setLength(0);
            } else {
                // Apply direct text values and reset it
                if (t.length() > 0) {
                    if (t.length() > this.text.length())
                        this.text = t.toString();
                    children.add(new XmlText(text));
                    text = "";
                    t.setLength(0);
                }
                // Last option can be some general node that has no children
                if (event == XMLStreamReader.PROCESSING_INSTRUCTION)
                    children.add(new RawNode(r.getPIData(), r.getPITarget()));
                else
                    children.add(new RawNode(event, event == XMLStreamReader.ENTITY_REFERENCE ? r.getLocalName() : r.getText()));
            }
            // Events other than text and start element become RawNode items, a processing
            // instruction keeping its target; advancing here also moves past the END_ELEMENT at
            // which a nested readElement returned.
            event = r.next();
        }

        // Make sure we store data of given children text area
        if (t.length() > 0) {
            // A trailing text run becomes the last XmlText. Text is then set to null, so text in
            // mixed content lives only in children and write never calls writeText for such an
            // element.
            if (t.length() > this.text.length())
                this.text = t.toString();
            // Then initialize children and add text to it
            this.children.add(new XmlText(this.text));
            t.setLength(0);
        }

        // Text is kept in children only
        this.text = null;

    }

    /**
     * Writes template to specified writer by applying placeholders, or persisting it.
     * @param writer Writer to use for writing.
     * @param encoding Encoding to use for writing.
     * @param output Stream used by writer. Used to write raw data when needed.
     * @param token Cancellation token used to cancel operation.
     * @param builder Reusable buffer.
     * @param throwUnready Stop writing and return this element if any placeholder is not replaced.
     * @param autoRemoveChildren Remove child elements from collection when written.
     * @param forceStartElement Set to true if start element must be written even if it was already written.
     * @return Element at which writing stopped, or null when element was fully written.
     * @throws IOException Writer stream exception.
     * @throws XMLStreamException XML writing exception related to template rendering.
     */
    public final TemplateElement write(
        final XMLStreamWriter writer,
        final Charset encoding,
        final OutputStream output,
        final DocumentFactory.CancellationToken token,
        final StringBuilder builder,
        final boolean throwUnready,
        final boolean autoRemoveChildren,
        final boolean forceStartElement) throws IOException, XMLStreamException {

        // a is the index of the next placeholder to consume and c is that placeholder; -1 means
        // this element has none.
        int a = -1;
        Placeholder c = null;

        // If placeholder exists...
        if (this.placeholders != null && this.placeholders.size() > 0) {
            // Get the first placeholder (there is at least one).
            c = this.placeholders.get(a = 0);
            // And stop if throwUnready is set and any placeholder is not replaced.
            if (throwUnready && this.placeholders != null) {
                // With throwUnready, nothing of this element is written if any placeholder lacks a
                // replacement; the element itself is returned so the caller can resume here.
                for(int i = 0; i < this.placeholders.size(); i++) {
                    Placeholder q = this.placeholders.get(i);
                    if (q.replaced == false) {
                        return this;
                    }
                }
            }
        }

        // Select emptyness state of current node.
        boolean empty = ((children == null || children.isEmpty()) && (text == null || text.isEmpty()));

        // A start tag written by an earlier pass still needs its end tag.
        boolean resumed = emitted && !forceStartElement;

        // Write start element
        if (emitted == false || forceStartElement) {
            // The start tag is skipped when an earlier pass already emitted it, unless
            // forceStartElement requests it again. An element without children or text becomes an
            // empty element, and no end tag is written for it later.
            if (empty)
                writer.writeEmptyElement(tagName);
            else
                writer.writeStartElement(tagName);
        }

        // If current element has dynamic parts mark it as a "emitted"
        if (forceStartElement == false && this.hasDynamic != null && this.hasDynamic)
            this.emitted = true;

        // Write attributes
        if (this.attributes != null) {

            // Attributes are written in list order, and placeholders are matched only against the
            // name of the current c, so placeholders must be listed in the same attribute order.
            for(int i = 0; i < this.attributes.size(); i++) {
                StringPair att;
                String value = (att = this.attributes.get(i)).second;

                // Do we have have any expressions from current element?
                if (c != null && att.first.equals(c.name)) {

                    // “Fast path” if expression is only attribute’s value.
                    if (c.offset == 0 && value.length() == c.spec.raw.length()) {
                        // Set output attribute data if there is any, if not, non existing (always empty) replacement is used.
                        if (c.replacement != null)
                            writeEscapedAttribute(writer, encoding, output, att.first, c.replacement, builder);
                        // When the placeholder spans the whole value (for example offset 0, with
                        // value and raw tag both 8 characters long), the replacement is written
                        // alone; a null replacement leaves the attribute out entirely.
                        c = ++a < this.placeholders.size() ? this.placeholders.get(a) : null;

                    } else {

                        // Index of *original* string from which we need to copy characters to another.
                        int srcIndex = 0;
                        builder.setLength(0);
                        // Several placeholders in one value are spliced left to right: the literal
                        // text before each offset, then that placeholder's replacement.
                        while (c != null && att.first.equals(c.name)) {
                            // Append data and move forward
                            builder.append(value, srcIndex, c.offset);
                            // Set output attribute data if there is any, if not, non existing (always empty) replacement is used.
                            if (c.replacement != null)
                                builder.append(c.replacement);
                            // For example, with the value ab, then a 5-character tag at offset 2,
                            // then cd, srcIndex becomes 7 and the trailing append copies cd.
                            srcIndex = c.offset + c.spec.raw.length();
                            c = ++a < this.placeholders.size() ? this.placeholders.get(a) : null;
                        }
                        builder.append(value, srcIndex, value.length());
                        // The same builder is passed on and overwritten by writeEscapedAttribute,
                        // which works because its content has already been turned into a string.
                        writeEscapedAttribute(writer, encoding, output, att.first, builder.toString(), builder);
                    }

                } else {

                    // Attributes without placeholders are written through the writer, which
                    // applies its own escaping.
                    writer.writeAttribute(att.first, value);

                }
            }

            // Kill attributes if Element is having dynamic state
            if (autoRemoveChildren && this.hasDynamic != null && this.hasDynamic)
                this.attributes = null;
        }

        // End now if element has no children
        if (empty) {
            // If empty, children are not written so no need to receive a param here.
            if (resumed)
                writer.writeEndElement();
            return null;
        }

        // Pass index of last accessed placeholder.
        int[] ai = new int[] { a };
        TemplateElement p = null;
        // ai carries the placeholder index into writeChildren and back out; an unready child ends
        // this element's output with no end tag written.
        if (children != null && (p = writeChildren(0, writer, encoding, output, token, builder, ai, throwUnready, autoRemoveChildren, forceStartElement)) != null)
            return p;
        // After the children, a points past the placeholders used by the attributes and by the
        // text children.
        a = ai[0];

        if (text != null && text.length() > 0) {
            // Only text-only elements reach this point, since readContent sets text to null once
            // there are children; any remaining placeholders belong to this text.
            writeText(writer, output, builder, a);
            // Also kill any replacement data since element has text content replaced
            if (autoRemoveChildren && this.hasDynamic != null && this.hasDynamic)
                this.text = null;
        }

        // Kill expressions
        if (autoRemoveChildren)
            this.placeholders = null;

        writer.writeEndElement();
        // The end tag is written before the cancellation check, so cancellation is noticed between
        // elements rather than in the middle of one.
        token.throwIfCancellationRequested();
        return null;

    }

    /**
     * Writes children of current element. Check for null child items is done.
     * When writing stops at a child, children before it are removed from collection which enables us to restart writing after fill operation.
     * This is not thread safe.
     * @param startIndex Index of child from parent to start from.
     * @param writer Writer used to write output data.
     * @param encoding Encoding used to write
     * @param output Stream used by writer. Used to write raw data when needed.
     * @param token Cancellation token used when running in parallel.
     * @param builder Reusable buffer.
     * @param refArray Array used as input/output reference for last index variable.
     * @param throwUnready Stop writing if any placeholder is not replaced.
     * @param autoRemoveChildren Remove child elements from collection when written.
     * @param forceStartElement Set to true if start element must be written even if it was already written.
     * @return Element at which writing stopped, or null when all children were written.
     * @throws IOException Stream writing exception.
     * @throws XMLStreamException XML writing exception related to template rendering.
     */
    public final TemplateElement writeChildren(int startIndex, final XMLStreamWriter writer, final Charset encoding, final OutputStream output, final DocumentFactory.CancellationToken token, StringBuilder builder, final int[] refArray, final boolean throwUnready, final boolean autoRemoveChildren, final boolean forceStartElement) throws IOException, XMLStreamException {
        // Define some vars
        int a = refArray[0];
        // -1 means the element has no placeholders, and an index equal to the size means the
        // attributes used them all; in both cases no text child is replaced.
        Placeholder c = a != -1 && a != placeholders.size() ? placeholders.get(a) : null;

        int i = startIndex;
        ArgParser contentItem;
        TemplateElement local;

        // While children are marked to be present
        for(; i < this.children.size(); i++) {
            // Null entries are children that an earlier interrupted pass already wrote, so they
            // are skipped.
            contentItem = this.children.get(i);
            // Write only if object is there
            if (contentItem != null) {
                // Depending on type do it
                if (contentItem instanceof TemplateElement) {
                    // Write and apply parent
                    if ((local = ((TemplateElement)contentItem).write(writer, encoding, output, token, builder, throwUnready, autoRemoveChildren, forceStartElement)) != null) {
                        // Kill all children up to current position
                        for(int k = 0; k < i; k++)
                            this.children.set(k, null);
                        // Children before the unready one are set to null rather than removed, so
                        // indexes and priorities stay valid and the next pass writes nothing
                        // twice; the unready child stays in place to be written or resumed then.
                        return local;
                    }
                } else if (contentItem instanceof XmlText) {
                    XmlText cit = (XmlText)contentItem;
                    // Do we have any expressions from current element?
                    if (c != null && c.textNode == cit) {

                        // A text child is replaced only when the current placeholder points to
                        // this very XmlText instance.
                        String value = cit.text;

                        // Fast path when when text node is replaced with replacement for single placeholder only
                        if (c.offset == 0 && value.length() == c.spec.raw.length()) {
                            // Set output text data if there is any, if not, non existing (always empty) replacement is used.
                            if (c.replacement != null)
                                writeEscapedText(writer, output, c.replacement);
                            // The whole text is the tag, so only the replacement is written, or
                            // nothing at all when it is null.
                            c = ++a < this.placeholders.size() ? this.placeholders.get(a) : null;
                        } else {
                            // Index of *original* string from which we need to copy characters to another.
                            int srcIndex = 0;
                            builder.setLength(0);
                            while (c != null && c.textNode == cit) {
                                // Append data and move forward
                                builder.append(value, srcIndex, c.offset);

                                // Set output data if there is any, if not, non existing (always empty) replacement is used.
                                if (c.replacement != null)
                                    builder.append(c.replacement);
                                // Each step copies the literal text up to the tag, then the
                                // replacement, and skips the raw tag length; the loop stops when
                                // the next placeholder belongs to another node.
                                srcIndex = c.offset + c.spec.raw.length();
                                ++a;
                                c = a < this.placeholders.size() ? this.placeholders.get(a) : null;
                            }
                            builder.append(value, srcIndex, value.length());
                            writeEscapedText(writer, output, builder.toString());
                        }
                    } else {
                        // Text without placeholders is still checked for characters that have to
                        // become character references.
                        writeEscapedText(writer, output, cit.text);
                    }
                } else {
                    // Write whatever other node there can be.
                    writeRawNode(writer, (RawNode)contentItem);
                }
            }
        }

        // After a full pass, a dynamic element drops its children when autoRemoveChildren is set,
        // so later write calls on it emit no children.
        if (autoRemoveChildren && this.hasDynamic != null && this.hasDynamic)
            this.children = null;

        // Report last screened placeholder index.
        refArray[0] = a;
        return null;
    }


    /**
     * Writes raw node contained in Template document.
     * @param writer Writer used to write node to.
     * @param node Node to write.
     * @throws XMLStreamException
     */
    public static void writeRawNode(final XMLStreamWriter writer, final RawNode node) throws XMLStreamException {
        // Maps the stored StAX event type back to the matching writer call; any other type raises
        // XMLStreamException.
        if (node.type == XMLStreamReader.COMMENT)
            writer.writeComment(node.value);
        else if (node.type == XMLStreamReader.CDATA)
            writer.writeCData(node.value);
        else if (node.type == XMLStreamReader.CHARACTERS || node.type == XMLStreamReader.SPACE)
            writer.writeCharacters(node.value);
        else if (node.type == XMLStreamReader.ENTITY_REFERENCE)
            writer.writeEntityRef(node.value);
        else if (node.type == XMLStreamReader.DTD)
            writer.writeDTD(node.value);
        else if (node.type == XMLStreamReader.PROCESSING_INSTRUCTION)
            writer.writeProcessingInstruction(node.target, node.value);
        else throw new XMLStreamException("Unknown node detected: " + node.type);
    }


    /**
     * Writes text of current node with placeholders from given index replaced.
     * @param writer Direct writer to use for writing.
     * @param output Stream used by writer. Used to write raw data when needed.
     * @param builder Reusable buffer.
     * @param a Index of first placeholder within text, or out of range if text is written as-is.
     * @throws IOException Writer stream exception.
     */
    public final void writeText(final XMLStreamWriter writer, final OutputStream output, StringBuilder builder, int a) throws IOException, XMLStreamException {
        // With no placeholder left for the text, it is written as it is, still passing through
        // character escaping.
        if (a < 0 || a >= this.placeholders.size()) {
            writeEscapedText(writer, output, this.text);
            return;
        }

        Placeholder c = this.placeholders.get(a);

        // Fast path when when text node is replaced with replacement for single placeholder only
        if (c.offset == 0 && this.text.length() == c.spec.raw.length()) {
            // Set output text data if there is any, if not, non existing (always empty) replacement is used. Do it on a fast path.
            if (c.replacement != null)
                writeEscapedText(writer, output, c.replacement);
            // Fast path: the text is exactly one tag, so the replacement stands in for it whole.
            return;
        }

        // Index of *original* string from which we need to copy characters to another.
        int srcIndex = 0;
        builder.setLength(0);
        // Unlike writeChildren, this loop consumes every placeholder from a to the end of the
        // list, since all remaining ones belong to this text.
        while (true) {
            // Append data and move forward
            c = this.placeholders.get(a);
            builder.append(this.text, srcIndex, c.offset);

            // Set output data if there is any, if not, non existing (always empty) replacement is used.
            if (c.replacement != null)
                builder.append(c.replacement);
            srcIndex = c.offset + c.spec.raw.length();
            if (++a >= this.placeholders.size())
                break;
        }
        builder.append(this.text, srcIndex, this.text.length());
        writeEscapedText(writer, output, builder.toString());
    }

    /**
     * Writes text so that characters which cannot be written directly are written as hexadecimal character references.
     * @param writer
     * @param output
     * @param s
     * @throws IOException
     * @throws XMLStreamException
     */
    private static void writeEscapedText(final XMLStreamWriter writer, final OutputStream output, final String s) throws IOException, XMLStreamException {
        int f;
        // Text with only valid characters goes through the writer, which escapes markup
        // characters.
        if ((f = indexOfInvalidChar(s, 0)) == -1) {
            writer.writeCharacters(s);
            return;
        }

        // We have at least one invalid character
        writer.writeCharacters(s.substring(0, f));
        // b marks the start of the next valid run and f the next invalid character; valid runs go
        // through the writer, and each invalid character becomes a reference.
        int b = f;
        do {

                // Write string up to character position
                if (b != f) {
                    writer.writeCharacters(s.substring(b, f));
                }

                // Flush and write entity
                writer.flush();

                char c = s.charAt(f);
                // The writer is flushed first so its buffered output reaches the stream before raw
                // bytes are appended, keeping output in order; writing the reference through the
                // writer would escape its ampersand.
                output.write(HEX_ENTITY_PREFIX);
                // The char code is written as upper-case hexadecimal, one byte per digit; for
                // example, code 1 gives &#x1; and code 0xFFFE gives &#xFFFE;.
                String t = Integer.toHexString(c);
                for(int tc = 0; tc < t.length(); tc++)
                    output.write(Character.toUpperCase(t.charAt(tc)));
                output.write(';');

            b = f + 1;

        } while((f = indexOfInvalidChar(s, b)) != -1);

        // Flush remaining data
        writer.writeCharacters(s.substring(b));
    }


    /**
     * Writes attribute value, writing characters which cannot be written directly as hexadecimal character references.
     * @param writer Direct writer to use for writing.
     * @param attributeName Attribute name to write.
     * @param value Value to write as replaced
     * @throws XMLStreamException
     */
    private static void writeEscapedAttribute(final XMLStreamWriter writer, final Charset encoding, final OutputStream output, final String attributeName, final String value, final StringBuilder builder) throws IOException, XMLStreamException {
        int f;
        // Values with only valid characters are written through the writer, which does its own
        // escaping.
        if ((f = indexOfInvalidChar(value, 0)) == -1) {
            writer.writeAttribute(attributeName, value);
            return;
        }
        // Otherwise the attribute is built by hand and written to the stream, because a reference
        // passed through writeAttribute would have its ampersand escaped; flushing first sends the
        // open start tag ahead of these bytes.
        writer.flush();

        builder.setLength(0);
        // The leading space separates the attribute from the tag name or from the previous
        // attribute.
        builder.append(' ').append(attributeName).append('=').append('"');
        appendEscaped(builder, value, 0, f);

        // We have at least one invalid character
        int b = f;
        do {
            // Write string up to character position
            if (b != f) {
                appendEscaped(builder, value, b, f);
            }

            // Flush and write entity
            writer.flush();
            char c = value.charAt(f);
            builder.append("&#x");
            String t = Integer.toHexString(c);
            for(int tc = 0; tc < t.length(); tc++)
                builder.append(Character.toUpperCase(t.charAt(tc)));
            builder.append(';');

            b = f + 1;
        } while((f = indexOfInvalidChar(value, b)) != -1);

        appendEscaped(builder, value, b, value.length());
        builder.append('"');

        // Encoded with the document's charset, since these bytes bypass the writer.
        output.write(builder.toString().getBytes(encoding));
    }

    private static void appendEscaped(final StringBuilder builder, String s, final int pos1, final int pos2) {
        for(int i = pos1; i < pos2; i++) {
            // Escapes characters that cannot appear literally in a double-quoted attribute value;
            // CR and LF become references so XML attribute value normalization does not turn them
            // into spaces.
            switch (s.charAt(i)) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\r':
                    builder.append("&#xD;");
                    break;
                case '\n':
                    builder.append("&#xA;");
                    break;
                default:
                    builder.append(s.charAt(i));
                    break;
            }
        }
    }


    /**
     * Returns index of first character from given position that is not valid in XML, or -1 if value can be directly appended right away.
     * @param s String to check.
     * @return Index of the character that is xml invalid or -1 if no such character exists.
     */
    private static int indexOfInvalidChar(String s, int pos) {
        int code;
        char c;
        for(int i = pos; i < s.length(); i++) {
            // A valid surrogate pair is read as one code point and i skips its low half; a lone
            // surrogate is checked as a single char and fails every range.
            code = Character.isHighSurrogate(c = s.charAt(i)) && (i + 1 < s.length()) && Character.isLowSurrogate(s.charAt(i + 1)) ? s.codePointAt(i++) : (int)c;
            // A code point is valid when it is tab, LF or CR, or lies in 0x20-0xD7FF,
            // 0xE000-0xFFFD or 0x10000-0x10FFFF, the Char ranges of XML 1.0; for example, code 1
            // and 0xFFFE are reported as invalid.
            if (
                (code != 9 && code != 10 && code != 13) &&
                (code < 32 || code > 55295) &&
                (code < 57344 || code > 65533) &&
                (code < 65536 || code > 1114111)
            )
                return i;
        }

        return -1;
    }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so a checked exception escapes without a throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
