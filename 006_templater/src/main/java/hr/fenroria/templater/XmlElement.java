/*
 * Builds an in-memory XML element tree from a template's parsed elements or from DOM elements,
 * lets template processing query and rewrite it, and streams it back out through an
 * XMLStreamWriter. Building starts at fromDocument, which seeds prefix resolution with the
 * reserved xml and xmlns prefixes; buildChildren then recurses, and resolveAttributes turns raw
 * attribute pairs into namespaced keys while extending the prefix map. Each element keeps its
 * parent, depth and index in the parent's children list, and every insert or removal must keep
 * these in step because sibling lookup and compareDocumentOrder read them. Copies share namespace
 * maps and attribute lists until a mutation goes through ensureAttributesCopied.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

class XmlElement {
    /**
     * Prefix-to-URI map every tree starts from at its root, filled by the static block at the end
     * of the class; it is never written after that, because resolveAttributes clones a map before
     * adding to it.
     */
    private static final LinkedHashMap<String, String> reservedNamespaces = new LinkedHashMap<>();
    /**
     * Local name plus namespace URI; all lookups such as getChild, forEachNamed and getAttribute
     * compare against this, never against the prefixed text.
     */
    public InternedKey name;
    public final String prefix;
    /**
     * Prefixed name written to the output, e.g. "w:p"; setQName rebuilds it when the name changes.
     */
    private String qualifiedName;
    public XmlElement parent;
    /**
     * Number of ancestors: zero for a root, parent depth plus one otherwise. getAncestors sizes
     * its list with it and compareDocumentOrder climbs by it.
     */
    private int depth;
    /**
     * Position of this element inside parent.children; getPreviousSibling, getNextSibling, remove
     * and the insert methods all index the parent's list with it.
     */
    private int index;
    /**
     * False while the attributes list may be shared with a copy made by the copy constructor; once
     * true, this element owns its list and its XmlAttribute objects.
     */
    private boolean attributesCopied;
    /**
     * Prefix-to-URI map in scope for this element; it is the same object as the parent's unless
     * this element declares xmlns attributes of its own.
     */
    private LinkedHashMap<String, String> namespaces;
    private ArrayList<XmlAttribute> attributes;
    /**
     * Null when the element has never had children; text and children are kept apart by addChild
     * and withText.
     */
    private ArrayList<XmlElement> children;
    public String text;
    public Boolean flagValue;
    public Integer numberValue;
    /**
     * Lazily built one-entry array of cache keys, see cacheKeys.
     */
    private String[] cacheKeys;
    private ArrayList<XmlElement> selfList = null;

    /**
     * Resolves a possibly prefixed tag name against the given map: "w:p" with w mapped to U gives
     * local name p in namespace U and prefix w, while an unprefixed name takes the default ("")
     * namespace, or the empty namespace when none is declared. An undeclared prefix throws.
     */
    private XmlElement(String qualifiedName, LinkedHashMap<String, String> namespaces) {
        int index = qualifiedName.indexOf(':');
        if (index == -1) {
            String defaultNamespace = namespaces.get("");
            name = InternedKey.of(qualifiedName, defaultNamespace == null ? "" : defaultNamespace);
            prefix = "";
        } else {
            String prefix = qualifiedName.substring(0, index);
            String newName = qualifiedName.substring(index + 1);
            String namespace = namespaces.get(prefix);
            if (namespace == null)
                throw new IllegalArgumentException("Unable to find namespace for " + prefix);
            name = InternedKey.of(newName, namespace);

            this.prefix = prefix;
        }
        this.qualifiedName = qualifiedName;
        this.namespaces = namespaces;
        text = "";
    }
    /**
     * Shared empty results for getChildren and getAttributes when the real list is null; adding to
     * them throws, so callers must not use them to add content.
     */
    private static final ArrayList<XmlElement> emptyChildren = new ReadOnlyList<>();
    private static final ArrayList<XmlAttribute> emptyAttributes = new ReadOnlyList<>();
    
    /**
     * Keeps the existing prefix and only swaps the local name and namespace, so the written name
     * stays in the same prefix; the prefix is not checked against the new namespace.
     */
    public final void setQName(InternedKey name_) {
        this.name = name_;
        this.qualifiedName = prefix.isEmpty() ? name_.name : prefix + ":" + name_.name;
    }

    /**
     * Creates a detached element with no parent, depth zero and no namespace map; a null or empty
     * prefix yields an unprefixed qualified name. newWithName and addChild attach a namespace map
     * afterwards.
     */
    public XmlElement(InternedKey name, String prefix) {
        this.name = name;
        this.prefix = prefix;
        text = "";
        this.qualifiedName = (prefix == null || prefix.isEmpty()) ? name.name : prefix + ":" + name.name;

    }
    /**
     * Computes the key once as "_ci:e:" followed by the absolute identity hash, and returns the
     * same array on every later call; the builder is only used as scratch space and is cleared
     * first, so callers can pass a shared one.
     */
    public final  String[] cacheKeys(StringBuilder sb) {
        if (cacheKeys == null) {
            sb.setLength(0);
            sb.append("_ci:");
            sb.append("e:");
            sb.append(Math.abs(this.hashCode()));
            this.cacheKeys = new String[1];
            cacheKeys[0] = sb.toString();
        }

        return cacheKeys;
    }

    /**
     * Looks up a prefix for a URI: the empty URI always maps to the empty prefix. The walk goes to
     * the parent only when this element has no map; since maps are shared down the tree, the own
     * map normally already contains the ancestors' declarations. Returns null when nothing
     * matches, which setAttribute turns into an exception.
     */
    public String findPrefix(String namespace) {
        if (namespace == null || namespace.isEmpty())
            return "";
        if (this.namespaces == null) {
            if (parent != null)
                return parent.findPrefix(namespace);
            return null;
        } else {
            for (Map.Entry<String, String> ns : this.namespaces.entrySet()) {
                if (ns.getValue().equals(namespace)) {
                    return ns.getKey();
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the same single-element list on every call, so callers that need a list containing
     * just this element avoid an allocation each time; they must not add to or clear it.
     */
    public final ArrayList<XmlElement> getSelfList() {
        if (selfList == null) {
            selfList = new ArrayList<>(1);
            selfList.add(this);
        }
        return selfList;
    }

    /**
     * Relies on index being current; the first child, or a root, has no previous sibling.
     */
    public final XmlElement getPreviousSibling() {
        if (parent != null && index != 0) {
            return parent.children.get(index - 1);
        }
        return null;
    }

    public final XmlElement getNextSibling() {
        // The last child, detected by index + 1 equal to the parent's child count, has no next
        // sibling.
        if (parent != null && (index + 1) != parent.children.size()) {
            return parent.children.get(index + 1);
        }
        return null;
    }
    
    public final XmlElement getFirstChild() {
        if (children != null && children.size() != 0)
            return children.get(0);
        return null;}

    public final XmlElement getLastChild() {
        if (children != null && children.size() != 0)
            return children.get(children.size() - 1);
        return null;
    }
    /**
     * Same resolution as the private constructor, but when the prefix is not in scope it also
     * checks the given DOM element for an xmlns:prefix declaration; DOM getAttribute returns an
     * empty string for a missing attribute, so empty is treated as not declared and still throws.
     */
    public final InternedKey resolveName(String name, Element templateElement) {
        int index = name.indexOf(':');
        if (index == -1) {
            String defaultNamespace = namespaces.get("");
            return InternedKey.of(name, defaultNamespace == null ? "" : defaultNamespace);
        }
        String prefix = name.substring(0, index);
        String newName = name.substring(index + 1);
        String namespace = namespaces.get(prefix);
        if (namespace == null && templateElement != null) {
            namespace = templateElement.getAttribute("xmlns:" + prefix);
            if (namespace == null || namespace.isEmpty())
                namespace = null;
        }
        if (namespace == null)
            throw new IllegalArgumentException("Unable to find namespace for " + prefix);
        return InternedKey.of(newName, namespace);

    }

    /**
     * Pre-order walk that includes this element itself, calling the consumer for every element in
     * the subtree whose namespaced name equals the given key.
     */
    public final void forEachNamed(InternedKey name, Consumer<XmlElement> consumer) {
        if (name.equals(this.name)) {
            consumer.accept(this);
        }
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).forEachNamed(name, consumer);
        }
    }
    
    /**
     * Pre-order walk of this element and all elements beneath it.
     */
    public final void forEachDescendant(Consumer<XmlElement> consumer) {
        consumer.accept(this);
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).forEachDescendant(consumer);
        }
    }
    
    /**
     * Starts at each child and calls forEachDescendant on it, so the consumer sees every element
     * below this one but not this element itself.
     */
    public final void forEachChild(Consumer<XmlElement> consumer) {
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).forEachDescendant(consumer);
        }
    }

    /**
     * Sets each child's index to its list position from startIndex onward; callers pass the first
     * position whose element shifted after an insert or removal.
     */
    private void reindexChildren(int startIndex) {
        for (int i = startIndex; i < children.size(); i++) {
            children.get(i).index = i;
        }
    }


    /**
     * Builds the root from a parsed template: it starts from the reserved prefixes so xml: names
     * always resolve, lets the root's own xmlns attributes extend them, and then recursively
     * builds the subtree. The root has no parent and depth zero.
     */
    public static XmlElement fromDocument(XmlDocument document) {
        TemplateElement de = document.rootElement;
        LinkedHashMap<String, String> namespaces = XmlElement.reservedNamespaces;

        ArrayList<XmlAttribute> attributes = null;
        if (de.hasAttributes()) {
            List<StringPair> pairs = de.getAttributes();
            attributes = new ArrayList<>(pairs.size());
            namespaces = resolveAttributes(pairs, attributes, namespaces);
        }

        XmlElement element = new XmlElement(de.tagName, namespaces);
        element.attributes = attributes;
        element.buildChildren(de);
        return element;
    }
    /**
     * Turns attribute pairs into XmlAttribute entries in the same order and returns the prefix map
     * that applies to the element. The incoming map is cloned only on the first xmlns declaration,
     * so elements without declarations keep sharing their parent's map. Unprefixed attributes get
     * no namespace, unlike element names, which take the default namespace.
     */
    private static LinkedHashMap<String, String> resolveAttributes(List<StringPair> pairs, ArrayList<XmlAttribute> attributes, LinkedHashMap<String, String> namespaces) {
        boolean cloned = false;
        List<Integer> missing = null;
        for (int i = 0; i < pairs.size(); i++) {
            InternedKey name;
            StringPair pair = pairs.get(i);
            if (pair.first.equals("xmlns")) {
                // Clone before the first write so the parent's map, or the reserved map, is left
                // unchanged.
                if (!cloned) {
                    namespaces = new LinkedHashMap<>(namespaces);
                    cloned = true;
                }
                namespaces.put("", pair.second);
                name = InternedKey.of(pair.first);
            } else if (pair.first.startsWith("xmlns:")) {
                if (!cloned) {
                    namespaces = new LinkedHashMap<>(namespaces);
                    cloned = true;
                }
                // Strips the six characters of "xmlns:" to get the declared prefix.
                namespaces.put(pair.first.substring(6), pair.second);
                name = InternedKey.of(pair.first);
            } else {
                int index = pair.first.indexOf(':');
                if (index == -1) {
                    name = InternedKey.of(pair.first);
                } else {
                    String prefix = pair.first.substring(0, index);
                    String newName = pair.first.substring(index + 1);
                    String namespace = namespaces.get(prefix);
                    if (namespace == null) {
                        // the prefix may be declared by a later attribute; resolve it after the loop
                        if (missing == null) {
                            missing = new ArrayList<>();
                        }
                        missing.add(i);
                    }
                    // For an unresolved prefix this entry is a placeholder with a null namespace,
                    // replaced in the second pass below.
                    name = InternedKey.of(newName, namespace);
                }
            }
            attributes.add(new XmlAttribute(name, pair.first, pair.second));
        }
        // Second pass, once all declarations on this element are known: for a:x="1" followed by
        // xmlns:a="u", index 0 was recorded above and is now rebuilt as x in namespace u. A prefix
        // still undeclared throws.
        if (missing != null) {
            for (int m : missing) {
                StringPair pair = pairs.get(m);
                int index = pair.first.indexOf(':');
                String prefix = pair.first.substring(0, index);
                String newName = pair.first.substring(index + 1);
                String namespace = namespaces.get(prefix);
                if (namespace == null)
                    throw new IllegalArgumentException("Unable to find namespace for " + prefix);
                InternedKey name = InternedKey.of(newName, namespace);
                attributes.set(m, new XmlAttribute(name, pair.first, pair.second));
            }
        }
        return namespaces;
    }

    /**
     * Copy-on-write step: replaces a possibly shared list with new XmlAttribute objects so
     * changing a value here cannot show through in a copy made by the copy constructor. It runs at
     * most once per element.
     */
    private void ensureAttributesCopied() {
        if (attributesCopied)
            return;
        attributesCopied = true;
        ArrayList<XmlAttribute> newAttributes = new ArrayList<>(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute xma = attributes.get(i);
            XmlAttribute newAttribute = new XmlAttribute(xma.name, xma.qualifiedName, xma.value);
            newAttributes.add(newAttribute);
        }
        this.attributes = newAttributes;
    }

    /**
     * Finds the first child that is a TemplateElement; if there is none, the element keeps the
     * template's text instead. Otherwise it follows the nextElement chain from that first element,
     * so only element children become XmlElements and the text stays empty.
     */
    private void buildChildren(TemplateElement de) {
        TemplateElement firstTemplateElement = null;
        if (de.children != null) {
            for (int i = 0; i < de.children.size(); i++) {
                ArgParser dde = de.children.get(i);
                if (dde instanceof TemplateElement) {
                    firstTemplateElement = (TemplateElement) dde;
                    break;
                }
            }
        }

        if (firstTemplateElement == null) {
            text = de.getText();
            return;
        }
        TemplateElement current = firstTemplateElement;
        // The list is sized for all template children, including non-element ones, as an upper
        // bound.
        children = new ArrayList<>(de.children != null ? de.children.size() : 0);
        do {
            ArrayList<XmlAttribute> attributes = null;
            // Each child starts from this element's map and gets its own copy only if it declares
            // namespaces.
            LinkedHashMap<String, String> namespaces = this.namespaces;
            if (current.hasAttributes()) {
                List<StringPair> pairs = current.getAttributes();
                attributes = new ArrayList<>(pairs.size());
                namespaces = resolveAttributes(pairs, attributes, namespaces);
            }
            XmlElement element = new XmlElement(current.tagName, namespaces);
            element.attributes = attributes;
            // Depth, index and parent are set before recursing so grandchildren compute their
            // depth from the correct value.
            element.depth = depth + 1;
            element.index = children.size();
            element.parent = this;

            children.add(element);
            element.buildChildren(current);
        } while ((current = current.nextElement()) != null);
    }


    /**
     * Converts a DOM element into a detached subtree, using this element's prefix map as the
     * starting scope so prefixes declared on ancestors of this element resolve. The result has no
     * parent and depth zero; setChildren sets these afterwards.
     */
    public final XmlElement fromElement(Element source) {
        TemplateElement de = TemplateElement.fromDom(source);
        LinkedHashMap<String, String> namespaces = this.namespaces;
        ArrayList<XmlAttribute> attributes = null;
        if (de.hasAttributes()) {
            List<StringPair> pairs = de.getAttributes();
            attributes = new ArrayList<>(pairs.size());
            namespaces = resolveAttributes(pairs, attributes, namespaces);
        }
        XmlElement output = new XmlElement(de.tagName, namespaces);
        output.attributes = attributes;
        output.buildChildren(de);
        return output;
    }

    /**
     * Creates a detached element that shares this element's prefix map, so findPrefix and
     * setAttribute work on it before it is attached.
     */
    public final XmlElement newWithName(InternedKey name, String prefix) {
        XmlElement rv = new XmlElement(name, prefix);
        rv.namespaces = this.namespaces;
        return rv;
    }



    /**
     * Writes the element and its subtree: an element with children or non-empty text gets start
     * and end tags, anything else becomes an empty element. Children are written before the text.
     * After each closed element it checks for cancellation and lets the shared buffer flush into
     * the output stream once it is large, so output of a big tree goes out in pieces.
     */
    public final void writeTo(XMLStreamWriter writer, DocumentFactory.CancellationToken cancellationToken, DocumentEntry.ReusableOutputBuffer billboardOutputBuffer, OutputStream outStream) throws IOException, XMLStreamException {
        if ((children != null && !children.isEmpty()) || text.length() != 0) {
            writer.writeStartElement(qualifiedName);
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    XmlAttribute attr = attributes.get(i);
                    XmlElement.writeAttribute(writer, attr);
                }
            }
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    XmlElement element = children.get(i);
                    element.writeTo(writer, cancellationToken, billboardOutputBuffer, outStream);
                }
            }
            if (text != null && text.length() > 0) {
                writer.writeCharacters(text);
            }
            writer.writeEndElement();
            cancellationToken.throwIfCancellationRequested();
            billboardOutputBuffer.flushIfLarge(writer, outStream);
        } else {
            // XMLStreamWriter accepts attributes right after writeEmptyElement, so the attributes
            // are written after the tag call, as in the other branch.
            writer.writeEmptyElement(qualifiedName);
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    XmlAttribute attr = attributes.get(i);
                    XmlElement.writeAttribute(writer, attr);
                }
            }
        }
    }

    /**
     * Returns the live attribute object, which callers may change through setValue, so the list is
     * made private to this element first; an element with no attributes returns null without
     * copying.
     */
    public final XmlAttribute getAttribute(InternedKey name) {
        if (attributes == null || attributes.isEmpty())
            return null;
        ensureAttributesCopied();
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = attributes.get(i);
            if (name.equals(attr.name))
                return attr;
        }
        return null;
    }

    public final XmlElement getChild(InternedKey name) {
        if (children == null)
            return null;
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (name.equals(child.name))
                return child;
        }
        return null;
    }
    /**
     * An attribute that is missing, removed (null value) or set to an empty string all count as
     * absent here.
     */
    public final boolean hasAttribute(InternedKey name) {
        return getAttributeValue(name).length() > 0;
    }


    /**
     * Read-only lookup, so unlike getAttribute it does not force a copy of a shared list; null
     * values read as an empty string.
     */
    public final String getAttributeValue(InternedKey name) {
        if (attributes == null || attributes.isEmpty())
            return "";
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = attributes.get(i);
            if (name.equals(attr.name))
                return attr.value != null ? attr.value : "";
        }
        return "";
    }

    /**
     * Updates the value in place when the attribute exists, including turning a removed attribute
     * back on; a new attribute is added only for a non-null value, with its prefix found from the
     * namespace in scope. The empty namespace gives an unprefixed name; an undeclared one throws.
     */
    public final void setAttribute(InternedKey name, String value) {
        if (attributes == null) {
            attributes = new ArrayList<>(1);
            attributesCopied = true;
        } else {
            ensureAttributesCopied();
        }
        // The list was made private to this element above, so getAttribute does not copy it again.
        XmlAttribute attr = getAttribute(name);
        if (attr != null) {
            attr.setValue((Object) value);
        } else if (value != null) {
            String prefix = findPrefix(name.namespace);
            if (prefix == null)
                throw new IllegalArgumentException("Unable to find namespace: " + name.namespace);
            String qualifiedName = prefix.isEmpty() ? name.name : prefix + ":" + name.name;
            attributes.add(new XmlAttribute(name, qualifiedName, value));
        }
    }
    /**
     * Returns early when the prefix already maps to this URI; otherwise it adds or updates the
     * xmlns or xmlns:prefix attribute that is written out, and binds the prefix in a copy of the
     * prefix map, so findPrefix and resolveName here and in children added later see it.
     */
    public final void setNamespace(String prefix, String namespace) {
        if (namespace.equals(this.namespaces.get(prefix)))
            return;
        if (attributes == null) {
            attributes = new ArrayList<>(1);
            attributesCopied = true;
        } else {
            ensureAttributesCopied();
        }
        InternedKey iKey = InternedKey.of(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix);
        XmlAttribute attr = getAttribute(iKey);
        if (attr != null) {
            attr.setValue((Object) namespace);
        } else {
            attributes.add(new XmlAttribute(iKey, iKey.name, namespace));
        }
        namespaces = new LinkedHashMap<>(namespaces);
        namespaces.put(prefix, namespace);
    }

    /**
     * Removal only sets the value to null: writeAttribute skips it on output, the copy constructor
     * drops it, and getAttributeValue reads it as empty, while the entry keeps its position in the
     * list.
     */
    public final void removeAttribute(InternedKey name) {
        XmlAttribute attr = getAttribute(name);
        if (attr != null)
            attr.value = null;
    }

    /**
     * Lists ancestors from the direct parent up to the root; a node at depth d has d ancestors,
     * which sizes the list.
     */
    public final ArrayList<XmlElement> getAncestors() {
        ArrayList<XmlElement> rv = new ArrayList<>(depth);

        XmlElement parent = this.parent;
        while (parent != null) {
            rv.add(parent);
            parent = parent.parent;
        }
        return rv;
    }
    /**
     * Depth-first search of everything below this element, not including the element itself,
     * stopping at the first name match.
     */
    public final boolean hasDescendant(InternedKey name) {
        if (children == null) {
            return false;
        }

        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (name.equals(child.name)) {
                return true;
            }
            if (child.hasDescendant(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same walk as hasDescendant with an arbitrary test; this element itself is not tested.
     */
    public final boolean anyMatch(Predicate<XmlElement> predicate) {
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (predicate.test(child)) {
                return true;
            }
            if (child.anyMatch(predicate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order search that tests this element first, then each child's subtree in order,
     * returning the first match.
     */
    public final XmlElement findFirst(Predicate<XmlElement> predicate) {
        if (predicate.test(this))
            return this;
        if (children == null)
            return null;
        for (int i = 0; i < children.size(); i++) {
            XmlElement xmlElement = children.get(i).findFirst(predicate);
            if (xmlElement != null) {
                return xmlElement;
            }
        }
        return null;
    }

    public final void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        if (attributes == null || attributes.isEmpty())
            return;
        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = attributes.get(i);
            XmlElement.writeAttribute(writer, attr);
        }
    }

    /**
     * Null-valued attributes are removed ones and are skipped so they never reach the output.
     */
    private static void writeAttribute(XMLStreamWriter writer, XmlAttribute attr) throws XMLStreamException {
        if (attr.value == null)
            return;
        writer.writeAttribute(attr.qualifiedName, attr.value);
    }

    public final ArrayList<XmlAttribute> getAttributes() {
        return attributes == null ? emptyAttributes : attributes;
    }

    public final ArrayList<XmlElement> getChildren() {
        return children == null ? emptyChildren : children;
    }


    /**
     * Only direct children are checked, and a new list is returned each time, so the caller may
     * change it.
     */
    public final ArrayList<XmlElement> getChildrenNamed(InternedKey name) {
        if (children == null || children.isEmpty())
            return new ArrayList<>(0);
        ArrayList<XmlElement> rv = new ArrayList<>(children.size());
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (name.equals(child.name))
                rv.add(child);
        }
        return rv;
    }

    /**
     * Only direct children are tested, in document order.
     */
    public final XmlElement findChild(Predicate<XmlElement> predicate) {
        if (children == null)
            return null;
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (predicate.test(child)) {
                return child;
            }
        }
        return null;
    }
    /**
     * An element holds either text or children: adding to an element with non-empty text throws,
     * as does adding an element that already has a parent. The child takes this element's prefix
     * map, and its subtree's depths are recomputed only when they differ. Returns this element so
     * calls can be chained.
     */
    public final XmlElement addChild(XmlElement child) {
        if (text != null && text.length() > 0)
            throw new IllegalArgumentException("Unable to add child to element with text");
        if (child.parent != null)
            throw new IllegalArgumentException("Element is already assigned");
        if (children == null)
            children = new ArrayList<>(1);
        child.index = children.size();

        if (child.depth != depth + 1)
            child.setDepth(this.depth + 1);

        child.parent = this;
        child.namespaces = this.namespaces;
        children.add(child);

        return this;
    }
    /**
     * Pushes the new depth down the whole subtree, each level one deeper than its parent.
     */
    private void setDepth(int depth) {
        this.depth = depth;
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            child.setDepth(depth + 1);
        }
    }


    /**
     * Throws once a children list exists, even an empty one left behind by remove; setText and
     * setTextValue skip this check.
     */
    public final XmlElement withText(String text) {
        if (children != null)
            throw new IllegalArgumentException("Unable to add text to element with children");
        this.text = text;
        return this;
    }

    /**
     * Requires a parent. Removes by index and renumbers the later siblings; the parent field
     * itself is left set, so addChild and the insert methods reject this element afterwards.
     */
    public final void remove() {
        parent.children.remove(index);
        parent.reindexChildren(index);
    }

    /**
     * Collects every element below this one with the given name, in pre-order, not including this
     * element.
     */
    public final ArrayList<XmlElement> findDescendants(InternedKey name) {
        ArrayList<XmlElement> rv = new ArrayList<>();
        collectDescendantsNamed(name, rv);
        return rv;
    }

    /**
     * Adds every element below this one in pre-order, each parent before its own children,
     * excluding this element.
     */
    public final void collectDescendants(Collection<XmlElement> c) {
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            c.add(child);
            child.collectDescendants(c);
        }
    }
    public final void collectDescendantsNamed(InternedKey name, Collection<XmlElement> c) {
        if (children == null)
            return;
        for (int i = 0; i < children.size(); i++) {
            XmlElement child = children.get(i);
            if (name.equals(child.name))
                c.add(child);
            child.collectDescendantsNamed(name, c);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextValue(String text) {
        this.text = text;
    }

    /**
     * An attribute's value of null marks it as removed; every other method treats it as absent.
     */
    public static final class XmlAttribute {
        public final InternedKey name;
        public final String qualifiedName;
        public String value;

        private XmlAttribute(InternedKey name, String qualifiedName, String value) {
            this.name = name;
            this.qualifiedName = qualifiedName;
            this.value = value;
        }

        /**
         * Converts any object with toString, keeping null as removal; setAttribute and
         * setNamespace cast to Object to pick this overload.
         */
        public final void setValue(Object value) {
            this.value = value == null ? null : value.toString();
        }
        public final void setValue(String value) {
            this.value = value;
        }

        /**
         * Gives removed attributes back as an empty string.
         */
        public final String getValue2() {
            return value != null ? value : "";
        }
    }
    /**
     * Deep copy of a subtree. Names, text and the prefix map are shared with the source; the
     * attribute list is shared too while the source has not copied its own, and
     * ensureAttributesCopied splits them on the first write. An owned list is copied instead,
     * dropping removed attributes. The copy has no parent, and its cache keys and self list are
     * rebuilt on demand.
     */
    public XmlElement(XmlElement src) {
        this.name = src.name;
        this.prefix = src.prefix;
        this.qualifiedName = src.qualifiedName;
        this.namespaces = src.namespaces;
        this.text =  src.text;
        this.flagValue =  src.flagValue;
        this.numberValue =  src.numberValue;
        if (!src.attributesCopied) {
            this.attributes = src.attributes;
        } else {
            this.attributes = new ArrayList<>(src.attributes.size());
            for (int i = 0; i < src.attributes.size(); i++) {
                XmlAttribute xma = src.attributes.get(i);
                if (xma.value != null) {
                    XmlAttribute newAttribute = new XmlAttribute(xma.name, xma.qualifiedName, xma.value);
                    this.attributes.add(newAttribute);
                }
            }
            this.attributesCopied = true;
        }
        if (src.children != null) {
            this.children =  new ArrayList<>(src.children.size());
            for (int i = 0; i < src.children.size(); i++) {
                XmlElement xe = new XmlElement(src.children.get(i));
                // Each copied child gets its position, parent and depth from the copy, since the
                // recursive constructor does not set them.
                xe.index = children.size();
                xe.depth = src.depth + 1;
                xe.parent = this;
                this.children.add(xe);
            }
        }
    }

    /**
     * Inserts the child at position zero and shifts the indexes of all existing children by one.
     * Unlike addChild, it does not check for text on this element.
     */
    public final void prependChild(XmlElement child) {
        if (child.parent != null)
            throw new IllegalArgumentException("Element is already used");
        if (children == null)
            children = new ArrayList<>(1);
        child.index = 0;
        child.parent = this;
        child.setDepth(depth + 1);
        child.namespaces = namespaces;
        children.add(0, child);
        this.reindexChildren(1);
    }
    /**
     * Inserts from last to first right after this element so the final order matches the list: for
     * [a, b], b goes in first, then a lands between this element and b.
     */
    public final void insertSiblingsAfter(ArrayList<XmlElement> values) {
        for (int i = values.size() - 1; i >= 0; i--) {
            insertAfter(values.get(i));
        }
    }
    /**
     * Requires this element to have a parent. The new element takes index + 1 and the same depth
     * and prefix map, and the renumber from that position fixes the later siblings.
     */
    public final void insertAfter(XmlElement element) {
        if (element.parent != null)
            throw new IllegalArgumentException("element is already used");
        if (parent == null)
            throw new UnsupportedOperationException("Unable to perform this operation on " + element.name.name);
        element.index = index + 1;
        element.parent = parent;
        element.setDepth(depth);

        element.namespaces = namespaces;
        parent.children.add(index + 1, element);
        parent.reindexChildren(index + 1);
    }

    /**
     * The new element takes this element's position, and renumbering from index + 1 moves this
     * element and everything after it down by one.
     */
    public final void insertBefore(XmlElement element) {
        if (element.parent != null)
            throw new IllegalArgumentException("element is already used");
        if (parent == null)
            throw new UnsupportedOperationException("Unable to perform this operation on " + element.name.name);
        element.index = index;
        element.parent = parent;
        element.setDepth(depth);
        element.namespaces = namespaces;
        parent.children.add(index, element);
        parent.reindexChildren(index + 1);
    }

    public final boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    /**
     * True when compareDocumentOrder gives zero or more, which covers the same element, an
     * ancestor or descendant of this one, and an element later in the tree than this one.
     */
    public final boolean contains(XmlElement element) {
        int ord = compareDocumentOrder(element);
        return ord >= 0;
    }

    /**
     * Lifts the deeper element until both are at the same depth, then lifts both until they share
     * a parent, and compares positions there. For ancestors at child indexes 1 and 3 of a common
     * parent the result is 1 - 3 = -2, so this element comes first. If one element is an ancestor
     * of the other, both sides reach the same node and the result is zero.
     */
    public final int compareDocumentOrder(XmlElement other) {
        if (this == other)
            return 0;

        XmlElement c1 = this;
        XmlElement c2 = other;
        while (c1.depth > c2.depth) {
            c1 = c1.parent;
        }
        while (c1.depth < c2.depth) {
            c2 = c2.parent;
        }

        // find common ancestor
        while (c1.parent != c2.parent) {
            c1 = c1.parent;
            c2 = c2.parent;
        }

        if (c1 == c2)
            return c1.depth - c2.depth;

        return  c1.index - c2.index;
    }

    /**
     * Parses the DOM element in this element's namespace scope and takes over its text, attributes
     * and children, keeping this element's own name, parent, index and depth.
     */
    public final void reloadFrom(Element source) {
        XmlElement xe = fromElement(source);

        this.text = xe.text;
        this.attributes = xe.attributes;
        this.children = xe.children;
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                XmlElement child = this.children.get(i);
                child.parent = this;
                child.setDepth(this.depth + 1);
            }
        }
    }

    /**
     * Clears the existing list in place and rebuilds it from the DOM elements, each parsed in this
     * element's namespace scope and given its parent, index and depth here.
     */
    public final void setChildren(List<Element> children) {
        if (this.children == null)
            this.children = new ArrayList<>();
        this.children.clear();
        for (Element child : children) {
            XmlElement childX = fromElement(child);
            childX.parent = this;
            childX.index = this.children.size();
            childX.setDepth(this.depth + 1);
            this.children.add(childX);
        }
    }



    /**
     * Follows parent links up to the element with no parent.
     */
    public final XmlElement getRoot() {
        XmlElement parent = this;

        while (parent.parent != null) {
            parent = parent.parent;
        }
        return parent;
    }

    /**
     * Lets the shared empty lists be handed out as ArrayList while making both add overloads
     * throw, so content cannot be added to them by accident through those calls.
     */
    static final class ReadOnlyList<T> extends ArrayList<T> {
        public ReadOnlyList() {
            super(0);
        }
        @Override
        public final void add(int index, T element) {
            throw new IllegalArgumentException("List is read only");
        }

        @Override
        public final boolean add(T element) {
            throw new IllegalArgumentException("List is read only");
        }
    }

    static {
        // Binds the xml and xmlns prefixes to their standard namespace URIs, so names like
        // xml:space resolve without a declaration in the document.
        reservedNamespaces.put("xml", "http://www.w3.org/XML/1998/namespace");
        reservedNamespaces.put("xmlns", "http://www.w3.org/2000/xmlns/");
    }
}
