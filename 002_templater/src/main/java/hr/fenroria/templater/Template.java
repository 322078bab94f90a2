/*
 * Template text is rendered by splicing each parameter's value over its placeholder, in the order
 * of the params list, and then appending the suffix. withParts copies a template with new parts
 * and index, rebinding every copied ParamDef to the copy; with no params it builds the copy
 * through TemplateFactory instead. The nested DomUtil groups static W3C DOM helpers: child scans
 * driven by Scala Function1 filters, sibling walks that skip blank text, comments and CDATA,
 * insertion just after a node, and ancestor counting. NodeKey wraps a Node so that hashing and
 * equality go through DomUtil.nodeHash and DomUtil.sameNode.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function1;
import scala.MatchError;
import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.Nothing$;

/**
 * Template text with parameter placeholders
 */
final class Template {
    /**
     * template text containing the parameter placeholders
     */
    final private String text;

    /**
     * all parameters defined by this template
     */
    final public ArrayList<ParamDef> params;

    /**
     * text snippet to add to end of template when rendering
     */
    final public String suffix;

    /**
     * all parts of this template
     */
    final public String[] parts;

    /**
     * index of this template
     */
    public int index;

    /**
     * Copied unchanged by withParts in both branches; render and toString never read it.
     */
    public boolean enabled;

    /**
     * Stores the given references as they are, so the params list held here is the same object the
     * caller passes in; withParts relies on this to fill the list after construction.
     */
    public Template(String text, ArrayList<ParamDef> params, String suffix, String[] parts, int index, boolean enabled) {
        this.text = text;
        this.params = params;
        this.suffix = suffix;
        this.parts = parts;
        this.index = index;
        this.enabled = enabled;
    }

    public final Template withParts(String[] newParts, int idx) {
        // With no params the factory builds the template instead, and idx and enabled are set on
        // its result.
        if (params.isEmpty()) {
            final Template created = TemplateFactory.instance.create(text, suffix, newParts);
            created.index = idx;
            created.enabled = enabled;
            return created;
        } else {
            // Sized to the old list, this list is handed to the constructor before it is filled,
            // so the clone sees every entry added in the loop below.
            ArrayList<ParamDef> newParams = new ArrayList<ParamDef>(params.size() );
            // The clone has to exist before the ParamDef copies, because each copy takes the clone
            // as its first argument instead of the original template.
            final Template clone = new Template(text, newParams, suffix, newParts, idx, enabled);
            for (int i = 0; i < params.size(); i++) {
                ParamDef info = params.get(i);
                // Key, placeholder, start, value and the optional flag carry over as they are;
                // only the owning template changes.
                newParams.add(new ParamDef(
                        clone, info.key, info.placeholder, info.start, info.value, info.optional
                ));
            }
            return clone;
        }
    }

    @Override
    public final String toString() {
        // The result is the index, a colon and a space, then the rendered text, e.g. index 2 with
        // text "ab" and an empty suffix gives "2: ab".
        final StringBuilder sb = new StringBuilder();
        sb.append(index).append(": ");
        render(sb);
        return sb.toString();
    }

    /**
     * Appends to the caller's builder rather than returning a string, so several templates can be
     * rendered into one buffer.
     */
    public final void render(final StringBuilder sb) {
        if (params.size() == 0) {
            sb.append(text).append(suffix);
        } else {
            // pos marks the first character of text not yet copied; params must be ordered by
            // ascending start and must not overlap, or append(text, pos, start) gets start below
            // pos and throws.
            int pos = 0;
            for (int i = 0; i < params.size(); i++) {
                ParamDef info = params.get(i);
                sb.append(text, pos, info.start);
                sb.append(info.value);
                // Skips the placeholder itself. Example: text "Hi {name}!" with start 3,
                // placeholder "{name}" (6 chars) and value "Bo" appends "Hi ", then "Bo", sets pos
                // to 9, and the tail append adds "!" before the suffix.
                pos = info.start + info.placeholder.text.length();
            }
            sb.append(text, pos, text.length()).append(suffix);
        }
    }

    /**
     * Utility functions working with xml data
     */
    public static final class DomUtil {
        /**
         * Reference to instance
         */
        public static DomUtil instance = new DomUtil();

        /**
         * A null node also fails the instanceof test, so it too ends in a MatchError carrying the
         * node.
         */
        public static Element asElement(Node node) {
            if (node instanceof Element) {
                return (Element) node;
            }
            throw new MatchError(node);
        }

        /**
         * Returns a one-element Scala List for an Element and the empty Nil for any other node,
         * null included.
         */
        public static List<Element> elementAsList(Node node) {
            if (node instanceof Element) {
                Element element = (Element) node;
                return List$.MODULE$.apply((Seq<Element>) Predef$.MODULE$.wrapRefArray((Element[]) new Element[]{element}));
            }
            return (List) Nil$.MODULE$;
        }

        /**
         * Delegates to DocxXmlUtils.findAncestorByName, passing the parent and the name through
         * unchanged.
         */
        public static Element selectChild(Node parent, String name) {
            return DocxXmlUtils.findAncestorByName(parent, name);
        }


        /**
         * Only direct children are scanned, in document order; text, comment and other non-element
         * nodes are dropped.
         */
        public final static ArrayList<Element> childElements(Node parent) {
            final ArrayList<Element> elements = new ArrayList<Element>();
            for (Node nd = parent.getFirstChild() ; nd != null; nd = nd.getNextSibling()) {
                if ((nd instanceof Element)) {
                    elements.add((Element) nd);
                }
            }
            return elements;
        }

        /**
         * The filter returns a boxed Boolean as Object, which BoxesRunTime.unboxToBoolean turns
         * into a primitive for the test.
         */
        public final static ArrayList<Element> filterChildren(Node parent, Function1<Element, Object> filter) {
            final ArrayList<Element> elements = new ArrayList<Element>();

            for (Node nd = parent.getFirstChild() ; nd != null; nd = nd.getNextSibling()) {
                if ((nd instanceof Element)) {
                    Element child = (Element) nd;
                    if (BoxesRunTime.unboxToBoolean(filter.apply(child))) {
                        elements.add(child);
                    }
                }
            }
            return elements;
        }

        public final static Element findFirstChild(Node parent, Function1<Element, Object> filter) {
            Element element = null;
            // The loop keeps going only while ElementUtil.isAbsent reports no match yet; when no
            // child passes the filter the result stays null.
            for (Node nd = parent.getFirstChild() ; nd != null && ElementUtil.isAbsent(element); nd = nd.getNextSibling()) {
                if (((nd instanceof Element)) &&  BoxesRunTime.unboxToBoolean(filter.apply((Element) nd))) {
                    element = ElementUtil.identity((Element) nd);
                }
            }
            return element;
        }

        /**
         * Counts direct element children that pass the filter; zero when the parent has none.
         */
        public final static int countChildren(Node parent, Function1<Element, Object> filter) {
            int count = 0;

            for (Node nd = parent.getFirstChild() ; nd != null; nd = nd.getNextSibling()) {
                if (((nd instanceof Element)) &&  BoxesRunTime.unboxToBoolean(filter.apply((Element) nd))) {
                    count++;
                }
            }
            return count;
        }




        /**
         * The first direct child that is an Element, or null if the node has no element children.
         */
        public final static Element firstChildElement(Node parent) {
            Element element = null;
            for (Node nd = parent.getFirstChild() ; nd != null && ElementUtil.isAbsent(element); nd = nd.getNextSibling()) {
                if ((nd instanceof Element)) {
                    element = ElementUtil.identity((Element)nd);
                }
            }
            return element;
        }

        public final static Element lastChildElement(Node parent) {
            Element element = null;
            // Walks backwards from the last child, so it finds the element nearest the end even
            // when trailing whitespace text follows it.
            for (Node nd = parent.getLastChild() ; nd != null && ElementUtil.isAbsent(element); nd = nd.getPreviousSibling()) {
                if ((nd instanceof Element)) {
                    element = ElementUtil.identity((Element)nd);
                }
            }
            return element;
        }
        public final static ArrayList<Element> childrenNamed(Node parent, String name) {
            final ArrayList<Element> elements = new ArrayList<Element>();
            for (Node nd = parent.getFirstChild() ; nd != null; nd = nd.getNextSibling()) {
                if ((nd instanceof Element)) {
                    Element element = (Element)nd;
                    String nodeName = element.getNodeName();
                    // getNodeName on an element gives its qualified name, so a namespaced child
                    // must be matched with its prefix, e.g. "w:p" rather than "p".
                    if (nodeName == null ? name == null : nodeName.equals(name)) {
                        elements.add((Element)nd);
                    }
                }
            }
            return elements;
        }

        /**
         * Same name test as childrenNamed, but the scan stops at the first match and returns null
         * when nothing matches.
         */
        public final static Element firstChildNamed(Node parent, String name) {
            Element found = null;
            for (Node nd = parent.getFirstChild() ; nd != null && ElementUtil.isAbsent(found); nd = nd.getNextSibling()) {
                if ((nd instanceof Element)) {
                    Element element = (Element)nd;
                    String nodeName = element.getNodeName();
                    if (nodeName == null ? name == null : nodeName.equals(name)) {
                        found = ElementUtil.identity((Element)nd);
                    }
                }
            }
            return found;
        }

        public final static Element requireChild(Node parent, final String name) {
            final Element element = firstChildNamed(parent, name);

            // The function passed on here throws IllegalArgumentException with the message "Can't
            // find child " followed by the name whenever it is invoked.
            class MissingChild extends AbstractFunction0<Nothing$> implements Serializable {

                private final String name;

                public final Nothing$ apply() {
                    throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find child ",""}))
                            .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{name})));
                }

                MissingChild(String name) {
                    this.name = name;
                }
            }
            // ElementUtil.orElse receives the lookup result, which may be null, together with the
            // throwing function.
            return ElementUtil.orElse(element, (new MissingChild(name)));
        }
        /**
         * Places child directly after current, not before it: it is appended when current is the
         * last child and otherwise inserted in front of current's next sibling. A detached node
         * throws IllegalArgumentException.
         */
        public final static void insertElementBefore(Node current, Element child) {
            Node parentNode = current.getParentNode();
            if (parentNode == null) {
                throw new IllegalArgumentException("Parent can't be null");
            }
            Node nextSibling = current.getNextSibling();
            if (nextSibling == null) {
                parentNode.appendChild(child);
            } else {
                parentNode.insertBefore(child, nextSibling);
            }
        }


        public final static void insertAllBefore(Node current, List<Element> children) {
            final Node parentNode = current.getParentNode();
            if (parentNode == null) {
                throw new IllegalArgumentException("Parent can't be null");
            }
            // The next sibling is read once up front, so every inserted element lands in front of
            // the same node.
            final Node nextSibling = current.getNextSibling();
            if (nextSibling == null) {
                class AppendChild extends AbstractFunction1<Node, Node> implements Serializable {
                    private Node parent;

                    public final Node apply(Node child) {
                        return parent.appendChild(child);
                    }

                    AppendChild(Node parent) {
                        this.parent = parent;
                    }
                }
                new AppendChild(parentNode);
                // Appending head by head keeps the list order: for [a, b] after c the parent ends
                // with c, a, b.
                while (!children.isEmpty()) {
                    parentNode.appendChild( children.head());
                    children = (List<Element>) children.tail();
                }
            } else {
                class InsertBefore extends AbstractFunction1<Element, Node> implements Serializable {


                    private Node parent;
                    private Node next;

                    InsertBefore(Node parent, Node next) {
                        this.parent = parent;
                        this.next = next;
                    }

                    public final Node apply(Element child) {
                        return parent.insertBefore(child, next);
                    }
                }
                new InsertBefore(parentNode, nextSibling);
                // Each element goes in front of the fixed nextSibling, so the list order is kept
                // here too, e.g. c, a, b, then the old next sibling.
                while (!children.isEmpty()) {
                    parentNode.insertBefore(children.head(), nextSibling);
                    children = (List<Element>) children.tail();
                }
            }
        }

        /**
         * Does the same job as insertAllBefore, but for a Java ArrayList, applying AppendFn or
         * InsertFn to each element through CollectionUtil.Ops.foreach.
         */
        public final static void insertNodesBefore(Node current, ArrayList<Element> children) {
            final Node parent = current.getParentNode();
            if (parent == null) {
                throw new IllegalArgumentException("Parent can't be null");
            }
            final Node next = current.getNextSibling();
            if (next == null) {
                class AppendFn extends AbstractFunction1<Node, Node> implements Serializable {
                    private final Node parent;

                    AppendFn(Node parent) {
                        this.parent = parent;
                    }

                    @Override
                    public final Node apply(Node node) {
                        return parent.appendChild(node);
                    }

                }
                CollectionUtil.Ops.foreach(TextUtil.identityList(children), new AppendFn(parent));
            } else {
                class InsertFn extends AbstractFunction1<Element, Node> implements Serializable {
                    private final Node parent;
                    private final Node next;

                    InsertFn(Node parent, Node next) {
                        this.parent = parent;
                        this.next = next;
                    }

                    @Override
                    public final Node apply(Element node) {
                        return parent.insertBefore(node, next);
                    }

                }
                CollectionUtil.Ops.foreach(TextUtil.identityList(children), new InsertFn(parent, next));
            }
        }

        /**
         * Walks backwards past whitespace-only text, comments and CDATA sections; any other node,
         * or running out of siblings (null fails every instanceof), returns null.
         */
        public final static Element previousElement(Node node) {
            Node nd = node;
            while (true) {
                Node sibling = nd.getPreviousSibling();
                if (sibling instanceof Element) {
                    return ElementUtil.identity((Element)sibling);
                } else if (sibling instanceof org.w3c.dom.Text && ((org.w3c.dom.Text)sibling).getWholeText().trim().isEmpty()) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.Text)sibling);
                } else if (sibling instanceof org.w3c.dom.Comment) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.Comment)sibling);
                } else if (sibling instanceof org.w3c.dom.CDATASection) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.CDATASection)sibling);
                } else {
                    return null;
                }
            }

        }
        /**
         * find next sibling element
         *
         * @param node node in doc
         * @return found element or null
         */
        public final static Element nextElement(Node node) {
            // Mirror of previousElement, walking forward with getNextSibling under the same skip
            // and stop rules.
            Node nd = node;
            while (true) {
                Node sibling = nd.getNextSibling();
                if (sibling instanceof Element) {
                    return ElementUtil.identity((Element)sibling);
                } else if (sibling instanceof org.w3c.dom.Text && ((org.w3c.dom.Text)sibling).getWholeText().trim().isEmpty()) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.Text)sibling);
                } else if (sibling instanceof org.w3c.dom.Comment) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.Comment)sibling);
                } else if (sibling instanceof org.w3c.dom.CDATASection) {
                    nd = DocxXmlUtils.asNode((org.w3c.dom.CDATASection)sibling);
                } else {
                    return null;
                }
            }
        }


        /**
         * Nearest parent comes first and the document element comes last; the Document node is not
         * an Element, so it is never added. The 6 is only an initial capacity.
         */
        final public static ArrayList<Element> ancestorElements(Node node) {
            ArrayList<Element> ancestors = new ArrayList<Element>(6);
            Node parentNode = node.getParentNode();
            while (parentNode != null)  {
                if (parentNode instanceof Element) {
                    ancestors.add((Element) parentNode);
                }
                parentNode = parentNode.getParentNode();
            }
            return ancestors;
        }


        /**
         * Counts only Element ancestors, so the document element itself has depth 0 and each of
         * its children has depth 1.
         */
        final public static int depth(Node node) {
            int depth = 0;
            Node parentNode = node.getParentNode();
            while (parentNode != null)  {
                if (parentNode instanceof Element) {
                    depth++;
                }
                parentNode = parentNode.getParentNode();
            }
            return depth;
        }

        /**
         * The result is whatever hashCode the DOM implementation gives the node; a null node
         * throws NullPointerException here.
         */
        final public static int nodeHash(Node node) {
            return node.hashCode();
        }

        /**
         * Only a NodeKey can match, and its node is compared through one.equals; two null nodes
         * count as equal.
         */
        final public static boolean sameNode(Node one, Object other) {
            return (other instanceof NodeKey) &&  (one == null ? ((NodeKey)other).node == null : one.equals(((NodeKey)other).node));
        }

        public DomUtil() {
        }
    }

    /**
     * Search key for optimized lookup of nodes in hashmap
     */
    public static final class NodeKey {
        /**
         * Must be set before the key is hashed. Changing it while the key sits in a hash map
         * changes its hash, so later lookups for it fail.
         */
        Node node;

        @Override
        public final int hashCode() {
            return DomUtil.nodeHash(node);
        }

        @Override
        public final boolean equals(Object object) {
            // Comparing this key with another NodeKey compares their wrapped nodes, which matches
            // hashCode above and makes NodeKey usable as a hash map key.
            return Template.DomUtil.sameNode(node, object);
        }
    }

}
