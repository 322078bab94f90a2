/*
 * An Element that forwards every DOM call to a wrapped element, except the node value and the text
 * content, which it keeps in its own field. Setting either one stores the string and then passes
 * it to the nodeValues callback, so the callback decides whether anything reaches the real tree.
 * Reading either one returns the stored string, never the delegate's. Structural and attribute
 * calls act directly on the delegate, so their results refer to the delegate and its nodes rather
 * than to this wrapper.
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

class ElementWrapper implements Element
{
    /**
     * The target of all forwarded calls; the wrapper adds no behaviour to them.
     */
    public final Element delegate;

    /**
     * The backing value for both getNodeValue and getTextContent. It starts from the constructor
     * argument and is replaced by either setter.
     */
    private String nodeValue;

    /**
     * Called with each new value after the field has been updated; its UnitValue result is
     * discarded.
     */
    private final Transformer2<String, UnitValue> nodeValues;

    public final StreamFactory<UnitValue> changeListener;


    //region Element interface

    @Override
    public String getTagName()
    {
        // The attribute, tag and lookup methods in this region pass their arguments through
        // unchanged, so attributes set through the wrapper are stored on the delegate.
        return delegate.getTagName();
    }


    @Override
    public String getAttribute(final String name)
    {
        return delegate.getAttribute(name);
    }


    @Override
    public void setAttribute(final String name, final String value)
    {
        delegate.setAttribute(name, value);
    }


    @Override
    public void removeAttribute(final String name)
    {
        delegate.removeAttribute(name);
    }


    @Override
    public Attr getAttributeNode(final String name)
    {
        return delegate.getAttributeNode(name);
    }


    @Override
    public Attr setAttributeNode(final Attr newAttr)
    {
        return delegate.setAttributeNode(newAttr);
    }


    @Override
    public Attr removeAttributeNode(final Attr oldAttr)
    {
        return delegate.removeAttributeNode(oldAttr);
    }


    @Override
    public NodeList getElementsByTagName(final String name)
    {
        return delegate.getElementsByTagName(name);
    }


    @Override
    public String getAttributeNS(final String namespaceURI, final String localName)
    {
        return delegate.getAttributeNS(namespaceURI, localName);
    }


    @Override
    public void setAttributeNS(final String namespaceURI, final String qualifiedName, final String value)
    {
        delegate.setAttributeNS(namespaceURI, qualifiedName, value);
    }


    @Override
    public void removeAttributeNS(final String namespaceURI, final String localName)
    {
        delegate.removeAttributeNS(namespaceURI, localName);
    }


    @Override
    public Attr getAttributeNodeNS(final String namespaceURI, final String localName)
    {
        return delegate.getAttributeNodeNS(namespaceURI, localName);
    }


    @Override
    public Attr setAttributeNodeNS(final Attr newAttr)
    {
        return delegate.setAttributeNodeNS(newAttr);
    }


    @Override
    public NodeList getElementsByTagNameNS(final String namespaceURI, final String localName)
    {
        return delegate.getElementsByTagNameNS(namespaceURI, localName);
    }


    @Override
    public boolean hasAttribute(final String name)
    {
        return delegate.hasAttribute(name);
    }


    @Override
    public boolean hasAttributeNS(final String namespaceURI, final String localName)
    {
        return delegate.hasAttributeNS(namespaceURI, localName);
    }


    @Override
    public TypeInfo getSchemaTypeInfo()
    {
        return delegate.getSchemaTypeInfo();
    }


    @Override
    public void setIdAttribute(final String name, final boolean isId)
    {
        delegate.setIdAttribute(name, isId);
    }


    @Override
    public void setIdAttributeNS(final String namespaceURI, final String localName, final boolean isId)
    {
        delegate.setIdAttributeNS(namespaceURI, localName, isId);
    }


    @Override
    public void setIdAttributeNode(final Attr idAttr, final boolean isId)
    {
        delegate.setIdAttributeNode(idAttr, isId);
    }


    //endregion

    //region Node interface

    @Override
    public String getNodeName()
    {
        return delegate.getNodeName();
    }


    @Override
    public String getNodeValue()
    {
        // Returns the stored string without asking the delegate, so it can differ from
        // delegate.getNodeValue().
        return nodeValue;
    }


    @Override
    public void setNodeValue(final String nodeValue)
    {
        // The field is written first, so a callback that reads getNodeValue or getTextContent
        // already sees the new value.
        this.nodeValue = nodeValue;
        nodeValues.apply(nodeValue);
    }


    @Override
    public short getNodeType()
    {
        return delegate.getNodeType();
    }


    @Override
    public Node getParentNode()
    {
        // Returns the delegate's parent, whose child list contains the delegate rather than this
        // wrapper.
        return delegate.getParentNode();
    }


    @Override
    public NodeList getChildNodes()
    {
        // Children, including any text nodes, come from the delegate and do not reflect the stored
        // value.
        return delegate.getChildNodes();
    }


    @Override
    public Node getFirstChild()
    {
        return delegate.getFirstChild();
    }


    @Override
    public Node getLastChild()
    {
        return delegate.getLastChild();
    }


    @Override
    public Node getPreviousSibling()
    {
        return delegate.getPreviousSibling();
    }


    @Override
    public Node getNextSibling()
    {
        return delegate.getNextSibling();
    }


    @Override
    public NamedNodeMap getAttributes()
    {
        return delegate.getAttributes();
    }


    @Override
    public Document getOwnerDocument()
    {
        return delegate.getOwnerDocument();
    }


    @Override
    public Node insertBefore(final Node newChild, final Node refChild)
    {
        return delegate.insertBefore(newChild, refChild);
    }


    @Override
    public Node replaceChild(final Node newChild, final Node oldChild)
    {
        return delegate.replaceChild(newChild, oldChild);
    }


    @Override
    public Node removeChild(final Node oldChild)
    {
        return delegate.removeChild(oldChild);
    }


    @Override
    public Node appendChild(final Node newChild)
    {
        // Appended children become children of the delegate, and the stored value does not change.
        return delegate.appendChild(newChild);
    }


    @Override
    public boolean hasChildNodes()
    {
        return delegate.hasChildNodes();
    }


    @Override
    public Node cloneNode(final boolean deep)
    {
        // Clones the delegate, not the wrapper, so the copy carries neither the stored value nor
        // the callback.
        return delegate.cloneNode(deep);
    }


    @Override
    public void normalize()
    {
        delegate.normalize();
    }


    @Override
    public boolean isSupported(final String feature, final String version)
    {
        return delegate.isSupported(feature, version);
    }


    @Override
    public String getNamespaceURI()
    {
        return delegate.getNamespaceURI();
    }


    @Override
    public String getPrefix()
    {
        return delegate.getPrefix();
    }


    @Override
    public void setPrefix(final String prefix)
    {
        delegate.setPrefix(prefix);
    }


    @Override
    public String getLocalName()
    {
        return delegate.getLocalName();
    }


    @Override
    public boolean hasAttributes()
    {
        return delegate.hasAttributes();
    }


    @Override
    public String getBaseURI()
    {
        return delegate.getBaseURI();
    }


    @Override
    public short compareDocumentPosition(final Node other)
    {
        return delegate.compareDocumentPosition(other);
    }


    @Override
    public String getTextContent()
    {
        // Reads the same field as getNodeValue, so text content and node value always return the
        // same string.
        return nodeValue;
    }


    @Override
    public void setTextContent(final String textContent)
    {
        // Mirrors setNodeValue: it stores the value first and then hands it to the same callback.
        this.nodeValue = textContent;
        nodeValues.apply(textContent);
    }


    @Override
    public boolean isSameNode(final Node other)
    {
        // Compares other against the delegate, so whether the wrapper counts as the same node is
        // left to the delegate's implementation.
        return delegate.isSameNode(other);
    }


    @Override
    public String lookupPrefix(final String namespaceURI)
    {
        return delegate.lookupPrefix(namespaceURI);
    }


    @Override
    public boolean isDefaultNamespace(final String namespaceURI)
    {
        return delegate.isDefaultNamespace(namespaceURI);
    }


    @Override
    public String lookupNamespaceURI(final String prefix)
    {
        return delegate.lookupNamespaceURI(prefix);
    }


    @Override
    public boolean isEqualNode(final Node arg)
    {
        // Equality is judged on the delegate alone; the stored value is not passed to it.
        return delegate.isEqualNode(arg);
    }


    @Override
    public Object getFeature(final String feature, final String version)
    {
        return delegate.getFeature(feature, version);
    }


    @Override
    public Object setUserData(final String key, final Object data, final UserDataHandler handler)
    {
        return delegate.setUserData(key, data, handler);
    }


    @Override
    public Object getUserData(final String key)
    {
        return delegate.getUserData(key);
    }


    public ElementWrapper(final Element element, final String nodeValue, final Transformer2<String, UnitValue> nodeValues, final StreamFactory<UnitValue> changeListener) {
        super();

        // No argument is checked for null. A null delegate fails on the first forwarded call, and
        // a null nodeValues fails on the first set.
        delegate      = element;
        this.nodeValue = nodeValue;
        this.nodeValues = nodeValues;
        this.changeListener = changeListener;
    }
    
    //endregion
}
