/*
 * Wraps a DOM Element so that its node value and text content come from a private string instead
 * of the tree. Every other Node and Element call passes straight to the wrapped element. Writing
 * either setNodeValue or setTextContent stores the string and then passes it to the onChange
 * callback. The onDone action is only stored and exposed; nothing in this class invokes it.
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
import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

// Delegates to the wrapped element, but keeps its own node/text value and reports changes to it
class ObservedElement implements Element {
    /**
     * The real element behind the wrapper; structure, attributes and identity all come from it.
     */
    public final Element element;
    /**
     * One string backs both getNodeValue and getTextContent, so setting either one changes what
     * both return.
     */
    private String value;
    /**
     * Receives each newly set value; it is called on every set, even when the value is unchanged.
     */
    private final Function1<String, BoxedUnit> onChange;
    /**
     * A completion action kept for callers; NoOpAction is a do-nothing choice for it.
     */
    public final Function0<BoxedUnit> onDone;

    @Override
    public String getTagName() {
        return element.getTagName();
    }

    @Override
    public String getAttribute(final String name) {
        return element.getAttribute(name);
    }

    @Override
    public void setAttribute(final String name, final String value) {
        element.setAttribute(name, value);
    }

    @Override
    public void removeAttribute(final String name) {
        element.removeAttribute(name);
    }

    @Override
    public Attr getAttributeNode(final String name) {
        return element.getAttributeNode(name);
    }

    @Override
    public Attr setAttributeNode(final Attr newAttr) {
        return element.setAttributeNode(newAttr);
    }

    @Override
    public Attr removeAttributeNode(final Attr oldAttr) {
        return element.removeAttributeNode(oldAttr);
    }

    @Override
    public NodeList getElementsByTagName(final String name) {
        return element.getElementsByTagName(name);
    }

    @Override
    public String getAttributeNS(final String namespaceURI, final String localName) {
        return element.getAttributeNS(namespaceURI, localName);
    }

    @Override
    public void setAttributeNS(final String namespaceURI, final String qualifiedName, final String value) {
        element.setAttributeNS(namespaceURI, qualifiedName, value);
    }

    @Override
    public void removeAttributeNS(final String namespaceURI, final String localName) {
        element.removeAttributeNS(namespaceURI, localName);
    }

    @Override
    public Attr getAttributeNodeNS(final String namespaceURI, final String localName) {
        return element.getAttributeNodeNS(namespaceURI, localName);
    }

    @Override
    public Attr setAttributeNodeNS(final Attr newAttr) {
        return element.setAttributeNodeNS(newAttr);
    }

    @Override
    public NodeList getElementsByTagNameNS(final String namespaceURI, final String localName) {
        return element.getElementsByTagNameNS(namespaceURI, localName);
    }

    @Override
    public boolean hasAttribute(final String name) {
        return element.hasAttribute(name);
    }

    @Override
    public boolean hasAttributeNS(final String namespaceURI, final String localName) {
        return element.hasAttributeNS(namespaceURI, localName);
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return element.getSchemaTypeInfo();
    }

    @Override
    public void setIdAttribute(final String name, final boolean isId) {
        element.setIdAttribute(name, isId);
    }

    @Override
    public void setIdAttributeNS(final String namespaceURI, final String localName, final boolean isId) {
        element.setIdAttributeNS(namespaceURI, localName, isId);
    }

    @Override
    public void setIdAttributeNode(final Attr idAttr, final boolean isId) {
        element.setIdAttributeNode(idAttr, isId);
    }

    @Override
    public String getNodeName() {
        return element.getNodeName();
    }

    /**
     * This returns the stored string, where a plain DOM element would report null.
     */
    @Override
    public String getNodeValue() {
        return value;
    }

    @Override
    public void setNodeValue(final String nodeValue) {
        // The value is stored before the callback runs, so a callback that reads getNodeValue
        // already sees the new string.
        value = nodeValue;
        onChange.apply(nodeValue);
    }

    @Override
    public short getNodeType() {
        // The type still comes from the wrapped element, so the node reports ELEMENT_NODE even
        // though it carries a value.
        return element.getNodeType();
    }

    @Override
    public Node getParentNode() {
        return element.getParentNode();
    }

    @Override
    public NodeList getChildNodes() {
        // The children are the wrapped element's children and do not reflect the stored value.
        return element.getChildNodes();
    }

    @Override
    public Node getFirstChild() {
        return element.getFirstChild();
    }

    @Override
    public Node getLastChild() {
        return element.getLastChild();
    }

    @Override
    public Node getPreviousSibling() {
        return element.getPreviousSibling();
    }

    @Override
    public Node getNextSibling() {
        return element.getNextSibling();
    }

    @Override
    public NamedNodeMap getAttributes() {
        return element.getAttributes();
    }

    @Override
    public Document getOwnerDocument() {
        return element.getOwnerDocument();
    }

    @Override
    public Node insertBefore(final Node newChild, final Node refChild) {
        // Child changes act on the wrapped tree directly and do not touch the stored value or call
        // onChange.
        return element.insertBefore(newChild, refChild);
    }

    @Override
    public Node replaceChild(final Node newChild, final Node oldChild) {
        return element.replaceChild(newChild, oldChild);
    }

    @Override
    public Node removeChild(final Node oldChild) {
        return element.removeChild(oldChild);
    }

    @Override
    public Node appendChild(final Node newChild) {
        return element.appendChild(newChild);
    }

    @Override
    public boolean hasChildNodes() {
        return element.hasChildNodes();
    }

    @Override
    public Node cloneNode(final boolean deep) {
        // The clone is made from the wrapped element alone, so it has neither the stored value nor
        // the callbacks.
        return element.cloneNode(deep);
    }

    @Override
    public void normalize() {
        element.normalize();
    }

    @Override
    public boolean isSupported(final String feature, final String version) {
        return element.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return element.getPrefix();
    }

    @Override
    public void setPrefix(final String prefix) {
        element.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        return element.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return element.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return element.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(final Node other) {
        return element.compareDocumentPosition(other);
    }

    @Override
    public String getTextContent() {
        // The text of the wrapped element's descendants is never read; only the stored string is
        // returned.
        return value;
    }

    @Override
    public void setTextContent(final String textContent) {
        // This follows the same order as setNodeValue: store the value first, then notify.
        value = textContent;
        onChange.apply(textContent);
    }

    @Override
    public boolean isSameNode(final Node other) {
        // Identity questions are answered by the wrapped element, which sees only its own node.
        return element.isSameNode(other);
    }

    @Override
    public String lookupPrefix(final String namespaceURI) {
        return element.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(final String namespaceURI) {
        return element.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(final String prefix) {
        return element.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(final Node arg) {
        // Equality is judged on the wrapped element's tree, so two wrappers with different stored
        // values can compare equal.
        return element.isEqualNode(arg);
    }

    @Override
    public Object getFeature(final String feature, final String version) {
        return element.getFeature(feature, version);
    }

    @Override
    public Object setUserData(final String key, final Object data, final UserDataHandler handler) {
        return element.setUserData(key, data, handler);
    }

    @Override
    public Object getUserData(final String key) {
        return element.getUserData(key);
    }

    /**
     * The initial value is taken as given and not read from the element, and the constructor does
     * not call onChange.
     */
    public ObservedElement(final Element element, final String value, final Function1<String, BoxedUnit> onChange, final Function0<BoxedUnit> onDone) {
        this.element = element;
        this.value = value;
        this.onChange = onChange;
        this.onDone = onDone;
    }

    /**
     * A Scala unit function that does nothing; both the specialized apply and the generic apply
     * run no code.
     */
    public static final class NoOpAction extends AbstractFunction0$mcV$sp implements Serializable {
        public final void applyNoOp() {
        }

        @Override
        public final void apply$mcV$sp() {
        }

        @Override
        public final Object apply() {
            applyNoOp();
            // The generic apply returns the boxed unit that Scala expects from a Function0
            // returning unit.
            return BoxedUnit.UNIT;
        }
    }
}
