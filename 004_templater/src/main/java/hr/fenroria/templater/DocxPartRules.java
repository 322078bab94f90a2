/*
 * Holds WordprocessingML content-type strings and static helpers that inspect and rewrite DOM
 * elements of a Word document part. One instance is built by the static initializer and published
 * through instance, which other classes read for the content-type and relationship-type strings.
 * The helpers walk element siblings to find page-break or section-property paragraphs, test a
 * subtree for structure elements, pick the next free docPr id, give shapes and shape types fresh
 * ids, renumber bookmark starts and ends, and find and clone the smallest element enclosing each
 * part's bindings. The static helpers keep nothing between calls; they work only on the elements
 * and lists passed in.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DocxPartRules {
    /**
     * Assigned by the private constructor while the static initializer runs, so it is non-null
     * once the class is initialized; the instance fields below are read through it.
     */
    public static DocxPartRules instance;
    private final String wordprocessingMlPrefix;
    private final String documentContentType;
    final String headerContentType;
    final String footerContentType;
    private final String numberingContentType;
    final String footnotesContentType;
    final String endnotesContentType;
    final String stylesContentType;
    private final String macroEnabledDocumentContentType;
    final String chartContentType;
    final String xmlContentType;
    final String customXmlPropsRelationshipType;
    /**
     * Built from five strings only: the header, main document, footer, numbering and macro-enabled
     * document types; the styles, footnotes, endnotes, chart and plain XML types are not among
     * them.
     */
    final Predicate<String> knownContentTypes;

    static {
        // Constructing here is what assigns instance; nothing else holds the new object.
        new DocxPartRules();
    }

    /**
     * Matches on the path text alone, e.g. customXml/item1.xml gives true and word/document.xml
     * gives false; systemId must be non-null or startsWith throws NullPointerException.
     */
    public static boolean isCustomXmlPart(DocumentSource source) {
        if (source.systemId.startsWith("customXml/") && source.systemId.endsWith(".xml")) {
            return true;
        } else {
            return false;
        }
    }

    // Walks the siblings until one is a paragraph whose first run starts with a page break.
    public static Element findPageFieldAncestor(Element start, boolean forward, Element stop) {
        ElementOps elementOps1 = ElementOps.instance;
        Element current = ElementOps.identity(start);
        // ancestor trails one step behind current and is the result, so the page-break paragraph
        // itself is never returned. Example: forward from A over siblings A, B, P, where P starts
        // with a page break, returns B; if start equals stop, start comes back at once.
        Element ancestor = start;
        // found is 0 while searching and 1 once a page break is seen; the only other exits are a
        // current rejected by ElementOps.isNotNull or reaching stop.
        int found = 0;

        while (found == 0) {
            ElementOps elementOps2 = ElementOps.instance;
            if (!ElementOps.isNotNull(current)) {
                break;
            }
            Element candidate = current;
            // Whether or not stop is itself a page-break paragraph, the walk ends with ancestor on
            // the element just before stop in the walk direction.
            if (candidate == null ? stop == null : candidate.equals(stop)) {
                break;
            }
            ElementOps elementOps3 = ElementOps.instance;
            ancestor = ElementOps.wrap(current);
            Element sibling;
            if (forward) {
                XmlNodes xmlNodes1 = XmlNodes.instance;
                DomUtil domUtil1 = DomUtil.instance;
                sibling = XmlNodes.nextElementSibling(DomUtil.identityNode(ancestor));
            } else {
                XmlNodes xmlNodes1 = XmlNodes.instance;
                DomUtil domUtil1 = DomUtil.instance;
                sibling = XmlNodes.previousElementSibling(DomUtil.identityNode(ancestor));
            }

            current = sibling;
            ElementOps elementOps4 = ElementOps.instance;
            if (ElementOps.isNotNull(current)) {
                ElementOps elementOps5 = ElementOps.instance;
                String nodeName = ElementOps.wrap(current).getNodeName();
                String paragraphTag = WordmlTags.instance.paragraphTag;
                if (nodeName != null && nodeName.equals(paragraphTag)) {
                    ElementOps elementOps6 = ElementOps.instance;
                    Node firstChild;
                    if ((firstChild = ElementOps.wrap(current).getFirstChild()) instanceof Element) {
                        Element runElement;
                        String runName = (runElement = (Element) firstChild).getNodeName();
                        String runTagName = WordmlTags.instance.runTag;
                        if (runName != null && runName.equals(runTagName)) {
                            Node firstRunChild;
                            if ((firstRunChild = runElement.getFirstChild()) instanceof Element) {
                                Element breakElement;
                                String breakName = (breakElement = (Element) firstRunChild).getNodeName();
                                String breakTagName = WordmlTags.instance.breakTag;
                                if (breakName != null && breakName.equals(breakTagName)) {
                                    String typeValue = breakElement.getAttribute(WordmlTags.instance.typeTag);
                                    // Only the exact value page sets found; a break of another
                                    // type, or a missing attribute, which DOM reads as an empty
                                    // string, keeps the search going.
                                    found = typeValue == null || !typeValue.equals("page") ? 0 : 1;
                                    UnitValue unit = UnitValue.value;
                                } else {
                                    UnitValue unit = UnitValue.value;
                                }
                            } else {
                                UnitValue unit = UnitValue.value;
                            }
                            UnitValue unit = UnitValue.value;
                        } else {
                            UnitValue unit = UnitValue.value;
                        }
                    } else {
                        UnitValue unit = UnitValue.value;
                    }
                    UnitValue unit = UnitValue.value;
                    // The continue only skips the trailing assignment; the while test then ends
                    // the loop if found was set.
                    continue;
                }
            }

            UnitValue unit = UnitValue.value;
        }

        return ancestor;
    }

    // Going forward the current element is checked before advancing; going backward the previous sibling is checked.
    public static Element findPageFieldSibling(Element start, boolean forward, Element stop) {
        ElementOps elementOps1 = ElementOps.instance;
        Element current = ElementOps.identity(start);
        ElementOps elementOps2 = ElementOps.instance;
        // found stays null until a match, and null is also the result when the walk runs off the
        // siblings or meets stop first.
        Element found = null;

        while (true) {
            ElementOps elementOps3 = ElementOps.instance;
            if (!ElementOps.isNull(found)) {
                return found;
            }
            ElementOps elementOps4 = ElementOps.instance;
            if (!ElementOps.isNotNull(current)) {
                return found;
            }
            Element candidate = current;
            // stop is compared with current, so walking forward the stop element is never
            // examined, while walking backward it is examined as the previous sibling one step
            // before this test would see it.
            if (candidate == null ? stop == null : candidate.equals(stop)) {
                break;
            }
            ElementOps elementOps5 = ElementOps.instance;
            Element wrapped = ElementOps.wrap(current);
            // previous keeps the element this step started from: backward it is the element after
            // the matching paragraph, forward it is the paragraph itself. Example over siblings A,
            // S, B with S carrying section properties: forward from A returns S, backward from B
            // returns B.
            Element previous = current;
            if (!forward) {
                XmlNodes xmlNodes1 = XmlNodes.instance;
                DomUtil domUtil1 = DomUtil.instance;
                current = XmlNodes.previousElementSibling(DomUtil.identityNode(wrapped));
            }

            ElementOps elementOps6 = ElementOps.instance;
            if (ElementOps.isNotNull(current)) {
                ElementOps elementOps7 = ElementOps.instance;
                String nodeName = ElementOps.wrap(current).getNodeName();
                String paragraphTag = WordmlTags.instance.paragraphTag;
                if (nodeName != null && nodeName.equals(paragraphTag)) {
                    ElementOps elementOps8 = ElementOps.instance;
                    Node firstChild;
                    if ((firstChild = ElementOps.wrap(current).getFirstChild()) instanceof Element) {
                        Element propsElement;
                        String propsName = (propsElement = (Element) firstChild).getNodeName();
                        String paragraphPropsTag = WordmlTags.instance.paragraphPropsTag;
                        if (propsName != null && propsName.equals(paragraphPropsTag)) {
                            ElementOps elementOps9 = ElementOps.instance;
                            XmlNodes xmlNodes1 = XmlNodes.instance;
                            DomUtil domUtil2 = DomUtil.instance;
                            // The paragraph properties must be the paragraph's first child node
                            // and an Element, so a leading whitespace text node makes the check
                            // fail; only a child named sectionPropsTag inside them counts.
                            if (ElementOps.isNotNull(XmlNodes.firstChildNamed(DomUtil.identityNode(propsElement), WordmlTags.instance.sectionPropsTag))) {
                                found = previous;
                                UnitValue unit = UnitValue.value;
                            } else {
                                UnitValue unit = UnitValue.value;
                            }
                        } else {
                            UnitValue unit = UnitValue.value;
                        }
                    } else {
                        UnitValue unit = UnitValue.value;
                    }
                    UnitValue unit = UnitValue.value;
                } else {
                    UnitValue unit = UnitValue.value;
                }
            } else {
                UnitValue unit = UnitValue.value;
            }

            if (forward) {
                XmlNodes xmlNodes2 = XmlNodes.instance;
                DomUtil domUtil3 = DomUtil.instance;
                current = XmlNodes.nextElementSibling(DomUtil.identityNode(wrapped));
            }
        }
        return found;
    }

    /**
     * Gives the Stream2.exists result over DomUtil.descendants(element) with the filter below,
     * which accepts the names held in docPrTag, footnoteReferenceTag, endnoteReferenceTag,
     * hyperlinkTag, chartTag, shapeTag, bookmarkStartTag and bookmarkEndTag.
     */
    public static boolean hasStructureTag(Element element) {
        Stream2 stream2 = Stream2.instance;
        Names names = Names.instance;
        final class StructureTagFilter extends AbstractFunction implements Mapper {
            @Override
            public final Object apply(Object o) {
                String nodeName;
                String docPrTag;
                boolean matches;
                // Each branch rereads the node name and compares it exactly with the next tag, so
                // a name written with a different prefix does not match.
                if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.docPrTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.footnoteReferenceTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.endnoteReferenceTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.hyperlinkTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.chartTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.shapeTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.bookmarkStartTag)) {
                    matches = true;
                } else if ((nodeName = ((Element) o).getNodeName()) != null && nodeName.equals(docPrTag = WordmlTags.instance.bookmarkEndTag)) {
                    matches = true;
                } else {
                    matches = false;
                }

                return matches;
            }
        };
        return Stream2.exists(Names.stream(DomUtil.instance.descendants(element)), new StructureTagFilter());
    }

    // Ids that are not numbers are skipped.
    public static int nextFreeId(Element root, int initial) {
        // Starting from initial makes the result at least initial + 1 even without any docPr ids,
        // e.g. initial 0 and ids 3, 7 and x give 8.
        int max = initial;
        for (Element el : DomUtil.instance.descendantsByName(root, WordmlTags.instance.docPrTag)) {
            String idAttr;
            // A missing id reads as an empty string, which the length test skips before any
            // parsing.
            if ((idAttr = el.getAttribute("id")).length() > 0) {
                try {
                    ArrayOps arrayOps1 = ArrayOps.instance;
                    int idValue;
                    if ((idValue = (new StringOps(idAttr)).toInt()) > max) {
                        max = idValue;
                    }
                } catch (Throwable ignore) {
                }
            }
        }

        // With max at Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE.
        return max + 1;
    }

    /**
     * Rewrites shape and shape-type ids: each shape type gets a fresh id of _x plus a random UUID,
     * and each shape that referred to it as #id gets the new reference and a fresh id of its own.
     */
    public static void uniquifyBookmarkIds(ArrayList<Element> elements) {
        ArrayList shapes = new ArrayList();
        DomUtil.instance.collectNamedDescendants(elements, WordmlTags.instance.shapeTag, shapes);
        // With no shapes the shape types are left unchanged.
        if (!shapes.isEmpty()) {
            ArrayList shapeTypes = new ArrayList();
            DomUtil.instance.collectNamedDescendants(elements, WordmlTags.instance.shapeTypeTag, shapeTypes);

            for (int i = 0; i < shapeTypes.size(); ++i) {
                Element shapeType = (Element) shapeTypes.get(i);
                String newTypeId = (new TextBuilder()).append("_x").append(UUID.randomUUID().toString()).toString();
                // The old reference is taken before setAttribute overwrites the id, since
                // afterwards the matching shapes could no longer be found. Example: shape type id
                // t1 gives #t1, and shapes whose type is #t1 are selected.
                String oldIdRef = (new TextBuilder()).append("#").append(shapeType.getAttribute("id")).toString();
                shapeType.setAttribute("id", newTypeId);
                Stream2 stream2 = Stream2.instance;
                Names names = Names.instance;
                final class TypeAttributeMatcher extends AbstractFunction implements Mapper {
                    private final String typeRef;

                    @Override
                    public final Object apply(Object o) {
                        Element shape = (Element) o;
                        TypeAttributeMatcher matcher = this;
                        String type = shape.getAttribute("type");
                        String expected = matcher.typeRef;
                        return type == null ? expected == null : type.equals(expected);
                    }

                    public TypeAttributeMatcher(String typeRefText) {
                        super();
                        typeRef = typeRefText;
                    }
                }
                // shapes is collected once up front, so a shape already retargeted no longer
                // matches a later shape type that had the same old id; shapes whose type names no
                // shape type keep their ids.
                ArrayList filteredShapes = Stream2.filter(Names.stream(shapes), new TypeAttributeMatcher(oldIdRef));

                for (int j = 0; j < filteredShapes.size(); ++j) {
                    Element shape = (Element) filteredShapes.get(j);
                    String oldId = shape.getAttribute("id");
                    String newId = (new TextBuilder()).append("_x").append(UUID.randomUUID().toString()).toString();
                    // Descendants refer to the shape through #id inside their style;
                    // String.replace swaps every occurrence of the old reference, e.g. #s1 becomes
                    // #_x followed by the new UUID.
                    String oldRef = (new TextBuilder()).append("#").append(oldId).toString();
                    String newRef = (new TextBuilder()).append("#").append(newId).toString();
                    shape.setAttribute("type", (new TextBuilder()).append("#").append(newTypeId).toString());
                    shape.setAttribute("id", newId);
                    ArrayList descendants = DomUtil.instance.descendants(shape);

                    for (int k = 0; k < descendants.size(); ++k) {
                        Element desc = (Element) descendants.get(k);
                        String style;
                        // A missing style reads as an empty string, which never contains the
                        // reference, so no style attribute is added.
                        if ((style = desc.getAttribute("style")).contains(oldRef)) {
                            desc.setAttribute("style", style.replace(oldRef, newRef));
                        }
                    }
                }
            }
        }

    }

    /**
     * Renumbers bookmark starts 0, 1, 2 in the order descendantsByName returns them, and gives
     * each end the new number of a start that had its old id, so the pairs stay linked.
     */
    public static void assignIndices(Element element) {
        ArrayList bookmarkStarts = DomUtil.instance.descendantsByName(element, WordmlTags.instance.bookmarkStartTag);
        ArrayList bookmarkEnds = DomUtil.instance.descendantsByName(element, WordmlTags.instance.bookmarkEndTag);
        // Maps each old start id to the new indices of every start that used it, in order, so
        // starts sharing an old id are paired with ends first come, first served.
        HashMap<String, ArrayList<String>> newIds = new HashMap<String, ArrayList<String>>();
        // Filled before any start is renamed, because the second loop overwrites the start ids
        // read here.
        for (int i = 0; i < bookmarkStarts.size(); i++) {
            String oldId = ((Element) bookmarkStarts.get(i)).getAttribute(WordmlTags.instance.idTag);
            if (!newIds.containsKey(oldId)) {
                newIds.put(oldId, new ArrayList<String>());
            }
            newIds.get(oldId).add(Integer.valueOf(i).toString());
        }

        // Runs to the length of the longer list, so surplus starts or surplus ends are still
        // renumbered.
        for (int i = 0; i < bookmarkStarts.size() || i < bookmarkEnds.size(); i++) {
            String id = Integer.valueOf(i).toString();
            if (i < bookmarkStarts.size()) {
                Element startEl;
                (startEl = (Element) bookmarkStarts.get(i)).setAttribute(WordmlTags.instance.idTag, id);

            }

            if (i < bookmarkEnds.size()) {
                Element endEl;
                endEl = (Element) bookmarkEnds.get(i);
                ArrayList<String> pending = newIds.get(endEl.getAttribute(WordmlTags.instance.idTag));
                // An end whose old id has no unused start falls back to its own position i.
                // Example: starts 10, 20 and ends 20, 10 become starts 0, 1 and ends 1, 0.
                endEl.setAttribute(WordmlTags.instance.idTag, pending != null && !pending.isEmpty() ? pending.remove(0) : id);
            }
        }

    }

    /**
     * For each part name on the bindings, finds the nearest element holding all of that part's
     * bindings, appends copies deep clones of it to its parent and records a SharedBinding under
     * the part name in the returned map.
     */
    public static HashMap<String, TemplateRenderer.SharedBinding> buildPartElementMap(ArrayList<TemplateRenderer.XPathBinding> bindings, int copies) {
        HashMap resultMap = new HashMap();
        Stream2 stream21 = Stream2.instance;
        Names names1 = Names.instance;
        Stream2 stream22 = Stream2.instance;
        Names names2 = Names.instance;
        final class PartElementMapper extends AbstractFunction implements Mapper {
            private final ArrayList parts;
            private final int copies;
            private final HashMap resultMap;

            // Climbs from the first binding's element until it contains every binding of the part, then adds the copies.
            @Override
            public final Object apply(Object o) {
                String partName = (String) o;
                PartElementMapper mapperObj = this;
                Stream2 stream23 = Stream2.instance;
                Names names3 = Names.instance;
                // These are the bindings StringFieldMatcher accepts for this part name; the climb
                // below goes on until all of them lie under one element.
                ArrayList matchingParts = Stream2.filter(Names.stream(mapperObj.parts), new StringFieldMatcher(partName));
                Stream2 stream24 = Stream2.instance;
                Names names4 = Names.instance;
                // This binding, the head of what mapTo yields with ChildCountMapper, fixes both
                // the starting element and the field path that depth is counted against.
                TemplateRenderer.XPathBinding firstPart = (TemplateRenderer.XPathBinding) Stream2.mapTo(Names.stream(matchingParts), new ChildCountMapper(), CanBuild.Factory.instance).head();
                LazyStringSetHolder elementHolder = LazyStringSetHolder.of(firstPart.element);
                ArrayOps arrayOps1 = ArrayOps.instance;
                String[] xpathSegments = (new StringOps(firstPart.field)).split('/');
                // depth starts at the number of field segments, one fewer for a multiple binding,
                // and falls by one per climb. Example: field a/b/c with one climb gives depth 2
                // for a single binding and 1 for a multiple one, and drop(depth) is then applied
                // to the three segments.
                int depth = firstPart.multiple ? xpathSegments.length - 1 : xpathSegments.length;

                while ((Element) elementHolder.value != null) {
                    int count = matchingParts.size();
                    Stream2 stream2 = Stream2.instance;
                    Names names5 = Names.instance;
                    // The climb stops at the first element where SameElementFilter accepts every
                    // matching binding.
                    if (count == Stream2.count(Names.stream(matchingParts), new SameElementFilter(elementHolder))) {
                        break;
                    }

                    elementHolder.value = (Element) ((Element) ((Element) elementHolder.value)).getParentNode();
                    --depth;
                }

                Node parentNode;
                // Nothing is cloned or recorded when the climb ended on null or on the document's
                // root element, whose parent is the document itself.
                if ((Element) elementHolder.value != null && (parentNode = ((Element) elementHolder.value).getParentNode()) != null && parentNode != ((Element) elementHolder.value).getOwnerDocument()) {
                    ArrayOps arrayOps2 = ArrayOps.instance;
                    ArrayOps arrayOps3 = ArrayOps.instance;
                    String xpath = ArrayOps.wrap((Object[]) ArrayOps.wrap((Object[]) xpathSegments).drop(depth)).mkString("/");
                    XmlNodes xmlNodes1 = XmlNodes.instance;
                    DomUtil domUtil1 = DomUtil.instance;
                    // Counted before cloning so the SharedBinding holds the number of same-named
                    // siblings without the copies; e.g. two such siblings and copies 3 give 2 here
                    // and 5 afterwards.
                    int existingCount = XmlNodes.childElementsNamed(DomUtil.identityNode(((Element) elementHolder.value).getParentNode()), ((Element) elementHolder.value).getNodeName()).size();

                    // Each clone is deep and becomes the parent's last child; copies 0 leaves the
                    // tree as it is.
                    for (int i = 0; i < mapperObj.copies; ++i) {
                        ((Element) elementHolder.value).getParentNode().appendChild(((Element) elementHolder.value).cloneNode(true));
                    }

                    // If a part name comes through twice, the later SharedBinding replaces the
                    // earlier entry in the HashMap.
                    return mapperObj.resultMap.put(partName, new TemplateRenderer.SharedBinding(xpath, (Element) elementHolder.value, existingCount));
                }
                return UnitValue.value;
            }

            public PartElementMapper(ArrayList partList, int copyCount, HashMap mapObj) {
                super();
                parts = partList;
                copies = copyCount;
                resultMap = mapObj;
            }
        };
        final class PartNameExtractor extends AbstractFunction implements Mapper {
            @Override
            public final Object apply(Object o) {
                return ((TemplateRenderer.XPathBinding) o).partName;
            }
        }
        ((Traversal) Stream2.sequence(Names.stream(Stream2.map(Names.stream(bindings), new PartNameExtractor()))).traversal()).forEach(new PartElementMapper(bindings, copies, resultMap));
        return resultMap;
    }

    private DocxPartRules() {
        instance = this;
        this.wordprocessingMlPrefix = "application/vnd.openxmlformats-officedocument.wordprocessingml.";
        // Each WordprocessingML type is the shared prefix plus a suffix, e.g. the main document
        // type ends in wordprocessingml.document.main+xml.
        this.documentContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("document.main+xml").toString();
        this.headerContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("header+xml").toString();
        this.footerContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("footer+xml").toString();
        this.numberingContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("numbering+xml").toString();
        this.footnotesContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("footnotes+xml").toString();
        this.endnotesContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("endnotes+xml").toString();
        this.stylesContentType = (new TextBuilder()).append(this.wordprocessingMlPrefix).append("styles+xml").toString();
        this.macroEnabledDocumentContentType = "application/vnd.ms-word.document.macroEnabled.main+xml";
        this.chartContentType = "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
        this.xmlContentType = "application/xml";
        this.customXmlPropsRelationshipType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps";
        SeqFactory factory = ArrayOps.instance.factory;
        ArrayOps arrayOps35 = ArrayOps.instance;
        // The five strings are wrapped by ArrayOps.of, turned into a value by ArrayOps' factory
        // and cast to Predicate.
        this.knownContentTypes = (Predicate) factory.apply(ArrayOps.of((Object[]) (new String[]{this.headerContentType, this.documentContentType, this.footerContentType, this.numberingContentType, this.macroEnabledDocumentContentType})));
    }
}
