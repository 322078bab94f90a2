/*
 * Holds WordprocessingML content-type strings and the names of the relationship elements whose ids
 * get remapped. It also offers static helpers over DOM trees: locating page and section boundaries
 * among sibling elements, detecting content elements, computing fresh ids, renaming VML shape ids
 * with random UUIDs, grouping attributes by reference id and building page maps. The static
 * initializer creates the single instance, and the constructor publishes it through instance, so
 * the content-type fields and partNames exist once the class is initialized. partNames reads
 * WordNames.instance at that moment. Only remapRelationIds needs the instance; the static helpers
 * share no state.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ResizableArray;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class PartConstants {
    /**
     * Assigned inside the constructor, which the static initializer runs once, so it is set before
     * code outside this class can reach it.
     */
    public static PartConstants instance;

    static {
        new PartConstants();
    }

    // Walks the siblings until the boundary or a paragraph holding a page break is reached.
    public static Element findAdjacentElement(Element origin, final boolean dir, final Element template) {
        Element left = ElementUtil.identity(origin);
        // current trails one step behind left and is what gets returned; if the loop never runs,
        // origin comes back unchanged.
        Element current = origin;
        boolean stop = false;
        while (!stop && ElementUtil.isPresent(left) && (left == null ? template != null : !left.equals(template))) {
            current = ElementUtil.same(left);
            // dir true walks through following siblings, false through preceding ones.
            if (dir) {
                left = XmlUtil.DomUtil.nextElement(DocxXmlUtils.asNode((Node) current));
            } else {
                left = XmlUtil.DomUtil.previousElement(DocxXmlUtils.asNode((Node) current));
            }
            // Only paragraphs are inspected. One whose runs start with a page-type line break sets
            // stop, and the loop then ends with current on the element just before that paragraph,
            // so the break paragraph is excluded. Example: forward from A, with B and then a
            // page-break paragraph P after it, returns B.
            if (ElementUtil.isPresent(left) && ElementUtil.same(left).getNodeName().equals(WordNames.instance.paragraph)) {
                Element run = XmlUtil.DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) ElementUtil.same(left)), WordNames.instance.run);
                while (!stop && ElementUtil.isPresent(run)) {
                    // Only a run's first child is checked, so a break placed later inside a run is
                    // not seen.
                    Node first = ElementUtil.same(run).getFirstChild();
                    if ((first instanceof Element)) {
                        Element text = (Element) first;
                        if (text.getNodeName().equals(WordNames.instance.lineBreak)) {
                            String typ = text.getAttribute(WordNames.instance.typeAttr);
                            stop = (typ != null ? typ.equals("page") : "page" == null);
                        }
                    }
                    run = XmlUtil.DomUtil.nextElement(DocxXmlUtils.asNode((Node) ElementUtil.same(run)));
                }
            }
        }
        return current;
    }

    // Looks for the element that ends a section, i.e. sits next to a paragraph carrying section properties.
    public static Element findPrecedingPage(Element origin, final boolean dir, final Element body) {
        Element left = ElementUtil.identity(origin);
        // found stays null unless a section-ending paragraph turns up before left runs out or
        // reaches body, so null is the not-found result.
        Element found = null;
        while (ElementUtil.isAbsent(found) && ElementUtil.isPresent(left) && (left == null ? body != null : !left.equals(body))) {
            Element current = ElementUtil.same(left);
            // prev keeps the element from before a backward step, so a backward search returns the
            // element right after the paragraph holding section properties, not that paragraph.
            Element prev = left;
            if (!dir) {
                left = XmlUtil.DomUtil.previousElement(DocxXmlUtils.asNode((Node) current));
            }
            if (ElementUtil.isPresent(left) && ElementUtil.same(left).getNodeName().equals(WordNames.instance.paragraph)) {
                // Section properties count only when the paragraph's first child is its properties
                // element and that element has a section-properties child.
                if (ElementUtil.same(left).getFirstChild() instanceof Element) {
                    Element props = (Element) ElementUtil.same(left).getFirstChild();
                    if (props.getNodeName().equals(WordNames.instance.paragraphProps)) {
                        if (ElementUtil.isPresent(XmlUtil.DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) props), WordNames.instance.sectionProps))) {
                            found = prev;
                        }
                    }
                }
            }
            // Going forward, the test above ran on the current element itself before the step, so
            // a forward search returns the section-ending paragraph itself. Example: forward from
            // X whose next sibling ends a section returns that sibling; backward from Y whose
            // previous sibling ends a section returns Y.
            if (dir) {
                left = XmlUtil.DomUtil.nextElement(DocxXmlUtils.asNode((Node) current));
            }
        }
        return found;
    }

    /**
     * True when any element from getDescendants is document properties, a footnote or endnote
     * reference, a hyperlink, a chart, a VML shape, or a bookmark start or end.
     */
    public static boolean isContentElement(Element e) {
        ArrayList<Element> desc = DocxXmlUtils.instance.getDescendants(e);
        return CollectionUtil.ListUtil.instance.exists(TextUtil.identityList(desc), new AbstractFunction1<Element, Object>() {
            @Override
            public final Object apply(Element e) {
                if (e.getNodeName().equals(WordNames.instance.docProps)) {
                    return BoxesRunTime.boxToBoolean(true);
                } else {
                    if (e.getNodeName().equals(WordNames.instance.footnoteReference)) {
                        return BoxesRunTime.boxToBoolean(true);
                    } else {
                        if (e.getNodeName().equals(WordNames.instance.endnoteReference)) {
                            return BoxesRunTime.boxToBoolean(true);
                        } else {
                            if (e.getNodeName().equals(WordNames.instance.hyperlink)) {
                                return BoxesRunTime.boxToBoolean(true);
                            } else {
                                if (e.getNodeName().equals(WordNames.instance.chart)) {
                                    return BoxesRunTime.boxToBoolean(true);
                                } else {
                                    if (e.getNodeName().equals(WordNames.instance.vShape)) {
                                        return BoxesRunTime.boxToBoolean(true);
                                    } else {
                                        if (e.getNodeName().equals(WordNames.instance.bookmarkStart)) {
                                            return BoxesRunTime.boxToBoolean(true);
                                        } else {
                                            if (e.getNodeName().equals(WordNames.instance.bookmarkEnd)) {
                                                return BoxesRunTime.boxToBoolean(true);
                                            } else {
                                                return BoxesRunTime.boxToBoolean(false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns one more than the largest of startIndex and the numeric id attributes of docProps
     * elements under e. Empty ids are skipped, and ids that fail to parse are dropped by the
     * catch. Example: ids 3, 7 and abc with startIndex 5 give 8. With no docProps elements the
     * result is startIndex + 1.
     */
    public static int findSequenceIndex(Element e, int startIndex) {
        ArrayList<Element> docPropList = DocxXmlUtils.instance.getElementsByName(e, WordNames.instance.docProps);
        for (Element dpe : docPropList) {
            String id = dpe.getAttribute("id");
            if (id.length() > 0) {
                try {
                    int num = new StringOps(id).toInt();
                    if (num > startIndex) {
                        startIndex = num;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return startIndex + 1;
    }

    public static void renameIds(ArrayList<Element> body) {
        ArrayList<Element> imageList = new ArrayList<Element>();
        DocxXmlUtils.instance.collectByName(body, WordNames.instance.vShape, imageList);
        // Shape types are renamed only when the body holds at least one VML shape.
        if (!imageList.isEmpty()) {
            ArrayList<Element> typeList = new ArrayList<Element>();
            DocxXmlUtils.instance.collectByName(body, WordNames.instance.vShapeType, typeList);
            for (Element typeMarker : typeList) {
                // Each shape type gets a new id made of _x and a random UUID. Shapes are matched
                // by a type attribute equal to # plus the old id, which is captured before the
                // attribute is overwritten.
                String prefix = new StringBuilder().append("_x").append(UUID.randomUUID().toString()).toString();
                String id = new StringBuilder().append("#").append(typeMarker.getAttribute("id")).toString();
                typeMarker.setAttribute("id", prefix);
                final String fid = id;
                ArrayList<Element> tmp = CollectionUtil.ListUtil.instance.filter(TextUtil.identityList(imageList), new AbstractFunction1<Element, Object>() {
                    @Override
                    public final Object apply(Element e) {
                        String tid = e.getAttribute("type");
                        return BoxesRunTime.boxToBoolean(tid != null ? tid.equals(fid) : fid == null);
                    }
                });
                // For each matching shape a fresh _x UUID is made. Every descendant whose style
                // mentions # plus the shape's id has that text replaced by # plus the fresh id.
                for (Element image : tmp) {
                    String oid = image.getAttribute("id");
                    String nid = new StringBuilder().append("_x").append(UUID.randomUUID().toString()).toString();
                    String ooid = new StringBuilder().append("#").append(oid).toString();
                    String nnid = new StringBuilder().append("#").append(nid).toString();
                    image.setAttribute("type", new StringBuilder().append("#").append(prefix).toString());
                    image.setAttribute("id", nid);
                    ArrayList<Element> desc = DocxXmlUtils.instance.getDescendants(image);
                    for (Element e : desc) {
                        String style = e.getAttribute("style");
                        if (style.contains(ooid)) {
                            e.setAttribute("style", style.replace(ooid, nnid));
                        }
                    }
                }
            }
        }

        // The same list is reused for rounded rectangles. Each one that has an id attribute gets
        // _rect plus a random UUID; those without an id are left as they are.
        imageList.clear();
        DocxXmlUtils.instance.collectByName(body, WordNames.instance.vRoundrect, imageList);
        CollectionUtil.ListUtil.instance.forEach(TextUtil.identityList(imageList), new AbstractFunction1<Element, BoxedUnit>() {
            @Override
            public final BoxedUnit apply(Element e) {
                Attr attr = e.getAttributeNode("id");
                if (attr != null) {
                    String nid = new StringBuilder().append("_rect").append(UUID.randomUUID().toString()).toString();
                    attr.setValue(nid);
                }
                return BoxedUnit.UNIT;
            }
        });
    }

    // Returns the last id of an unbroken 0, 1, 2... sequence, or -1 when the ids are not consecutive.
    public static int nextFreeId(Element doc, String name) {
        ArrayList<Element> matches = DocxXmlUtils.instance.getElementsByName(doc, name);
        // With no matching elements the result is also -1, the same as a broken sequence.
        if (matches.isEmpty()) {
            return -1;
        } else {
            // The scan stops at the first id that breaks the sequence. Example: refIds 0, 1, 2
            // give 2; 0, 2, 3 give -1 at the second element; a first id of 1 gives -1 at once.
            // Document order decides, so 1, 0 also gives -1.
            int i = 0;
            int lastId = -1;
            do {
                int freeId = DocxUtils.parseInt(matches.get(i).getAttribute(WordNames.instance.refId));
                if (freeId != (lastId + 1)) {
                    lastId = -1;
                } else {
                    lastId = freeId;
                }
                i += 1;
            } while (lastId != -1 && i < matches.size());
            return lastId;
        }
    }

    /**
     * Buckets each element's reference-id attribute into result under the parsed id, creating an
     * AttrLists the first time a key appears. attrGroup chooses attrs or nsAttrs, so two calls
     * with opposite flags on one map put both kinds into one group per id. An element without the
     * attribute is keyed -1 and adds a null entry. Keys are boxed Integers in first-seen order, so
     * lookups must use int values.
     */
    public static void groupByRef(LinkedHashMap<Object, DocxTemplate.AttrLists> result, ArrayList<Element> list, boolean attrGroup) {
        for (int n = 0; n < list.size(); n++) {
            Element value = list.get(n);
            Attr attr = value.getAttributeNode(WordNames.instance.refId);
            int id = (attr != null ? DocxUtils.parseInt(attr.getValue()) : -1);
            DocxTemplate.AttrLists attrLists = result.get(id);
            if (attrLists == null) {
                attrLists = new DocxTemplate.AttrLists();
                result.put(id, attrLists);
            }
            if (attrGroup) {
                attrLists.attrs.add(attr);
            } else {
                attrLists.nsAttrs.add(attr);
            }
        }
    }

    /**
     * The buffer and size go to TextUtil.instance.encodeIndex, and only the first newSize
     * characters it reports become the returned string.
     */
    public static String bufferToString(int size, char[] buffer) {
        int newSize = TextUtil.instance.encodeIndex(buffer, size);
        String name = new String(buffer, 0, newSize);
        return name;
    }

    /**
     * Collects the distinct source values of iterations in first-seen order and runs a
     * PageMapBuilder for each. The builder appends pages deep copies of the chosen element and
     * records one SharedBinding per source in the returned map. Sources whose element sits
     * directly under the document get no entry.
     */
    public static HashMap<String, DocxTemplate.SharedBinding> buildPageMap(ArrayList<DocxTemplate.XPathBinding> iterations, int pages) {
        HashMap<String, DocxTemplate.SharedBinding> pageMap = new HashMap<String, DocxTemplate.SharedBinding>();
        ((ResizableArray) CollectionUtil.ListUtil.instance.toArrayBuffer(TextUtil.identityList(
                CollectionUtil.ListUtil.instance.map(TextUtil.identityList(iterations), new AbstractFunction1<DocxTemplate.XPathBinding, String>() {
                    @Override
                    public final String apply(DocxTemplate.XPathBinding i) {
                        return i.source;
                    }
                }))).distinct()).foreach(new PageMapBuilder(iterations, pages, pageMap));
        return pageMap;
    }

    /**
     * Rewrites the r:id attributes of header and footer reference elements under element through
     * relationshipTable; ids missing from the table keep their value. elemBuffer is scratch space
     * owned by the caller. It is cleared first, so repeated calls can reuse one list, and it holds
     * the matched elements afterwards.
     */
    public void remapRelationIds(HashMap<String, String> relationshipTable, Element element, ArrayList<Element> elemBuffer) {
        elemBuffer.clear();
        DocxXmlUtils.instance.collectDescendantsByNames(element, partNames, elemBuffer);
        for (int i = 0; i < elemBuffer.size(); i++) {
            Element src = elemBuffer.get(i);
            Attr attr = src.getAttributeNode("r:id");
            if (attr != null) {
                String target = relationshipTable.get(attr.getValue());
                if (target != null) {
                    attr.setValue(target);
                }
            }
        }
    }

    /**
     * Puts a new paragraph before row's existing first child, or as its only child when row is
     * empty, since insertBefore with a null reference appends. The paragraph's single run is bold,
     * colored FF0000 and holds text. The thread then sleeps 100 ms, and an interrupt is rethrown
     * through rethrow.
     */
    public static void insertRedText(Element row, String text) {
        Document doc = row.getOwnerDocument();
        Element p = doc.createElement("w:p");
        Node ref = row.getFirstChild();
        row.insertBefore(p, ref);
        Element r = doc.createElement("w:r");
        p.appendChild(r);
        Element rPr = doc.createElement("w:rPr");
        r.appendChild(rPr);
        Element bold = doc.createElement("w:b");
        rPr.appendChild(bold);
        Element color = doc.createElement("w:color");
        rPr.appendChild(color);
        color.setAttribute("w:val", "FF0000");
        Element t = doc.createElement("w:t");
        r.appendChild(t);
        t.setTextContent(text);
        try {
            java.lang.Thread.sleep(100L);
        } catch (InterruptedException e) {
            throw PartConstants.<RuntimeException>rethrow(e);
        }
    }

    private final String contentTypePrefix;
    final String mainContentType;
    final String headerContentType;
    final String footerContentType;
    private final String numberingContentType;
    final String footnotesContentType;
    final String endnotesContentType;
    final String stylesContentType;
    final String macroContentType;
    /**
     * Holds the header, main, footer, numbering and macro-enabled main types. The footnotes,
     * endnotes and styles types are separate fields and are not in this set.
     */
    final Set<String> contentTypes;
    /**
     * Element names whose r:id values remapRelationIds rewrites.
     */
    final Set<String> partNames;

    /**
     * Private; the static initializer makes the only instance. contentTypePrefix must be set
     * before the derived strings, and the sets are built last from them.
     */
    private PartConstants()
    {
        instance = this;
        this.contentTypePrefix = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        this.mainContentType = new StringBuilder().append(contentTypePrefix).append("document.main+xml").toString();
        this.headerContentType = new StringBuilder().append(contentTypePrefix).append("header+xml").toString();
        this.footerContentType = new StringBuilder().append(contentTypePrefix).append("footer+xml").toString();
        this.numberingContentType = new StringBuilder().append(contentTypePrefix).append("numbering+xml").toString();
        this.footnotesContentType = new StringBuilder().append(contentTypePrefix).append("footnotes+xml").toString();
        this.endnotesContentType = new StringBuilder().append(contentTypePrefix).append("endnotes+xml").toString();
        this.stylesContentType = new StringBuilder().append(contentTypePrefix).append("styles+xml").toString();
        this.macroContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
        this.contentTypes = (Set<String>) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{headerContentType, mainContentType, footerContentType, numberingContentType, macroContentType}));
        this.partNames = (Set<String>) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{WordNames.instance.headerReference, WordNames.instance.footerReference}));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged. Callers write
        // throw rethrow(e) so the compiler treats that path as ending, and with T inferred as
        // RuntimeException nothing needs declaring.
        throw (T) thrown;
    }
}
