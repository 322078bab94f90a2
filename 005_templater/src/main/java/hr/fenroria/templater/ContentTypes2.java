/*
 * Holds the WordprocessingML content-type and relationship-type strings in a singleton built once
 * when the class loads, along with static DOM helpers used while templating a document package.
 * Two walkers step through element siblings, comparing qualified node names from XmlNames2, to
 * find where a page or section ends. Other routines renumber drawing ids, shape references and
 * bookmark ids in place, and buildPartMap groups data bindings by their distinct XPath. The
 * helpers read XmlNames2.instance, DocxXmlUtils.instance and similar singletons, which their own
 * static blocks set when those classes load.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Predef$;
import scala.Serializable;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ResizableArray;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContentTypes2 {
    /**
     * Set by the private constructor, which the static block runs, so it is non-null once the
     * class has loaded; other classes read the type strings through it.
     */
    public static ContentTypes2 instance;

    private final String contentTypePrefix;
    private final String mainContentType;
    final String headerContentType;
    final String footerContentType;
    private final String numberingContentType;
    final String footnotesContentType;
    final String endnotesContentType;
    final String stylesContentType;
    private final String macroMainContentType;
    final String chartContentType;
    final String xmlContentType;
    final String customXmlPropsRelType;
    /**
     * Content types of the header, main document, footer, numbering and macro-enabled main parts;
     * the styles, footnotes, endnotes and chart types are not in this set.
     */
    final Set<String> wordPartTypes;

    static {
        // The constructor stores itself in instance, so the new object needs no assignment here.
        new ContentTypes2();
    }

    public static boolean isCustomXmlPart(DocumentSource part) {
        // Both tests must pass: "customXml/item1.xml" matches, while
        // "customXml/_rels/item1.xml.rels" fails the suffix test and "word/document.xml" fails the
        // prefix test.
        if (part.name.startsWith("customXml/") && part.name.endsWith(".xml")) {
            return true;
        } else {
            return false;
        }
    }

    // Walks the siblings until a paragraph whose first run starts with a page break
    public static Element findPageBoundary(Element element, boolean forward, Element boundary) {
        // Returns the last element reached before a page-break paragraph, the boundary or the end
        // of the sibling list. It moves to later siblings when forward is true and to earlier ones
        // otherwise. If element itself is null or equals boundary, element is returned unchanged.
        ElementUtil elementUtil = ElementUtil.instance;
        Element sibling = ElementUtil.identity(element);
        // Trails sibling by one step and is updated only after sibling passes the null and
        // boundary checks, so neither the boundary nor the page-break paragraph is ever returned.
        Element firstElement = element;
        boolean pageBreakFound = false;
        while (!pageBreakFound) {
            ElementUtil elementUtil2 = ElementUtil.instance;
            if (!ElementUtil.isNotNull(sibling)) {
                break;
            }
            Element current = sibling;
            if (current == null ? boundary == null : current.equals(boundary)) {
                break;
            }
            ElementUtil elementUtil3 = ElementUtil.instance;
            firstElement = ElementUtil.toElement(sibling);
            if (forward) {
                XmlElements xmlElements = XmlElements.instance;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                sibling = xmlElements.nextElementSibling(DocxXmlUtils.asNode((Node) firstElement));
            } else {
                XmlElements xmlElements2 = XmlElements.instance;
                DocxXmlUtils docxXmlUtils2 = DocxXmlUtils.instance;
                sibling = xmlElements2.previousElementSibling(DocxXmlUtils.asNode((Node) firstElement));
            }
            ElementUtil elementUtil4 = ElementUtil.instance;
            if (ElementUtil.isNotNull(sibling)) {
                ElementUtil elementUtil5 = ElementUtil.instance;
                String name = ElementUtil.toElement(sibling).getNodeName();
                String namePara = XmlNames2.instance.paragraph;
                if (name == null || !name.equals(namePara)) {
                    continue;
                }
                ElementUtil elementUtil6 = ElementUtil.instance;
                Node node1 = ElementUtil.toElement(sibling).getFirstChild();
                // Only the paragraph's first DOM child is checked, and it must be an element; a
                // leading text node, or a first child other than w:r, leaves the paragraph treated
                // as ordinary content.
                if (node1 instanceof Element) {
                    Element e1 = (Element) node1;
                    String name2 = e1.getNodeName();
                    String nameRun = XmlNames2.instance.run;
                    Node node2;
                    if (name2 == null || (!name2.equals(nameRun) || !((node2 = e1.getFirstChild()) instanceof Element))) {
                        continue;
                    }
                    Element e2 = (Element) node2;
                    String name3 = e2.getNodeName();
                    String nameBr = XmlNames2.instance.lineBreak;
                    if (name3 == null || !name3.equals(nameBr)) {
                        continue;
                    }
                    String nameAttrType = XmlNames2.instance.type;
                    String page = e2.getAttribute(nameAttrType);
                    // A w:br whose w:type is "page" ends the loop without advancing firstElement.
                    // Walking forward from P1 past P2 to P3, whose first run starts with such a
                    // break, returns P2. Any other break type keeps the walk going.
                    pageBreakFound = page != null && page.equals("page");
                }
            }
        }
        return firstElement;
    }

    // Walks the siblings until a paragraph whose properties hold section properties
    public static Element findPreviousPageBoundary(Element element, boolean forward, Element boundary) {
        ElementUtil elementUtil = ElementUtil.instance;
        // The result is null when nothing matches before the list end or the boundary;
        // fallbackElement serves both as the result and as the loop's stop flag.
        Element sibling = ElementUtil.identity(element);
        ElementUtil elementUtil2 = ElementUtil.instance;
        Element fallbackElement = null;
        while (true) {
            ElementUtil elementUtil3 = ElementUtil.instance;
            // A match recorded in the previous pass ends the walk at the top of the next one.
            if (!ElementUtil.isNull(fallbackElement)) {
                return fallbackElement;
            }
            ElementUtil elementUtil4 = ElementUtil.instance;
            if (!ElementUtil.isNotNull(sibling)) {
                return fallbackElement;
            }
            Element current = sibling;
            if (current == null ? boundary == null : current.equals(boundary)) {
                // Reached only while fallbackElement is still null, so meeting the boundary yields
                // null.
                break;
            }
            ElementUtil elementUtil5 = ElementUtil.instance;
            Element presibling = ElementUtil.toElement(sibling);
            Element candidate = sibling;
            // The step order differs by direction. Going backward, the walk moves to the previous
            // sibling before testing it, so a match records candidate, the element after the
            // section-ending paragraph. Going forward, it tests the current sibling first,
            // including the start element, so a match records that paragraph itself.
            if (!forward) {
                XmlElements xmlElements = XmlElements.instance;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                sibling = xmlElements.previousElementSibling(DocxXmlUtils.asNode((Node) presibling));
            }
            ElementUtil elementUtil6 = ElementUtil.instance;
            if (ElementUtil.isNotNull(sibling)) {
                ElementUtil elementUtil7 = ElementUtil.instance;
                String name = ElementUtil.toElement(sibling).getNodeName();
                String namePara = XmlNames2.instance.paragraph;
                if (name != null && name.equals(namePara)) {
                    ElementUtil elementUtil8 = ElementUtil.instance;
                    Node node1 = ElementUtil.toElement(sibling).getFirstChild();
                    if (node1 instanceof Element) {
                        Element e1 = (Element) node1;
                        String name2 = e1.getNodeName();
                        String namePara2 = XmlNames2.instance.paragraphProps;
                        if (name2 != null && name2.equals(namePara2)) {
                            ElementUtil elementUtil9 = ElementUtil.instance;
                            XmlElements xmlElements2 = XmlElements.instance;
                            DocxXmlUtils docxXmlUtils2 = DocxXmlUtils.instance;
                            // The w:sectPr must be found by findChildNamed under the paragraph's
                            // first child, and that child must be w:pPr; a w:sectPr in any other
                            // position is not treated as a section end.
                            if (ElementUtil.isNotNull(XmlElements.findChildNamed(DocxXmlUtils.asNode((Node) e1), XmlNames2.instance.sectionProps))) {
                                fallbackElement = candidate;
                            }
                        }
                    }
                }
            }
            if (forward) {
                XmlElements xmlElements3 = XmlElements.instance;
                DocxXmlUtils docxXmlUtils3 = DocxXmlUtils.instance;
                // Forward advances only after the test, starting from the saved presibling, so a
                // match is always the element just examined.
                sibling = xmlElements3.nextElementSibling(DocxXmlUtils.asNode((Node) presibling));
            }
        }
        return fallbackElement;
    }

    public static boolean isContentElement(Element e) {
        ListOps listOps = ListOps.instance;
        TextUtils textUtils = TextUtils.instance;

        // Matches drawings, note references, hyperlinks, charts, shapes and bookmarks
        final class ContentElementFilter extends AbstractFunction1<Element, Object> implements Serializable {
            @Override
            public final Object apply(Element element) {
                String nodeName = element.getNodeName();
                XmlNames2 names = XmlNames2.instance;
                boolean matches = nodeName != null
                        && (nodeName.equals(names.drawingDocProps)
                        || nodeName.equals(names.footnoteReference)
                        || nodeName.equals(names.endnoteReference)
                        || nodeName.equals(names.hyperlink)
                        || nodeName.equals(names.chart)
                        || nodeName.equals(names.vmlShape)
                        || nodeName.equals(names.bookmarkStart)
                        || nodeName.equals(names.bookmarkEnd));
                return BoxesRunTime.boxToBoolean(matches);
            }
        }

        // Returns true as soon as any element that collectElements gathers from e has one of the
        // listed qualified names. Names compare with their prefixes, so "wp:docPr" matches but the
        // same element under another prefix does not.
        return ListOps.exists(TextUtils.asArrayList(DocxXmlUtils.instance.collectElements(e)), new ContentElementFilter());
    }

    public static int nextDocPrId(Element element, int maxId) {
        // The result is one more than the largest numeric unprefixed id on a wp:docPr under
        // element, or maxId + 1 when no id is larger.
        int curMax = maxId;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        String tag = XmlNames2.instance.drawingDocProps;
        ArrayList<Element> props = docxXmlUtils.findElementsByName(element, tag);
        int i = 0;
        while (i < props.size()) {
            Element p = props.get(i);
            i += 1;
            String attribute = p.getAttribute("id");
            // getAttribute gives an empty string for a missing id, and that case is skipped here.
            // Text that toInt cannot parse, such as "a1" or a value beyond the int range, throws
            // and is skipped by the catch.
            if (attribute.length() > 0) {
                try {
                    Predef$ predef = Predef$.MODULE$;
                    StringOps stringOps = new StringOps(attribute);
                    int id = stringOps.toInt();
                    if (id > curMax) {
                        curMax = id;
                    }
                } catch (Throwable t) {
                    // non-numeric ids are skipped
                }
            }
        }
        // Example: maxId 3 and ids "2", "7" and "x" give 7 + 1 = 8; an id of Integer.MAX_VALUE
        // would make this addition wrap to Integer.MIN_VALUE.
        return curMax + 1;
    }

    public static void renameShapeIds(ArrayList<Element> mainElements) {
        // Works in place on the elements picked from mainElements; because the ids come from
        // random UUIDs, results differ between runs.
        ArrayList<Element> shapes = new ArrayList<>();
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        String shapeTag = XmlNames2.instance.vmlShape;
        docxXmlUtils.filterByName(mainElements, shapeTag, shapes);
        boolean emptyShapes = shapes.isEmpty();
        // With no v:shape elements there is nothing to rewrite, so the shape types keep their ids.
        if (emptyShapes) {
            return;
        }
        ArrayList<Element> shapeTypes = new ArrayList<>();
        DocxXmlUtils docxXmlUtils2 = DocxXmlUtils.instance;
        String typeTag = XmlNames2.instance.shapeType;
        docxXmlUtils2.filterByName(mainElements, typeTag, shapeTypes);
        int i = 0;
        while (i < shapeTypes.size()) {
            Element shapeType = shapeTypes.get(i);
            i += 1;
            String uuid1 = UUID.randomUUID().toString();
            // New ids have the form "_x" followed by the 36-character string of a random UUID.
            String newTypeRef = new StringBuilder("_x").append(uuid1).toString();
            String typeIdAttr = "id";
            String typeId = shapeType.getAttribute(typeIdAttr);
            // The old reference is built before the id attribute is overwritten, because shapes
            // are matched below by a type attribute equal to "#" plus that old id.
            String oldTypeRef = new StringBuilder("#").append(typeId).toString();
            shapeType.setAttribute(typeIdAttr, newTypeRef);
            ListOps listOps = ListOps.instance;
            TextUtils textUtils = TextUtils.instance;

            // Matches shapes whose type attribute points to the given shape type
            final class TypeMatchFilter extends AbstractFunction1<Element, Object> implements Serializable {
                private final String expectedType;

                @Override
                public final Object apply(Element shape) {
                    String type = shape.getAttribute("type");
                    return BoxesRunTime.boxToBoolean(type == null ? expectedType == null : type.equals(expectedType));
                }

                public TypeMatchFilter(String expectedType) {
                    this.expectedType = expectedType;
                }
            }

            // Filtered against the full shapes list for each shape type, so a shape is picked only
            // by the type whose old "#id" equals its type attribute exactly.
            ArrayList<Element> localShapes = ListOps.filterList(TextUtils.asArrayList(shapes), new TypeMatchFilter(oldTypeRef));
            int j = 0;
            while (j < localShapes.size()) {
                Element shape = localShapes.get(j);
                j += 1;
                String idAttr1 = "id";
                String id = shape.getAttribute(idAttr1);
                String uuid11 = UUID.randomUUID().toString();
                String newId = new StringBuilder("_x").append(uuid11).toString();
                shape.setAttribute(idAttr1, newId);
                shape.setAttribute("type", new StringBuilder("#").append(newTypeRef).toString());
                String oldRef = new StringBuilder("#").append(id).toString();
                // oldRef and newRef both carry the "#" prefix, so only references written as "#"
                // plus the shape's id inside style values are rewritten.
                String newRef = new StringBuilder("#").append(newId).toString();
                DocxXmlUtils docxXmlUtils3 = DocxXmlUtils.instance;
                ArrayList<Element> children = docxXmlUtils3.collectElements(shape);
                int k = 0;
                while (k < children.size()) {
                    Element child = children.get(k);
                    k += 1;
                    String styleAttr = "style";
                    String style = child.getAttribute(styleAttr);
                    boolean containsStyle = style.contains(oldRef);
                    if (containsStyle) {
                        // String.replace swaps every occurrence in the style. Elements with no
                        // style attribute read as an empty string and are left alone.
                        child.setAttribute(styleAttr, style.replace(oldRef, newRef));
                    }
                }
            }
        }
    }

    /**
     * Pairs bookmarks by position: the i-th w:bookmarkStart and the i-th w:bookmarkEnd both get
     * w:id i as a decimal string, whatever ids they held before.
     */
    public static void assignBookmarkIds(Element root) {
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        String tagStart = XmlNames2.instance.bookmarkStart;
        ArrayList<Element> starts = docxXmlUtils.findElementsByName(root, tagStart);
        DocxXmlUtils docxXmlUtils2 = DocxXmlUtils.instance;
        String tagEnd = XmlNames2.instance.bookmarkEnd;
        ArrayList<Element> ends = docxXmlUtils2.findElementsByName(root, tagEnd);
        int i = 0;
        // Runs up to the larger list size so unmatched extras still get ids; for example, 3 starts
        // and 2 ends give the starts 0, 1, 2 and the ends 0, 1.
        while (i < starts.size() || i < ends.size()) {
            String nextId = BoxesRunTime.boxToInteger(i).toString();
            boolean containsStart = i < starts.size();
            if (containsStart) {
                Element start = starts.get(i);
                String idAttr = XmlNames2.instance.idAttr;
                start.setAttribute(idAttr, nextId);
            };
            boolean containsEnd = i < ends.size();
            if (containsEnd) {
                Element end = ends.get(i);
                String idAttr2 = XmlNames2.instance.idAttr;
                end.setAttribute(idAttr2, nextId);
            };
            i+=1;
        };
    }

    /**
     * Each distinct XPath among all, in first-occurrence order, is handed to a PartMapping that
     * shares all, partCount and this map. The map is filled only through that callback, so an
     * empty all returns an empty map.
     */
    public static HashMap<String, CustomXmlBindings.SharedBinding> buildPartMap(ArrayList<CustomXmlBindings.XPathBinding> all, int partCount) {
        HashMap<String, CustomXmlBindings.SharedBinding> hashMap = new HashMap<>();
        ListOps listOps = ListOps.instance;
        TextUtils textUtils = TextUtils.instance;
        ListOps listOps2 = ListOps.instance;
        TextUtils textUtils2 = TextUtils.instance;

        final class XPathGetter extends AbstractFunction1<CustomXmlBindings.XPathBinding, String> implements Serializable {
            @Override
            public final String apply(CustomXmlBindings.XPathBinding binding) {
                return binding.xpath;
            }
        }

        ((ResizableArray) ListOps.toArrayBuffer(TextUtils.asArrayList(ListOps.mapList(TextUtils.asArrayList(all), new XPathGetter()))).distinct())
                .foreach(new PartMapping(all, partCount, hashMap));
        return hashMap;
    }

    private ContentTypes2() {
        instance = this;

        contentTypePrefix = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        // Most types append a suffix to contentTypePrefix; for example, the header type is the
        // prefix followed by "header+xml". The macro, chart, xml and relationship strings below
        // are written out whole.
        mainContentType =  new StringBuilder(contentTypePrefix).append("document.main+xml").toString();
        headerContentType = new StringBuilder(contentTypePrefix).append("header+xml").toString();
        footerContentType = new StringBuilder(contentTypePrefix).append("footer+xml").toString();
        numberingContentType = new StringBuilder(contentTypePrefix).append("numbering+xml").toString();
        footnotesContentType = new StringBuilder(contentTypePrefix).append("footnotes+xml").toString();
        endnotesContentType = new StringBuilder(contentTypePrefix).append("endnotes+xml").toString();
        stylesContentType = new StringBuilder(contentTypePrefix).append("styles+xml").toString();
        macroMainContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
        chartContentType = "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
        xmlContentType = "application/xml";
        customXmlPropsRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
        Predef$ predef = Predef$.MODULE$;
        // Built last because it reads five of the strings assigned above, which would still be
        // null if this ran first.
        wordPartTypes = (Set) predef.Set().apply((Seq) predef.wrapRefArray((Object[]) new String[]{headerContentType, mainContentType, footerContentType, numberingContentType, macroMainContentType}));
    }
}
