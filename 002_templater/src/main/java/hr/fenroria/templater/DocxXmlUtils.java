/*
 * Gathers the DOM helpers used on the XML parts of an OPC package: pre-order searches that collect
 * elements by name, an ancestor lookup, insertion or merging of XML fragments, and reading or
 * writing settings on the main relationships part. openDocument opens the package, can buffer its
 * bytes and can refuse packages that already carry signatures. createWriter bundles the opened
 * pieces into a DocumentWriter. The singleton MODULE$ is assigned while the class initializes, and
 * the instance methods are reached through it. The settings methods change the relationships root
 * only when the optional configuration and the chosen value are both present.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import hr.fenroria.templater.CollectionSupport.CollectionUtil;
import hr.fenroria.templater.CollectionSupport.ListUtil;
import hr.fenroria.templater.XmlSupport.DomUtil;

import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Set;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class DocxXmlUtils {
    /**
     * Holds the only instance; the constructor stores itself here, so the field is set as soon as
     * the static initializer below has run.
     */
    public static DocxXmlUtils MODULE$;

    static {
        // The result is discarded because the private constructor already assigns MODULE$.
        new DocxXmlUtils();
    }

    private DocxXmlUtils() {
        MODULE$ = this;
    }

    /**
     * Returns its argument unchanged and only fixes the static type as Node for callers such as
     * PrefixElementFactory.
     */
    public static Node asNode(Node n) {
        return n;
    }

    /**
     * Builds the name prefix, then "e:", then the absolute identity hash of the element; for
     * example, hashCode -42 gives the prefix followed by "e:42". The key depends on hashCode, so
     * it is stable only while the same element object is used.
     */
    public static String elementKey(Element e) {
        String pre = NameConstants.MODULE$.prefix;
        String code = Integer.toString(Math.abs(e.hashCode()));
        return new StringBuilder().append("").append(pre).append("e:").append(code).toString();
    }

    /**
     * For Some("img") and index 3 the key is the prefix followed by "r:img-3". With nest set,
     * baseKey comes first in a two-entry array; otherwise the array holds only that key. A None
     * source yields None.
     */
    public static Option<String[]> buildRelationKeys(Option<String> src, int index, boolean nest) {
        Option k;
        if (src instanceof Some) {
            Some some = (Some) src;
            String rk = (new StringBuilder()).append((Object) ("" + NameConstants.MODULE$.prefix)).append((Object) "r:").append(some.x()).append((Object) "-").append((Object) index).toString();
            k = nest ? new Some(new String[]{NameConstants.MODULE$.baseKey, rk}) : new Some(new String[]{rk});
        } else {
            k = (Option) None$.MODULE$;
        }

        return k;
    }

    /**
     * The walk starts at itemTag itself, so the node counts as its own ancestor. It climbs through
     * getParentNode and skips non-element nodes such as the document node.
     */
    public static Element findAncestorByName(Node itemTag, String name) {
        Node current = itemTag;
        Element result = null;

        while (true) {
            // The loop ends at the first stored match, so the nearest ancestor wins. When the walk
            // passes the topmost node without a match, the initial null result is returned.
            if (!ElementUtil.isAbsent(result) || current == null) {
                return result;
            }
            if (current instanceof Element) {
                Element element = (Element) current;
                if (name.equals(element.getNodeName())) {
                    result = ElementUtil.identity(element);
                }
            }
            current = current.getParentNode();
        }
    }

    /**
     * Collects only the descendants, in document pre-order; e itself is excluded. A leaf element
     * yields an empty list.
     */
    public final ArrayList<Element> getDescendants(Element e) {
        ArrayList r = new ArrayList();
        this.collectDescendants(e, r);
        return r;
    }

    public final ArrayList<Element> getElementsByName(Element e, String name) {
        ArrayList r = new ArrayList();
        this.collectDescendantsByName(e, name, r);
        return r;
    }

    /**
     * Recursion depth follows tree depth, so a very deep document can overflow the stack.
     */
    public final void collectDescendants(Element el, ArrayList<Element> result) {
        for (Node e = el.getFirstChild(); e != null; e = e.getNextSibling()) {
            if (e instanceof Element) {
                Element child = (Element) e;
                result.add(child);
                this.collectDescendants(child, result);
            }
        }
    }

    /**
     * Unlike collectDescendantsByName, each element of the list is tested itself before its
     * subtree is searched. Matches are appended in list order and then in pre-order. A null name
     * matches only nodes whose name is also null.
     */
    public final void collectByName(ArrayList<Element> list, String name, ArrayList<Element> result) {
        int i = 0;

        while (i < list.size()) {
            Element e = list.get(i);
            i++;
            String nodeName = e.getNodeName();
            if (nodeName == null ? name == null : nodeName.equals(name)) {
                result.add(e);
            }
            this.collectDescendantsByName(e, name, result);
        }
    }

    /**
     * This is the set-based twin of collectByName. Matching uses Set.contains, so one pass can
     * gather several tag names while keeping document order.
     */
    public final void collectByNames(ArrayList<Element> list, Set<String> names, ArrayList<Element> result) {
        int i = 0;

        while (i < list.size()) {
            Element el = list.get(i);
            i++;
            if (names.contains(el.getNodeName())) {
                result.add(el);
            }
            this.collectDescendantsByNames(el, names, result);
        }
    }

    public final void collectDescendantsByName(Element el, String name, ArrayList<Element> r) {
        for (Node e = el.getFirstChild(); e != null; e = e.getNextSibling()) {
            if (e instanceof Element) {
                Element child = (Element) e;
                String nodeName = child.getNodeName();
                if (nodeName == null ? name == null : nodeName.equals(name)) {
                    r.add(child);
                }
                this.collectDescendantsByName(child, name, r);
            }
        }
    }

    public final void collectDescendantsByNames(Element el, Set<String> names, ArrayList<Element> r) {
        for (Node e = el.getFirstChild(); e != null; e = e.getNextSibling()) {
            if (e instanceof Element) {
                Element child = (Element) e;
                if (names.contains(child.getNodeName())) {
                    r.add(child);
                }
                this.collectDescendantsByNames(child, names, r);
            }
        }
    }

    /**
     * Walks forward with DomUtil.nextElement from e and always includes e. The walk stops after
     * adding stop, or when no next element remains. If stop is never met, the list runs to the end
     * of that chain; if e is stop, the list holds only e.
     */
    public static ArrayList<Element> collectUntil(Element e, Element stop) {
        ArrayList r = new ArrayList();
        Element next = ElementUtil.identity(e);

        Element result;
        do {
            // Each element is added before the stop test, so stop itself ends up in the list.
            result = ElementUtil.same(next);
            r.add(result);
            next = DomUtil.nextElement(result);
        } while (ElementUtil.isPresent(next) && stop != result);

        return r;
    }

    /**
     * Places the fragment roots el relative to the first item tag. It climbs to a node with the
     * same name as el[0], or to a node whose parent is named valueParentName. It validates that
     * target, then applies the first enabled option, checked in this order: remove-old-xml,
     * replace-xml, merge-xml. With none enabled, the roots are inserted next to the target and the
     * target is kept. An empty el array does nothing.
     */
    public final void insertXml(Document doc, ArrayList<Element> itemTag, Element[] el, Set<String> allowed, String valueParentName, Function1<String, Object> opt) {
        if (el.length > 0) {
            // The target is boxed in an ObjectRef so that the climbing loop and importElements
            // share one mutable reference.
            ObjectRef<Node> target = ObjectRef.create((Node) itemTag.get(0));
            String v = el[0].getNodeName();

            // climb up until a node named like the inserted root or a direct child of the value parent
            while (target.elem.getParentNode() != null) {
                String currentName = target.elem.getNodeName();
                if (currentName == null ? v == null : currentName.equals(v)) {
                    break;
                }
                // Stopping at a direct child of the value parent keeps insertion inside that
                // parent even when no same-named node exists above.
                String parentName = target.elem.getParentNode().getNodeName();
                if (parentName == null ? valueParentName == null : parentName.equals(valueParentName)) {
                    break;
                }
                target.elem = target.elem.getParentNode();
            }

            // A target whose name differs from the root name is accepted only if it still has a
            // parent and the root name is listed in allowed. Otherwise, for example when the climb
            // reached the topmost node, a RuntimeException names the root element.
            String foundName = target.elem.getNodeName();
            if ((foundName == null ? v != null : !foundName.equals(v))
                    && (target.elem.getParentNode() == null || !allowed.contains(v))) {
                throw new RuntimeException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Invalid xml provided. Unable to detect ", " element nor it\'s allowed as a body child"})).s(Predef$.MODULE$.genericWrapArray(new Object[]{v})));
            }

            // The new roots are inserted before the old target is detached, so its parent is still
            // reachable for the insertion.
            if (BoxesRunTime.unboxToBoolean(opt.apply("remove-old-xml"))) {
                importElements(doc, el, target);
                target.elem.getParentNode().removeChild(target.elem);
                return;
            }
            if (BoxesRunTime.unboxToBoolean(opt.apply("replace-xml"))) {
                // Replacing children is defined only for one input root; two roots fail here with
                // the count 2 in the message.
                if (el.length != 1) {
                    throw new IllegalArgumentException((new StringBuilder()).append("requirement failed: ").append(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"replace-xml can be used only on a single XML input. Inputs found: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(el.length)}))).toString());
                }

                // The child list is taken before any removal, so the removal loop does not run
                // over a list that changes under it.
                ArrayList oldChildren = TextUtil.identityList(DomUtil.childElements(target.elem));
                Node replaced = target.elem;
                ListUtil.forEach(oldChildren, new RemoveChildFunction(replaced));
                // The children of el[0] are handed to AppendImportedFunction with the target, not
                // el[0] itself, so the target element keeps its own name and attributes.
                ListUtil.forEach(TextUtil.identityList(DomUtil.childElements(el[0])), new AppendImportedFunction(doc, target));
                return;
            }
            if (BoxesRunTime.unboxToBoolean(opt.apply("merge-xml"))) {
                if (el.length != 1) {
                    throw new IllegalArgumentException((new StringBuilder()).append("requirement failed: ").append(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"merge-xml can be used only on a single XML input. Inputs found: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(el.length)}))).toString());
                }

                // Merging needs the target as an Element; mergeElement then works on it in place.
                this.mergeElement(doc, DomUtil.asElement(target.elem), el[0]);
                return;
            }
            // This is the default path: the roots go in next to the target, which stays in the
            // tree.
            importElements(doc, el, target);
        }
    }

    /**
     * Copies every attribute of src onto dst, replacing values with the same name. Each child
     * element of src is then recursively merged into the first same-named child of dst, or
     * imported deeply and appended when none exists. For example, merging <a y="2"><b
     * x="3"/><c/></a> into <a><b x="1"/></a> gives <a y="2"><b x="3"/><c/></a>.
     */
    private void mergeElement(Document doc, Element dst, Element src) {
        NamedNodeMap attributes = src.getAttributes();
        if (attributes != null) {
            for (int j = 0; j < attributes.getLength(); j++) {
                Node n = attributes.item(j);
                dst.setAttribute(n.getNodeName(), n.getNodeValue());
            }
        }

        ArrayList sources = DomUtil.childElements(src);
        int i = 0;

        while (i < sources.size()) {
            Element item = (Element) sources.get(i);
            i++;
            // Only the first same-named child is looked up, so two b children in src both merge
            // into one b child of dst.
            Element cur = DomUtil.firstChildNamed(dst, item.getNodeName());
            if (ElementUtil.isPresent(cur)) {
                this.mergeElement(doc, ElementUtil.same(cur), item);
                continue;
            }
            dst.appendChild(doc.importNode(item, true));
        }
    }

    /**
     * Reads (alias, value) pairs from the prefix children of the first aliases element under the
     * document root, which is the layout AliasMerger writes. With no container or no usable entry,
     * the shared emptyAliases array is returned.
     */
    public static Tuple2<String, String>[] readAliases(Document doc) {
        Element container = DomUtil.firstChildNamed(doc.getDocumentElement(), "aliases");
        if (ElementUtil.isAbsent(container)) {
            return DefaultValues.MODULE$.emptyAliases;
        } else {
            ArrayList r = new ArrayList();

            // collects (alias, value) pairs from non-empty prefix elements
            final class AliasReader extends AbstractFunction1<Element, Object> implements Serializable {
                private final ArrayList aliases;

                @Override
                public final Object apply(Element prefix) {
                    String textContent = prefix.getTextContent();
                    String attribute = prefix.getAttribute("alias");
                    // A prefix with empty text or an empty alias attribute is skipped instead of
                    // producing a blank pair.
                    if (textContent != null && textContent.length() > 0 && attribute != null && attribute.length() > 0) {
                        return BoxesRunTime.boxToBoolean(aliases.add(new Tuple2<>(attribute, textContent)));
                    }
                    return BoxedUnit.UNIT;
                }

                public AliasReader(ArrayList aliases) {
                    this.aliases = aliases;
                }
            }

            ListUtil.forEach(TextUtil.identityList(DomUtil.childrenNamed(ElementUtil.same(container), "prefix")), new AliasReader(r));
            if (r.size() == 0) {
                return DefaultValues.MODULE$.emptyAliases;
            } else {
                // The empty typed array only supplies the runtime type; because its length is
                // zero, toArray allocates a new array of that type sized to the list.
                return (Tuple2<String, String>[]) r.toArray((Object[]) DefaultValues.MODULE$.emptyAliases);
            }
        }
    }

    /**
     * Returns the package, the raw bytes when kept, and an optional log. With signature set, the
     * main relationships are checked for an existing signature origin before the package is handed
     * back.
     */
    public static Tuple3<OpcPackage, Option<byte[]>, Option<TemplateLog>> openDocument(InputStream src,
                                                                                       boolean keep,
                                                                                       boolean withLog,
                                                                                       boolean signature,
                                                                                       DocumentBuilderFactory builderFactory,
                                                                                       TransformerFactory transformerFactory) {
        try {
            Tuple3 opened;
            // Keeping reads the whole stream into memory and closes src, so the package is parsed
            // from a copy and the bytes stay available afterwards. A log is created only in this
            // branch, so withLog has no effect without keep.
            if (keep) {
                Option log = withLog ? new Some(new TemplateLog()) : (Option) None$.MODULE$;
                byte[] bytes = TextUtil.readStream(src);
                src.close();
                opened = new Tuple3(new OpcPackage(new ByteArrayInputStream(bytes), builderFactory, transformerFactory), new Some(bytes), log);
            } else {
                // Without keep, the package reads src directly, and neither bytes nor a log are
                // returned.
                OpcPackage p = new OpcPackage(src, builderFactory, transformerFactory);
                opened = new Tuple3(p, None$.MODULE$, None$.MODULE$);
            }

            Tuple3 parts = new Tuple3(opened._1(), opened._2(), opened._3());
            OpcPackage p = (OpcPackage) parts._1();
            Option data = (Option) parts._2();
            Option log = (Option) parts._3();
            // A missing _rels/.rels part raises an error; any relationship matched by
            // SignatureOriginPredicate raises UnsupportedOperationException.
            if (signature) {
                Option relsPart = p.findPart("_rels/.rels");
                if (relsPart.isEmpty()) {
                    throw scala.sys.package$.MODULE$.error("Unable to find main relationship entries");
                }

                TemplateSource mainRels = (TemplateSource) relsPart.get();
                ArrayList relations = DomUtil.childElements(mainRels.getRootElement());
                Option hasSignatures = CollectionUtil.find(TextUtil.identityCollection(relations), new SignatureOriginPredicate());
                if (hasSignatures.isDefined()) {
                    throw new UnsupportedOperationException("This document already has existing signatures. Additional signatures are not supported.");
                }
            }

            return new Tuple3(p, data, log);
        } catch (Throwable thrown) {
            // Any exception, including checked ones from reading or closing the stream, propagates
            // unchanged and undeclared through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only builds a DocumentWriter from the given pieces; the returned function maps an optional
     * element to an OutputStream.
     */
    public static Function1<Option<Element>, OutputStream> createWriter(OpcPackage source,
                                                                        Function0<String> path,
                                                                        Option<TemplateLog> log,
                                                                        Option<EditorConfigurationBuilderImpl> config,
                                                                        Option<byte[]> data,
                                                                        String cacheDir,
                                                                        Option<String> outputFormat,
                                                                        Option<Tuple2<X509Certificate, PrivateKey>> sign,
                                                                        Function0<OutputStream> fallbackWriter,
                                                                        Function1<String, BoxedUnit> send) {
        return new DocumentWriter(source, path, log, config, data, cacheDir, outputFormat, sign, fallbackWriter, send);
    }

    /**
     * Writes the attributes and text of node into p. When p is absent, ElementUtil.orElse falls
     * back to PrefixElementFactory, which appends a new element named valueParentName to parent.
     */
    public static void addPrefixElement(TemplateSource part,
                                        Element parent,
                                        Element p,
                                        Element node,
                                        String valueParentName) {
        // creates the missing element under the parent on demand
        final class PrefixElementFactory extends AbstractFunction0<Element> implements Serializable {
            private final TemplateSource part;
            private final Element parent;
            private final String name;

            @Override
            public final Element apply() {
                return DomUtil.asElement(DocxXmlUtils.asNode(parent.appendChild(part.getDocument().createElement(name))));
            }

            public PrefixElementFactory(TemplateSource part, Element parent, String name) {
                this.part = part;
                this.parent = parent;
                this.name = name;
            }
        }

        // The factory is passed as a function rather than called here, so a new element is created
        // only as the fallback for p.
        Element target = ElementUtil.orElse(p, new PrefixElementFactory(part, parent, valueParentName));
        NamedNodeMap attributes = node.getAttributes();
        int i = 0;

        while (i < attributes.getLength()) {
            Node n = attributes.item(i);
            i++;
            target.setAttribute(n.getNodeName(), n.getNodeValue());
        }

        // setTextContent replaces all existing children of target with one text node, so earlier
        // markup inside it is dropped.
        target.setTextContent(node.getTextContent());
    }

    /**
     * A null listTags falls back to defaultValue; defaultTags supplies None, in which case nothing
     * changes. True adds a tags element when none exists, and false removes the first one found.
     */
    public static void applyTags(Option<EditorConfigurationBuilderImpl> config, TemplateSource mainRels, Option<Object> defaultValue) {
        if (config.isDefined()) {
            Option tags = ((EditorConfigurationBuilderImpl) config.get()).listTags == null ? defaultValue : new Some(Boolean.valueOf(((EditorConfigurationBuilderImpl) config.get()).listTags.booleanValue()));
            if (tags.isDefined()) {
                Element root = mainRels.getRootElement();
                Element elm = DomUtil.firstChildNamed(root, "tags");
                // Returning after the append skips the false branch below; with true and an
                // existing element, neither branch changes anything.
                if (tags.contains(Boolean.valueOf(true))) {
                    if (ElementUtil.isAbsent(elm)) {
                        Document xml = mainRels.getDocument();
                        root.appendChild(xml.createElement("tags"));
                        return;
                    }
                }

                if (tags.contains(Boolean.valueOf(false))) {
                    if (ElementUtil.isPresent(elm)) {
                        root.removeChild(ElementUtil.same(elm));
                    }
                }
            }
        }
    }

    public static Option<Object> defaultTags() {
        return (Option) None$.MODULE$;
    }

    /**
     * A null detectTags falls back to defaultValue. True sets analysis="1" and handles issues from
     * listIssues, which has three states. False removes both the analysis and issues attributes.
     */
    public static void applyAnalysis(Option<EditorConfigurationBuilderImpl> config, TemplateSource mainRels, Option<Object> defaultValue) {
        if (config.isDefined()) {
            Option analysis = ((EditorConfigurationBuilderImpl) config.get()).detectTags == null ? defaultValue : new Some(Boolean.valueOf(((EditorConfigurationBuilderImpl) config.get()).detectTags.booleanValue()));
            if (analysis.isDefined()) {
                Element root = mainRels.getRootElement();
                if (analysis.contains(Boolean.valueOf(true))) {
                    root.setAttribute("analysis", "1");
                    // A null listIssues leaves any current issues attribute as it is; only an
                    // explicit true or false sets or removes it.
                    if (Boolean.TRUE.equals(((EditorConfigurationBuilderImpl) config.get()).listIssues)) root.setAttribute("issues", "1");
                    else if (Boolean.FALSE.equals(((EditorConfigurationBuilderImpl) config.get()).listIssues)) root.removeAttribute("issues");
                } else {
                    // The attribute nodes are looked up first, so removal runs only when the
                    // attribute exists.
                    Attr n = root.getAttributeNode("analysis");
                    if (n != null) {
                        root.removeAttributeNode(n);
                    }

                    Attr n2 = root.getAttributeNode("issues");
                    if (n2 != null) {
                        root.removeAttributeNode(n2);
                    }
                }
            }
        }
    }

    public static Option<Object> defaultAnalysis() {
        return (Option) None$.MODULE$;
    }

    /**
     * Runs only when manageTags is set. True removes the tag-management attribute, and false
     * writes tag-management="0", so the attribute appears only to switch management off.
     */
    public static void applyTagManagement(Option<EditorConfigurationBuilderImpl> config, TemplateSource mainRels) {
        if (config.isDefined() && ((EditorConfigurationBuilderImpl) config.get()).manageTags != null) {
            Element root = mainRels.getRootElement();
            if (Predef$.MODULE$.Boolean2boolean(((EditorConfigurationBuilderImpl) config.get()).manageTags)) {
                Attr n = root.getAttributeNode("tag-management");
                if (n != null) {
                    root.removeAttributeNode(n);
                }
            } else {
                root.setAttribute("tag-management", "0");
            }
        }
    }

    /**
     * Imports deep copies from the last root to the first and places each one through
     * DomUtil.insertElementBefore at the current target.
     */
    private static void importElements(Document doc, Element[] el, ObjectRef<Node> target) {
        int j = el.length;

        while (j > 0) {
            j--;
            Node cp = doc.importNode(el[j], true);
            DomUtil.insertElementBefore(target.elem, (Element) cp);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is. At the
        // call site T is inferred as an unchecked type, so no throws clause is needed, and the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
