/*
 * Presents a DOM element under a name chosen by the caller, with its own text value kept apart
 * from the element's content. Almost every Element and Node method passes straight to the wrapped
 * element. Only the node name, node value and text content are held here. Writes through
 * setNodeValue or setTextContent store the new text and hand it to the onChange callback, and they
 * leave the wrapped element's own text as it was. onDone is only stored and exposed, and nothing
 * in this class calls it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

import scala.Function0;
import scala.Function1;
import scala.runtime.BoxedUnit;

class WrappedElement implements Element {

    /**
     * Every delegating method reads or changes this element directly, so attribute and child
     * changes made through the wrapper land in the real tree.
     */
    public final Element element;

    /**
     * Returned by getNodeName in place of the wrapped element's name, while getTagName and
     * getLocalName still report the real element, so the names can differ.
     */
    private final String nodeName;

    /**
     * Starts as initialText rather than being read from the element, and serves both getNodeValue
     * and getTextContent.
     */
    private String text;

    /**
     * Receives each new text after it has been stored; if it throws, the stored text has already
     * changed.
     */
    private final Function1<String, BoxedUnit> onChange;

    /**
     * Kept for callers to run.
     */
    public final Function0<BoxedUnit> onDone;

    @Override
    public String getNodeName() {
        return this.nodeName;
    }

    @Override
    public String getTagName() {
        return this.element.getTagName();
    }

    @Override
    public String getAttribute(String name) {
        return this.element.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, String value) {
        this.element.setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        this.element.removeAttribute(name);
    }

    @Override
    public Attr getAttributeNode(String name) {
        return this.element.getAttributeNode(name);
    }

    @Override
    public Attr setAttributeNode(Attr newAttr) {
        return this.element.setAttributeNode(newAttr);
    }

    @Override
    public Attr removeAttributeNode(Attr oldAttr) {
        return this.element.removeAttributeNode(oldAttr);
    }

    @Override
    public NodeList getElementsByTagName(String name) {
        // Searches the wrapped element's subtree and returns real nodes, not wrappers.
        return this.element.getElementsByTagName(name);
    }

    @Override
    public String getAttributeNS(String namespaceURI, String localName) {
        return this.element.getAttributeNS(namespaceURI,
                localName);
    }

    @Override
    public void setAttributeNS(String namespaceURI,
                               String qualifiedName,
                               String value) {
        this.element.setAttributeNS(namespaceURI,
                qualifiedName,
                value);
    }

    @Override
    public void removeAttributeNS(String namespaceURI, String localName) {
        this.element.removeAttributeNS(namespaceURI,
                localName);
    }

    @Override
    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return this.element.getAttributeNodeNS(namespaceURI,
                localName);
    }

    @Override
    public Attr setAttributeNodeNS(Attr newAttr) {
        return this.element.setAttributeNodeNS(newAttr);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI,
                                           String localName) {
        return this.element.getElementsByTagNameNS(namespaceURI,
                localName);
    }

    @Override
    public boolean hasAttribute(String name) {
        return this.element.hasAttribute(name);
    }

    @Override
    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return this.element.hasAttributeNS(namespaceURI,
                localName);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return this.element.getSchemaTypeInfo();
    }

    @Override
    public void setIdAttribute(String name, boolean isId) {
        this.element.setIdAttribute(name, isId);
    }

    @Override
    public void setIdAttributeNS(String namespaceURI,
                                 String localName,
                                 boolean isId) {
        this.element.setIdAttributeNS(namespaceURI,
                localName,
                isId);
    }

    @Override
    public void setIdAttributeNode(Attr idAttr, boolean isId) {
        this.element.setIdAttributeNode(idAttr, isId);
    }

    @Override
    public String getNodeValue() {
        // The standard DOM node value of an element is null, but this wrapper returns its own text
        // instead.
        return this.text;
    }

    @Override
    public void setNodeValue(String nodeValue) {
        // The text is stored before the callback runs, so a callback that reads it back through
        // this wrapper sees the new value.
        this.text = nodeValue;
        onChange.apply(nodeValue);
    }

    @Override
    public short getNodeType() {
        // Taken from the wrapped element, so a wrapped DOM element reports itself as an element
        // node.
        return this.element.getNodeType();
    }

    @Override
    public Node getParentNode() {
        // Parent, child and sibling links lead into the real tree, so navigating away and back
        // reaches the raw element, not this wrapper.
        return this.element.getParentNode();
    }

    @Override
    public NodeList getChildNodes() {
        // These children belong to the wrapped element and do not reflect the local text.
        return this.element.getChildNodes();
    }

    @Override
    public Node getFirstChild() {
        return this.element.getFirstChild();
    }

    @Override
    public Node getLastChild() {
        return this.element.getLastChild();
    }

    @Override
    public Node getPreviousSibling() {
        return this.element.getPreviousSibling();
    }

    @Override
    public Node getNextSibling() {
        return this.element.getNextSibling();
    }

    @Override
    public NamedNodeMap getAttributes() {
        return this.element.getAttributes();
    }

    @Override
    public Document getOwnerDocument() {
        return this.element.getOwnerDocument();
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) {
        return this.element.insertBefore(newChild, refChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) {
        return this.element.replaceChild(newChild, oldChild);
    }

    @Override
    public Node removeChild(Node oldChild) {
        return this.element.removeChild(oldChild);
    }

    @Override
    public Node appendChild(Node newChild) {
        return this.element.appendChild(newChild);
    }

    @Override
    public boolean hasChildNodes() {
        return this.element.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean deep) {
        // Clones the wrapped element, so the copy has the element's own name and content, with no
        // wrapper, callbacks or local text.
        return this.element.cloneNode(deep);
    }

    @Override
    public void normalize() {
        this.element.normalize();
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return this.element.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return this.element.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return this.element.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) {
        this.element.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        return this.element.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return this.element.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return this.element.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node other) {
        return this.element.compareDocumentPosition(other);
    }

    @Override
    public String getTextContent() {
        // Can differ from the combined text of the children returned by getChildNodes, because
        // only setTextContent and setNodeValue change it.
        return this.text;
    }

    @Override
    public void setTextContent(String textContent) {
        // Like setNodeValue, it stores the text and then notifies onChange, and the element's
        // children are left as they were.
        this.text = textContent;
        onChange.apply(textContent);
    }

    @Override
    public boolean isSameNode(Node other) {
        return this.element.isSameNode(other);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return this.element.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return this.element.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return this.element.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node arg) {
        // The comparison uses the wrapped element's own name and content, not the name and text
        // held here.
        return this.element.isEqualNode(arg);
    }

    @Override
    public Object getFeature(String feature, String version) {
        return this.element.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key,
                              Object data,
                              UserDataHandler handler) {
        // User data is stored on the wrapped element, so any other wrapper of the same element
        // sees it too.
        return this.element.setUserData(key,
                data,
                handler);
    }

    @Override
    public Object getUserData(String key) {
        return this.element.getUserData(key);
    }

    public WrappedElement(Element element,
                          String nodeName,
                          String initialText,
                          Function1<String, BoxedUnit> onChange,
                          Function0<BoxedUnit> onDone) {
        this.element = element;
        this.nodeName = nodeName;
        // The initial text is stored without calling onChange, so the callback fires only for
        // later changes.
        this.text = initialText;
        this.onChange = onChange;
        this.onDone = onDone;
    }
}
