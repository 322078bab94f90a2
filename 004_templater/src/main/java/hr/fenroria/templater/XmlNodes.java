/*
 * Static helpers for reading and editing a W3C DOM tree. They find, filter and count a node's
 * element children, locate neighbouring element siblings and ancestors, and insert elements after
 * a node. Each child query walks the sibling chain from getFirstChild, or from getLastChild, and
 * looks only at Element nodes; the "first" variants stop at the first hit and return null when
 * nothing matches. requireChildNamed builds on firstChildNamed and raises IllegalArgumentException
 * when that finds nothing. The insertAfter overloads insert before the node's original next
 * sibling, or append to the parent when the node is last, so new elements keep their given order.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

final  class XmlNodes {
    /**
     * Every construction stores itself into INSTANCE, so INSTANCE refers to the most recently
     * built object; the static block below builds one when the class loads.
     */
    public XmlNodes() {
        super();
        XmlNodes.INSTANCE = this;
    }
    public static XmlNodes INSTANCE;
    static {
        new XmlNodes();
    }
    /**
     * Casts an Element and rejects anything else with MatchError; a null node also fails, because
     * instanceof is false for null.
     */
    public static Element toElement(Node node) {
        if (node  instanceof Element) {
            return (Element)node;
        }
        throw new MatchError(node);
    }
    /**
     * Yields a one-element stream for an Element and the shared empty stream for any other node,
     * null included, so callers can flatten mixed nodes without checking types.
     */
    public static Stream<Element> elementAsList(Node node) {
        if (node  instanceof Element) {
            Element element = (Element)node;
            
            return StreamCompanion.INSTANCE.apply(NumberChecks.INSTANCE.wrapArray((Object[])new Element[]{ element }));
        }
        return (Stream)EmptyStream.INSTANCE;
    }
    public static Element findChild(Node me, String name) {
        return DomUtil.INSTANCE.childNamed(me, name);
    }
    /**
     * Collects only direct children, in document order; text, comment and other non-element nodes
     * are skipped, and a node with no element children gives an empty list.
     */
    public static ArrayList<Element> childElements(Node me) {
        ArrayList list = new ArrayList();
        Node child = me.getFirstChild();
        while (child != null) {
            if (child  instanceof Element) {
                Element e = (Element)child;
                list.add((Element)e);
            } else {
                UnitValue unit = UnitValue.value;
            }
            child = child.getNextSibling();
        }
        return list;
    }
    /**
     * The filter's result goes through DefaultUnprocessedHandler.toBoolean, so the filter may
     * return any object that helper accepts; the kept elements stay in document order.
     */
    public static ArrayList<Element> childElementsMatching(Node me, Filter<Element, Object> prop) {
        ArrayList list = new ArrayList();
        Node next = me.getFirstChild();
        while (next != null) {
            if (next  instanceof Element) {
                final Element e = (Element)next;
                
                if (DefaultUnprocessedHandler.INSTANCE.toBoolean(prop.apply((Element)e))) {
                    list.add((Element)e);
                } 
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        return list;
    }
    public static Element firstChildMatching(Node me, Filter<Element, Object> prop) {
        Element nodeOrNull = null;
        
        Node next = me.getFirstChild();
        
        // The loop ends as soon as a match is held. For example, with children [text, <a>, <b>]
        // and a filter that accepts both elements, <a> is returned and the filter is never applied
        // to <b>.
        while ((next != null && ElementOps.INSTANCE.isNull(nodeOrNull))) {
            if (next  instanceof Element) {
                final Element e = (Element)next;
                
                if (DefaultUnprocessedHandler.INSTANCE.toBoolean(prop.apply((Element)e))) {
                    nodeOrNull = ElementOps.INSTANCE.identity((Element)e);
                    UnitValue unit = UnitValue.value;
                } else {
                    UnitValue unit = UnitValue.value;
                }
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        
        return (Element)nodeOrNull;
    }
    /**
     * Counts the direct element children accepted by the filter; non-element children never reach
     * the filter, and a node with no children gives 0.
     */
    public static int countChildrenMatching(Node me, Filter<Element, Object> prop) {
        int count = 0;
        Node next = me.getFirstChild();
        while (next != null) {
            if (next  instanceof Element) {
                Element element = (Element)next;
                
                if (DefaultUnprocessedHandler.INSTANCE.toBoolean(prop.apply((Element)element))) {
                    count += 1;
                    UnitValue unit = UnitValue.value;
                } else {
                    UnitValue unit = UnitValue.value;
                }
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        return count;
    }
    /**
     * Returns the first direct child that is an Element, skipping leading text or comments, or
     * null if there is none.
     */
    public static Element firstChildElement(Node me) {
        Element nodeOrNull = null;
        
        Node next = me.getFirstChild();
        
        while ((next != null && ElementOps.INSTANCE.isNull(nodeOrNull))) {
            if (next  instanceof Element) {
                nodeOrNull = ElementOps.INSTANCE.identity((Element)((Element)next));
                UnitValue unit = UnitValue.value;
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        
        return (Element)nodeOrNull;
    }
    /**
     * Mirrors firstChildElement but walks backwards from getLastChild through getPreviousSibling,
     * so trailing non-element nodes are skipped.
     */
    public static Element lastChildElement(Node me) {
        Element nodeOrNull = null;
        
        Node cur = me.getLastChild();
        
        while ((cur != null && ElementOps.INSTANCE.isNull(nodeOrNull))) {
            if (cur  instanceof Element) {
                nodeOrNull = ElementOps.INSTANCE.identity((Element)((Element)cur));
                UnitValue unit = UnitValue.value;
            } else {
                UnitValue unit = UnitValue.value;
            }
            cur = cur.getPreviousSibling();
        }
        
        return (Element)nodeOrNull;
    }
    public static ArrayList<Element> childElementsNamed(Node me, String name) {
        ArrayList list = new ArrayList();
        
        Node next = me.getFirstChild();
        
        while (next != null) {
            if (next  instanceof Element) {
                final Element e = (Element)next;
                
                // The comparison is null-safe and uses getNodeName, which for a DOM element is its
                // qualified tag name; a prefixed element such as x:item therefore does not match
                // the name item.
                if (e.getNodeName() == null ? name ==  null : e.getNodeName().equals(name)) {
                    list.add((Element)e);
                } 
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        
        return list;
    }
    public static Element firstChildNamed(Node me, String name) {
        Element nodeOrNull = null;
        
        Node next = me.getFirstChild();
        
        // Stops at the first element whose node name equals name, compared the same way as in
        // childElementsNamed, and returns null when no child matches.
        while ((next != null && ElementOps.INSTANCE.isNull(nodeOrNull))) {
            if (next  instanceof Element) {
                final Element e = (Element)next;
                
                if (e.getNodeName() == null ? name ==  null : e.getNodeName().equals(name)) {
                    nodeOrNull = ElementOps.INSTANCE.identity((Element)e);
                    UnitValue unit = UnitValue.value;
                } else {
                    UnitValue unit = UnitValue.value;
                }
            } else {
                UnitValue unit = UnitValue.value;
            }
            next = next.getNextSibling();
        }
        
        return (Element)nodeOrNull;
    }
    public static Element requireChildNamed(Node node, String name) {
        // Fallback passed to getOrElse. When no child is found its apply throws, and the exception
        // message names the missing child.
        final class MissingChild extends Supplier<Nothing> implements Function1 {
            @Override
            public final Object apply() {
                throw new IllegalArgumentException(new StringAppender().append("Can't find child ").append(this.name).toString());
            }
            public MissingChild(String name) {
                super();
                this.name = name;
                
            }
            private final String name;
        }
        return (Element)ElementOps.INSTANCE.getOrElse((Element)firstChildNamed(node, name), (StreamFactory)(new MissingChild(name)));
    }
    /**
     * Wraps the single element in a one-element stream and delegates to the Stream overload, so
     * both share the same placement rules.
     */
    public static void insertAfter(Node node, Element newChild) {
        insertAfter(node, StreamCompanion.INSTANCE.apply(NumberChecks.INSTANCE.wrapArray((Object[])new Element[]{ newChild })));
    }
    public static void insertAfter(Node node, Stream<Element> newNodes) {
        final Node parent = node.getParentNode();
        
        // The node must be attached: a detached node or a document root has no parent to insert
        // into.
        if (parent == null) {
            throw new IllegalArgumentException("Parent can't be null");
        }
        
        // The next sibling is captured before anything is inserted. Every new node goes before
        // this same reference, so the nodes keep their stream order: for parent children [A, N,
        // B], insertAfter(N, [x, y]) inserts x before B and then y before B, giving [A, N, x, y,
        // B].
        final Node next = node.getNextSibling();
        
        // N is the last child, so there is no sibling to insert before; each node is appended in
        // turn, which again preserves order.
        if (next == null) {
            final class AppendChild extends AbstractFunction implements Function1 {
                @Override
                public final Object apply(Object v1) {
                    final Node n = (Node)v1;
                    return parent.appendChild((Node)n);
                }
                public AppendChild(Node parent) {
                    super();
                    this.parent = parent;
                }
                private Node parent;
            }
            
            new AppendChild(parent);
            Stream rest = newNodes;
            while (!rest.isEmpty()) {
                parent.appendChild((Node)rest.head());
                
                rest = (Stream)rest.tail();
            }
        } else {
            final class InsertBeforeNext extends AbstractFunction implements Function1 {
                @Override
                public final Object apply(Object vld) {
                    final Element e = (Element)vld;
                    return parent.insertBefore((Element)e, next);
                }
                public InsertBeforeNext(Node parent, Node next) {
                    super();
                    this.parent = parent;
                    this.next = next;
                    
                }
                private Node parent;
                private Node next;
            }
            
            new InsertBeforeNext(parent, next);
            Stream rest = newNodes;
            
            while (!rest.isEmpty()) {
                parent.insertBefore((Element)rest.head(), next);
                
                rest = (Stream)rest.tail();
            }
        }
    }
    /**
     * Same placement rules as the Stream overload. The list is converted to a stream and each
     * element is passed to a function object that appends it or inserts it before the captured
     * sibling.
     */
    public static void insertAfter(Node node, ArrayList<Element> newNodes) {
        final Node parent = node.getParentNode();
        
        if (parent == null) {
            throw new IllegalArgumentException("Parent can't be null");
        }
        
        final Node next = node.getNextSibling();
        
        if (next == null) {
            final class AppendToParent extends AbstractFunction implements Function1 {
                @Override
                public final Object apply(Object v1) {
                    final Node n = (Node)v1;
                    return parent.appendChild((Node)n);
                }
                public AppendToParent(Node parent) {
                    super();
                    this.parent = parent;
                }
                private final Node parent;
            }
            Stream2.INSTANCE.foreach(Names.INSTANCE.toStream((ArrayList<Element>)newNodes), new AppendToParent(parent));
        } else {
            final class InsertBeforeSibling extends AbstractFunction implements Function1 {
                @Override
                public final Object apply(Object vld) {
                    final Element e = (Element)vld;
                    return parent.insertBefore((Element)e, next);
                }
                public InsertBeforeSibling(Node parent, Node next) {
                    super();
                    this.parent = parent;
                    this.next = next;
                }
                private final Node parent;
                private final Node next;
            }
            Stream2.INSTANCE.foreach(Names.INSTANCE.toStream((ArrayList<Element>)newNodes), new InsertBeforeSibling(parent, next));
        }
    }
    // Walks back over whitespace-only text, comments and CDATA sections to the nearest element.
    public static Element previousElementSibling(Node me) {
        Element nodeOrNull = null;
        
        boolean loop = true;
        Node cur = me;
        
        do  {
            // The walk stops on an Element, which is returned. It also stops on a text node
            // holding visible characters, on any other node type, or when there are no more
            // siblings; in those cases null is returned.
            loop = false;
            Node next = cur.getPreviousSibling();
            
            if (next  instanceof Element) {
                nodeOrNull = ElementOps.INSTANCE.identity((Element)((Element)next));
            } else if (next  instanceof Text && ((Text)next).getWholeText().trim().isEmpty()) {
                loop = true;cur = DomUtil.INSTANCE.asNode((Text)next);
            } else if (next  instanceof Comment) {
                loop = true;cur = DomUtil.INSTANCE.asNode((Comment)next);
            } else if (next  instanceof CDATASection) {
                loop = true;cur = DomUtil.INSTANCE.asNode((CDATASection)next);
            }
        } while (loop);
        
        return (Element)nodeOrNull;
    }
    // Walks forward over whitespace-only text, comments and CDATA sections to the nearest element.
    public static Element nextElementSibling(Node me) {
        Element nodeOrNull = null;
        
        boolean loop = true;
        Node cur = me;
        
        do  {
            // Uses the same stop rules as previousElementSibling but steps through getNextSibling,
            // so a visible text node between me and the next element makes the result null.
            loop = false;
            Node next = cur.getNextSibling();
            
            if (next  instanceof Element) {
                nodeOrNull = ElementOps.INSTANCE.identity((Element)((Element)next));
            } else if (next  instanceof Text && ((Text)next).getWholeText().trim().isEmpty()) {
                loop = true;cur = DomUtil.INSTANCE.asNode((Text)next);
            } else if (next  instanceof Comment) {
                loop = true;cur = DomUtil.INSTANCE.asNode((Comment)next);
            } else if (next  instanceof CDATASection) {
                loop = true;cur = DomUtil.INSTANCE.asNode((CDATASection)next);
            }
        } while (loop);
        
        return (Element)nodeOrNull;
    }
    /**
     * The list starts with me itself when it is an element, then goes upward nearest-first. For
     * <b> inside <root><a><b/></a></root> the result is [b, a, root]; the Document node is skipped
     * because it is not an Element.
     */
    public static ArrayList<Element> ancestorElements(Node me) {
        ArrayList ancestors = new ArrayList(6);
        
        Node cur = me;
        
        do  {
            if (cur  instanceof Element) {
                ancestors.add((Element)((Element)cur));
                UnitValue unit = UnitValue.value;
            } else {
                UnitValue unit = UnitValue.value;
            }
        } while ((cur = cur.getParentNode()) != null);
        
        return ancestors;
    }
    /**
     * Delegates to the node's own hashCode, so the hash follows whatever the DOM implementation
     * provides.
     */
    public static int nodeHash(Node self) {
        return self.hashCode();
    }
    /**
     * Returns true only when o is a NodeKey whose node field equals this node, compared
     * null-safely; any other kind of object gives false.
     */
    public static boolean matchesWrapper(Node node, Object o) {
        boolean res = false;
        
        if (o  instanceof NodeKey) {
            res = node == null ? ((NodeKey)o).node == null : node.equals(((NodeKey)o).node);
        }
        return res;
    }
}
