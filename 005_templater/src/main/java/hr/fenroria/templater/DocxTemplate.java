/*
 * Loads a Word package and prepares it for templating. It picks the main document part, gathers
 * custom XML data bindings, indexes the entries of the footnotes and endnotes parts by id, keeps
 * the hyperlink relationships whose targets carry template markers, and links chart parts to the
 * templated part behind their external data. Its central job is repeating a range of body content.
 * cloneSection$ copies the elements between two page boundaries, duplicates the header and footer
 * parts they reference, and shifts data-binding XPaths for each copy. It then hands the copies to
 * relinkParts, which gives shapes, diagrams and hyperlinks fresh ids and relationships. The OPC
 * package, maxId and hyperlinkRels are shared and changed by every copy, so copies are made one
 * after another; the nested types are small value holders and Scala function objects passed to the
 * collection helpers.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;
import scala.util.matching.Regex;

/**
 * Holds one package under templating. The constructor fills every field except mainDocument and
 * documentRoot, which load on first use; maxId, the maps and the package keep changing as content
 * is cloned.
 */
@SuppressWarnings({"WeakerAccess"})
final class DocxTemplate {
    public final Function0<OutputStream> outputFactory;
    // transforms, pattern and limit are passed unchanged to every TemplatePart built for a chart's
    // external data.
    public final Function1<Object, Object>[] transforms;
    public final Regex pattern;
    public final int limit;
    // The opened package. cloneSection$, relinkParts, createPartCopies and assignShapeIds add
    // parts and relationships to it, so it changes with every copy.
    public final OpcPackage opcPackage;
    // Word parts in insertion order; the main document is searched for here. The constructor adds
    // word/document.xml when the content-type search missed it.
    final LinkedHashSet<DocumentSource> parts;
    // Custom XML parts with recorded bindings. resolveBinding looks them up by the storeItemId it
    // is given.
    final HashMap<String, PartBindings> partBindings;
    // True only when a part named word/document.xml is among parts. The constructor reads the main
    // document only when this holds, because the lookup in loadMainDocument fails without a match.
    public final boolean hasMainDocument;
    private DocumentSource mainDocument;
    private Element documentRoot;
    // First part of the footnotes content type, if any; its top-level entries are indexed into
    // headerPages.
    private final Option<DocumentSource> headerParts;
    // First part of the endnotes content type, if any; its top-level entries are indexed into
    // footerPages.
    private final Option<DocumentSource> footerParts;
    // Built from word/numbering.xml and the styles parts; cloneSection$ runs processElements on
    // every inserted copy.
    final DocumentTemplateIndex numbering;
    // Next shape id to hand out. assignShapeIds starts from it and its result is written back, so
    // ids keep rising across all copies; it starts at -1 when there is no main document.
    int maxId;
    // Hyperlink relationships with template markers, keyed by relationship Id. relinkParts adds
    // the relationships it creates, so a copy of a copy is relinked too.
    final HashMap<String, Element> hyperlinkRels;
    // Last TemplateSheet built by resolveTemplateLink for each chart relationship id; a later call
    // for the same id replaces it.
    public final HashMap<String, TemplateSheet> resolvedLinks;
    // One TemplatePart per chart relationship id, so the data part behind a chart is parsed once
    // however often the link is resolved.
    public final HashMap<String, TemplatePart> templateCache;
    // Entries of headerParts keyed by their raw id attribute text; headerCount holds the highest
    // id parsed from them.
    final HashMap<String, PageRef> headerPages;
    int headerCount;
    // Entries of footerParts keyed the same way; footerCount holds their highest parsed id.
    final HashMap<String, PageRef> footerPages;
    int footerCount;
    final StringBuilder headerBuffer;
    final StringBuilder footerBuffer;
    // bit 1: main document resolved, bit 2: document body resolved
    private volatile byte initFlags;

    // Slow path of getMainDocument. It checks bit 1 again under the lock so only one thread runs
    // the search, and sets the bit only after the field is written, so the volatile write
    // publishes the value. Option.get throws when no part matches MainDocumentFinder.
    private DocumentSource loadMainDocument() {
        synchronized (this) {
            if ((byte) (initFlags & 1) == 0) {
                mainDocument = parts.find(new MainDocumentFinder()).get();
                initFlags |= 1;
            }
        }
        return mainDocument;
    }

    // Same pattern with bit 2: it takes the first child of the main document's root element named
    // body. Calling getMainDocument while holding the lock works because Java monitors are
    // reentrant.
    private Element loadDocumentRoot() {
        synchronized (this) {
            if ((byte) (initFlags & 2) == 0) {
                documentRoot = XmlElements.firstChildNamed(DocxXmlUtils.asNode(getMainDocument().getRootElement()), XmlNames.instance.body);
                initFlags |= 2;
            }
        }
        return documentRoot;
    }

    // Fast path: reads the volatile flag without locking. Once bit 1 is set, mainDocument is never
    // written again.
    public final DocumentSource getMainDocument() {
        if ((byte) (initFlags & 1) == 0) {
            return loadMainDocument();
        } else {
            return mainDocument;
        }
    }

    // Body element of the main document, loaded once. cloneSection$ reads its last child to find
    // the closing section properties.
    public final Element getDocumentRoot() {
        if ((byte) (initFlags & 2) == 0) {
            return loadDocumentRoot();
        } else {
            return documentRoot;
        }
    }

    // Indexes the direct element children of a notes part by their id attribute and returns the
    // largest id parsed, or 0 when the part is absent or has none. For children with ids "0", "3"
    // and "1", all three are stored under those strings and 3 is returned. Nested elements are not
    // visited.
    private static int indexPages(Option<DocumentSource> rootOpt, HashMap<String, PageRef> pageIndex) {
        int count = 0;
        if (rootOpt.isDefined()) {
            Node current = rootOpt.get().getDocument().getDocumentElement().getFirstChild();
            while (current != null) {
                if (current instanceof Element) {
                    Element root = (Element) current;
                    // DOM getAttribute returns an empty string for a missing attribute, and the
                    // length test skips such children.
                    String idAttr = root.getAttribute(XmlNames.instance.idAttr);
                    if (idAttr.length() > 0) {
                        int pageId = DocxXmlUtils.parseDecimalPrefix(0, idAttr);
                        // Children whose parsed prefix is negative are neither counted nor
                        // indexed.
                        if (pageId >= 0) {
                            if (pageId > count) {
                                count = pageId;
                            }
                            // The key is the raw attribute text, so equal text keeps only the
                            // later child, while ids that parse alike but read differently get
                            // separate entries.
                            pageIndex.put(idAttr, new PageRef(root));
                        }
                    }
                }

                current = current.getNextSibling();
            }
        }

        return count;
    }

    // Looks up the headerPages entry whose id equals elt's id. Returns None when elt has no id or
    // no entry matches, because Option.apply turns the map's null into None.
    public final Option<PageRef> findPage(Element elt) {
        String idAttr = elt.getAttribute(XmlNames.instance.idAttr);

        if (idAttr == null || idAttr.length() == 0) {
            return (Option) None$.MODULE$;
        }
        return Option$.MODULE$.apply(headerPages.get(idAttr));
    }

    // Same lookup against footerPages.
    public final Option<PageRef> findFooterPage(Element elt) {
        String idAttr = elt.getAttribute(XmlNames.instance.idAttr);
        if (idAttr == null || idAttr.length() == 0) {
            return (Option) None$.MODULE$;
        }
        return Option$.MODULE$.apply(footerPages.get(idAttr));
    }

    // Walks a simple XPath from the root of the bound custom XML part. It returns the element
    // reached, plus the attribute name when the path ends in @name. Only child steps, an optional
    // [n] position and an attribute step are understood. Namespace prefixes on element steps are
    // dropped before findChildNamed matches the name. Returns None when the store item is unknown,
    // its part is not parsed, or any step fails.
    public final Option<PathInfo> resolveBinding(String storeItemId, String xPath) {
        PartBindings pb = partBindings.get(storeItemId);
        if (pb == null || !pb.part.parsedDocument.isDefined()) {
            return (Option) None$.MODULE$;
        }

        Element root = pb.part.getRootElement();
        // Drops the leading slash and splits. parts[0] names the root itself, so the loop starts
        // at 1 with current already at the root. For example, "/ns0:root/ns0:item[2]/@id" gives
        // ns0:root, ns0:item[2] and @id.
        String[] parts = new StringOps(xPath.substring(1)).split('/');
        Element current = ElementUtil.wrap(root);
        Option<String> attr = (Option) None$.MODULE$;

        // The walk stops at the first failed step, when current becomes null, or as soon as an
        // attribute step matches; any steps after an attribute are ignored.
        for (int i = 1; ElementUtil.isDefined(current) && attr.isEmpty() && i < parts.length; ++i) {
            String part = parts[i];

            // The attribute name keeps any prefix written in the path, since prefixes are stripped
            // only from element steps.
            if (part.startsWith("@")) {
                if (ElementUtil.get(current).hasAttribute(part.substring(1))) {
                    attr = new Some<String>(part.substring(1));
                } else {
                    current = null;
                }
            } else {
                int p = part.indexOf(':');

                if (p != -1) {
                    part = part.substring(p + 1);
                }

                int q = part.lastIndexOf('[');

                if (q == -1) {
                    current = XmlElements.findChildNamed(DocxXmlUtils.asNode(ElementUtil.get(current)), part);
                } else if (part.endsWith("[1]")) {
                    current = XmlElements.findChildNamed(DocxXmlUtils.asNode(ElementUtil.get(current)), part.substring(0, part.length() - 3));
                } else {
                    // For item[2], q is 4 and idx is 2, so the second child named item is chosen.
                    // An idx of 0, or one greater than the number of such children, ends the walk
                    // with no result.
                    final int idx = DocxXmlUtils.parseDecimal(part.substring(q + 1, part.length() - 1));

                    ArrayList<Element> candidates = XmlElements.childrenNamed(
                            DocxXmlUtils.asNode(ElementUtil.get(current)),
                            part.substring(0, q));

                    if (idx > 0 && candidates.size() >= idx) {
                        current = ElementUtil.wrap(candidates.get(idx - 1));
                    } else {
                        current = null;
                    }
                }
            }
        }
        if (ElementUtil.isDefined(current)) {
            return new Some<PathInfo>(new PathInfo(attr, ElementUtil.get(current), pb));
        }
        return (Option) None$.MODULE$;
    }

    // Follows elt's relationship id from the main document to a chart part, then that chart's
    // externalData relationship to the part holding its data, and wraps them in a TemplateSheet.
    // The TemplatePart is cached per relationship id, but a new TemplateSheet is built on every
    // call and stored in resolvedLinks. Returns None at the first missing attribute, relationship,
    // part or externalData child.
    public final Option<TemplateSheet> resolveTemplateLink(Element elt) {
        if (!elt.hasAttribute(DocxXmlUtils.instance.relIdAttribute)) {
            return (Option) None$.MODULE$;
        }
        final String embedRefresh = elt.getAttribute(DocxXmlUtils.instance.relIdAttribute);
        Option<Element> relationship = opcPackage.findRelationship(getMainDocument(), embedRefresh);
        if (!(relationship instanceof Some)) {
            return (Option) None$.MODULE$;
        }
        // Target is relative to the main document, so it is resolved against that part's name
        // before part names are compared.
        String chartPartName = DocxXmlUtils.resolveRelativePath(getMainDocument().name,
                ((Some<Element>) relationship).x().getAttribute("Target"));
        final Option<DocumentSource> sheetPartName = opcPackage.parts.find(new PartIdEquals(chartPartName));
        if (!(sheetPartName instanceof Some)) {
            return (Option) None$.MODULE$;
        }
        final DocumentSource chartPart = ((Some<DocumentSource>) sheetPartName).x();
        // resolve the part holding the chart's external data
        final Element relExternalData = XmlElements.findChildNamed(DocxXmlUtils.asNode(chartPart.getRootElement()), XmlNames.instance.externalData);
        if (!ElementUtil.isDefined(relExternalData)) {
            return (Option) None$.MODULE$;
        }

        // On a cache hit the externalData relationship is not looked up again, and the cached
        // templater is reused.
        TemplatePart template = templateCache.get(embedRefresh);
        if (template == null) {
            if (ElementUtil.get(relExternalData).hasAttribute(DocxXmlUtils.instance.relIdAttribute)) {
                final String templateId = ElementUtil.get(relExternalData).getAttribute(DocxXmlUtils.instance.relIdAttribute);
                Option<Element> templateRel = opcPackage.findRelationship(chartPart, templateId);
                if (templateRel instanceof Some) {
                    // Here the target is resolved against the chart part's name, because this
                    // relationship belongs to the chart.
                    String templatePartName = DocxXmlUtils.resolveRelativePath(chartPart.name,
                            ((Some<Element>) templateRel).x().getAttribute("Target"));
                    final Option<DocumentSource> templatePart = opcPackage.parts.find(new PartIdMatches(templatePartName));
                    if (templatePart instanceof Some) {
                        template = new TemplatePart(((Some<DocumentSource>) templatePart).x(), transforms, pattern, limit);
                        templateCache.put(embedRefresh, template);
                    }
                }
            }
        }
        if (template == null) {
            return (Option) None$.MODULE$;
        }
        final TemplateSheet templateLink = new TemplateSheet(
                elt,
                chartPart,
                chartPart.getDocument(),
                template.templater);
        resolvedLinks.put(embedRefresh, templateLink);
        return new Some<TemplateSheet>(templateLink);
    }

    // Inserts times copies of the body range between the page boundaries found from p1 and p2,
    // placed after that range with each copy following the previous one. Returns, for each round
    // from 0, one CloneData for the copied range under the main document name, then one for each
    // header or footer part copied in that round. isLast, isOddFooter and iSectionProperties
    // decide which boundaries are used and what paragraph goes before each copy.
    public final ArrayList<CloneData> cloneSection$(int times, boolean isLast, Element p1, Element p2, boolean isOddFooter, Element iSectionProperties) {
        // Last body element as accepted by LastElementFilter. When it is section properties it
        // governs the final section and is treated apart below; it must not be null, as
        // getNodeName is called on it.
        Element footerPos = ElementUtil.filter(XmlElements.lastChildElement(DocxXmlUtils.asNode(getDocumentRoot())), new LastElementFilter());
        Element iSectionPropertiesEffHeader = null;
        Element iSectionPropertiesLastFooter = null;
        // For the last section both flags start true: header and footer parts are copied, and each
        // copy is preceded by a section break.
        boolean isCloningHeaders = isLast;
        boolean sectionSwitch = isLast;
        String footerPosName = footerPos.getNodeName();
        final boolean footerPosIsSectionProps = footerPosName != null && footerPosName.equals(XmlNames.instance.sectionProps);

        // Otherwise the code looks for page boundaries before p1 and p2. If p1 has one but p2 does
        // not, the boundary after p2 is used, and headers are copied only when that boundary is
        // the body's last element.
        if (!isLast) {
            iSectionPropertiesEffHeader = ContentTypes.findPreviousPageBoundary(p1, false, iSectionProperties);
            if (ElementUtil.isDefined(iSectionPropertiesEffHeader)) {
                iSectionPropertiesLastFooter = ContentTypes.findPreviousPageBoundary(p2, true, null);
                if (ElementUtil.isEmpty(iSectionPropertiesLastFooter)) {
                    iSectionPropertiesLastFooter = ElementUtil.wrap(ContentTypes.findPageBoundary(p2, true, null));
                    isCloningHeaders = footerPos == ElementUtil.get(iSectionPropertiesLastFooter);
                    sectionSwitch = footerPosIsSectionProps;
                }
            } else {
                // With no boundary before p1, headers are always copied, and a section break is
                // added only when the body ends in section properties.
                sectionSwitch = footerPosIsSectionProps;
                isCloningHeaders = true;
            }
        }

        Element pbEffHeader, pbLastFooter;
        // The previous boundaries are used only when both were found; otherwise both ends fall
        // back to findPageBoundary around p1 and p2.
        if (ElementUtil.isDefined(iSectionPropertiesEffHeader) && ElementUtil.isDefined(iSectionPropertiesLastFooter)) {
            pbEffHeader = ElementUtil.get(iSectionPropertiesEffHeader);
            pbLastFooter = ElementUtil.get(iSectionPropertiesLastFooter);
        } else {
            pbEffHeader = ContentTypes.findPageBoundary(p1, false, iSectionProperties);
            pbLastFooter = ContentTypes.findPageBoundary(p2, true, null);
        }
        // True when the range would end on the body's closing section properties; the end then
        // moves back to the element before them.
        final boolean lastIsSectionProps = pbLastFooter == footerPos && footerPosIsSectionProps;
        if (lastIsSectionProps) {
            // the section properties closing the body are not cloned; stop at the element before them
            pbLastFooter = ElementUtil.filter(XmlElements.instance.previousSiblingElement(DocxXmlUtils.asNode(pbLastFooter)), new PreviousElementFilter());
            isOddFooter = false;
        }
        // Elements from the start boundary to the end boundary; every round clones this same list.
        final ArrayList<Element> path = DocxXmlUtils.collectPath(pbEffHeader, pbLastFooter);
        ArrayList<Element> nss = new ArrayList<Element>();
        // Collects header and footer references inside the range, plus those of the closing
        // section properties when the range reached them. These are the original elements whose
        // parts get copied each round.
        for (int i = 0; i < path.size(); i++) {
            DocxXmlUtils.instance.collectByNames(path.get(i),
                    (Set) Predef$.MODULE$.Set()
                            .apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{XmlNames.instance.headerReference, XmlNames.instance.footerReference})), nss);
        }
        if (lastIsSectionProps) {
            DocxXmlUtils.instance.collectByNames(footerPos,
                    (Set) Predef$.MODULE$.Set()
                            .apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{XmlNames.instance.headerReference, XmlNames.instance.footerReference})), nss);
        }

        Option partMap;
        // Binding renumbering is prepared only when headers are copied and the package has bound
        // custom XML. partMap then holds the map that renumberTargets uses, built for times
        // copies.
        if (isCloningHeaders && partBindings.size() > 0) {
            ArrayList referenced = new ArrayList();
            ListOps.foreach(CollectionWrapper.wrap(path), new PartReferenceCollector(referenced));
            Option headerFooterParts;
            // Any empty step leaves partMap as None and no XPaths are changed: either no
            // referenced parts were found, or none passed ReferencedPartFilter.
            if (referenced.isEmpty()) {
                headerFooterParts = (Option) None$.MODULE$;
            } else {
                ArrayList filtered;
                if ((filtered = ListOps.filter(CollectionWrapper.wrap(referenced), new ReferencedPartFilter())).isEmpty()) {
                    headerFooterParts = (Option) None$.MODULE$;
                } else {
                    headerFooterParts = new Some(ListOps.flatMap(CollectionWrapper.wrap(filtered), new SharedBindingCollector(this)));
                }
            }
            if (headerFooterParts.isDefined()) {
                partMap = new Some(ContentTypes.buildPartMap((ArrayList) headerFooterParts.get(), times));
            } else {
                partMap = (Option) None$.MODULE$;
            }
        } else {
            partMap = (Option) None$.MODULE$;
        }

        // Built once before the loop, so every round works on the same original reference
        // elements.
        ArrayList<HeaderFooterElement> headerFooterElements = ListOps.map(
                CollectionWrapper.wrap(ListOps.filter(CollectionWrapper.wrap(nss), new HeaderFooterReferenceFilter())),
                HeaderFooterMapper.INSTANCE);

        ArrayList<CloneData> result = new ArrayList<CloneData>();
        Document doc = getMainDocument().getRootElement().getOwnerDocument();

        for (int i1 = 0; i1 < times; ++i1) {
            ArrayList<Element> brk = new ArrayList<Element>();

            // A paragraph holding a single run with a break of type page, placed before the copy.
            if (isOddFooter) {
                Element page = doc.createElement(XmlNames.instance.paragraph);
                Element run = doc.createElement(XmlNames.instance.run);
                Element br = doc.createElement(XmlNames.instance.lineBreak);
                page.appendChild(run);
                run.appendChild(br);
                br.setAttribute(XmlNames.instance.typeAttr, "page");
                brk.add(page);
            }

            // A paragraph whose paragraph properties hold a deep copy of the body's closing
            // section properties. It ends a section just before the copy.
            if (sectionSwitch) {
                Element page = doc.createElement(XmlNames.instance.paragraph);
                Element properties = doc.createElement(XmlNames.instance.paragraphProps);
                page.appendChild(properties);
                properties.appendChild(footerPos.cloneNode(true));
                brk.add(page);
            }

            // Order matters here. The range is cloned before createPartCopies repoints the
            // original header and footer references. Each copy therefore keeps the references the
            // originals had at that moment, while the originals move on to the newly created
            // parts.
            ArrayList<Element> elements = ListOps.map(CollectionWrapper.wrap(path), new ElementDeepCopier());
            brk.addAll(elements);
            // Breaks and copies go after the current end, and the end then moves to the last copy,
            // so round 1 lands after round 0 and the copies stay in order.
            XmlElements.insertAfter(DocxXmlUtils.asNode(pbLastFooter), brk);
            pbLastFooter = (Element) ListOps.last(CollectionWrapper.wrap(elements));
            if (partMap.isDefined()) {
                // The page number is round plus one, so the first copy's bindings move one
                // position past the shared binding's index.
                renumberTargets(elements, (HashMap) partMap.get(), i1 + 1);
            }
            result.add(new CloneData(i1, elements, getMainDocument().name));
            DocumentSource[] partCopies = createPartCopies(getMainDocument(), headerFooterElements);
            // Numbering and relinking run on the copies only after they are inserted into the
            // document.
            numbering.processElements(elements, true);
            relinkParts(elements);
            for (DocumentSource copy : partCopies) {
                ArrayList<Element> copyRoot = new ArrayList<Element>(1);
                copyRoot.add(copy.getRootElement());
                result.add(new CloneData(i1, copyRoot, copy.name));
            }
        }

        return result;
    }

    // Resolves a store item id and XPath pair, both required, into an XPathBinding. The binding
    // records the element reached, its ancestors and whether the path ended on an attribute.
    // Returns None when either value is missing, the path does not resolve, or the element has no
    // ancestor elements.
    public final Option<XPathBinding> bindXPath(Option<String> ssiOrig, Option<String> xPathOrig) {
        Tuple2<Option<String>, Option<String>> x = new Tuple2<Option<String>, Option<String>>(ssiOrig, xPathOrig);

        if (!(x._1() instanceof Some) || !(x._2() instanceof Some)) {
            return (Option) None$.MODULE$;
        }
        final String ssi = ((Some<String>) x._1()).x();
        final String xPath = ((Some<String>) x._2()).x();
        Option<PathInfo> found = resolveBinding(ssi, xPath);

        if (!(found instanceof Some)) {
            return (Option) None$.MODULE$;
        }
        PathInfo info = ((Some<PathInfo>) found).x();
        ArrayList<Element> ancestors;
        if ((ancestors = XmlElements.ancestorElements(DocxXmlUtils.asNode(info.element))).isEmpty()) {
            return (Option) None$.MODULE$;
        }
        return new Some<XPathBinding>(new XPathBinding(ssi, xPath, info.element, ancestors, info.attrValue.isDefined()));
    }

    // Makes freshly cloned elements independent of the ones they came from. Shape ids are renamed,
    // chart and note references go to their relinkers, and drawing properties get new ids counted
    // on from maxId. Hyperlinks with template markers get their own relationships.
    public final void relinkParts(ArrayList<Element> nodes) {
        ContentTypes.renameShapeIds(nodes);

        ArrayList<Element> charts = new ArrayList<Element>();
        DocxXmlUtils.instance.collectByName(nodes, XmlNames.instance.chart, charts);
        ListOps.foreach(CollectionWrapper.wrap(charts), new ChartRelinker(this));

        ArrayList<Element> notes = new ArrayList<Element>();
        DocxXmlUtils.instance.collectByName(nodes, XmlNames.instance.footnoteReference, notes);
        ListOps.foreach(CollectionWrapper.wrap(notes), new FootnoteRelinker(this));
        // The list is reused, so it is cleared before endnote references are gathered.
        notes.clear();
        DocxXmlUtils.instance.collectByName(nodes, XmlNames.instance.endnoteReference, notes);
        ListOps.foreach(CollectionWrapper.wrap(notes), new EndnoteRelinker(this));

        ArrayList<Element> paragraphs = new ArrayList<Element>();
        DocxXmlUtils.instance.collectByName(nodes, XmlNames.instance.drawingDocProps, paragraphs);
        // The returned value is the next free id, which becomes the new maxId.
        maxId = assignShapeIds(paragraphs, maxId);

        // Copy Hyperlinks
        ArrayList<Element> hrefs = new ArrayList<Element>();
        DocxXmlUtils.instance.collectByName(nodes, XmlNames.instance.hyperlink, hrefs);
        for (int hrefPosition = 0; hrefPosition < hrefs.size(); ++hrefPosition) {
            Element href = hrefs.get(hrefPosition);
            String id = href.getAttribute(DocxXmlUtils.instance.relIdAttribute);
            // A missing attribute reads as an empty string and skips the lookup. Hyperlinks whose
            // relationship has no template marker find nothing in hyperlinkRels and keep their id.
            Element relation = id.length() > 0
                    ? hyperlinkRels.get(id)
                    : null;
            if (relation != null) {
                // The new relationship keeps Type and Target and gets a fresh Id; TargetMode is
                // copied only when present.
                Element addedRel = opcPackage.addRelationship(
                        getMainDocument().name,
                        relation.getAttribute("Type"),
                        relation.getAttribute("Target"),
                        OpcPackage.generateRelationshipId()
                );
                String addedTargetMode = relation.getAttribute("TargetMode");

                if (addedTargetMode.length() > 0) {
                    addedRel.setAttribute("TargetMode", addedTargetMode);
                }

                String addedRelId = addedRel.getAttribute("Id");
                // Registering the new relationship lets a later clone of this clone be relinked
                // too.
                hyperlinkRels.put(addedRelId, addedRel);
                href.setAttribute(DocxXmlUtils.instance.relIdAttribute, addedRelId);
            }
        }
    }

    // Rewrites the XPath of every data-binding element under elts whose store item id is in
    // bindings, so that its shared prefix points at the copy for pageNr. For example, a binding
    // /root/item[2] with index 2 and pageNr 1 gives the prefix /root/item[3], and a data binding
    // /root/item[2]/name[1] becomes /root/item[3]/name[1]. Other store items are left alone.
    public static void renumberTargets(ArrayList<Element> elts, HashMap<String, SharedBinding> bindings, int pageNr) {
        final class XPathPrefixMapper extends AbstractFunction1<SharedBinding, String> implements Serializable {
            private final int offset;

            @Override
            public final String apply(SharedBinding binding) {
                // Keeps everything up to and including the last '[' and replaces the position with
                // index plus offset.
                int i = binding.xpath.lastIndexOf('[');
                return (binding.xpath.substring(0, i + 1)) + (binding.index + offset) + "]";
            }

            XPathPrefixMapper(int offset) {
                this.offset = offset;
            }
        }

        // Maps each store item id to its shifted prefix, built once for all elements.
        Map map = MapOps.mapValues(CollectionWrapper.wrap(bindings), new XPathPrefixMapper(pageNr));
        for (int i = 0; i < elts.size(); ++i) {
            Element element = elts.get(i);
            ArrayList<Element> dataBindings = DocxXmlUtils.instance.findElementsByName(element, XmlNames.instance.dataBinding);
            for (int j = 0; j < dataBindings.size(); j++) {
                Element dataBinding = dataBindings.get(j);
                if (dataBinding.hasAttribute(XmlNames.instance.storeItemID)
                        && dataBinding.hasAttribute(XmlNames.instance.xpath)) {
                    String storeItemID = dataBinding.getAttribute(XmlNames.instance.storeItemID);
                    String xpath = dataBinding.getAttribute(XmlNames.instance.xpath);
                    SharedBinding tag = bindings.get(storeItemID);
                    // Make sure to have a pair store item ID - xPath
                    if (tag != null) {
                        // The part after the shared prefix is kept as it is. The binding's XPath
                        // is expected to start with tag.xpath, since only that prefix's length is
                        // cut off.
                        dataBinding.setAttribute(XmlNames.instance.xpath, (String) map.get(storeItemID) + xpath.substring(tag.xpath.length()));
                    }
                }
                // give the enclosing control a new id value
                Element elt1 = XmlElements.findChildNamed(DocxXmlUtils.asNode(dataBinding.getParentNode()), XmlNames.instance.idAttr);
                // This runs for every data binding, whether or not its store item matched.
                if (ElementUtil.isDefined(elt1)) {
                    ElementUtil.get(elt1).setAttribute(XmlNames.instance.pageNumberAttr, String.valueOf(ElementUtil.hashCodeOf(elt1)));
                }
            }
        }
    }

    // For each header or footer reference, copies the part its relationship points to into a new
    // part under word/ and gives the copy's drawings new ids. It then points the reference element
    // at the copy through a new relationship of part. Returns the copies in the same order as
    // headerFooterElements, and throws IllegalArgumentException when the source part is missing.
    private DocumentSource[] createPartCopies(DocumentSource part, ArrayList<HeaderFooterElement> headerFooterElements) {
        DocumentSource[] partCopies = new DocumentSource[headerFooterElements.size()];

        for (int hNum = 0; hNum < headerFooterElements.size(); ++hNum) {

            HeaderFooterElement hfElem = headerFooterElements.get(hNum);

            // The number is one more than the count of part's relationships accepted by
            // ElementCounter for this element. With two such relationships and prefix header, the
            // copy is named header3.xml.
            int partNumber = opcPackage.getRelationships(part.name).count(new ElementCounter(hfElem)) + 1;
            // Option.get throws here if RelationshipFinder matches no relationship of part.
            final Element rel = (Element) opcPackage.getRelationships(part.name).find(new RelationshipFinder(hfElem)).get();

            // The Target is read as relative to word/, so the source part is looked up under word/
            // plus Target.
            String templatePartName = "word/" + rel.getAttribute("Target");
            Option<DocumentSource> templatePart = opcPackage.parts.find(new PartNameMatcher(templatePartName));

            if (templatePart.isEmpty()) {
                throw new IllegalArgumentException("Can't find part " + templatePartName);
            }
            String cloneName = hfElem.prefix + partNumber + ".xml";
            DocumentSource copy = opcPackage.addPart("word/" + cloneName, hfElem.isHeader
                    ? ContentTypes.instance.headerContentType
                    : ContentTypes.instance.footerContentType, templatePart.get());

            ArrayList<Element> items = DocxXmlUtils.instance.findElementsByName(copy.getDocument().getDocumentElement(), XmlNames.instance.drawingDocProps);
            maxId = assignShapeIds(items, maxId);

            // Adding the copy to the part set lets later lookups by name find it.
            opcPackage.parts.$plus$eq(copy);

            // Set header/footer elements to point to the new part
            Element copyRel = opcPackage.addRelationship(part.name, hfElem.typeUri, cloneName, OpcPackage.generateRelationshipId());
            hfElem.element.setAttribute(DocxXmlUtils.instance.relIdAttribute, copyRel.getAttribute("Id"));

            partCopies[hNum] = copy;
        }
        return partCopies;
    }

    // Numbers elements with consecutive id attributes from id and returns the next unused value.
    // Starting at 7 with three elements, they get 7, 8 and 9 and 10 is returned. For each element,
    // every relIds entry under its parent that leads to an existing part gets its own copy of that
    // diagram data part and a new relationship. Relationship ids are always resolved against the
    // main document.
    private int assignShapeIds(List<Element> elements, int id) {
        for (Element shapeProps : elements) {
            shapeProps.setAttribute("id", Integer.toString(id));
            ++id;
            ArrayList<Element> relIds = DocxXmlUtils.instance.findElementsByName(XmlElements.asElement(
                    DocxXmlUtils.asNode(shapeProps.getParentNode())
            ), XmlNames.instance.relIds);

            for (int j = 0; j < relIds.size(); ++j) {
                Element relIdElem = relIds.get(j);
                // Entries whose r:dm relationship or target part is not found are left unchanged.
                String rId = relIdElem.getAttribute("r:dm");
                Option<Element> relationship = opcPackage.findRelationship(getMainDocument(), rId);
                if (!(relationship instanceof Some)) {
                    continue;
                }
                final Some<Element> relationship1 = (Some<Element>) relationship;
                final String path = DocxXmlUtils.resolveRelativePath(getMainDocument().name, relationship1.x().getAttribute("Target"));
                Option<DocumentSource> rPart = this.opcPackage.parts.find(new PartIdMatcher(path));

                if (!(rPart instanceof Some)) {
                    continue;
                }

                // A 36-character UUID string has dashes at positions 8, 13, 18 and 23. Characters
                // 2 to 19 include three of them, so removing the dashes leaves 15 hex digits and
                // an id of 16 characters starting with R. The same id names the new part and its
                // relationship.
                String clonedRelId = "R" + UUID.randomUUID().toString().substring(2, 20).replace("-", "");
                String clonedDataName = "word/diagrams/data_" + clonedRelId + ".xml";

                DocumentSource clonePart = opcPackage.addPart(
                        clonedDataName,
                        "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml",
                        ((Some<DocumentSource>) rPart).x());
                opcPackage.parts.$plus$eq(clonePart);
                ArrayList<Element> cxnNodes = DocxXmlUtils.instance.findElementsByName(clonePart.getRootElement(), XmlNames.instance.cxn);

                for (int k = 0; k < cxnNodes.size(); ++k) {
                    Element cxn = cxnNodes.get(k);
                    // Each connection in the copy gets a new upper-case UUID in braces, so the
                    // copy's model ids differ from the source's.
                    cxn.setAttribute("modelId", "{" + UUID.randomUUID().toString().toUpperCase() + "}");
                }
                // The target is absolute, with a leading slash, unlike the relative targets used
                // for header and footer copies.
                opcPackage.addRelationship(getMainDocument().name, relationship1.x().getAttribute("Type"), "/" + clonePart.name, clonedRelId);
                relIdElem.setAttribute("r:dm", clonedRelId);
            }
        }
        return id;
    }

    // Opens the package from input and fills every index up front; only mainDocument and
    // documentRoot load on first use. The main document is read here only when hasMainDocument
    // holds. A package without word/document.xml therefore still constructs, with maxId at -1 and
    // no hyperlink entries.
    public DocxTemplate(InputStream input,
                        Function0<OutputStream> outputFactory,
                        Function1<Object, Object>[] transforms,
                        Regex pattern,
                        int limit) {
        this.outputFactory = outputFactory;
        this.transforms = transforms;
        this.pattern = pattern;
        this.limit = limit;
        this.opcPackage = new OpcPackage(input);

        // When the content-type search missed word/document.xml but the package contains it, that
        // part is added so the main document is still among parts.
        LinkedHashSet<DocumentSource> found = this.opcPackage.findPartsByContentTypes(ContentTypes.instance.wordPartTypes, (Option) None$.MODULE$);
        Option<DocumentSource> document;
        if (!found.exists(new DocumentPartCheck())
                && (document = this.opcPackage.parts.find(new DocumentPartFilter())).isDefined()) {
            found.add(document.get());
        }
        this.parts = found;

        HashMap<String, PartBindings> bindings = new HashMap<String, PartBindings>(1);
        // Visits each custom XML part accepted by PartHasPlaceholders. The visitor passes the
        // part's properties relationship to a handler that records bindings in this map.
        this.opcPackage.findPartsByContentTypes(
                (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{ContentTypes.instance.customXmlContentType})),
                new Some(new PartHasPlaceholders())).foreach(new PartElementVisitor(bindings));
        this.partBindings = bindings;

        this.hasMainDocument = this.parts.exists(new DocumentPartMatch());
        this.headerParts = this.opcPackage.findPartsByContentType(ContentTypes.instance.footnotesContentType).headOption();
        this.footerParts = this.opcPackage.findPartsByContentType(ContentTypes.instance.endnotesContentType).headOption();
        this.numbering = new DocumentTemplateIndex(this.parts.find(new NumberingPartFilter()),
                this.opcPackage.findPartsByContentType(ContentTypes.instance.stylesContentType));

        int nextId;
        if (this.hasMainDocument) {
            // Starts at -1 and folds nextDocPrId over the main document's root, then over every
            // header and footer part. Each call gets the previous result, and the last result
            // becomes maxId.
            IntRef counter = new IntRef(ContentTypes.nextDocPrId(this.getMainDocument().getRootElement(), -1));
            this.opcPackage.findPartsByContentTypes(
                    (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{
                            ContentTypes.instance.headerContentType, ContentTypes.instance.footerContentType})),
                    (Option) None$.MODULE$).foreach(new PageCountAccumulator(counter));
            nextId = counter.elem;
        } else {
            nextId = -1;
        }
        this.maxId = nextId;

        HashMap<String, Element> links = new HashMap<String, Element>();
        if (this.hasMainDocument) {
            Option<DocumentSource> docPart = this.opcPackage.findRelationshipsPart(this.getMainDocument().name);

            if (docPart instanceof Some) {
                ArrayList<Element> list = DocxXmlUtils.instance.collectChildElements(((Some<DocumentSource>) docPart).x().getRootElement());
                int i = 0;

                while (i < list.size()) {
                    Element e = list.get(i);
                    ++i;
                    String type = e.getAttribute("Type");

                    if (type.equals(DocxXmlUtils.instance.hyperlinkRelType)) {
                        String target = e.getAttribute("Target");

                        // Keeps only hyperlink relationships whose Target holds [[ or {{, written
                        // literally or percent-encoded in either letter case. These are the ones
                        // relinkParts gives a fresh relationship when cloned.
                        if (target.contains("%5b%5b")
                                || target.contains("%5B%5B")
                                || target.contains("%7b%7b")
                                || target.contains("%7B%7B")
                                || target.contains("[[")
                                || target.contains("{{")) {
                            links.put(e.getAttribute("Id"), e);
                        }
                    }
                }
            }
        }
        this.hyperlinkRels = links;

        this.resolvedLinks = new HashMap<String, TemplateSheet>();
        this.templateCache = new HashMap<String, TemplatePart>();
        this.headerPages = new HashMap<String, PageRef>();
        // These run last because indexPages needs the notes parts found above.
        this.headerCount = indexPages(this.headerParts, this.headerPages);
        this.footerPages = new HashMap<String, PageRef>();
        this.footerCount = indexPages(this.footerParts, this.footerPages);
        this.headerBuffer = new StringBuilder();
        this.footerBuffer = new StringBuilder();
    }

    // Wraps one top-level notes entry. It holds the entry's id text and the text elements inside
    // it, both read when the PageRef is constructed.
    public static final class PageRef {
        private final Element element;
        final String id;
        final ArrayList<Element> children;

        /**
         * Passes each text element, in the order collected, to TextAppender, which writes into one
         * shared builder.
         */
        public final String getText() {
            scala.collection.mutable.StringBuilder builder = new scala.collection.mutable.StringBuilder();
            ListOps.foreach(CollectionWrapper.wrap(this.children), new TextAppender(builder));
            return builder.toString();
        }

        /**
         * Deep-copies the entry, sets the copy's id to idx and appends it as the last child of the
         * same parent. The copy comes back as a new PageRef, and the receiver is unchanged.
         */
        public final PageRef cloneWithId(int idx) {
            Element copy = (Element) this.element.cloneNode(true);
            copy.setAttribute(XmlNames.instance.idAttr, Integer.toString(idx));
            this.element.getParentNode().appendChild(copy);

            return new PageRef(copy);
        }

        public PageRef(Element element) {
            this.element = element;
            this.id = element.getAttribute(XmlNames.instance.idAttr);
            this.children = DocxXmlUtils.instance.findElementsByName(element, XmlNames.instance.text);
        }
    }

    // Pairs a bound custom XML part with its tag bindings keyed by tag name; the map starts empty.
    public static final class PartBindings {
        final DocumentSource part;
        final HashMap<String, ArrayList<TagBind>> tagBindings;

        public PartBindings(DocumentSource part) {
            this.part = part;
            this.tagBindings = new HashMap<String, ArrayList<TagBind>>();
        }
    }

    // Value holder for a tag name and the elements bound to it, with field-by-field equality and
    // Scala product support.
    public static final class TagBind implements Product, Serializable {
        final String name;
        final ArrayList<Element> elements;

        public String productPrefix() {
            return "TagBind";
        }

        public int productArity() {
            return 2;
        }

        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.name;
                case 1:
                    return this.elements;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public boolean canEqual(Object x$1) {
            return x$1 instanceof TagBind;
        }

        public int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Equal when name and element list are both equal, with null matching only null. ArrayList
         * equality compares elements in order.
         */
        public boolean equals(Object x$1) {
            label56:
            {
                if (this != x$1) {
                    boolean var2;
                    if (x$1 instanceof TagBind) {
                        var2 = true;
                    } else {
                        var2 = false;
                    }

                    if (var2) {
                        label39:
                        {
                            TagBind var4 = (TagBind) x$1;
                            String var10000 = this.name;
                            String var5 = var4.name;
                            if (var10000 == null) {
                                if (var5 != null) {
                                    break label39;
                                }
                            } else if (!var10000.equals(var5)) {
                                break label39;
                            }

                            ArrayList var7 = this.elements;
                            ArrayList var6 = var4.elements;
                            if (var7 == null) {
                                if (var6 != null) {
                                    break label39;
                                }
                            } else if (!var7.equals(var6)) {
                                break label39;
                            }

                            break label56;
                        }
                    }

                    return false;
                }
            }

            return true;
        }

        public TagBind(String name, ArrayList<Element> elements) {
            this.name = name;
            this.elements = elements;
            Product$class.$init$(this);
        }
    }

    // Result of resolveBinding. It holds the attribute name when the path ended on one, the
    // element reached (the attribute's owner in that case) and the bindings of the part.
    public static final class PathInfo implements Product, Serializable {
        final Option<String> attrValue;
        final Element element;
        final PartBindings partBindings;

        @Override
        public String productPrefix() {
            return "PathInfo";
        }

        @Override
        public int productArity() {
            return 3;
        }

        @Override
        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.attrValue;
                case 1:
                    return this.element;
                case 2:
                    return this.partBindings;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        @Override
        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public boolean canEqual(Object x$1) {
            return x$1 instanceof PathInfo;
        }

        @Override
        public int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * All three fields must match, each compared with equals and with null matching only null.
         */
        @Override
        public boolean equals(Object x$1) {
            label64:
            {
                if (this != x$1) {
                    boolean var2;
                    if (x$1 instanceof PathInfo) {
                        var2 = true;
                    } else {
                        var2 = false;
                    }

                    if (var2) {
                        label47:
                        {
                            PathInfo var4 = (PathInfo) x$1;
                            Option var10000 = this.attrValue;
                            Option var5 = var4.attrValue;
                            if (var10000 == null) {
                                if (var5 != null) {
                                    break label47;
                                }
                            } else if (!var10000.equals(var5)) {
                                break label47;
                            }

                            Element var7 = this.element;
                            Element var6 = var4.element;
                            if (var7 == null) {
                                if (var6 != null) {
                                    break label47;
                                }
                            } else if (!var7.equals(var6)) {
                                break label47;
                            }

                            PartBindings var8 = this.partBindings;
                            PartBindings var9 = var4.partBindings;
                            if (var8 == null) {
                                if (var9 != null) {
                                    break label47;
                                }
                            } else if (!var8.equals(var9)) {
                                break label47;
                            }

                            break label64;
                        }
                    }

                    return false;
                }
            }

            return true;
        }

        public PathInfo(Option<String> attrValue, Element element, PartBindings partBindings) {
            this.attrValue = attrValue;
            this.element = element;
            this.partBindings = partBindings;
            Product$class.$init$(this);
        }
    }

    // Value holder for a part name, a relationship type and an index.
    public static final class ImagePart implements Product, Serializable {
        final String partName;
        final String relType;
        final int index;

        @Override
        public String productPrefix() {
            return "ImagePart";
        }

        @Override
        public int productArity() {
            return 3;
        }

        @Override
        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.partName;
                case 1:
                    return this.relType;
                case 2:
                    return BoxesRunTime.boxToInteger(this.index);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        @Override
        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public boolean canEqual(Object x$1) {
            return x$1 instanceof ImagePart;
        }

        /**
         * Mixes the three fields in declaration order and finalizes with arity 3, so objects equal
         * under equals get equal hashes.
         */
        @Override
        public int hashCode() {
            int var1 = -889275714;
            var1 = Statics.mix(var1, Statics.anyHash(this.partName));
            var1 = Statics.mix(var1, Statics.anyHash(this.relType));
            var1 = Statics.mix(var1, this.index);
            return Statics.finalizeHash(var1, 3);
        }

        @Override
        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Names are compared first with null matching only null, then index, and canEqual is
         * checked from the other side last.
         */
        @Override
        public boolean equals(Object x$1) {
            label60:
            {
                if (this != x$1) {
                    boolean var2;
                    if (x$1 instanceof ImagePart) {
                        var2 = true;
                    } else {
                        var2 = false;
                    }

                    if (var2) {
                        label43:
                        {
                            ImagePart var4 = (ImagePart) x$1;
                            String var10000 = this.partName;
                            String var5 = var4.partName;
                            if (var10000 == null) {
                                if (var5 != null) {
                                    break label43;
                                }
                            } else if (!var10000.equals(var5)) {
                                break label43;
                            }

                            var10000 = this.relType;
                            String var6 = var4.relType;
                            if (var10000 == null) {
                                if (var6 != null) {
                                    break label43;
                                }
                            } else if (!var10000.equals(var6)) {
                                break label43;
                            }

                            if (this.index == var4.index && var4.canEqual(this)) {
                                break label60;
                            }
                        }
                    }

                    return false;
                }
            }

            return true;
        }

        public ImagePart(String partName, String relType, int index) {
            this.partName = partName;
            this.relType = relType;
            this.index = index;
            Product$class.$init$(this);
        }
    }

    // Function object that turns reference elements into HeaderFooterElement values. The static
    // block creates one instance and the constructor stores itself in INSTANCE, so INSTANCE is set
    // as soon as the class loads and any later construction replaces it.
    public static final class HeaderFooterMapper extends AbstractFunction1<Element, HeaderFooterElement> implements Serializable {
        public static HeaderFooterMapper INSTANCE;

        static {
            new HeaderFooterMapper();
        }

        @Override
        public final String toString() {
            return "HFElement";
        }

        @Override
        public final HeaderFooterElement apply(Element v1) {
            return new HeaderFooterElement(v1);
        }

        public HeaderFooterMapper() {
            INSTANCE = this;
        }
    }

    // One cloned unit returned by cloneSection$: the round index, the copied elements, and the
    // name of the part they belong to, either the main document or a header or footer copy.
    public static final class CloneData implements Product, Serializable {
        final int index;
        final ArrayList<Element> elements;
        final String partName;

        @Override
        public String productPrefix() {
            return "CloneData";
        }

        @Override
        public int productArity() {
            return 3;
        }

        @Override
        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return BoxesRunTime.boxToInteger(index);
                case 1:
                    return this.elements;
                case 2:
                    return this.partName;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        @Override
        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        @Override
        public boolean canEqual(Object x$1) {
            return x$1 instanceof CloneData;
        }

        @Override
        public int hashCode() {
            int var1 = -889275714;
            var1 = Statics.mix(var1, this.index);
            var1 = Statics.mix(var1, Statics.anyHash(this.elements));
            var1 = Statics.mix(var1, Statics.anyHash(this.partName));
            return Statics.finalizeHash(var1, 3);
        }

        @Override
        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Compares index first, then elements and partName with null matching only null, then
         * canEqual.
         */
        @Override
        public boolean equals(Object x$1) {
            if (this != x$1) {
                boolean var2;
                if (x$1 instanceof CloneData) {
                    var2 = true;
                } else {
                    var2 = false;
                }

                if (!var2) {
                    return false;
                }

                CloneData var4 = (CloneData) x$1;
                if (index != var4.index) {
                    return false;
                }

                ArrayList var10000 = this.elements;
                ArrayList var5 = var4.elements;
                if (var10000 == null) {
                    if (var5 != null) {
                        return false;
                    }
                } else if (!var10000.equals(var5)) {
                    return false;
                }

                String var6 = this.partName;
                String var7 = var4.partName;
                if (var6 == null) {
                    if (var7 != null) {
                        return false;
                    }
                } else if (!var6.equals(var7)) {
                    return false;
                }

                if (!var4.canEqual(this)) {
                    return false;
                }
            }

            return true;
        }

        public CloneData(int index, ArrayList<Element> elements, String partName) {
            this.index = index;
            this.elements = elements;
            this.partName = partName;
            Product$class.$init$(this);
        }
    }

    // Reads a header or footer reference once: the element, a prefix taken from its node name, its
    // relationship id, whether it is a header, and the relationship type a copy needs. Only
    // element takes part in equality, hashing and toString; the other fields are derived from it.
    public static final class HeaderFooterElement implements Product, Serializable {
        final Element element;
        final String prefix;
        final String relId;
        final boolean isHeader;
        final String typeUri;

        public String productPrefix() {
            return "HFElement";
        }

        public int productArity() {
            return 1;
        }

        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.element;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public boolean canEqual(Object x$1) {
            return x$1 instanceof HeaderFooterElement;
        }

        public int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        public boolean equals(Object x$1) {
            if (this != x$1) {
                boolean var2;
                if (x$1 instanceof HeaderFooterElement) {
                    var2 = true;
                } else {
                    var2 = false;
                }

                if (!var2) {
                    return false;
                }

                HeaderFooterElement var4 = (HeaderFooterElement) x$1;
                Element var10000 = this.element;
                Element var5 = var4.element;
                if (var10000 == null) {
                    if (var5 != null) {
                        return false;
                    }
                } else if (!var10000.equals(var5)) {
                    return false;
                }

                if (!var4.canEqual(this)) {
                    return false;
                }
            }

            return true;
        }

        public HeaderFooterElement(Element element) {
            this.element = element;
            Product$class.$init$(this);
            // Characters 2 to 7 of the node name. With a two-letter namespace prefix,
            // w:headerReference gives header and w:footerReference gives footer, and
            // createPartCopies names copies from this.
            this.prefix = element.getNodeName().substring(2, 8);
            // Read at construction. createPartCopies later changes the element's attribute, after
            // which this field no longer matches it.
            this.relId = element.getAttribute(DocxXmlUtils.instance.relIdAttribute);
            String nodeName = element.getNodeName();
            String headerReference = XmlNames.instance.headerReference;
            // Any node name other than the header reference name counts as a footer.
            this.isHeader = nodeName != null && nodeName.equals(headerReference);
            this.typeUri = this.isHeader ? DocxXmlUtils.instance.headerRelType : DocxXmlUtils.instance.footerRelType;
        }
    }

    // Predicate matching a part whose name equals expected, with null matching only null. The
    // result is boxed because the Scala collection helpers take Object-returning functions.
    public final class PartIdEquals extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        private final String expected;

        @Override
        public final Object apply(DocumentSource part) {
            String name = part.name;
            String expected = this.expected;
            return BoxesRunTime.boxToBoolean(name == null ? expected == null : name.equals(expected));
        }

        public PartIdEquals(String expected) {
            this.expected = expected;
        }
    }

    // True for the part named word/document.xml; a null name never matches.
    public final class DocumentPartCheck extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            return BoxesRunTime.boxToBoolean(var10000 != null && var10000.equals("word/document.xml"));
        }
    }

    // Same test, used with find to fetch the part when the content-type search missed it.
    public final class DocumentPartFilter extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            return BoxesRunTime.boxToBoolean(var10000 != null && var10000.equals("word/document.xml"));
        }
    }

    // Selects custom XML parts using ContentTypes.isCustomXmlPart.
    public final class PartHasPlaceholders extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        @Override
        public final Object apply(DocumentSource part) {
            return BoxesRunTime.boxToBoolean(ContentTypes.isCustomXmlPart(part));
        }
    }

    // Visits one custom XML part. It finds the first relationship accepted by
    // CustomXmlPropsRelFilter and, when there is one, hands it to a CustomXmlPropsHandler built
    // with this visitor and the part. pageMap is the map the constructor later stores as
    // partBindings.
    public final class PartElementVisitor extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
        public final HashMap pageMap;

        @Override
        public final BoxedUnit apply(DocumentSource part) {
            Option<Element> rel = DocxTemplate.this.opcPackage.getRelationships(part.name).find(new CustomXmlPropsRelFilter());
            CustomXmlPropsHandler handler = new CustomXmlPropsHandler(this, part);
            if (!rel.isEmpty()) {
                handler.handle(rel.get());
            }
            return BoxedUnit.UNIT;
        }

        public PartElementVisitor(HashMap pageMap) {
            this.pageMap = pageMap;
        }
    }

    // Same word/document.xml test, used to set hasMainDocument.
    public final class DocumentPartMatch extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            return BoxesRunTime.boxToBoolean(var10000 != null && var10000.equals("word/document.xml"));
        }
    }

    // Finds word/numbering.xml for the numbering index.
    public final class NumberingPartFilter extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            return BoxesRunTime.boxToBoolean(var10000 != null && var10000.equals("word/numbering.xml"));
        }
    }

    // Threads a running value through nextDocPrId for each part. Each result goes into the shared
    // IntRef, so the constructor can read the final value.
    public final class PageCountAccumulator extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
        private final IntRef countRef;

        @Override
        public final BoxedUnit apply(DocumentSource part) {
            this.countRef.elem = ContentTypes.nextDocPrId(part.getRootElement(), this.countRef.elem);
            return BoxedUnit.UNIT;
        }

        public PageCountAccumulator(IntRef countRef) {
            this.countRef = countRef;
        }
    }

    // Same null-safe name equality as PartIdEquals.
    public final class PartIdMatches extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        private final String expected;

        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            String var2 = this.expected;
            return BoxesRunTime.boxToBoolean(var10000 == null ? var2 == null : var10000.equals(var2));
        }

        public PartIdMatches(String expected) {
            this.expected = expected;
        }
    }

    // Predicate over relationship elements: true when the file name of Target, as
    // DocxXmlUtils.fileName gives it, equals expectedTarget.
    public final class TargetMatches extends AbstractFunction1<Element, Object> implements Serializable {
        private final String expectedTarget;

        @Override
        public final Object apply(Element elt) {
            String var10000 = DocxXmlUtils.fileName(elt.getAttribute("Target"));
            String var2 = this.expectedTarget;
            return BoxesRunTime.boxToBoolean(var10000 == null ? var2 == null : var10000.equals(var2));
        }

        public TargetMatches(String expectedTarget) {
            this.expectedTarget = expectedTarget;
        }
    }

    // Same file-name comparison as TargetMatches.
    public final class TargetEquals extends AbstractFunction1<Element, Object> implements Serializable {
        private final String expectedTarget;

        @Override
        public final Object apply(Element elt) {
            String var10000 = DocxXmlUtils.fileName(elt.getAttribute("Target"));
            String var2 = this.expectedTarget;
            return BoxesRunTime.boxToBoolean(var10000 == null ? var2 == null : var10000.equals(var2));
        }

        public TargetEquals(String expectedTarget) {
            this.expectedTarget = expectedTarget;
        }
    }

    // Same null-safe name equality as PartIdEquals, used by assignShapeIds.
    public final class PartIdMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
        private final String expected;

        @Override
        public final Object apply(DocumentSource part) {
            String var10000 = part.name;
            String var2 = this.expected;
            return BoxesRunTime.boxToBoolean(var10000 == null ? var2 == null : var10000.equals(var2));
        }

        public PartIdMatcher(String expected) {
            this.expected = expected;
        }
    }

    // Result of bindXPath. It holds the store item id and XPath as given, the element they
    // reached, its ancestor elements, and whether the path ended on an attribute.
    public static final class XPathBinding implements Product, Serializable {
        final String storeItemId;
        final String xpath;
        final Element element;
        final ArrayList<Element> ancestors;
        final boolean isAttribute;

        public String productPrefix() {
            return "XPathBinding";
        }

        public int productArity() {
            return 5;
        }

        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.storeItemId;
                case 1:
                    return this.xpath;
                case 2:
                    return this.element;
                case 3:
                    return this.ancestors;
                case 4:
                    return BoxesRunTime.boxToBoolean(this.isAttribute);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public boolean canEqual(Object x$1) {
            return x$1 instanceof XPathBinding;
        }

        /**
         * Booleans are mixed in as 1231 or 1237, the values java.lang.Boolean.hashCode returns.
         */
        public int hashCode() {
            int var1 = -889275714;
            var1 = Statics.mix(var1, Statics.anyHash(this.storeItemId));
            var1 = Statics.mix(var1, Statics.anyHash(this.xpath));
            var1 = Statics.mix(var1, Statics.anyHash(this.element));
            var1 = Statics.mix(var1, Statics.anyHash(this.ancestors));
            var1 = Statics.mix(var1, this.isAttribute ? 1231 : 1237);
            return Statics.finalizeHash(var1, 5);
        }

        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        public boolean equals(Object x$1) {
            if (this != x$1) {
                if (!(x$1 instanceof XPathBinding)) {
                    return false;
                }

                XPathBinding other = (XPathBinding) x$1;
                String var10000 = this.storeItemId;
                String var5 = other.storeItemId;
                if (var10000 == null ? var5 != null : !var10000.equals(var5)) {
                    return false;
                }

                String var7 = this.xpath;
                String var6 = other.xpath;
                if (var7 == null ? var6 != null : !var7.equals(var6)) {
                    return false;
                }

                Element var8 = this.element;
                Element var9 = other.element;
                if (var8 == null ? var9 != null : !var8.equals(var9)) {
                    return false;
                }

                ArrayList var10 = this.ancestors;
                ArrayList var11 = other.ancestors;
                if (var10 == null ? var11 != null : !var10.equals(var11)) {
                    return false;
                }

                return this.isAttribute == other.isAttribute;
            }

            return true;
        }

        public XPathBinding(String storeItemId, String xpath, Element element, ArrayList<Element> ancestors, boolean isAttribute) {
            this.storeItemId = storeItemId;
            this.xpath = xpath;
            this.element = element;
            this.ancestors = ancestors;
            this.isAttribute = isAttribute;
            Product$class.$init$(this);
        }
    }

    // A binding shared by cloned copies. It holds its XPath, whose text after the last '['
    // renumberTargets replaces, the element, and the base position to which renumberTargets adds
    // the page number.
    public static final class SharedBinding implements Product, Serializable {
        final String xpath;
        private final Element element;
        final int index;

        public String productPrefix() {
            return "SharedBinding";
        }

        public int productArity() {
            return 3;
        }

        public Object productElement(int x$1) {
            switch (x$1) {
                case 0:
                    return this.xpath;
                case 1:
                    return this.element;
                case 2:
                    return BoxesRunTime.boxToInteger(this.index);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(x$1).toString());
            }
        }

        public Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public boolean canEqual(Object x$1) {
            return x$1 instanceof SharedBinding;
        }

        public int hashCode() {
            int var1 = -889275714;
            var1 = Statics.mix(var1, Statics.anyHash(this.xpath));
            var1 = Statics.mix(var1, Statics.anyHash(this.element));
            var1 = Statics.mix(var1, this.index);
            return Statics.finalizeHash(var1, 3);
        }

        public String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        public boolean equals(Object x$1) {
            if (this != x$1) {
                if (!(x$1 instanceof SharedBinding)) {
                    return false;
                }

                SharedBinding other = (SharedBinding) x$1;
                String var10000 = this.xpath;
                String var5 = other.xpath;
                if (var10000 == null ? var5 != null : !var10000.equals(var5)) {
                    return false;
                }

                Element var7 = this.element;
                Element var6 = other.element;
                if (var7 == null ? var6 != null : !var7.equals(var6)) {
                    return false;
                }

                return this.index == other.index;
            }

            return true;
        }

        public SharedBinding(String xpath, Element element, int index) {
            this.xpath = xpath;
            this.element = element;
            this.index = index;
            Product$class.$init$(this);
        }
    }

    // Holds a templater for one embedded part. The templater reads the part's content bytes and
    // writes into output, a buffer owned by this object.
    public static final class TemplatePart {
        public final DocumentSource part;
        public final ByteArrayOutputStream output;
        public final XmlTemplater templater;

        /**
         * Returns the same buffer on every call, so everything the templater writes accumulates in
         * output.
         */
        public final class OutputStreamSupplier extends AbstractFunction0<ByteArrayOutputStream> implements Serializable {
            @Override
            public final ByteArrayOutputStream apply() {
                return TemplatePart.this.output;
            }

            public OutputStreamSupplier() {
            }
        }

        public TemplatePart(DocumentSource part, Function1<Object, Object>[] functions, Regex pattern, int limit) {
            this.part = part;
            this.output = new ByteArrayOutputStream();

            // Built eagerly, so the part's bytes are read when the TemplatePart is created, which
            // resolveTemplateLink does once per cache key.
            this.templater = new XmlTemplater(new ByteArrayInputStream(part.content),
                    new OutputStreamSupplier(),
                    functions,
                    pattern,
                    limit);
        }
    }
}
