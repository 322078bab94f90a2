/*
 * Builds an editable in-memory element tree from parsed template elements and writes it back out
 * through a StAX XMLStreamWriter. createRoot and fromElement convert source elements into nodes,
 * resolving element and attribute prefixes against a prefix-to-namespace map that a node shares
 * with its parent until its own declarations force a copy. Each node records its parent, its
 * position in the parent's child list and its depth, and the add, insert and remove methods keep
 * those three in step so sibling lookups and compareOrder stay correct. writeTo serializes a
 * subtree depth first, checking a cancellation token and flushing a scratch buffer after each
 * closed element. Literal strings for messages, namespace keys and attribute names come from an
 * encoded table decoded on demand by decryptString.
 */
package hr.fenroria.templater;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

class TemplateNode2 {
    /**
     * Resolved name used by every name comparison in the tree; change it through setQName so
     * qualifiedName is rebuilt from it.
     */
    public QName2 qname;
    /**
     * Empty when the source tag had no colon; the public constructor also accepts null, but
     * setQName calls isEmpty on it and so needs a non-null value.
     */
    public final String prefix;
    /**
     * Exact tag text handed to the writer by writeTo; derived from prefix and local name, or taken
     * verbatim from the source tag.
     */
    private String qualifiedName;
    /**
     * Null for a root or a detached node; addChild and the insert methods refuse any child whose
     * parent is already set.
     */
    public TemplateNode2 parent;
    /**
     * Zero for a root and parent depth plus one for each child; setDepth pushes a change through
     * the whole subtree, and compareOrder and getAncestors rely on it being consistent.
     */
    private int depth;
    /**
     * Position of this node in parent.children; sibling lookups read it directly, so
     * reindexChildren must run after any insert or removal that shifts positions.
     */
    private int index;
    /**
     * True once this node owns its attribute list; until then the list may be shared with the node
     * it was copied from, and copyAttributes splits it before any lookup that can hand out an
     * attribute for editing.
     */
    private boolean attributesCopied;
    /**
     * Prefix to namespace map, with the empty key holding the default namespace. Nodes share one
     * map by reference; processAttributes and setAttributeByName build a new map instead of
     * writing into a shared one. Null for nodes made by the public constructor until they are
     * attached, in which case findPrefix asks the parent.
     */
    private LinkedHashMap<String, String> namespaces;
    /**
     * Starting scope for every root, filled with two entries in the static initializer;
     * processAttributes copies before writing, so this map is never changed after setup.
     */
    private static final LinkedHashMap<String, String> DEFAULT_NAMESPACES;
    /**
     * Null when the source element had no attributes; order follows the source, and namespace
     * declarations are kept here as ordinary attributes.
     */
    private ArrayList<NodeAttribute> attributes;
    /**
     * Null for a leaf whose content is text; once created it stays non-null even after every child
     * is removed.
     */
    private ArrayList<TemplateNode2> children;
    /**
     * Empty string by default; addChild refuses to add children while it is non-empty and withText
     * refuses while a child list exists.
     */
    public String text;
    /**
     * Carried across by the copy constructor; this class does not read it otherwise.
     */
    public Boolean flagValue;
    public Integer counter;

    /**
     * Creates a detached node with no namespace map, attributes or children; a non-empty prefix is
     * joined to the local name to form qualifiedName, otherwise the local name is used alone.
     */
    public TemplateNode2(QName2 qname, String prefix) {
        this.selfList = null;
        this.qname = qname;
        this.prefix = prefix;
        this.text = "";
        this.qualifiedName = prefix != null && !prefix.isEmpty() ? prefix + "" + qname.localName : qname.localName;
    }

    /**
     * Parses a raw tag name against the scope in effect at that element and keeps the given map by
     * reference as this node's own.
     */
    private TemplateNode2(String tagName, LinkedHashMap<String, String> parentNamespaces) {
        this.selfList = null;
        // 58 is the character code of ':'; with no colon the whole tag is the local name.
        int colonIdx = tagName.indexOf(58);
        if (colonIdx == -1) {
            // An unprefixed tag takes the default namespace from the empty key, or the empty
            // namespace when none is declared.
            String dftNs = (String)parentNamespaces.get("");
            this.qname = QName2.create(tagName, dftNs != null ? dftNs : "");
            this.prefix = "";
        } else {
            String prefix = tagName.substring(0, colonIdx);
            String local = tagName.substring(colonIdx + 1);
            String ns = (String)parentNamespaces.get(prefix);
            // A prefix with no declaration in scope is rejected, with the prefix appended to the
            // message.
            if (ns == null) {
                throw new IllegalArgumentException(decryptString(-16428, -11248).concat(String.valueOf(prefix)));
            }

            this.qname = QName2.create(local, ns);
            this.prefix = prefix;
        }

        this.qualifiedName = tagName;
        this.namespaces = parentNamespaces;
        this.text = "";
    }

    /**
     * Keeps the current prefix and rebuilds qualifiedName so the written tag follows the new name;
     * an empty prefix yields the bare local name.
     */
    public final void setQName(QName2 qname) {
        this.qname = qname;
        this.qualifiedName = this.prefix.isEmpty() ? qname.localName : this.prefix + "" + qname.localName;
    }

    /**
     * Reverse lookup from a namespace to a prefix. A null or empty namespace maps to the empty
     * prefix. The map is scanned in insertion order and the first key holding the URI wins, so
     * with entries {"": u, "p": u} the result for u is "". Only a node with no map of its own
     * defers to its parent; a node whose map lacks the URI answers null without asking ancestors.
     */
    public String findPrefix(String namespace) {
        if (namespace != null && !namespace.isEmpty()) {
            if (this.namespaces != null) {
                for (Map.Entry<String, String> e : this.namespaces.entrySet()) {
                    if (e.getValue().equals(namespace)) {
                        return e.getKey();
                    }
                }

                return null;
            } else {
                return this.parent == null ? null : this.parent.findPrefix(namespace);
            }
        } else {
            // No namespace means no prefix, so callers write the bare local name.
            return "";
        }
    }

    /**
     * Resolves a qualified name in this node's scope, so the node must already have a namespace
     * map. An unprefixed name takes the default namespace. For an unknown prefix the given DOM
     * element is asked for a matching declaration attribute; DOM getAttribute yields an empty
     * string when the attribute is absent, which is why empty counts as missing and leads to the
     * exception, as does a null element.
     */
    public final QName2 resolveQName(String qualifiedName, Element xmlSource) {
        int colon = qualifiedName.indexOf(58);
        if (colon == -1) {
            String ns = this.namespaces.get("");
            return QName2.create(qualifiedName, ns == null ? "" : ns);
        } else {
            String prefix = qualifiedName.substring(0, colon);
            String local = qualifiedName.substring(colon + 1);
            String ns = this.namespaces.get(prefix);
            if (ns == null) {
                ns = xmlSource == null ? null : xmlSource.getAttribute(decryptString(-16427, -4754).concat(String.valueOf(prefix)));
                if (ns == null || ns.isEmpty()) {
                    throw new IllegalArgumentException(decryptString(-16443, 9320).concat(String.valueOf(prefix)));
                }
            }

            return QName2.create(local, ns);
        }
    }

    /**
     * Builds the key once per node and caches it in cacheKeys, so later calls ignore the builder.
     * The builder is cleared first, letting callers reuse one shared builder; the key is two
     * encoded constants followed by the absolute value of this object's hashCode.
     */
    public final String[] getCacheKeys(StringBuilder keyBuilder) {
        if (this.cacheKeys == null) {
            keyBuilder.setLength(0);
            keyBuilder.append(decryptString(-16426, -25844));
            keyBuilder.append(decryptString(-16420, 22431));
            keyBuilder.append(Math.abs(this.hashCode()));
            this.cacheKeys = new String[]{keyBuilder.toString()};
        }

        return this.cacheKeys;
    }

    /**
     * Lazily creates a one-element list holding this node and returns that same list on every
     * call, so a caller that changes it changes what later callers see.
     */
    public final ArrayList<TemplateNode2> getSelfList() {
        if (this.selfList == null) {
            this.selfList = new ArrayList(1);
            this.selfList.add(this);
        }

        return this.selfList;
    }

    /**
     * Reads the parent's list at index minus one; a first child or a detached node yields null,
     * and the answer is only right while index is accurate.
     */
    public final TemplateNode2 getPreviousSibling() {
        return this.parent != null && this.index != 0 ? this.parent.children.get(this.index - 1) : null;
    }

    /**
     * A last child, where index plus one equals the parent's child count, or a detached node
     * yields null.
     */
    public final TemplateNode2 getNextSibling() {
        return this.parent != null && this.index + 1 != this.parent.children.size() ? this.parent.children.get(this.index + 1) : null;
    }

    public final TemplateNode2 getFirstChild() {
        return this.children != null && this.children.size() != 0 ? this.children.get(0) : null;
    }

    public final TemplateNode2 getLastChild() {
        return this.children != null && this.children.size() != 0 ? this.children.get(this.children.size() - 1) : null;
    }

    /**
     * Pre-order walk that tests this node first and then every descendant, calling the action for
     * each whose name equals the given one.
     */
    public final void forEachNamed(QName2 name, Consumer<TemplateNode2> action) {
        if (name.equals(this.qname)) {
            action.accept(this);
        }

        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((TemplateNode2)this.children.get(i)).forEachNamed(name, action);
            }
        }

    }

    /**
     * Pre-order walk over this node and all its descendants, each node visited before its
     * children.
     */
    public final void forEachNode(Consumer<TemplateNode2> action) {
        action.accept(this);
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((TemplateNode2)this.children.get(i)).forEachNode(action);
            }
        }

    }

    /**
     * Visits each child together with, through forEachNode, that child's whole subtree; only this
     * node itself is left out.
     */
    public final void forEachChild(Consumer<TemplateNode2> action) {
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((TemplateNode2)this.children.get(i)).forEachNode(action);
            }
        }

    }

    /**
     * Rewrites index for every child from fromIndex to the end; callers pass the first position
     * whose occupant shifted.
     */
    private void reindexChildren(int fromIndex) {
        for (int i = fromIndex; i < this.children.size(); i++) {
            ((TemplateNode2)this.children.get(i)).index = i;
        }

    }

    /**
     * Builds the root of a new tree at depth 0 with no parent. Attributes are parsed before the
     * node is created so that a prefix on the root tag can be resolved through declarations on the
     * same element; with no attributes the root shares DEFAULT_NAMESPACES directly.
     */
    public static TemplateNode2 createRoot(DocumentSource doc) {
        TemplateElement xmlRoot = doc.root;
        LinkedHashMap<String, String> nsMap = DEFAULT_NAMESPACES;
        ArrayList<NodeAttribute> parsed = null;
        if (xmlRoot.hasAttributes()) {
            List<Attribute> raw = xmlRoot.getAttributes();
            parsed = new ArrayList(raw.size());
            nsMap = processAttributes(raw, parsed, nsMap);
        }

        TemplateNode2 root = new TemplateNode2(xmlRoot.tagName, nsMap);
        root.attributes = parsed;
        root.buildChildren(xmlRoot);
        return root;
    }

    /**
     * Converts raw attributes in order into NodeAttribute entries at matching positions and
     * returns the scope for the element. Declarations use copy-on-write: the first one copies the
     * incoming map and later ones write into that copy, so the caller's map is never changed and
     * the input map comes back as is when nothing is declared. outAttrs must start empty, because
     * the second pass replaces entries by raw index.
     */
    private static LinkedHashMap<String, String> processAttributes(List<Attribute> rawAttrs, ArrayList<NodeAttribute> outAttrs, LinkedHashMap<String, String> nsMap) {
        List<Integer> needsNs = null;
        boolean copied = false;

        for(int i = 0; i < rawAttrs.size(); ++i) {
            Attribute attr = (Attribute)rawAttrs.get(i);
            // An attribute with exactly this name sets the default namespace for the element and
            // its descendants, and is still kept as an attribute so it is written out again.
            if (attr.name.equals(decryptString(-16442, 6762))) {
                if (!copied) {
                    nsMap = new LinkedHashMap(nsMap);
                    copied = true;
                }

                nsMap.put("", attr.value);
                outAttrs.add(new NodeAttribute(QName2.fromName(attr.name), attr.name, attr.value, (byte) 0));
            } else {
                // Names starting with this encoded constant declare a prefix, keyed by the
                // attribute name from its seventh character on.
                if (attr.name.startsWith(decryptString(-16427, -4754))) {
                    if (!copied) {
                        nsMap = new LinkedHashMap(nsMap);
                        copied = true;
                    }

                    nsMap.put(attr.name.substring(6), attr.value);
                    outAttrs.add(new NodeAttribute(QName2.fromName(attr.name), attr.name, attr.value, (byte) 0));
                } else {
                    // A name with no colon is built by QName2.fromName without any namespace
                    // lookup, so the default namespace is not applied to unprefixed attributes.
                    int colonIdx = attr.name.indexOf(58);
                    if (colonIdx == -1) {
                        outAttrs.add(new NodeAttribute(QName2.fromName(attr.name), attr.name, attr.value, (byte) 0));
                    } else {
                        String prefix = attr.name.substring(0, colonIdx);
                        String local = attr.name.substring(colonIdx + 1);
                        String ns = (String)nsMap.get(prefix);
                        // prefixes declared by later attributes are resolved after the loop
                        if (ns == null) {
                            if (needsNs == null) {
                                needsNs = new ArrayList();
                            }

                            needsNs.add(i);
                        }

                        // Added even when the namespace is still unknown, which keeps outAttrs
                        // aligned with rawAttrs so the second pass can replace the entry at the
                        // same index.
                        outAttrs.add(new NodeAttribute(QName2.create(local, ns), attr.name, attr.value, (byte) 0));
                    }
                }
            }
        }

        // By now every declaration on this element is in nsMap, so a prefix declared after its
        // first use resolves here; for attributes [p:x, declaration of p], index 0 is deferred in
        // the loop and rebuilt in this pass. A prefix still unknown throws.
        if (needsNs != null) {
            Iterator<Integer> iterator = needsNs.iterator();

            while(iterator.hasNext()) {
                int attrIndex = (Integer)iterator.next();
                Attribute attr = (Attribute)rawAttrs.get(attrIndex);
                int colon = attr.name.indexOf(58);
                String p = attr.name.substring(0, colon);
                String l = attr.name.substring(colon + 1);
                String ns = (String)nsMap.get(p);
                if (ns == null) {
                    throw new IllegalArgumentException(decryptString(-16443, 9320).concat(String.valueOf(p)));
                }

                QName2 deferredQn = QName2.create(l, ns);
                outAttrs.set(attrIndex, new NodeAttribute(deferredQn, attr.name, attr.value, (byte) 0));
            }
        }

        return nsMap;
    }

    /**
     * Runs at most once per node: it swaps in a list of fresh NodeAttribute objects with the same
     * names and values, so later edits stop reaching objects still shared with the node this one
     * was copied from. The list must be non-null.
     */
    private void copyAttributes() {
        if (!this.attributesCopied) {
            this.attributesCopied = true;
            ArrayList<NodeAttribute> copy = new ArrayList(this.attributes.size());

            for(int i = 0; i < this.attributes.size(); ++i) {
                NodeAttribute orig = (NodeAttribute)this.attributes.get(i);
                copy.add(new NodeAttribute(orig.qname, orig.qualifiedName, orig.value, (byte) 0));
            }

            this.attributes = copy;
        }

    }

    /**
     * Converts the element children of a source element into child nodes. An element with no
     * element children becomes a leaf holding its text; otherwise text stays empty and only
     * elements are converted. The scan finds the first element child, then follows getNextSibling
     * from it.
     */
    private void buildChildren(TemplateElement xmlNode) {
        TemplateElement firstChild = null;
        if (xmlNode.children != null) {
            for(int i = 0; i < xmlNode.children.size(); ++i) {
                TemplateNode node = (TemplateNode)xmlNode.children.get(i);
                if (node instanceof TemplateElement) {
                    firstChild = (TemplateElement)node;
                    break;
                }
            }
        }

        if (firstChild == null) {
            this.text = xmlNode.getText();
        } else {
            // Sized by the count of all source child nodes, an upper bound on the number of
            // elements.
            this.children = new ArrayList(xmlNode.children != null ? xmlNode.children.size() : 0);

            for(TemplateElement xmlChild = firstChild; xmlChild != null; xmlChild = xmlChild.getNextSibling()) {
                // A child shares this node's map unless it declares namespaces itself, in which
                // case processAttributes hands back a copy.
                LinkedHashMap<String, String> childNs = this.namespaces;
                ArrayList<NodeAttribute> childAttrs = null;
                if (xmlChild.hasAttributes()) {
                    List<Attribute> raw = xmlChild.getAttributes();
                    childAttrs = new ArrayList(raw.size());
                    childNs = processAttributes(raw, childAttrs, childNs);
                }

                TemplateNode2 childNode = new TemplateNode2(xmlChild.tagName, childNs);
                childNode.attributes = childAttrs;
                // Depth, index and parent are set before recursing so that grandchildren get
                // correct depths and every node is wired up when its own subtree is built.
                childNode.depth = this.depth + 1;
                childNode.index = this.children.size();
                childNode.parent = this;
                this.children.add(childNode);
                // Recursion goes as deep as the source tree.
                childNode.buildChildren(xmlChild);
            }
        }

    }

    /**
     * Converts a DOM element into a detached subtree, resolving prefixes with this node's scope so
     * declarations on this node and its ancestors apply. The result has no parent, depth 0 and
     * index 0, and its children carry depths relative to that; callers such as loadFrom and
     * setChildren fix parent and depth when they attach it.
     */
    public final TemplateNode2 fromElement(Element xmlElement) {
        TemplateElement xmlNode = TemplateElement.fromDom(xmlElement);
        LinkedHashMap<String, String> nsMap = this.namespaces;
        ArrayList<NodeAttribute> parsed = null;
        if (xmlNode.hasAttributes()) {
            List<Attribute> raw = xmlNode.getAttributes();
            parsed = new ArrayList(raw.size());
            nsMap = processAttributes(raw, parsed, nsMap);
        }

        TemplateNode2 child = new TemplateNode2(xmlNode.tagName, nsMap);
        child.attributes = parsed;
        child.buildChildren(xmlNode);
        return child;
    }

    /**
     * Makes a detached node that already shares this node's scope, so findPrefix works on it
     * before it is placed; it still has to be attached with addChild or an insert method.
     */
    public final TemplateNode2 createChild(QName2 qname, String prefix) {
        TemplateNode2 child = new TemplateNode2(qname, prefix);
        child.namespaces = this.namespaces;
        return child;
    }

    /**
     * Serializes this node and its subtree depth first. A node with children or text gets a start
     * tag, its attributes, the children in order, then its text and an end tag; otherwise a
     * self-closing tag with attributes. Only the non-empty path checks the cancellation token and
     * flushes the scratch buffer, once after each closed element. Any throwable, including checked
     * writer exceptions, is rethrown unchanged through sneakyThrow.
     */
    public final void writeTo(XMLStreamWriter writer, DocumentFactory.CancellationToken cancellationToken, ByteBufferStream scratch, OutputStream output) {
        try {
            // A node whose child list exists but is empty and whose text is empty takes the
            // self-closing branch.
            if (this.children != null && !this.children.isEmpty() || this.text.length() != 0) {
                writer.writeStartElement(this.qualifiedName);
                // StAX requires attributes right after the start tag and before any child content,
                // so they are written first.
                if (this.attributes != null) {
                    for(int i = 0; i < this.attributes.size(); ++i) {
                        NodeAttribute a = (NodeAttribute)this.attributes.get(i);
                        writeAttribute(writer, a);
                    }
                }

                if (this.children != null) {
                    for(int i = 0; i < this.children.size(); ++i) {
                        ((TemplateNode2)this.children.get(i)).writeTo(writer, cancellationToken, scratch, output);
                    }
                }

                // Text is written after the children, so it ends up last inside the element.
                if (this.text != null && this.text.length() > 0) {
                    writer.writeCharacters(this.text);
                }

                writer.writeEndElement();
                // The token is consulted only after the end tag has been written, so a
                // cancellation takes effect at the next element boundary.
                cancellationToken.throwIfCancellationRequested();
                scratch.flush(writer, output);
            } else {
                // No cancellation check or flush happens on this path; a run of empty elements is
                // flushed along with the next enclosing end tag.
                writer.writeEmptyElement(this.qualifiedName);
                if (this.attributes != null) {
                    for(int i = 0; i < this.attributes.size(); ++i) {
                        NodeAttribute a = (NodeAttribute)this.attributes.get(i);
                        writeAttribute(writer, a);
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Calls copyAttributes before searching, so even a plain lookup detaches this node's list from
     * one shared with a copy, and the returned attribute can be changed without affecting the
     * other node. The first attribute with an equal name wins; no attributes or no match gives
     * null.
     */
    public final NodeAttribute getAttribute(QName2 qname) {
        if (this.attributes != null && !this.attributes.isEmpty()) {
            this.copyAttributes();

            for(int i = 0; i < this.attributes.size(); ++i) {
                NodeAttribute a = (NodeAttribute)this.attributes.get(i);
                if (qname.equals(a.qname)) {
                    return a;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Searches direct children only and returns the first with an equal name, or null.
     */
    public final TemplateNode2 getChild(QName2 qname) {
        if (this.children == null) {
            return null;
        } else {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (qname.equals(child.qname)) {
                    return child;
                }
            }

            return null;
        }
    }

    /**
     * True only when the attribute exists and has a non-empty value; a missing attribute and one
     * cleared to null both give false.
     */
    public final boolean hasAttributeValue(QName2 qname) {
        return this.getAttributeValue(qname).length() > 0;
    }

    /**
     * Read-only lookup that does not split a shared list; missing, cleared and empty attributes
     * all come back as the empty string, never null.
     */
    public final String getAttributeValue(QName2 qname) {
        if (this.attributes != null && !this.attributes.isEmpty()) {
            for(int i = 0; i < this.attributes.size(); ++i) {
                NodeAttribute a = (NodeAttribute)this.attributes.get(i);
                if (qname.equals(a.qname)) {
                    return a.value == null ? "" : a.value;
                }
            }

            return "";
        } else {
            return "";
        }
    }

    /**
     * Sets or adds an attribute. A node with no list gets a new one it owns; otherwise the list is
     * split first. An existing attribute has its value replaced. A new one is added only when the
     * value is non-null, with a prefix found through findPrefix; an empty namespace gives the bare
     * local name, and a namespace with no prefix in scope throws.
     */
    public final void setAttribute(QName2 qname, String value) {
        if (this.attributes == null) {
            this.attributes = new ArrayList(1);
            // A list created here belongs to this node alone, so the flag is set to skip
            // copyAttributes.
            this.attributesCopied = true;
        } else {
            this.copyAttributes();
        }

        NodeAttribute a = this.getAttribute(qname);
        if (a != null) {
            a.setValue((Object)value);
        } else if (value != null) {
            String prefix = this.findPrefix(qname.namespace);
            if (prefix == null) {
                throw new IllegalArgumentException(new StringBuilder(decryptString(-16417, -15080)).append(qname.namespace).toString());
            }

            String fullName = prefix.isEmpty() ? qname.localName : prefix + "" + qname.localName;
            this.attributes.add(new NodeAttribute(qname, fullName, value, (byte) 0));
        }

    }

    /**
     * Declares a namespace on this node, with an empty name meaning the default namespace; the
     * value must be non-null and the node must already have a map. Nothing happens when the same
     * mapping is already present. Otherwise the map is replaced with an updated copy, so the
     * parent and siblings sharing the old map are unaffected; children already holding the old map
     * keep it. The matching declaration attribute is then updated or added.
     */
    public final void setAttributeByName(String name, String value) {
        String existing = (String)this.namespaces.get(name);
        if (!value.equals(existing)) {
            this.namespaces = new LinkedHashMap(this.namespaces);
            this.namespaces.put(name, value);
            if (this.attributes == null) {
                this.attributes = new ArrayList(1);
                this.attributesCopied = true;
            } else {
                this.copyAttributes();
            }

            // The declaration attribute's name comes from two encoded constants, one used alone
            // for the default namespace and the other followed by the prefix.
            String fullName = name.isEmpty() ? decryptString(-16419, -4958) : decryptString(-16430, -15325).concat(String.valueOf(name));
            QName2 qn = QName2.fromName(fullName);
            NodeAttribute a = this.getAttribute(qn);
            if (a != null) {
                a.setValue((Object)value);
            } else {
                this.attributes.add(new NodeAttribute(qn, qn.localName, value, (byte) 0));
            }

        }
    }

    /**
     * Clears by setting the value to null instead of removing the entry: writeAttribute then skips
     * it, getAttributeValue reports "", and a copy made from a node that owns its list drops it.
     * getAttribute splits a shared list first, so the source node keeps its value.
     */
    public final void clearAttribute(QName2 qname) {
        NodeAttribute a = this.getAttribute(qname);
        if (a != null) {
            a.value = null;
        }

    }

    /**
     * Lists ancestors from the parent up to the root, nearest first; depth is only the initial
     * capacity, which equals the count when depths are consistent.
     */
    public final ArrayList<TemplateNode2> getAncestors() {
        ArrayList<TemplateNode2> result = new ArrayList(this.depth);

        for(TemplateNode2 p = this.parent; p != null; p = p.parent) {
            result.add(p);
        }

        return result;
    }

    /**
     * Depth-first search below this node, stopping at the first descendant with an equal name;
     * this node itself is not tested.
     */
    public final boolean hasDescendant(QName2 qname) {
        if (this.children == null) {
            return false;
        } else {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (qname.equals(child.qname) || child.hasDescendant(qname)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Same search as hasDescendant but with a predicate; each child is tested before its own
     * subtree.
     */
    public final boolean hasDescendantMatching(Predicate<TemplateNode2> predicate) {
        if (this.children == null) {
            return false;
        } else {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (predicate.test(child) || child.hasDescendantMatching(predicate)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Pre-order search that tests this node first, then each child subtree in order, returning the
     * first match or null.
     */
    public final TemplateNode2 findFirst(Predicate<TemplateNode2> predicate) {
        if (predicate.test(this)) {
            return this;
        } else if (this.children == null) {
            return null;
        } else {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 found = ((TemplateNode2)this.children.get(i)).findFirst(predicate);
                if (found != null) {
                    return found;
                }
            }

            return null;
        }
    }

    /**
     * Writes attributes for the element the writer just opened, so it must be called right after
     * writeStartElement or writeEmptyElement and before any content.
     */
    public final void writeAttributes(XMLStreamWriter writer) {
        if (this.attributes != null && !this.attributes.isEmpty()) {
            for(int i = 0; i < this.attributes.size(); ++i) {
                NodeAttribute a = (NodeAttribute)this.attributes.get(i);
                writeAttribute(writer, a);
            }

        }
    }

    /**
     * Skips attributes cleared to null. The qualified name is passed as a single local-name string
     * with no namespace URI, so any prefix is written exactly as stored.
     */
    private static void writeAttribute(XMLStreamWriter writer, NodeAttribute a) {
        try {
            // A null value marks a cleared attribute, so nothing is written for it.
            if (a.value != null) {
                writer.writeAttribute(a.qualifiedName, a.value);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the shared empty constant when there are no attributes, otherwise the live list;
     * changes made through it skip copyAttributes.
     */
    public final ArrayList<NodeAttribute> getAttributes() {
        return this.attributes == null ? EMPTY_ATTRIBUTES : this.attributes;
    }

    /**
     * Returns the shared empty constant for a leaf, otherwise the live child list, whose order and
     * indexes must be kept in step by the caller.
     */
    public final ArrayList<TemplateNode2> getChildren() {
        return this.children == null ? EMPTY_CHILDREN : this.children;
    }

    /**
     * Returns a new list on every call, holding matching direct children in order; grandchildren
     * are not searched.
     */
    public final ArrayList<TemplateNode2> getChildrenNamed(QName2 qname) {
        if (this.children != null && !this.children.isEmpty()) {
            ArrayList<TemplateNode2> result = new ArrayList(this.children.size());

            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (qname.equals(child.qname)) {
                    result.add(child);
                }
            }

            return result;
        } else {
            return new ArrayList(0);
        }
    }

    /**
     * Tests direct children in order and returns the first match, or null.
     */
    public final TemplateNode2 findChild(Predicate<TemplateNode2> predicate) {
        if (this.children == null) {
            return null;
        } else {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (predicate.test(child)) {
                    return child;
                }
            }

            return null;
        }
    }

    /**
     * Appends a detached child and returns this node, not the child, so calls can be chained.
     * Fails when this node has text or the child already has a parent. The child's index is taken
     * before the add, so it equals its final position; its subtree depths are rewritten only when
     * they differ, and it takes this node's map, which replaces any map it had.
     */
    public final TemplateNode2 addChild(TemplateNode2 child) {
        if (this.text != null && this.text.length() > 0) {
            throw new IllegalArgumentException(decryptString(-16418, -16069));
        } else if (child.parent != null) {
            throw new IllegalArgumentException(decryptString(-16423, -25986));
        } else {
            if (this.children == null) {
                this.children = new ArrayList(1);
            }

            child.index = this.children.size();
            // setDepth walks the whole subtree, so it is skipped when the depth is already right.
            if (child.depth != this.depth + 1) {
                child.setDepth(this.depth + 1);
            }

            child.parent = this;
            child.namespaces = this.namespaces;
            this.children.add(child);
            return this;
        }
    }

    /**
     * Sets this depth and each descendant's to one more than its parent's; a move to a new level
     * costs one visit per node in the subtree.
     */
    private void setDepth(int value) {
        this.depth = value;
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                ((TemplateNode2)this.children.get(i)).setDepth(value + 1);
            }
        }

    }

    /**
     * Sets text only while no child list exists; a node whose children were all removed keeps an
     * empty list and is still refused. Returns this node for chaining.
     */
    public final TemplateNode2 withText(String value) {
        if (this.children != null) {
            throw new IllegalArgumentException(decryptString(-16444, 17674));
        } else {
            this.text = value;
            return this;
        }
    }

    /**
     * Detaches this node from its parent, which must exist. The entry at index is removed, then
     * siblings from that position on get their indexes lowered by one. This node keeps its old
     * index and depth, which addChild or an insert method resets when it is placed again.
     */
    public final void removeFromParent() {
        this.parent.children.remove(this.index);
        this.parent.reindexChildren(this.index);
        this.parent = null;
    }

    /**
     * Collects matching descendants in pre-order into a new list; this node itself is never
     * included.
     */
    public final ArrayList<TemplateNode2> findDescendants(QName2 qname) {
        ArrayList<TemplateNode2> result = new ArrayList();
        this.collectMatchingDescendants(qname, result);
        return result;
    }

    /**
     * Adds every descendant in pre-order, each child before its own subtree, without clearing the
     * given collection.
     */
    public final void collectDescendants(Collection<TemplateNode2> result) {
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                result.add(child);
                child.collectDescendants(result);
            }

        }
    }

    /**
     * Each child is tested and then searched, so matches come out in document order and nested
     * matches are all kept.
     */
    public final void collectMatchingDescendants(QName2 qname, Collection<TemplateNode2> result) {
        if (this.children != null) {
            for(int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                if (qname.equals(child.qname)) {
                    result.add(child);
                }

                child.collectMatchingDescendants(qname, result);
            }

        }
    }

    /**
     * Replaces the text directly without the child-list check that withText makes.
     */
    public void setNodeValue(String nodeValue) {
        this.text = nodeValue;
    }

    public void setTextContent(String textContent) {
        this.text = textContent;
    }

    /**
     * Deep copy of a subtree. The copy has no parent and shares the source's namespace map and
     * name fields. If the source owns its attributes they are copied into new objects and cleared
     * ones are dropped; otherwise the copy shares the same list until either node splits it.
     * Children are copied recursively with depth one more than the source's depth; cached keys and
     * the self list are not copied.
     */
    public TemplateNode2(TemplateNode2 other) {
        this.selfList = null;
        this.qname = other.qname;
        this.prefix = other.prefix;
        this.qualifiedName = other.qualifiedName;
        this.namespaces = other.namespaces;
        this.text = other.text;
        this.flagValue = other.flagValue;
        this.counter = other.counter;
        // A node that owns its attribute list may have cleared entries, so only non-null values
        // are carried over and the copy owns its new list.
        if (other.attributesCopied) {
            this.attributes = new ArrayList(other.attributes.size());

            for(int i = 0; i < other.attributes.size(); ++i) {
                NodeAttribute a = (NodeAttribute)other.attributes.get(i);
                if (a.value != null) {
                    this.attributes.add(new NodeAttribute(a.qname, a.qualifiedName, a.value, (byte) 0));
                }
            }

            this.attributesCopied = true;
        } else {
            // Shared list: the attributesCopied flag stays false, so the first lookup or edit on
            // either node splits it.
            this.attributes = other.attributes;
        }

        if (other.children != null) {
            this.children = new ArrayList(other.children.size());

            for(int i = 0; i < other.children.size(); ++i) {
                TemplateNode2 child = new TemplateNode2((TemplateNode2)other.children.get(i));
                child.index = this.children.size();
                child.depth = other.depth + 1;
                child.parent = this;
                this.children.add(child);
            }
        }

    }

    /**
     * Places a detached child at position 0 with this node's scope and depths rewritten below it,
     * then shifts the old children up; with children [a, b], adding c gives [c, a, b] with a at 1
     * and b at 2.
     */
    public final void insertFirstChild(TemplateNode2 child) {
        if (child.parent != null) {
            throw new IllegalArgumentException(decryptString(-16432, 10620));
        } else {
            if (this.children == null) {
                this.children = new ArrayList(1);
            }

            child.index = 0;
            child.parent = this;
            child.setDepth(this.depth + 1);
            child.namespaces = this.namespaces;
            this.children.add(0, child);
            this.reindexChildren(1);
        }
    }

    /**
     * Inserts in reverse so each node lands directly after this one and the final order matches
     * the list: for [x, y], y goes first to give [this, y], then x gives [this, x, y].
     */
    public final void insertAllAfter(ArrayList<TemplateNode2> nodes) {
        for(int i = nodes.size() - 1; i >= 0; --i) {
            this.insertAfter(nodes.get(i));
        }

    }

    /**
     * Puts a detached node right after this one under the same parent, at the same depth and with
     * the same scope. This node must have a parent, since a root has no sibling slots.
     */
    public final void insertAfter(TemplateNode2 child) {
        if (child.parent != null) {
            throw new IllegalArgumentException(decryptString(-16431, -24003));
        } else if (this.parent == null) {
            throw new UnsupportedOperationException(new StringBuilder(decryptString(-16424, -25285)).append(child.qname.localName).toString());
        } else {
            child.index = this.index + 1;
            child.parent = this.parent;
            child.setDepth(this.depth);
            child.namespaces = this.namespaces;
            this.parent.children.add(this.index + 1, child);
            // Reindexing from the new slot rewrites the inserted node with the same value and
            // moves every later sibling up by one.
            this.parent.reindexChildren(this.index + 1);
        }
    }

    /**
     * Puts a detached node into this node's slot, pushing this node and all later siblings one
     * place along.
     */
    public final void insertBefore(TemplateNode2 child) {
        if (child.parent != null) {
            throw new IllegalArgumentException(decryptString(-16425, -30493));
        } else if (this.parent == null) {
            throw new UnsupportedOperationException(new StringBuilder(decryptString(-16422, 26014)).append(child.qname.localName).toString());
        } else {
            child.index = this.index;
            child.parent = this.parent;
            child.setDepth(this.depth);
            child.namespaces = this.namespaces;
            this.parent.children.add(this.index, child);
            // Starts after the inserted node, so this node at 2 becomes 3 and the new node keeps
            // 2.
            this.parent.reindexChildren(this.index + 1);
        }
    }

    public final boolean hasChildren() {
        return this.children != null && this.children.size() > 0;
    }

    /**
     * True when compareOrder is zero or positive: the same node, an ancestor and descendant pair,
     * or this node's branch sitting at an equal or later sibling position than the other's.
     */
    public final boolean isAtOrBefore(TemplateNode2 other) {
        return this.compareOrder(other) >= 0;
    }

    /**
     * Orders two nodes of one tree by the sibling positions of their branches where they first
     * share a parent. Both are raised to the same depth, then climbed together until their parents
     * match. If this node sits under the root's child 3 and the other under child 1, the result is
     * 3 minus 1, which is 2; if one node is an ancestor of the other the climb makes them equal
     * and the result is 0.
     */
    public final int compareOrder(TemplateNode2 other) {
        if (this == other) {
            return 0;
        } else {
            TemplateNode2 a = this;
            TemplateNode2 b = other;

            // bring both nodes to the same depth, then climb to siblings under a common parent
            while(a.depth > b.depth) {
                a = a.parent;
            }

            while(a.depth < b.depth) {
                b = b.parent;
            }

            while(a.parent != b.parent) {
                a = a.parent;
                b = b.parent;
            }

            // Equal nodes here are at equal depth, so this branch gives 0; otherwise the sign says
            // which branch comes later.
            return a == b ? a.depth - b.depth : a.index - b.index;
        }
    }

    /**
     * Replaces this node's text, attributes and children with those parsed from a DOM element,
     * keeping its own name, parent, index and namespace map. The parsed node is only a carrier;
     * its children already have correct indexes from buildChildren but are re-parented here and
     * get depths below this node.
     */
    public final void loadFrom(Element xmlElement) {
        TemplateNode2 parsed = this.fromElement(xmlElement);
        this.text = parsed.text;
        this.attributes = parsed.attributes;
        this.children = parsed.children;
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); ++i) {
                TemplateNode2 child = (TemplateNode2)this.children.get(i);
                child.parent = this;
                child.setDepth(this.depth + 1);
            }
        }
    }

    /**
     * Replaces all children with nodes converted from DOM elements, each resolved in this node's
     * scope. The list is cleared in place, so removed children keep their old parent fields.
     */
    public final void setChildren(List<Element> xmlChildren) {
        if (this.children == null) {
            this.children = new ArrayList();
        }

        this.children.clear();

        TemplateNode2 child;
        // The loop's update clause appends each child after the body has set its parent, index and
        // depth, so index is the size before the add.
        for(Iterator<Element> iterator = xmlChildren.iterator(); iterator.hasNext(); this.children.add(child)) {
            Element e = (Element)iterator.next();
            child = this.fromElement(e);
            child.parent = this;
            child.index = this.children.size();
            child.setDepth(this.depth + 1);
        }

    }

    /**
     * Climbs parent links until one is null; for a detached node that is the node itself.
     */
    public final TemplateNode2 getRoot() {
        TemplateNode2 node = this;
        while (node.parent != null) {
            node = node.parent;
        }

        return node;
    }

    /**
     * Encoded string table filled once by the static initializer; decryptString reads it by slot.
     */
    private static final String[] encodedStrings;

    /**
     * Decoded values, filled per slot on first request so each entry is decoded at most once per
     * successful call.
     */
    private static final String[] decodedStrings;
    /**
     * Single-key array built on the first call to getCacheKeys.
     */
    private String[] cacheKeys;
    private ArrayList<TemplateNode2> selfList;
    /**
     * Shared empty lists returned by the getters instead of null.
     */
    private static final ArrayList<TemplateNode2> EMPTY_CHILDREN;
    private static final ArrayList<NodeAttribute> EMPTY_ATTRIBUTES;

    // unpacks the encoded string table, then fills the static defaults
    static {
        // Twenty slots, matching the size of the decoded cache that decryptString indexes.
        String[] strings = new String[20];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The first chunk length is fixed here; after that each chunk is followed by one character
        // giving the next chunk's length.
        char chunkLength = '\u0017';
        int pos = -1;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                // Each character is XORed with one of seven mask values, chosen by its position in
                // the chunk modulo 7.
                switch (i % 7) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            } while (i < chars.length);
            // Interning lets equal decoded entries share one instance.
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            // Two data blocks are read in turn, each with its own first chunk length; the loop
            // stops after the second.
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u001d';
            pos = -1;
        }
        encodedStrings = strings;
        decodedStrings = new String[20];
        // Built after the tables are ready because its keys and values come from decryptString.
        DEFAULT_NAMESPACES = new LinkedHashMap<>();
        DEFAULT_NAMESPACES.put(decryptString(-16429, 17982), decryptString(-16441, -15320));
        DEFAULT_NAMESPACES.put(decryptString(-16442, 6762), decryptString(-16421, -10522));
        EMPTY_CHILDREN = new EmptyArrayList<>();
        EMPTY_ATTRIBUTES = new EmptyArrayList<>();
    }

    /**
     * Returns the string for a slot, decoding it on first use and serving the cached copy later.
     * The token XORed with a fixed constant, keeping the low 16 bits, gives the slot. The first
     * encoded character's low byte picks a value from a fixed 256-entry table, which is subtracted
     * from the salt's low and high bytes to seed two keys. With a low byte of 104, a high byte of
     * 36 and a picked value of 117, the keys are 104 minus 117 plus 256, which is 243, and 36
     * minus 117 plus 256, which is 175.
     */
    private static String decryptString(int token, int salt) {
        int idx = (token ^ 0xffffbfd7) & 0xffff;
        if (decodedStrings[idx] == null) {
            char[] data = encodedStrings[idx].toCharArray();

            int opChar;
            switch (data[0] & 0xff) {
                case 0:
                    opChar = 236;
                    break;
                case 1:
                    opChar = 128;
                    break;
                case 2:
                    opChar = 7;
                    break;
                case 3:
                    opChar = 38;
                    break;
                case 4:
                    opChar = 117;
                    break;
                case 5:
                    opChar = 101;
                    break;
                case 6:
                    opChar = 232;
                    break;
                case 7:
                    opChar = 185;
                    break;
                case 8:
                    opChar = 55;
                    break;
                case 9:
                    opChar = 119;
                    break;
                case 10:
                    opChar = 70;
                    break;
                case 11:
                    opChar = 116;
                    break;
                case 12:
                    opChar = 34;
                    break;
                case 13:
                    opChar = 0;
                    break;
                case 14:
                    opChar = 229;
                    break;
                case 15:
                    opChar = 162;
                    break;
                case 16:
                    opChar = 49;
                    break;
                case 17:
                    opChar = 189;
                    break;
                case 18:
                    opChar = 113;
                    break;
                case 19:
                    opChar = 248;
                    break;
                case 20:
                    opChar = 31;
                    break;
                case 21:
                    opChar = 221;
                    break;
                case 22:
                    opChar = 60;
                    break;
                case 23:
                    opChar = 22;
                    break;
                case 24:
                    opChar = 163;
                    break;
                case 25:
                    opChar = 66;
                    break;
                case 26:
                    opChar = 226;
                    break;
                case 27:
                    opChar = 165;
                    break;
                case 28:
                    opChar = 230;
                    break;
                case 29:
                    opChar = 102;
                    break;
                case 30:
                    opChar = 126;
                    break;
                case 31:
                    opChar = 196;
                    break;
                case 32:
                    opChar = 54;
                    break;
                case 33:
                    opChar = 174;
                    break;
                case 34:
                    opChar = 213;
                    break;
                case 35:
                    opChar = 26;
                    break;
                case 36:
                    opChar = 138;
                    break;
                case 37:
                    opChar = 239;
                    break;
                case 38:
                    opChar = 214;
                    break;
                case 39:
                    opChar = 75;
                    break;
                case 40:
                    opChar = 141;
                    break;
                case 41:
                    opChar = 209;
                    break;
                case 42:
                    opChar = 153;
                    break;
                case 43:
                    opChar = 152;
                    break;
                case 44:
                    opChar = 194;
                    break;
                case 45:
                    opChar = 167;
                    break;
                case 46:
                    opChar = 242;
                    break;
                case 47:
                    opChar = 85;
                    break;
                case 48:
                    opChar = 105;
                    break;
                case 49:
                    opChar = 249;
                    break;
                case 50:
                    opChar = 139;
                    break;
                case 51:
                    opChar = 235;
                    break;
                case 52:
                    opChar = 86;
                    break;
                case 53:
                    opChar = 29;
                    break;
                case 54:
                    opChar = 8;
                    break;
                case 55:
                    opChar = 207;
                    break;
                case 56:
                    opChar = 247;
                    break;
                case 57:
                    opChar = 172;
                    break;
                case 58:
                    opChar = 41;
                    break;
                case 59:
                    opChar = 203;
                    break;
                case 60:
                    opChar = 195;
                    break;
                case 61:
                    opChar = 225;
                    break;
                case 62:
                    opChar = 115;
                    break;
                case 63:
                    opChar = 179;
                    break;
                case 64:
                    opChar = 241;
                    break;
                case 65:
                    opChar = 186;
                    break;
                case 66:
                    opChar = 43;
                    break;
                case 67:
                    opChar = 135;
                    break;
                case 68:
                    opChar = 143;
                    break;
                case 69:
                    opChar = 18;
                    break;
                case 70:
                    opChar = 210;
                    break;
                case 71:
                    opChar = 130;
                    break;
                case 72:
                    opChar = 14;
                    break;
                case 73:
                    opChar = 198;
                    break;
                case 74:
                    opChar = 147;
                    break;
                case 75:
                    opChar = 68;
                    break;
                case 76:
                    opChar = 215;
                    break;
                case 77:
                    opChar = 202;
                    break;
                case 78:
                    opChar = 181;
                    break;
                case 79:
                    opChar = 112;
                    break;
                case 80:
                    opChar = 134;
                    break;
                case 81:
                    opChar = 238;
                    break;
                case 82:
                    opChar = 183;
                    break;
                case 83:
                    opChar = 65;
                    break;
                case 84:
                    opChar = 224;
                    break;
                case 85:
                    opChar = 149;
                    break;
                case 86:
                    opChar = 187;
                    break;
                case 87:
                    opChar = 23;
                    break;
                case 88:
                    opChar = 99;
                    break;
                case 89:
                    opChar = 212;
                    break;
                case 90:
                    opChar = 151;
                    break;
                case 91:
                    opChar = 255;
                    break;
                case 92:
                    opChar = 50;
                    break;
                case 93:
                    opChar = 144;
                    break;
                case 94:
                    opChar = 107;
                    break;
                case 95:
                    opChar = 12;
                    break;
                case 96:
                    opChar = 217;
                    break;
                case 97:
                    opChar = 220;
                    break;
                case 98:
                    opChar = 137;
                    break;
                case 99:
                    opChar = 88;
                    break;
                case 100:
                    opChar = 219;
                    break;
                case 101:
                    opChar = 244;
                    break;
                case 102:
                    opChar = 132;
                    break;
                case 103:
                    opChar = 164;
                    break;
                case 104:
                    opChar = 125;
                    break;
                case 105:
                    opChar = 72;
                    break;
                case 106:
                    opChar = 252;
                    break;
                case 107:
                    opChar = 222;
                    break;
                case 108:
                    opChar = 204;
                    break;
                case 109:
                    opChar = 90;
                    break;
                case 110:
                    opChar = 82;
                    break;
                case 111:
                    opChar = 205;
                    break;
                case 112:
                    opChar = 67;
                    break;
                case 113:
                    opChar = 231;
                    break;
                case 114:
                    opChar = 17;
                    break;
                case 115:
                    opChar = 190;
                    break;
                case 116:
                    opChar = 37;
                    break;
                case 117:
                    opChar = 208;
                    break;
                case 118:
                    opChar = 61;
                    break;
                case 119:
                    opChar = 13;
                    break;
                case 120:
                    opChar = 69;
                    break;
                case 121:
                    opChar = 16;
                    break;
                case 122:
                    opChar = 80;
                    break;
                case 123:
                    opChar = 33;
                    break;
                case 124:
                    opChar = 52;
                    break;
                case 125:
                    opChar = 91;
                    break;
                case 126:
                    opChar = 96;
                    break;
                case 127:
                    opChar = 121;
                    break;
                case 128:
                    opChar = 32;
                    break;
                case 129:
                    opChar = 94;
                    break;
                case 130:
                    opChar = 20;
                    break;
                case 131:
                    opChar = 127;
                    break;
                case 132:
                    opChar = 106;
                    break;
                case 133:
                    opChar = 160;
                    break;
                case 134:
                    opChar = 150;
                    break;
                case 135:
                    opChar = 93;
                    break;
                case 136:
                    opChar = 40;
                    break;
                case 137:
                    opChar = 21;
                    break;
                case 138:
                    opChar = 228;
                    break;
                case 139:
                    opChar = 154;
                    break;
                case 140:
                    opChar = 145;
                    break;
                case 141:
                    opChar = 178;
                    break;
                case 142:
                    opChar = 45;
                    break;
                case 143:
                    opChar = 182;
                    break;
                case 144:
                    opChar = 251;
                    break;
                case 145:
                    opChar = 53;
                    break;
                case 146:
                    opChar = 216;
                    break;
                case 147:
                    opChar = 177;
                    break;
                case 148:
                    opChar = 166;
                    break;
                case 149:
                    opChar = 233;
                    break;
                case 150:
                    opChar = 161;
                    break;
                case 151:
                    opChar = 131;
                    break;
                case 152:
                    opChar = 192;
                    break;
                case 153:
                    opChar = 64;
                    break;
                case 154:
                    opChar = 201;
                    break;
                case 155:
                    opChar = 200;
                    break;
                case 156:
                    opChar = 63;
                    break;
                case 157:
                    opChar = 146;
                    break;
                case 158:
                    opChar = 27;
                    break;
                case 159:
                    opChar = 158;
                    break;
                case 160:
                    opChar = 173;
                    break;
                case 161:
                    opChar = 133;
                    break;
                case 162:
                    opChar = 58;
                    break;
                case 163:
                    opChar = 36;
                    break;
                case 164:
                    opChar = 62;
                    break;
                case 165:
                    opChar = 234;
                    break;
                case 166:
                    opChar = 124;
                    break;
                case 167:
                    opChar = 170;
                    break;
                case 168:
                    opChar = 184;
                    break;
                case 169:
                    opChar = 111;
                    break;
                case 170:
                    opChar = 188;
                    break;
                case 171:
                    opChar = 250;
                    break;
                case 172:
                    opChar = 100;
                    break;
                case 173:
                    opChar = 15;
                    break;
                case 174:
                    opChar = 5;
                    break;
                case 175:
                    opChar = 42;
                    break;
                case 176:
                    opChar = 1;
                    break;
                case 177:
                    opChar = 3;
                    break;
                case 178:
                    opChar = 78;
                    break;
                case 179:
                    opChar = 157;
                    break;
                case 180:
                    opChar = 253;
                    break;
                case 181:
                    opChar = 56;
                    break;
                case 182:
                    opChar = 206;
                    break;
                case 183:
                    opChar = 87;
                    break;
                case 184:
                    opChar = 28;
                    break;
                case 185:
                    opChar = 71;
                    break;
                case 186:
                    opChar = 193;
                    break;
                case 187:
                    opChar = 57;
                    break;
                case 188:
                    opChar = 51;
                    break;
                case 189:
                    opChar = 39;
                    break;
                case 190:
                    opChar = 245;
                    break;
                case 191:
                    opChar = 83;
                    break;
                case 192:
                    opChar = 47;
                    break;
                case 193:
                    opChar = 76;
                    break;
                case 194:
                    opChar = 6;
                    break;
                case 195:
                    opChar = 10;
                    break;
                case 196:
                    opChar = 168;
                    break;
                case 197:
                    opChar = 246;
                    break;
                case 198:
                    opChar = 97;
                    break;
                case 199:
                    opChar = 19;
                    break;
                case 200:
                    opChar = 169;
                    break;
                case 201:
                    opChar = 176;
                    break;
                case 202:
                    opChar = 48;
                    break;
                case 203:
                    opChar = 104;
                    break;
                case 204:
                    opChar = 243;
                    break;
                case 205:
                    opChar = 77;
                    break;
                case 206:
                    opChar = 98;
                    break;
                case 207:
                    opChar = 4;
                    break;
                case 208:
                    opChar = 35;
                    break;
                case 209:
                    opChar = 197;
                    break;
                case 210:
                    opChar = 155;
                    break;
                case 211:
                    opChar = 74;
                    break;
                case 212:
                    opChar = 129;
                    break;
                case 213:
                    opChar = 79;
                    break;
                case 214:
                    opChar = 218;
                    break;
                case 215:
                    opChar = 175;
                    break;
                case 216:
                    opChar = 223;
                    break;
                case 217:
                    opChar = 140;
                    break;
                case 218:
                    opChar = 114;
                    break;
                case 219:
                    opChar = 11;
                    break;
                case 220:
                    opChar = 156;
                    break;
                case 221:
                    opChar = 108;
                    break;
                case 222:
                    opChar = 142;
                    break;
                case 223:
                    opChar = 123;
                    break;
                case 224:
                    opChar = 25;
                    break;
                case 225:
                    opChar = 30;
                    break;
                case 226:
                    opChar = 211;
                    break;
                case 227:
                    opChar = 148;
                    break;
                case 228:
                    opChar = 118;
                    break;
                case 229:
                    opChar = 24;
                    break;
                case 230:
                    opChar = 122;
                    break;
                case 231:
                    opChar = 109;
                    break;
                case 232:
                    opChar = 59;
                    break;
                case 233:
                    opChar = 120;
                    break;
                case 234:
                    opChar = 237;
                    break;
                case 235:
                    opChar = 9;
                    break;
                case 236:
                    opChar = 180;
                    break;
                case 237:
                    opChar = 44;
                    break;
                case 238:
                    opChar = 171;
                    break;
                case 239:
                    opChar = 95;
                    break;
                case 240:
                    opChar = 46;
                    break;
                case 241:
                    opChar = 191;
                    break;
                case 242:
                    opChar = 103;
                    break;
                case 243:
                    opChar = 110;
                    break;
                case 244:
                    opChar = 84;
                    break;
                case 245:
                    opChar = 89;
                    break;
                case 246:
                    opChar = 199;
                    break;
                case 247:
                    opChar = 254;
                    break;
                case 248:
                    opChar = 159;
                    break;
                case 249:
                    opChar = 240;
                    break;
                case 250:
                    opChar = 2;
                    break;
                case 251:
                    opChar = 136;
                    break;
                case 252:
                    opChar = 73;
                    break;
                case 253:
                    opChar = 227;
                    break;
                case 254:
                    opChar = 81;
                    break;
                default:
                    opChar = 92;
                    break;
            }

            // A negative difference is wrapped into the 0 to 255 range by adding 256.
            int keyA = (salt & 0xff) - opChar;
            if (keyA < 0) {
                keyA += 256;
            }

            int keyB = ((salt & 0xffff) >>> 8) - opChar;
            if (keyB < 0) {
                keyB += 256;
            }

            // Even positions use keyA and odd positions keyB. After each character its key is
            // rotated right by three bits within one byte and XORed with the decoded character, so
            // every character depends on all earlier characters in its lane.
            for(int i = 0; i < data.length; ++i) {
                if (i % 2 == 0) {
                    data[i] ^= (char)keyA;
                    keyA = ((keyA >>> 3 | keyA << 5) ^ data[i]) & 255;
                } else {
                    data[i] ^= (char)keyB;
                    keyB = ((keyB >>> 3 | keyB << 5) ^ data[i]) & 255;
                }
            }

            // Interned so repeated lookups and equal strings share one instance.
            decodedStrings[idx] = (new String(data)).intern();
        }

        return decodedStrings[idx];
    }

    // rethrows checked writer exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so a checked throwable passes as
        // unchecked; the declared return type only lets callers write throw before the call, and
        // the method never returns normally.
        throw (T) thrown;
    }
}
