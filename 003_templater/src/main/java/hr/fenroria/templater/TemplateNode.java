package hr.fenroria.templater;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * Lightweight element tree used for rendering and editing templates.
 *
 * Stores the qualified name, resolved namespace bindings, attributes,
 * element text and element children. Nodes can be built from DOM elements
 * and written out through an XMLStreamWriter.
 */
class TemplateNode {
    public QualifiedName qName;
    public final String prefix;
    private String qualifiedName;
    public TemplateNode parent;
    private int depth;
    private int index;
    private boolean attributesCopied;
    private LinkedHashMap<String, String> namespaces;
    private ArrayList<Attribute> attributes;
    private ArrayList<TemplateNode> children;
    public String text;
    public Boolean condition;
    public Integer count;
    private String[] idParts;

    // Shared lists returned for nodes without attributes or children.
    private static final ArrayList<TemplateNode> emptyChildren;
    private static final ArrayList<Attribute> emptyAttributes;
    private static final String[] encodedStrings, decodedStrings;

    public final void setQName(final QualifiedName qName) {
        this.qName = qName;
        this.qualifiedName = prefix.isEmpty() ? qName.name : prefix + "" + qName.name;
    }

    public String findPrefix(final String namespaceUri) {
        if (namespaceUri == null || namespaceUri.isEmpty()) return "";
        if (namespaces == null) {
            return parent == null ? null : parent.findPrefix(namespaceUri);
        }
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            if ((entry.getValue()).equals(namespaceUri)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private TemplateNode(final String qualifiedName, final LinkedHashMap<String, String> namespaces) {
        int colonIndex = qualifiedName.indexOf(':');
        if (colonIndex == -1) {
            String defaultUri = namespaces.get("");
            this.qName = QualifiedName.of(qualifiedName, defaultUri == null ? "" : defaultUri);
            this.prefix = "";
        } else {
            String namespacePrefix = qualifiedName.substring(0, colonIndex);
            String name = qualifiedName.substring(colonIndex + 1);
            String uri = namespaces.get(namespacePrefix);
            if (uri == null) {
                throw new IllegalArgumentException(decodeString(-29924, 27210) + namespacePrefix);
            }
            this.qName = QualifiedName.of(name, uri);
            this.prefix = namespacePrefix;
        }
        this.qualifiedName = qualifiedName;
        this.namespaces = namespaces;
        this.text = "";
    }

    public final QualifiedName resolveName(final String rawName, final Element element) {
        int colonIndex = rawName.indexOf(':');
        if (colonIndex == -1) {
            String defaultUri = namespaces.get("");
            return QualifiedName.of(rawName, defaultUri == null ? "" : defaultUri);
        }
        String namespacePrefix = rawName.substring(0, colonIndex);
        String name = rawName.substring(colonIndex + 1);
        String uri = namespaces.get(namespacePrefix);
        if (uri == null) {
            // Fall back to a namespace declared directly on the DOM element.
            if (element != null) {
                String declared = element.getAttribute(decodeString(-29929, 1967) + namespacePrefix);
                if (declared != null && !declared.isEmpty()) {
                    uri = declared;
                }
            }
            if (uri == null) {
                throw new IllegalArgumentException(decodeString(-29928, -11980) + namespacePrefix);
            }
        }
        return QualifiedName.of(name, uri);
    }

    public TemplateNode(QualifiedName qName, final String prefix) {
        this.qName = qName;
        this.prefix = prefix;
        this.qualifiedName = prefix == null || prefix.isEmpty() ? qName.name : prefix + "" + qName.name;
        this.text = "";
    }

    public final String[] buildIdParts(final StringBuilder idBuilder) {
        if ((idParts) == null) {
            idBuilder.setLength(0);
            idBuilder.append(decodeString(-29932, -2043));
            idBuilder.append(decodeString(-29926, 4918));
            idBuilder.append(Math.abs(hashCode()));
            idParts = new String[]{idBuilder.toString()};
        }
        return idParts;
    }

    public final TemplateNode previousSibling() {
        return parent != null && index != 0 ? parent.children.get(index - 1) : null;
    }

    public final TemplateNode nextSibling() {
        return parent != null && index + 1 != parent.children.size() ? parent.children.get(index + 1)
            : null;
    }

    public final TemplateNode firstChild() {
        return children != null && children.size() != 0 ? children.get(0) : null;
    }

    public final TemplateNode lastChild() {
        return children != null && children.size() != 0 ? children.get(children.size() - 1) : null;
    }

    public final void forEachNode(final Consumer<TemplateNode> consumer) {
        consumer.accept(this);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).forEachNode(consumer);
            }
        }
    }

    public final void forEachChild(final Consumer<TemplateNode> consumer) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).forEachNode(consumer);
            }
        }
    }

    private void updateIndexes(int min) {
        for (; min < children.size(); min++) {
            children.get(min).index = min;
        }
    }

    public static TemplateNode fromTemplate(final Template template) {
        final TemplateElement root = template.root;
        LinkedHashMap<String, String> namespaces = defaultNamespaces;
        ArrayList<Attribute> attributes = null;
        if (root.hasAttributes()) {
            final List<Attribute2> attrs = root.getAttributes();
            attributes = new ArrayList<Attribute>(attrs.size());
            namespaces = collectAttributes(attrs, attributes, namespaces);
        }

        final TemplateNode node = new TemplateNode(root.tagName, namespaces);
        node.attributes = attributes;
        node.buildChildren(root);
        return node;
    }

    private static LinkedHashMap<String, String> collectAttributes(List<Attribute2> attrs,
        ArrayList<Attribute> output, LinkedHashMap<String, String> namespaces) {
        boolean namespacesCopied = false;
        ArrayList<Integer> deferred = null;
        for (int j = 0; j < attrs.size(); j++) {
            Attribute2 attr           = attrs.get(j);
            QualifiedName namespace;
            if (attr.name.equals(decodeString(-29923, 4408))) {
                if (!namespacesCopied) {
                    namespaces = new LinkedHashMap<String, String>(namespaces);
                    namespacesCopied = true;
                }
                namespaces.put("", attr.value);
                namespace = QualifiedName.of(attr.name);
            } else if (attr.name.startsWith(decodeString(-29947, -15492))) {
                if (!namespacesCopied) {
                    namespaces = new LinkedHashMap<String, String>(namespaces);
                    namespacesCopied = true;
                }
                namespaces.put(attr.name.substring(6), attr.value);
                namespace = QualifiedName.of(attr.name);
            } else {
                int colonIndex = attr.name.indexOf(':');
                if (colonIndex == -1) {
                    namespace = QualifiedName.of(attr.name);
                } else {
                    String prefix = attr.name.substring(0, colonIndex);
                    String name = attr.name.substring(colonIndex + 1);
                    String uri = namespaces.get(prefix);
                    if (uri == null) {
                        // The prefix may be declared later on the same element; resolve it afterwards.
                        if (deferred == null) {
                            deferred = new ArrayList<Integer>();
                        }
                        deferred.add(j);
                    }
                    namespace = QualifiedName.of(name, uri);
                }
            }
            output.add(new Attribute(namespace, attr.name, attr.value));
        }
        if (deferred != null) {
            for (int idx : deferred) {
                Attribute2 attr = attrs.get(idx);
                int colonIndex = attr.name.indexOf(':');
                String prefix = attr.name.substring(0, colonIndex);
                String name = attr.name.substring(colonIndex + 1);
                String uri = namespaces.get(prefix);
                if (uri == null) {
                    throw new IllegalArgumentException(decodeString(-29928, -11980) + prefix);
                }
                QualifiedName namespace = QualifiedName.of(name, uri);
                output.set(idx, new Attribute(namespace, attr.name, attr.value));
            }
        }
        return namespaces;
    }

    private void unshareAttributes() {
        if (attributesCopied) return;
        attributesCopied = true;
        final ArrayList<Attribute> copy = new ArrayList<Attribute>(attributes.size());
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = attributes.get(i);
            copy.add(new Attribute(attr.name, attr.prefix, attr.value));
        }
        attributes = copy;
    }

    private void buildChildren(final TemplateElement element) {
        TemplateElement childElement = null;
        if (element.children != null) {
            for (int i = 0; i < element.children.size(); i++) {
                final TemplateItem item = element.children.get(i);
                if (item instanceof TemplateElement) {
                    childElement = (TemplateElement) item;
                    break;
                }
            }
        }
        if (childElement == null) {
            text = element.getText();
            return;
        }

        children = new ArrayList<TemplateNode>(element.children != null ? element.children.size() : 0);
        while (true) {
            LinkedHashMap<String, String> namespaces = this.namespaces;
            ArrayList<Attribute> attributes = null;
            if (childElement.hasAttributes()) {
                final List<Attribute2> attrs = childElement.getAttributes();
                attributes = new ArrayList<Attribute>(attrs.size());
                namespaces = collectAttributes(attrs, attributes, namespaces);
            }
            final TemplateNode child = new TemplateNode(childElement.tagName, namespaces);
            child.attributes = attributes;
            child.depth = depth + 1;
            child.index = children.size();
            child.parent = this;
            children.add(child);
            child.buildChildren(childElement);
            final TemplateElement next = childElement.nextElementSibling();
            if (next == null) break;
            childElement = next;
        }
    }

    public final TemplateNode parseElement(final Element element) {
        final TemplateElement templateElement = TemplateElement.fromElement(element);
        LinkedHashMap<String, String> namespaces = this.namespaces;
        ArrayList<Attribute> attributes = null;
        if (templateElement.hasAttributes()) {
            final List<Attribute2> attrs = templateElement.getAttributes();
            attributes = new ArrayList<Attribute>(attrs.size());
            namespaces = collectAttributes(attrs, attributes, namespaces);
        }
        final TemplateNode node = new TemplateNode(templateElement.tagName, namespaces);
        node.attributes = attributes;
        node.buildChildren(templateElement);
        return node;
    }

    public final void write(final XMLStreamWriter writer, final DocumentFactory.CancellationToken cancellationToken,
        final Callback callback, final OutputStream out) {
        try {
            if (children == null || children.isEmpty()) {
                if (text.length() == 0) {
                    writer.writeEmptyElement(qualifiedName);
                    if (attributes != null) {
                        for (int i = 0; i < attributes.size(); i++) {
                            Attribute attr = attributes.get(i);
                            writeAttribute(writer, attr);
                        }
                    }
                    return;
                }
            }

            writer.writeStartElement(qualifiedName);
            if (attributes != null) {
                for (int i = 0; i < attributes.size(); i++) {
                    writeAttribute(writer, attributes.get(i));
                }
            }
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    final TemplateNode child = children.get(i);
                    child.write(writer, cancellationToken, callback, out);
                }
            }
            if (text != null && text.length() > 0) {
                writer.writeCharacters(text);
            }
            writer.writeEndElement();
            cancellationToken.throwIfCancellationRequested();
            callback.afterElement(writer, out);
        } catch (final Throwable ex) {
            throw rethrow(ex);
        }
    }

    public final Attribute findAttribute(final QualifiedName name) {
        if (attributes == null || attributes.isEmpty()) return null;
        unshareAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            final Attribute attr = attributes.get(i);
            if ((name).equals(attr.name)
            ) {
                return attr;
            }
        }
        return null;
    }

    public final Attribute findAttributeByName(final String name) {
        if (attributes == null || attributes.isEmpty()) return null;
        unshareAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            final Attribute attr = attributes.get(i);
            if ((name).equals(attr.name.name)) {
                return attr;
            }
        }
        return null;
    }

    public final TemplateNode findChild(final QualifiedName name) {
        if (children == null) return null;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((name).equals(child.qName)
            ) {
                return child;
            }
        }
        return null;
    }

    public final boolean hasAttribute(final QualifiedName qn) {
        return getAttributeValue(qn).length() > 0;
    }

    public final String getAttributeValue(final QualifiedName name) {
        if (attributes != null && !attributes.isEmpty()) {
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attr = attributes.get(i);
                if ((name).equals(attr.name)) {
                    return attr.value != null ? attr.value : "";
                }
            }
        }
        return "";
    }

    public final void setAttribute(final QualifiedName name, final String value) {
        if (attributes == null) {
            attributes = new ArrayList<Attribute>(1);
            attributesCopied = true;
        } else {
            unshareAttributes();
        }
        Attribute existing = findAttribute(name);
        if (existing != null) {
            existing.setValue(value);
        } else if (value != null) {
            String prefix2 = findPrefix(name.namespace);
            if (prefix2 == null) {
                throw new IllegalArgumentException(decodeString(-29935, 244) + name.namespace);
            }
            String fullName = prefix2.isEmpty() ? name.name : prefix2 + "" + name.name;
            attributes.add(new Attribute(name, fullName, value));
        }
    }

    public final void setPrefixedAttribute(final String prefixName, final String value) {
        if (value.equals(namespaces.get(prefixName))) return;
        namespaces = new LinkedHashMap<String, String>(namespaces);
        namespaces.put(prefixName, value);
        if (attributes == null) {
            attributes = new ArrayList<Attribute>(1);
            attributesCopied = true;
        } else {
            unshareAttributes();
        }
        String attrName = prefixName.isEmpty() ? decodeString(-29933, -16757) : decodeString(-29929, 1967) + prefixName;
        QualifiedName name = QualifiedName.of(attrName);
        Attribute existing = findAttribute(name);
        if (existing != null) {
            existing.setValue(value);
            return;
        }
        attributes.add(new Attribute(name, name.name, value));
    }

    public final void removeAttribute(final QualifiedName name) {
        final Attribute attribute = findAttribute(name);
        if (attribute != null) {
            attribute.value = null;
        }
    }

    public final ArrayList<TemplateNode> getAncestors() {
        final ArrayList<TemplateNode> result = new ArrayList<TemplateNode>(depth);
        TemplateNode current = parent;
        while (current != null) {
            result.add(current);
            current = current.parent;
        }
        return result;
    }

    public final boolean hasDescendant(final QualifiedName qName) {
        if (children == null) return false;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((qName).equals(child.qName)
                || child.hasDescendant(qName)) {
                return true;
            }
        }
        return false;
    }

    public final boolean anyMatch(final Predicate<TemplateNode> predicate) {
        if (children == null) return false;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((predicate.test(child))
                || child.anyMatch(predicate)) {
                return true;
            }
        }
        return false;
    }

    public final TemplateNode findDescendant(final Predicate<TemplateNode> predicate) {
        if ((predicate.test(this))) return this;
        if (children == null) return null;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            final TemplateNode result = child.findDescendant(predicate);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public final void writeAttributes(final XMLStreamWriter writer) {
        if (attributes != null && !attributes.isEmpty()) {
            for (int i = 0; i < attributes.size(); i++) {
                writeAttribute(writer, attributes.get(i));
            }
        }
    }

    private static void writeAttribute(final XMLStreamWriter writer, final Attribute attribute) {
        try {
            if (attribute.value == null) {
                return;
            }
            writer.writeAttribute(attribute.prefix, attribute.value);
        } catch (final Throwable ex) {
            throw rethrow(ex);
        }
    }

    public final ArrayList<Attribute> getAttributes() {
        return attributes == null ? emptyAttributes : attributes;
    }

    public final ArrayList<TemplateNode> getChildren() {
        return children == null ? emptyChildren : children;
    }

    public final ArrayList<TemplateNode> findChildren(final QualifiedName name) {
        if (children == null || children.isEmpty()) {
            return new ArrayList<TemplateNode>(0);
        }
        final ArrayList<TemplateNode> result = new ArrayList<TemplateNode>(children.size());
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((name).equals(child.qName)
            ) {
                result.add(child);
            }
        }
        return result;
    }

    public final TemplateNode findChildMatching(final Predicate<TemplateNode> predicate) {
        if (children == null) return null;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((predicate.test(child))
            ) {
                return child;
            }
        }
        return null;
    }

    public final TemplateNode appendChild(final TemplateNode child) {
        if (text != null && text.length() > 0) {
            throw new IllegalArgumentException(decodeString(-29948, 25674));
        }
        if (child.parent != null) throw new IllegalArgumentException(decodeString(-29936, 8116));
        if (children == null) {
            children = new ArrayList<TemplateNode>(1);
        }
        child.index = children.size();
        if (child.depth != depth + 1) {
            child.setDepth(depth + 1);
        }
        child.parent = this;
        child.namespaces = namespaces;
        children.add(child);
        return this;
    }

    private void setDepth(final int newDepth) {
        depth = newDepth;
        if (children == null) return;
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setDepth(newDepth + 1);
        }
    }

    public final TemplateNode withText(final String text) {
        if ((children) != null)
            throw new IllegalArgumentException(decodeString(-29931, 22126));
        this.text = text;
        return this;
    }

    public final void removeFromParent() {
        parent.children.remove(index);
        parent.updateIndexes(index);
        parent = null;
    }

    public final ArrayList<TemplateNode> collectByName(final QualifiedName tagName) {
        final ArrayList<TemplateNode> result = new ArrayList<TemplateNode>();
        collectMatching(tagName, result);
        return result;
    }

    public final void collectDescendants(final Collection<TemplateNode> output) {
        if (children == null) return;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            output.add(child);
            child.collectDescendants(output);
        }
    }

    public final void collectMatching(final QualifiedName tagName, final Collection<TemplateNode> output) {
        if (children == null) return;
        for (int i = 0; i < children.size(); i++) {
            final TemplateNode child = children.get(i);
            if ((tagName).equals(child.qName)
            ) {
                output.add(child);
            }
            child.collectMatching(tagName, output);
        }
    }

    public void setText(final String value) {
        text = value;
    }

    public void setTextValue(final String value) {
        text = value;
    }

    public TemplateNode(final TemplateNode source) {
        qName = source.qName;
        prefix = source.prefix;
        qualifiedName = source.qualifiedName;
        namespaces = source.namespaces;
        text = source.text;
        condition = source.condition;
        count = source.count;
        if (source.attributesCopied) {
            attributes = new ArrayList<Attribute>(source.attributes.size());
            for (int i = 0; i < source.attributes.size(); i++) {
                final Attribute src = source.attributes.get(i);
                attributes.add(new Attribute(src.name, src.prefix, src.value));
            }
            attributesCopied = true;
        } else {
            attributes = source.attributes;
        }
        if (source.children != null) {
            children = new ArrayList<TemplateNode>(source.children.size());
            for (int i = 0; i < source.children.size(); i++) {
                final TemplateNode clonedChild = new TemplateNode(source.children.get(i));
                clonedChild.index = children.size();
                clonedChild.depth = source.depth + 1;
                clonedChild.parent = this;
                children.add(clonedChild);
            }
        }
    }

    public final void insertFirstChild(final TemplateNode child) {
        if ((child.parent) != null)
            throw new IllegalArgumentException(decodeString(-29930, -10998));
        if (children == null) {
            children = new ArrayList<TemplateNode>(1);
        }
        child.index = 0;
        child.parent = this;
        child.setDepth(depth + 1);
        child.namespaces = namespaces;
        children.add(0, child);
        updateIndexes(0 + 1);
    }

    public final void addAllAfter(final ArrayList<TemplateNode> nodes) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            insertAfter(nodes.get(i));
        }
    }

    public final void insertAfter(final TemplateNode child) {
        if ((child.parent) != null)
            throw new IllegalArgumentException(decodeString(-29922, 30900));
        child.index = index + 1;
        child.parent = parent;
        child.setDepth(depth);
        child.namespaces = namespaces;
        parent.children.add(index + 1, child);
        parent.updateIndexes(index + 1);
    }

    public final void insertBefore(final TemplateNode child) {
        if ((child.parent) != null)
            throw new IllegalArgumentException(decodeString(-29925, 21301));
        child.index = index;
        child.parent = parent;
        child.setDepth(depth);
        child.namespaces = namespaces;
        parent.children.add(index, child);
        parent.updateIndexes(index + 1);
    }

    public final boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public final boolean isAtOrAfter(final TemplateNode other) {
        return compareOrder(other) >= 0;
    }

    public final int compareOrder(final TemplateNode other) {
        if (this == other) return 0;
        TemplateNode left = this;
        TemplateNode right = other;
        while (left.depth > right.depth) left = left.parent;
        while (left.depth < right.depth) right = right.parent;
        while (left.parent != right.parent) {
            left = left.parent;
            right = right.parent;
        }
        return left == right ? depth - other.depth : left.index - right.index;
    }

    public final void reloadFrom(final Element element) {
        final TemplateNode parsed = parseElement(element);
        text = parsed.text;
        attributes = parsed.attributes;
        children = parsed.children;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                final TemplateNode child = children.get(i);
                child.parent = this;
                child.setDepth(depth + 1);
            }
        }
    }

    public final void setChildren(final List<Element> elements) {
        if (children == null) {
            children = new ArrayList<TemplateNode>();
        }
        children.clear();
        for (final Element element : elements) {
            final TemplateNode child = parseElement(element);
            child.parent = this;
            child.index = children.size();
            child.setDepth(depth + 1);
            children.add(child);
        }
    }

    public final TemplateNode getRoot() {
        TemplateNode current = this;
        while (current.parent != null) {
            current = current.parent;
        }
        return current;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final LinkedHashMap<String, String> defaultNamespaces;

    static {
        // The string table is stored as length-prefixed, XOR-masked chunks in two blobs.
        final String[] strings = new String[18];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        boolean lastBlob = false;
        while (true) {
            position++;
            final char[] chunk = blob.substring(position, position + chunkLength).toCharArray();
            int k = 0;
            do {
                final int mask;
                switch (k % 7) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 114;
                        break;
                    default:
                        mask = 24;
                        break;
                }
                chunk[k] ^= mask;
            } while (++k < chunk.length);
            strings[count++] = new String(chunk).intern();
            position += chunkLength;
            if (position < blobLength) {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = "".length();
            chunkLength = '(';
            position = -1;
        }
        encodedStrings = strings;
        decodedStrings = new String[18];
        defaultNamespaces = new LinkedHashMap<String, String>();
        defaultNamespaces.put(decodeString(-29934, 11542), decodeString(-29927, 24105));
        defaultNamespaces.put(decodeString(-29933, -16757), decodeString(-29921, -18260));
        emptyChildren = new FrozenList<TemplateNode>();
        emptyAttributes = new FrozenList<Attribute>();
    }

    private static String decodeString(final int key1, final int key2) {
        final int index = (key1 ^ 0xffff8b14) & 0xffff;
        if ((decodedStrings[index]) == null) {
            final char[] data = encodedStrings[index].toCharArray();
            int i;
            switch (data[0] & 255) {
                case 0:
                    i = 223;
                    break;
                case 1:
                    i = 153;
                    break;
                case 2:
                    i = 30;
                    break;
                case 3:
                    i = 83;
                    break;
                case 4:
                    i = 155;
                    break;
                case 5:
                    i = 62;
                    break;
                case 6:
                    i = 152;
                    break;
                case 7:
                    i = 18;
                    break;
                case 8:
                    i = 79;
                    break;
                case 9:
                    i = 116;
                    break;
                case 10:
                    i = 145;
                    break;
                case 11:
                    i = 253;
                    break;
                case 12:
                    i = 121;
                    break;
                case 13:
                    i = 225;
                    break;
                case 14:
                    i = 190;
                    break;
                case 15:
                    i = 154;
                    break;
                case 16:
                    i = 210;
                    break;
                case 17:
                    i = 71;
                    break;
                case 18:
                    i = 25;
                    break;
                case 19:
                    i = 29;
                    break;
                case 20:
                    i = 187;
                    break;
                case 21:
                    i = 12;
                    break;
                case 22:
                    i = 196;
                    break;
                case 23:
                    i = 14;
                    break;
                case 24:
                    i = 42;
                    break;
                case 25:
                    i = 235;
                    break;
                case 26:
                    i = 242;
                    break;
                case 27:
                    i = 8;
                    break;
                case 28:
                    i = 57;
                    break;
                case 29:
                    i = 85;
                    break;
                case 30:
                    i = 69;
                    break;
                case 31:
                    i = 228;
                    break;
                case 32:
                    i = 254;
                    break;
                case 33:
                    i = 28;
                    break;
                case 34:
                    i = 158;
                    break;
                case 35:
                    i = 251;
                    break;
                case 36:
                    i = 149;
                    break;
                case 37:
                    i = 179;
                    break;
                case 38:
                    i = 236;
                    break;
                case 39:
                    i = 17;
                    break;
                case 40:
                    i = 23;
                    break;
                case 41:
                    i = 115;
                    break;
                case 42:
                    i = 117;
                    break;
                case 43:
                    i = 125;
                    break;
                case 44:
                    i = 72;
                    break;
                case 45:
                    i = 244;
                    break;
                case 46:
                    i = 114;
                    break;
                case 47:
                    i = 139;
                    break;
                case 48:
                    i = 150;
                    break;
                case 49:
                    i = 130;
                    break;
                case 50:
                    i = 26;
                    break;
                case 51:
                    i = 11;
                    break;
                case 52:
                    i = 1;
                    break;
                case 53:
                    i = 215;
                    break;
                case 54:
                    i = 163;
                    break;
                case 55:
                    i = 202;
                    break;
                case 56:
                    i = 137;
                    break;
                case 57:
                    i = 232;
                    break;
                case 58:
                    i = 142;
                    break;
                case 59:
                    i = 82;
                    break;
                case 60:
                    i = 250;
                    break;
                case 61:
                    i = 35;
                    break;
                case 62:
                    i = 169;
                    break;
                case 63:
                    i = 59;
                    break;
                case 64:
                    i = 246;
                    break;
                case 65:
                    i = 90;
                    break;
                case 66:
                    i = 94;
                    break;
                case 67:
                    i = 219;
                    break;
                case 68:
                    i = 37;
                    break;
                case 69:
                    i = 38;
                    break;
                case 70:
                    i = 185;
                    break;
                case 71:
                    i = 141;
                    break;
                case 72:
                    i = 221;
                    break;
                case 73:
                    i = 162;
                    break;
                case 74:
                    i = 239;
                    break;
                case 75:
                    i = 203;
                    break;
                case 76:
                    i = 108;
                    break;
                case 77:
                    i = 106;
                    break;
                case 78:
                    i = 134;
                    break;
                case 79:
                    i = 255;
                    break;
                case 80:
                    i = 78;
                    break;
                case 81:
                    i = 136;
                    break;
                case 82:
                    i = 43;
                    break;
                case 83:
                    i = 140;
                    break;
                case 84:
                    i = 55;
                    break;
                case 85:
                    i = 199;
                    break;
                case 86:
                    i = 131;
                    break;
                case 87:
                    i = 249;
                    break;
                case 88:
                    i = 100;
                    break;
                case 89:
                    i = 208;
                    break;
                case 90:
                    i = 105;
                    break;
                case 91:
                    i = 192;
                    break;
                case 92:
                    i = 20;
                    break;
                case 93:
                    i = 184;
                    break;
                case 94:
                    i = 164;
                    break;
                case 95:
                    i = 27;
                    break;
                case 96:
                    i = 151;
                    break;
                case 97:
                    i = 157;
                    break;
                case 98:
                    i = 101;
                    break;
                case 99:
                    i = 212;
                    break;
                case 100:
                    i = 4;
                    break;
                case 101:
                    i = 75;
                    break;
                case 102:
                    i = 213;
                    break;
                case 103:
                    i = 138;
                    break;
                case 104:
                    i = 218;
                    break;
                case 105:
                    i = 172;
                    break;
                case 106:
                    i = 9;
                    break;
                case 107:
                    i = 22;
                    break;
                case 108:
                    i = 0;
                    break;
                case 109:
                    i = 167;
                    break;
                case 110:
                    i = 48;
                    break;
                case 111:
                    i = 146;
                    break;
                case 112:
                    i = 204;
                    break;
                case 113:
                    i = 189;
                    break;
                case 114:
                    i = 165;
                    break;
                case 115:
                    i = 15;
                    break;
                case 116:
                    i = 97;
                    break;
                case 117:
                    i = 122;
                    break;
                case 118:
                    i = 104;
                    break;
                case 119:
                    i = 180;
                    break;
                case 120:
                    i = 234;
                    break;
                case 121:
                    i = 66;
                    break;
                case 122:
                    i = 54;
                    break;
                case 123:
                    i = 233;
                    break;
                case 124:
                    i = 45;
                    break;
                case 125:
                    i = 81;
                    break;
                case 126:
                    i = 52;
                    break;
                case 127:
                    i = 226;
                    break;
                case 128:
                    i = 143;
                    break;
                case 129:
                    i = 123;
                    break;
                case 130:
                    i = 80;
                    break;
                case 131:
                    i = 102;
                    break;
                case 132:
                    i = 58;
                    break;
                case 133:
                    i = 135;
                    break;
                case 134:
                    i = 16;
                    break;
                case 135:
                    i = 93;
                    break;
                case 136:
                    i = 109;
                    break;
                case 137:
                    i = 70;
                    break;
                case 138:
                    i = 107;
                    break;
                case 139:
                    i = 248;
                    break;
                case 140:
                    i = 171;
                    break;
                case 141:
                    i = 7;
                    break;
                case 142:
                    i = 67;
                    break;
                case 143:
                    i = 126;
                    break;
                case 144:
                    i = 64;
                    break;
                case 145:
                    i = 201;
                    break;
                case 146:
                    i = 44;
                    break;
                case 147:
                    i = 209;
                    break;
                case 148:
                    i = 227;
                    break;
                case 149:
                    i = 5;
                    break;
                case 150:
                    i = 200;
                    break;
                case 151:
                    i = 144;
                    break;
                case 152:
                    i = 188;
                    break;
                case 153:
                    i = 174;
                    break;
                case 154:
                    i = 119;
                    break;
                case 155:
                    i = 197;
                    break;
                case 156:
                    i = 230;
                    break;
                case 157:
                    i = 240;
                    break;
                case 158:
                    i = 88;
                    break;
                case 159:
                    i = 224;
                    break;
                case 160:
                    i = 65;
                    break;
                case 161:
                    i = 111;
                    break;
                case 162:
                    i = 206;
                    break;
                case 163:
                    i = 198;
                    break;
                case 164:
                    i = 132;
                    break;
                case 165:
                    i = 176;
                    break;
                case 166:
                    i = 181;
                    break;
                case 167:
                    i = 205;
                    break;
                case 168:
                    i = 160;
                    break;
                case 169:
                    i = 237;
                    break;
                case 170:
                    i = 6;
                    break;
                case 171:
                    i = 77;
                    break;
                case 172:
                    i = 33;
                    break;
                case 173:
                    i = 231;
                    break;
                case 174:
                    i = 217;
                    break;
                case 175:
                    i = 96;
                    break;
                case 176:
                    i = 13;
                    break;
                case 177:
                    i = 173;
                    break;
                case 178:
                    i = 183;
                    break;
                case 179:
                    i = 2;
                    break;
                case 180:
                    i = 238;
                    break;
                case 181:
                    i = 10;
                    break;
                case 182:
                    i = 220;
                    break;
                case 183:
                    i = 214;
                    break;
                case 184:
                    i = 128;
                    break;
                case 185:
                    i = 216;
                    break;
                case 186:
                    i = 129;
                    break;
                case 187:
                    i = 34;
                    break;
                case 188:
                    i = 74;
                    break;
                case 189:
                    i = 243;
                    break;
                case 190:
                    i = 175;
                    break;
                case 191:
                    i = 91;
                    break;
                case 192:
                    i = 247;
                    break;
                case 193:
                    i = 156;
                    break;
                case 194:
                    i = 229;
                    break;
                case 195:
                    i = 86;
                    break;
                case 196:
                    i = 245;
                    break;
                case 197:
                    i = 186;
                    break;
                case 198:
                    i = 21;
                    break;
                case 199:
                    i = 241;
                    break;
                case 200:
                    i = 76;
                    break;
                case 201:
                    i = 113;
                    break;
                case 202:
                    i = 39;
                    break;
                case 203:
                    i = 133;
                    break;
                case 204:
                    i = 120;
                    break;
                case 205:
                    i = 193;
                    break;
                case 206:
                    i = 84;
                    break;
                case 207:
                    i = 73;
                    break;
                case 208:
                    i = 24;
                    break;
                case 209:
                    i = 195;
                    break;
                case 210:
                    i = 31;
                    break;
                case 211:
                    i = 222;
                    break;
                case 212:
                    i = 47;
                    break;
                case 213:
                    i = 207;
                    break;
                case 214:
                    i = 53;
                    break;
                case 215:
                    i = 95;
                    break;
                case 216:
                    i = 99;
                    break;
                case 217:
                    i = 118;
                    break;
                case 218:
                    i = 159;
                    break;
                case 219:
                    i = 148;
                    break;
                case 220:
                    i = 103;
                    break;
                case 221:
                    i = 127;
                    break;
                case 222:
                    i = 112;
                    break;
                case 223:
                    i = 166;
                    break;
                case 224:
                    i = 177;
                    break;
                case 225:
                    i = 56;
                    break;
                case 226:
                    i = 60;
                    break;
                case 227:
                    i = 51;
                    break;
                case 228:
                    i = 161;
                    break;
                case 229:
                    i = 61;
                    break;
                case 230:
                    i = 40;
                    break;
                case 231:
                    i = 89;
                    break;
                case 232:
                    i = 191;
                    break;
                case 233:
                    i = 92;
                    break;
                case 234:
                    i = 178;
                    break;
                case 235:
                    i = 3;
                    break;
                case 236:
                    i = 168;
                    break;
                case 237:
                    i = 87;
                    break;
                case 238:
                    i = 50;
                    break;
                case 239:
                    i = 46;
                    break;
                case 240:
                    i = 170;
                    break;
                case 241:
                    i = 32;
                    break;
                case 242:
                    i = 147;
                    break;
                case 243:
                    i = 63;
                    break;
                case 244:
                    i = 98;
                    break;
                case 245:
                    i = 49;
                    break;
                case 246:
                    i = 182;
                    break;
                case 247:
                    i = 124;
                    break;
                case 248:
                    i = 19;
                    break;
                case 249:
                    i = 41;
                    break;
                case 250:
                    i = 110;
                    break;
                case 251:
                    i = 36;
                    break;
                case 252:
                    i = 211;
                    break;
                case 253:
                    i = 252;
                    break;
                case 254:
                    i = 194;
                    break;
                default:
                    i = 68;
                    break;
            }

            final int seed = i;
            int evenKey = (key2 & 255) - seed;
            if (evenKey < 0)
                evenKey += 256;
            int oddKey = ((key2 & 65535) >>> 8) - seed;
            if (oddKey < 0)
                oddKey += 256;
            for (int position = 0; position < data.length; position++) {
                switch (position % 2) {
                    case 0:
                        data[position] ^= evenKey;
                        evenKey = ((evenKey >>> 3 | evenKey << 5) ^ data[position]) & 255;
                        break;
                    default:
                        data[position] ^= oddKey;
                        oddKey = ((oddKey >>> 3 | oddKey << 5) ^ data[position]) & 255;
                        break;
                }
            }
            decodedStrings[index] = new String(data).intern();
        }
        return decodedStrings[index];
    }
}
