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

class TemplateNode {

	public AttributeName key;
	public final String prefix;
	public String text;

	private String qualifiedName;
	private String[] cachedKeys;

	public TemplateNode parent;
	private int index;
	private int depth;

	// mutable attributes and children
	private boolean attributesShared;
	private LinkedHashMap<String, String> namespaceMap;
	public ArrayList<Attribute> attributes;
	private ArrayList<TemplateNode> children;

	public Boolean flag;
	public Integer number;

	private static final LinkedHashMap<String, String> namespaces;
	private static final ArrayList<TemplateNode> emptyChildren;
	private static final ArrayList<Attribute> emptyAttributes;

	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	static {
		String[] encoded = new String[18];
		int count = 0;
		// packed chunks, each one after the first preceded by its length
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u0017';
		int pos = -1;
		boolean lastSegment = false;
		while (true) {
			pos++;
			char[] rawEncoded = packed.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int swapVal = rawEncoded[j];
				switch (j % 7) {
					case 0 -> swapVal ^= 116;
					case 1 -> swapVal ^= 9;
					case 2 -> swapVal ^= 121;
					case 3, 4 -> swapVal ^= 11;
					case 5 -> swapVal ^= 70;
					default -> swapVal ^= 19;
				}
				rawEncoded[j] = (char) swapVal;
				j++;
			} while (j < rawEncoded.length);
			encoded[count++] = new String(rawEncoded).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastSegment) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0002';
			pos = -1;
			lastSegment = true;
		}
		encodedStrings = encoded;
		decodedStrings = new String[18];
	}

	static {
		String str = decryptString(2793, -32376);
		String str2 = decryptString(2795, 1918);
		String str3 = decryptString(2791, 28211);
		String str4 = decryptString(2786, 21712);
		namespaces = new LinkedHashMap<String, String>();
		namespaces.put(str, str2);
		namespaces.put(str3, str4);

		emptyChildren = new EmptyArrayList<TemplateNode>();
		emptyAttributes = new EmptyArrayList<Attribute>();
	}

	public final void setKey(AttributeName attributeName) {
		key = attributeName;
		qualifiedName = prefix.isEmpty()
			? attributeName.name
			: prefix + "" + attributeName.name;
	}

	public String findPrefix(String namespace) {
		if (namespace == null || namespace.isEmpty()) {
			return "";
		}
		if (namespaceMap == null) {
			if (parent == null) return null;
			return parent.findPrefix(namespace);
		}
		for (Map.Entry<String, String> entry : namespaceMap.entrySet()) {
			if (entry.getValue().equals(namespace)) {
				return entry.getKey();
			}
		}
		return null;
	}

	private TemplateNode(String elementName, LinkedHashMap<String, String> namespaceMap) {
		// built from a parsed element; its prefix must resolve in namespaceMap
		int pos = elementName.indexOf(':');
		if (pos == -1) {
			String ns = namespaceMap.get("");
			key = AttributeName.of(elementName, ns != null ? ns : "");
			prefix = "";
		} else {
			String prefix = elementName.substring(0, pos);
			String name = elementName.substring(pos + 1);
			String ns = namespaceMap.get(prefix);
			if (ns == null) {
				throw new IllegalArgumentException(decryptString(2802, 24534) + prefix);
			}
			key = AttributeName.of(name, ns);
			this.prefix = prefix;
		}
		this.qualifiedName = elementName;
		this.namespaceMap = namespaceMap;
		this.text = "";
	}

	public final AttributeName resolveName(String qualifiedName, Element node) {
		int pos = qualifiedName.indexOf(':');
		if (pos == -1) {
			String ns = namespaceMap.get("");
			return AttributeName.of(qualifiedName, ns != null ? ns : "");
		}

		String prefix = qualifiedName.substring(0, pos);
		String name = qualifiedName.substring(pos + 1);
		String ns = namespaceMap.get(prefix);
		if (ns == null) {
			if (node != null) {
				String declared = node.getAttribute(decryptString(2790, -12553) + prefix);
				if (declared != null && !declared.isEmpty()) {
					ns = declared;
				}
			}
			if (ns == null) {
				throw new IllegalArgumentException(decryptString(2798, 17065) + prefix);
			}
		}
		return AttributeName.of(name, ns);
	}

	public TemplateNode(AttributeName key, String templatePrefix) {
		// newly created node, not parsed from a document
		this.key = key;
		prefix = templatePrefix;
		qualifiedName = templatePrefix != null && !templatePrefix.isEmpty()
			? templatePrefix + "" + key.name
			: key.name;
		text = "";
	}

	public final String[] keys(StringBuilder sb) {
		if (cachedKeys == null) {
			sb.setLength(0);
			int h = Math.abs(hashCode());
			sb.append(decryptString(2799, 24266));
			sb.append(decryptString(2803, 23165));
			sb.append(h);
			cachedKeys = new String[]{sb.toString()};
		}
		return cachedKeys;
	}

	public final TemplateNode previousSibling() {
		if (parent == null || index == 0) return null;
		return parent.children.get(index - 1);
	}

	public final TemplateNode nextSibling() {
		if (parent == null || index + 1 == parent.children.size()) return null;
		return parent.children.get(index + 1);
	}

	public final TemplateNode firstChild() {
		if (children == null || children.size() == 0) return null;
		return children.get(0);
	}
	public final TemplateNode lastChild() {
		if (children == null || children.size() == 0) return null;
		return children.get(children.size() - 1);
	}

	public final void forEachNode(Consumer<TemplateNode> callback) {
		callback.accept(this);
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				TemplateNode child = children.get(i);
				child.forEachNode(callback);
			}
		}
	}

	public final void forEachChild(Consumer<TemplateNode> callback) {
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				TemplateNode child = children.get(i);
				child.forEachNode(callback);
			}
		}
	}

	private void reindexChildren(int from) {
		for (int i = from; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			child.index = i;
		}
	}

	public static TemplateNode fromSource(TemplateSource source) {
		LinkedHashMap<String, String> nsMap = TemplateNode.namespaces;
		XmlElement rootXml = source.root;
		ArrayList<Attribute> outAttributes = null;
		if (rootXml.hasAttributes()) {
			List<MarkupAttribute> sourceAttributes = rootXml.getAttributes();
			outAttributes = new ArrayList<>(sourceAttributes.size());
			nsMap = collectNamespaces(sourceAttributes, outAttributes, nsMap);
		}

		TemplateNode root = new TemplateNode(rootXml.name, nsMap);
		root.attributes = outAttributes;
		root.initFromNode(rootXml);
		return root;
	}

	private static LinkedHashMap<String, String> collectNamespaces(List<MarkupAttribute> source,
	                                                               ArrayList<Attribute> out,
	                                                               LinkedHashMap<String, String> namespaceMap) {
		boolean cloned = false;
		List<Integer> toFix = null;
		for (int i = 0; i < source.size(); i++) {
			MarkupAttribute attribute = source.get(i);
			if (attribute.name.equals(decryptString(2788, -5385))) {
				if (!cloned) {
					cloned = true;
					namespaceMap = new LinkedHashMap<String, String>(namespaceMap);
				}
				namespaceMap.put("", attribute.value);
				out.add(new Attribute(AttributeName.withoutNamespace(attribute.name), attribute.name, attribute.value));
			} else if (attribute.name.startsWith(decryptString(2797, 28824))) {
				if (!cloned) {
					cloned = true;
					namespaceMap = new LinkedHashMap<String, String>(namespaceMap);
				}
				namespaceMap.put(attribute.name.substring(6), attribute.value);
				out.add(new Attribute(AttributeName.withoutNamespace(attribute.name), attribute.name, attribute.value));
			} else {
				int colonIdx = attribute.name.indexOf(':');
				if (colonIdx == -1) {
					out.add(new Attribute(AttributeName.withoutNamespace(attribute.name), attribute.name, attribute.value));
				} else {
					String prefix = attribute.name.substring(0, colonIdx);
					String name = attribute.name.substring(colonIdx + 1);
					String ns = namespaceMap.get(prefix);
					if (ns == null) {
						// prefix may be declared by a later attribute; resolved below
						if (toFix == null) toFix = new ArrayList<>();
						toFix.add(i);
					}
					out.add(new Attribute(AttributeName.of(name, ns), attribute.name, attribute.value));
				}
			}

		}
		if (toFix != null) {
			for (int i : toFix) {
				MarkupAttribute attribute = source.get(i);
				int colonIdx = attribute.name.indexOf(':');
				String prefix = attribute.name.substring(0, colonIdx);
				String name = attribute.name.substring(colonIdx + 1);
				String ns = namespaceMap.get(prefix);
				if (ns == null) {
					throw new IllegalArgumentException(decryptString(2802, 24534) + prefix);
				}
				out.set(i, new Attribute(AttributeName.of(name, ns), attribute.name, attribute.value));
			}
		}
		return namespaceMap;
	}

	public final void unshareAttributes() {
		if (attributesShared) return;
		attributesShared = true;
		ArrayList<Attribute> clonedAttributes = new ArrayList<>(attributes.size());
		for (int i = 0; i < attributes.size(); i++) {
			Attribute it = attributes.get(i);
			clonedAttributes.add(new Attribute(it.name, it.qualifiedName, it.value));
		}
		this.attributes = clonedAttributes;
	}
	private void initFromNode(XmlElement node) {

		XmlElement xmlChild = null;
		if (node.children != null) {
			for (int i = 0; i < node.children.size(); i++) {
				final Content origNode = node.children.get(i);
				if (origNode instanceof XmlElement child) {
					xmlChild = child;
					break;
				}
			}
		}
		if (xmlChild == null) {
			text = node.getText();
			return;
		}

		children = new ArrayList<TemplateNode>(node.children != null ? node.children.size() : 0);
		while (true) {
			LinkedHashMap<String, String> ns = namespaceMap;
			ArrayList<Attribute> attributes = null;
			if (xmlChild.hasAttributes()) {
				List<MarkupAttribute> sourceAttributes = xmlChild.getAttributes();
				attributes = new ArrayList<>(sourceAttributes.size());
				ns = collectNamespaces(sourceAttributes, attributes, ns);
			}
			TemplateNode child = new TemplateNode(xmlChild.name, ns);
			child.attributes = attributes;

			child.depth = depth + 1;
			child.index = children.size();
			child.parent = this;
			children.add(child);
			child.initFromNode(xmlChild);
			XmlElement next = xmlChild.getNextSibling();
			if (next == null) break;
			xmlChild = next;
		}
	}

	public final TemplateNode parseElement(Element node) {
		XmlElement xmlChild = XmlElement.fromDomElement(node);
		LinkedHashMap<String, String> ns = namespaceMap;
		ArrayList<Attribute> attributes = null;
		if (xmlChild.hasAttributes()) {
			List<MarkupAttribute> sourceAttributes = xmlChild.getAttributes();
			attributes = new ArrayList<>(sourceAttributes.size());
			ns = collectNamespaces(sourceAttributes, attributes, ns);
		}
		TemplateNode child = new TemplateNode(xmlChild.name, ns);
		child.attributes = attributes;
		child.initFromNode(xmlChild);
		return child;
	}

	public final TemplateNode createChild(AttributeName key, String templatePrefix) {
		TemplateNode child = new TemplateNode(key, templatePrefix);
		child.namespaceMap = namespaceMap;
		return child;
	}

	public final void write(
		XMLStreamWriter streamWriter,
		DocumentFactory.CancellationToken cancellation,
		Finalizer yield,
		OutputStream indent
	) {
		try {
			if ((children == null || children.isEmpty()) && text.length() == 0) {
				streamWriter.writeEmptyElement(qualifiedName);
				if (attributes != null) {
					for (int j = 0; j < attributes.size(); j++) {
						writeAttribute(streamWriter, attributes.get(j));
					}
				}
				return;
			}
			streamWriter.writeStartElement(qualifiedName);
			if (attributes != null) {
				for (int j = 0; j < attributes.size(); j++) {
					writeAttribute(streamWriter, attributes.get(j));
				}
			}

			if (children != null) {
				for (int j = 0; j < children.size(); j++) {
					children.get(j).write(streamWriter, cancellation, yield, indent);
				}
			}

			if (text != null && text.length() > 0) {
				streamWriter.writeCharacters(text);
			}
			streamWriter.writeEndElement();

			cancellation.throwIfCancellationRequested();

			yield.onElementWritten(streamWriter, indent);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final Attribute findAttribute(AttributeName attrName) {
		if (attributes == null || attributes.isEmpty()) return null;
		unshareAttributes();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute a = attributes.get(i);
			if (attrName.equals(a.name)) {
				return a;
			}
		}
		return null;
	}

	public final TemplateNode findChild(AttributeName key) {
		if (children == null) return null;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (key.equals(child.key)) {
				return child;
			}
		}
		return null;
	}

	public final boolean hasValue(AttributeName attrName) {
		return getAttributeValue(attrName).length() > 0;
	}

	public final String getAttributeValue(AttributeName attrName) {
		if (attributes == null || attributes.isEmpty()) return "";
		for (int i = 0; i < attributes.size(); i++) {
			Attribute a = attributes.get(i);
			if (!attrName.equals(a.name)) continue;
			return a.value != null ? a.value : "";
		}
		return "";
	}

	public final void setAttribute(AttributeName attrName, String value) {
		if (attributes == null) {
			attributes = new ArrayList<>(1);
			attributesShared = true;
		} else {
			unshareAttributes();
		}
		Attribute attribute = findAttribute(attrName);
		if (attribute != null) {
			attribute.setValue(value);
		} else if (value != null) {
			String prefix = findPrefix(attrName.namespace);
			if (prefix == null) throw new IllegalArgumentException(
				decryptString(2789, -32170) + attrName.namespace
			);
			String qName = prefix.isEmpty()
				? attrName.name
				: prefix + "" + attrName.name;
			attributes.add(new Attribute(attrName, qName, value));
		}
	}

	public final void setNamespace(String prefix, String ns) {
		String oldNs = namespaceMap.get(prefix);
		if (ns.equals(oldNs)) return;
		namespaceMap = new LinkedHashMap<String, String>(namespaceMap);
		namespaceMap.put(prefix, ns);
		if (attributes == null) {
			attributes = new ArrayList<>(1);
			attributesShared = true;
		} else {
			unshareAttributes();
		}
		AttributeName attrName = AttributeName.withoutNamespace(
			prefix.isEmpty() ? decryptString(2788, -5385) : decryptString(2797, 28824) + prefix);
		Attribute attribute = findAttribute(attrName);
		if (attribute != null) {
			attribute.setValue(ns);
		} else {
			attributes.add(new Attribute(attrName, attrName.name, ns));
		}
	}

	public final void clearAttribute(AttributeName attrName) {
		Attribute attribute = findAttribute(attrName);
		if (attribute != null) {
			attribute.value = null;
		}
	}

	public final ArrayList<TemplateNode> getAncestors() {
		ArrayList<TemplateNode> ancestors = new ArrayList<>(depth);
		TemplateNode parent = this.parent;
		while (parent != null) {
			ancestors.add(parent);
			parent = parent.parent;
		}
		return ancestors;
	}

	public final boolean hasDescendant(AttributeName attrName) {
		if (children == null) return false;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (attrName.equals(child.key) || child.hasDescendant(attrName)) return true;
		}
		return false;
	}

	public final boolean hasMatchingDescendant(Predicate<TemplateNode> predicate) {
		if (children == null) return false;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (predicate.test(child) || child.hasMatchingDescendant(predicate)) return true;
		}
		return false;
	}

	public final TemplateNode findDescendant(Predicate<TemplateNode> predicate) {
		if (predicate.test(this)) return this;
		if (children == null) return null;
		for (int j = 0; j < children.size(); ++j) {
			TemplateNode dnd = children.get(j).findDescendant(predicate);
			if (dnd != null) return dnd;
		}
		return null;
	}

	public final void writeAttributes(XMLStreamWriter streamWriter) {
		if (attributes == null || attributes.isEmpty()) return;
		for (int j = 0; j < attributes.size(); j++) {
			writeAttribute(streamWriter, attributes.get(j));
		}
	}

	private static void writeAttribute(XMLStreamWriter streamWriter, Attribute attribute) {
		try {
			if (attribute.value == null) return;
			streamWriter.writeAttribute(attribute.qualifiedName, attribute.value);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final ArrayList<Attribute> getAttributes() {
		return attributes != null
			? attributes
			: emptyAttributes;
	}
	public final ArrayList<TemplateNode> getChildren() {
		return children != null
			? children
			: emptyChildren;
	}

	public final ArrayList<TemplateNode> findChildren(AttributeName attrName) {
		if (children == null || children.isEmpty()) {
			return new ArrayList<>(0);
		}

		ArrayList<TemplateNode> result = new ArrayList<>(children.size());
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (attrName.equals(child.key)) {
				result.add(child);
			}
		}
		return result;
	}

	public final TemplateNode findChildMatching(Predicate<TemplateNode> matcher) {
		if (children == null) return null;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (matcher.test(child)) return child;
		}
		return null;
	}

	public final TemplateNode addChild(TemplateNode child) {
		if (text != null && text.length() > 0) {
			throw new IllegalArgumentException(decryptString(2784, -17612));
		}
		if (child.parent != null) {
			throw new IllegalArgumentException(decryptString(2792, -26342));
		}
		if (children == null) {
			children = new ArrayList<>(1);
		}
		child.index = children.size();
		if (child.depth != depth + 1) {
			child.setDepth(depth + 1);
		}
		child.parent = this;
		child.namespaceMap = namespaceMap;
		children.add(child);
		return this;
	}

	private void setDepth(int depth) {
		this.depth = depth;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				TemplateNode child = children.get(i);
				child.setDepth(depth + 1);
			}
		}
	}

	public final TemplateNode withText(String s) {
		if (children != null) {
			throw new IllegalArgumentException(decryptString(2785, 9497));
		}
		text = s;
		return this;
	}

	public final void removeFromParent() {
		parent.children.remove(index);
		parent.reindexChildren(index);
		parent = null;
	}

	public final ArrayList<TemplateNode> findDescendants(AttributeName key) {
		ArrayList<TemplateNode> descendants = new ArrayList<>();
		collectByKey(key, descendants);
		return descendants;
	}

	public final void collectDescendants(Collection<TemplateNode> out) {
		if (children == null) return;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			out.add(child);
			child.collectDescendants(out);
		}
	}

	public final void collectByKey(AttributeName keyName, Collection<TemplateNode> out) {
		if (children == null) return;
		for (int i = 0; i < children.size(); i++) {
			TemplateNode child = children.get(i);
			if (keyName.equals(child.key)) {
				out.add(child);
			}
			child.collectByKey(keyName, out);
		}
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTextContent(String text) {
		this.text = text;
	}

	public TemplateNode(TemplateNode origin) {
		// clone full tree
		this.key = origin.key;
		this.prefix = origin.prefix;
		this.qualifiedName = origin.qualifiedName;
		this.namespaceMap = origin.namespaceMap;
		this.text = origin.text;
		this.flag = origin.flag;
		this.number = origin.number;

		if (origin.attributesShared) {
			this.attributes = new ArrayList<>(origin.attributes.size());
			for (int i = 0; i < origin.attributes.size(); i++) {
				Attribute attribute = origin.attributes.get(i);
				this.attributes.add(new Attribute(attribute.name, attribute.qualifiedName, attribute.value));
			}
			this.attributesShared = true;
		} else {
			this.attributes = origin.attributes;
		}

		if (origin.children != null) {
			this.children = new ArrayList<>(origin.children.size());
			for (int i = 0; i < origin.children.size(); i++) {
				TemplateNode child = new TemplateNode(origin.children.get(i));
				child.index = this.children.size();
				child.depth = origin.depth + 1;
				child.parent = this;
				this.children.add(child);
			}
		}
	}

	public final void prependChild(TemplateNode child) {
		if (child.parent != null) {
			throw new IllegalArgumentException(decryptString(2796, 20327));
		}
		if (children == null) {
			children = new ArrayList<>(1);
		}

		child.index = 0;
		child.parent = this;
		child.setDepth(depth + 1);
		child.namespaceMap = namespaceMap;
		children.add(0, child);

		reindexChildren(1);
	}

	public final void insertAllAfter(ArrayList<TemplateNode> others) {
		for (int i = others.size() - 1; i >= 0; i--) {
			TemplateNode other = others.get(i);
			insertAfter(other);
		}
	}


	public final void insertAfter(TemplateNode other) {
		if (other.parent != null) {
			throw new IllegalArgumentException(decryptString(2787, -22757));
		}
		other.index = index + 1;
		other.parent = parent;
		other.setDepth(depth);
		other.namespaceMap = namespaceMap;
		parent.children.add(index + 1, other);
		parent.reindexChildren(index + 1);
	}

	public final void insertBefore(TemplateNode other) {
		if (other.parent != null) {
			throw new IllegalArgumentException(decryptString(2794, 11514));
		}
		other.index = index;
		other.parent = parent;
		other.setDepth(depth);
		other.namespaceMap = namespaceMap;
		parent.children.add(index, other);
		parent.reindexChildren(index + 1);
	}

	public final boolean hasChildren() {
		return children != null && children.size() > 0;
	}

	public final boolean isInSameTree(TemplateNode other) {
		return compareDocumentOrder(other) >= 0;
	}

	public final int compareDocumentOrder(TemplateNode b) {
		if (this == b) return 0;

		// Climb until both are at the same depth
		TemplateNode a = this;
		while (a.depth > b.depth) {
			a = a.parent;
		}
		while (a.depth < b.depth) {
			b = b.parent;
		}
		// Walk up until the parents are the same
		while (a.parent != b.parent) {
			a = a.parent;
			b = b.parent;
		}
		// If a is b, one node is an ancestor of the other
		// Otherwise diff their indices
		return a == b ? a.depth - b.depth : a.index - b.index;
	}

	public final void copyFrom(Element node) {
		TemplateNode source = parseElement(node);
		this.text = source.text;
		this.attributes = source.attributes;
		this.children = source.children;
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				TemplateNode child = children.get(i);
				child.parent = this;
				child.setDepth(depth + 1);
			}
		}
	}

	public final void setChildren(List<Element> childNodes) {
		if (children == null){
			children = new ArrayList<TemplateNode>();
		}
		children.clear();
		for (Element child : childNodes) {
			TemplateNode other = parseElement(child);
			other.parent = this;
			other.index = children.size();
			other.setDepth(depth + 1);
			children.add(other);
		}
	}

	public final TemplateNode getRoot() {
		TemplateNode node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		return node;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptString(int encodedIndexIdx, int seedIdx) {
		final int encodedStringsMask = (encodedIndexIdx ^ 2787) & 0xffff;
		if (decodedStrings[encodedStringsMask] == null) {
			final String strCoded = encodedStrings[encodedStringsMask];
			final char[] chars = strCoded.toCharArray();
			final int i;
			switch (chars[0] & 255) {
				case 0: i = 43; break;
				case 1: i = 228; break;
				case 2: i = 68; break;
				case 3: i = 148; break;
				case 4: i = 27; break;
				case 5: i = 21; break;
				case 6: i = 40; break;
				case 7: i = 170; break;
				case 8: i = 24; break;
				case 9: i = 218; break;
				case 10: i = 187; break;
				case 11: i = 209; break;
				case 12: i = 137; break;
				case 13: i = 87; break;
				case 14: i = 200; break;
				case 15: i = 172; break;
				case 16: i = 120; break;
				case 17: i = 193; break;
				case 18: i = 84; break;
				case 19: i = 3; break;
				case 20: i = 239; break;
				case 21: i = 23; break;
				case 22: i = 180; break;
				case 23: i = 138; break;
				case 24: i = 5; break;
				case 25: i = 131; break;
				case 26: i = 127; break;
				case 27: i = 232; break;
				case 28: i = 83; break;
				case 29: i = 56; break;
				case 30: i = 129; break;
				case 31: i = 8; break;
				case 32: i = 12; break;
				case 33: i = 182; break;
				case 34: i = 214; break;
				case 35: i = 111; break;
				case 36: i = 63; break;
				case 37: i = 46; break;
				case 38: i = 53; break;
				case 39: i = 181; break;
				case 40: i = 144; break;
				case 41: i = 73; break;
				case 42: i = 179; break;
				case 43: i = 157; break;
				case 44: i = 142; break;
				case 45: i = 65; break;
				case 46: i = 248; break;
				case 47: i = 38; break;
				case 48: i = 246; break;
				case 49: i = 140; break;
				case 50: i = 162; break;
				case 51: i = 223; break;
				case 52: i = 113; break;
				case 53: i = 149; break;
				case 54: i = 14; break;
				case 55: i = 183; break;
				case 56: i = 245; break;
				case 57: i = 41; break;
				case 58: i = 37; break;
				case 59: i = 199; break;
				case 60: i = 194; break;
				case 61: i = 17; break;
				case 62: i = 105; break;
				case 63: i = 19; break;
				case 64: i = 195; break;
				case 65: i = 167; break;
				case 66: i = 244; break;
				case 67: i = 247; break;
				case 68: i = 253; break;
				case 69: i = 130; break;
				case 70: i = 198; break;
				case 71: i = 155; break;
				case 72: i = 128; break;
				case 73: i = 221; break;
				case 74: i = 22; break;
				case 75: i = 26; break;
				case 76: i = 227; break;
				case 77: i = 81; break;
				case 78: i = 207; break;
				case 79: i = 169; break;
				case 80: i = 61; break;
				case 81: i = 226; break;
				case 82: i = 89; break;
				case 83: i = 108; break;
				case 84: i = 97; break;
				case 85: i = 98; break;
				case 86: i = 165; break;
				case 87: i = 36; break;
				case 88: i = 123; break;
				case 89: i = 153; break;
				case 90: i = 93; break;
				case 91: i = 30; break;
				case 92: i = 234; break;
				case 93: i = 106; break;
				case 94: i = 160; break;
				case 95: i = 125; break;
				case 96: i = 90; break;
				case 97: i = 211; break;
				case 98: i = 213; break;
				case 99: i = 139; break;
				case 100: i = 121; break;
				case 101: i = 99; break;
				case 102: i = 134; break;
				case 103: i = 202; break;
				case 104: i = 240; break;
				case 105: i = 243; break;
				case 106: i = 166; break;
				case 107: i = 217; break;
				case 108: i = 242; break;
				case 109: i = 145; break;
				case 110: i = 74; break;
				case 111: i = 100; break;
				case 112: i = 168; break;
				case 113: i = 151; break;
				case 114: i = 178; break;
				case 115: i = 28; break;
				case 116: i = 254; break;
				case 117: i = 233; break;
				case 118: i = 76; break;
				case 119: i = 163; break;
				case 120: i = 54; break;
				case 121: i = 222; break;
				case 122: i = 229; break;
				case 123: i = 13; break;
				case 124: i = 252; break;
				case 125: i = 135; break;
				case 126: i = 51; break;
				case 127: i = 49; break;
				case 128: i = 225; break;
				case 129: i = 119; break;
				case 130: i = 117; break;
				case 131: i = 91; break;
				case 132: i = 110; break;
				case 133: i = 107; break;
				case 134: i = 133; break;
				case 135: i = 88; break;
				case 136: i = 66; break;
				case 137: i = 156; break;
				case 138: i = 57; break;
				case 139: i = 220; break;
				case 140: i = 174; break;
				case 141: i = 85; break;
				case 142: i = 16; break;
				case 143: i = 1; break;
				case 144: i = 185; break;
				case 145: i = 18; break;
				case 146: i = 126; break;
				case 147: i = 238; break;
				case 148: i = 251; break;
				case 149: i = 48; break;
				case 150: i = 175; break;
				case 151: i = 147; break;
				case 152: i = 78; break;
				case 153: i = 82; break;
				case 154: i = 236; break;
				case 155: i = 101; break;
				case 156: i = 146; break;
				case 157: i = 2; break;
				case 158: i = 60; break;
				case 159: i = 69; break;
				case 160: i = 10; break;
				case 161: i = 109; break;
				case 162: i = 161; break;
				case 163: i = 208; break;
				case 164: i = 188; break;
				case 165: i = 205; break;
				case 166: i = 237; break;
				case 167: i = 224; break;
				case 168: i = 52; break;
				case 169: i = 255; break;
				case 170: i = 216; break;
				case 171: i = 184; break;
				case 172: i = 206; break;
				case 173: i = 176; break;
				case 174: i = 20; break;
				case 175: i = 92; break;
				case 176: i = 177; break;
				case 177: i = 173; break;
				case 178: i = 45; break;
				case 179: i = 15; break;
				case 180: i = 112; break;
				case 181: i = 158; break;
				case 182: i = 102; break;
				case 183: i = 250; break;
				case 184: i = 39; break;
				case 185: i = 114; break;
				case 186: i = 77; break;
				case 187: i = 50; break;
				case 188: i = 75; break;
				case 189: i = 124; break;
				case 190: i = 31; break;
				case 191: i = 141; break;
				case 192: i = 79; break;
				case 193: i = 71; break;
				case 194: i = 197; break;
				case 195: i = 47; break;
				case 196: i = 212; break;
				case 197: i = 29; break;
				case 198: i = 59; break;
				case 199: i = 115; break;
				case 200: i = 159; break;
				case 201: i = 67; break;
				case 202: i = 154; break;
				case 203: i = 7; break;
				case 204: i = 132; break;
				case 205: i = 6; break;
				case 206: i = 204; break;
				case 207: i = 94; break;
				case 208: i = 215; break;
				case 209: i = 96; break;
				case 210: i = 136; break;
				case 211: i = 32; break;
				case 212: i = 122; break;
				case 213: i = 72; break;
				case 214: i = 4; break;
				case 215: i = 201; break;
				case 216: i = 86; break;
				case 217: i = 191; break;
				case 218: i = 44; break;
				case 219: i = 118; break;
				case 220: i = 33; break;
				case 221: i = 70; break;
				case 222: i = 11; break;
				case 223: i = 203; break;
				case 224: i = 116; break;
				case 225: i = 219; break;
				case 226: i = 80; break;
				case 227: i = 241; break;
				case 228: i = 143; break;
				case 229: i = 192; break;
				case 230: i = 9; break;
				case 231: i = 249; break;
				case 232: i = 34; break;
				case 233: i = 62; break;
				case 234: i = 230; break;
				case 235: i = 235; break;
				case 236: i = 210; break;
				case 237: i = 64; break;
				case 238: i = 42; break;
				case 239: i = 186; break;
				case 240: i = 55; break;
				case 241: i = 189; break;
				case 242: i = 171; break;
				case 243: i = 0; break;
				case 244: i = 190; break;
				case 245: i = 104; break;
				case 246: i = 35; break;
				case 247: i = 25; break;
				case 248: i = 164; break;
				case 249: i = 196; break;
				case 250: i = 58; break;
				case 251: i = 152; break;
				case 252: i = 103; break;
				case 253: i = 150; break;
				case 254: i = 231; break;
				default: i = 95; break;
			}
			int v = ((seedIdx & 255)) - (i & 255); if (v < 0) v += 256; int v2 = ((seedIdx & 65535) >>> 8) - (i & 255); if (v2 < 0) v2 += 256;
			for (int j = 0; j < chars.length; ++j) {
				final int y = j % 2;
				if (y == 0) {chars[j] = (char) (chars[j] ^ v); v = (((v >>> 3) | (v << 5)) ^ chars[j]) & 255;}
				else {chars[j] = (char) (chars[j] ^ v2); v2 = (((v2 >>> 3) | (v2 << 5)) ^ chars[j]) & 255;}
			}
			decodedStrings[encodedStringsMask] = new String(chars).intern();
		}
		return decodedStrings[encodedStringsMask];
	}
}
