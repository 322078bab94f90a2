/*
 * Wraps an opened DOCX package so a template engine can read and rewrite its main document, header
 * and footer parts. The constructor runs first and builds shared state: part bindings, an id
 * counter seeded from the highest existing id, hyperlink relationships whose targets hold tags,
 * and numbered header and footer blocks. cloneBlocks copies a range of body elements count times.
 * For each copy it calls loadSubParts to duplicate the referenced header and footer parts, then
 * postProcessParts to renumber drawing ids, note references and hyperlink relationships. Image,
 * XPath lookup and text replacement helpers work on the same package and shared buffers.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function1;
import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.ObjectRef;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;
import scala.runtime.VolatileByteRef;

/**
 * Only the body lookup and relationship loading lock the instance; idCounter, textBuffer,
 * relationshipElements and the block maps are updated without locking.
 */
final class DocxTemplate {
    public final OpcPackage docxPackage;
    /**
     * The same resolver is also handed to the ChartPartProcessor built in the constructor.
     */
    final Function1<Document, Option<ImageInfo>> imageResolver;
    /**
     * Parts whose content type matches partsContentType; the constructor appends documentPart if
     * it is not already in the list.
     */
    final ArrayList<TemplateSource> parts;
    /**
     * Always Some of an empty map after construction; nothing in this class fills it.
     */
    final Option<HashMap<String, TagStyle[]>> tagStyles;
    /**
     * Holds the bindings, main relationship and aliases collected by the constructor's part scan;
     * the three fields below are read out of it.
     */
    private final Tuple3 initState;
    /**
     * Keyed by the path string that resolvePath and replaceInPath receive; each entry carries the
     * part and its tag bindings per XPath.
     */
    final HashMap<String, PartBinding> partBindingsByName;
    public final Option<String> mainRelId;
    /**
     * Starts as DefaultValues.instance.defaultAliases and may be replaced during the constructor's
     * part scan.
     */
    final Tuple2<String, String>[] pathAliases;
    public final TemplateSource documentPart;
    /**
     * Body element of the main document, set once by loadRootElement; it is only meaningful after
     * rootLoaded becomes true.
     */
    private Element cachedRoot;
    private final Option<TemplateSource> headerPart;
    private final Option<TemplateSource> footerPart;
    public final ChartPartProcessor fieldBinder;
    final RelationshipRegistry relRegistry;
    /**
     * Last id handed out; nextId and assignIds both advance it, so ids stay unique across drawing
     * properties and callers.
     */
    private int idCounter;
    /**
     * Hyperlink relationships of the main document keyed by relationship Id; postProcessParts adds
     * every copy it creates under the new Id.
     */
    final HashMap<String, Element> relationshipElements;
    /**
     * Header blocks keyed by their id attribute text; headerCount holds the largest numeric id
     * found by indexBlocks, or 0.
     */
    public final HashMap<String, RepeatBlock> headerBlocks;
    public int headerCount;
    public final HashMap<String, RepeatBlock> footerBlocks;
    public int footerCount;
    /**
     * Read from the document root via the pageSize and orient names respectively.
     */
    public final int pageWidth;
    public final int pageHeight;
    /**
     * Scratch buffer passed to every replaceTextAcrossNodes call, so replacements on one instance
     * must not run concurrently.
     */
    final StringBuilder textBuffer;
    /**
     * Volatile so a reader that sees true also sees cachedRoot, which is written before the flag.
     */
    private volatile boolean rootLoaded;

    /**
     * Double-checked lazy load: the flag is re-tested under the lock so only the first caller
     * looks up the body child, and requireChild decides what happens when it is missing.
     */
    private Element loadRootElement() {
        synchronized (this) {
            if (!rootLoaded) {
                cachedRoot = Util.DomUtil.requireChild(DocxXmlUtils.asNode((Node) documentPart.getRootElement()), WordXmlNames.instance.body);
                rootLoaded = true;
            }
        }
        return cachedRoot;
    }

    /**
     * Parsing is delegated to the package; only the resulting document element is returned.
     */
    public final Element parseDocument(byte[] data) {
        return docxPackage.parseXml(data).getDocumentElement();
    }

    /**
     * Fast path that skips the lock once the body has been cached.
     */
    public final Element getRootElement() {
        if (rootLoaded) {
            return cachedRoot;
        }
        return loadRootElement();
    }

    /**
     * Scans only the direct children of the part's document element. A child whose id attribute is
     * non-empty and parses to a non-negative number is stored under that id text. Returns the
     * largest number seen, so ids "2" and "7" give 7, and an absent part or no usable ids gives 0.
     * A repeated id text replaces the earlier entry.
     */
    private static int indexBlocks(Option<TemplateSource> part, HashMap<String, RepeatBlock> blocks) {
        int result = 0;
        if (part.isDefined()) {
            for (Node child = ((TemplateSource) part.get()).getDocument().getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    Element item;
                    String id;
                    if ((id = (item = (Element) child).getAttribute(WordXmlNames.instance.idAttribute)).length() > 0) {
                        int num;
                        if ((num = DocxUtils.parseDigitsInRange(0, id, id.length())) >= 0) {
                            if (num > result) {
                                result = num;
                            }
                            blocks.put(id, new RepeatBlock(num, item));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * An empty or missing id attribute yields None; a non-empty id not present in headerBlocks
     * also yields None, because Option.apply turns the null map result into None.
     */
    public final Option<RepeatBlock> findHeaderBlock(Element element) {
        String key;
        if ((key = element.getAttribute(WordXmlNames.instance.idAttribute)) != null && key.length() != 0) {
            return Option$.MODULE$.apply(headerBlocks.get(key));
        }
        return (Option) None$.MODULE$;
    }

    /**
     * Same lookup as findHeaderBlock but against footerBlocks.
     */
    public final Option<RepeatBlock> findFooterBlock(Element element) {
        String key;
        if ((key = element.getAttribute(WordXmlNames.instance.idAttribute)) != null && key.length() != 0) {
            return Option$.MODULE$.apply(footerBlocks.get(key));
        }
        return (Option) None$.MODULE$;
    }

    // Walks a simple XPath ("/a/b[2]/@attr") from the root of the bound part.
    private Option<PathInfo> resolvePath(String path, String xpath) {
        // Returns None when the path has no binding or its part has no document. The leading "/"
        // is dropped, so "/a/b[2]/@attr" splits into "a", "b[2]", "@attr". Step 0 names the root
        // itself and is skipped, so the walk starts at index 1. It ends when an element is
        // missing, an attribute step has matched, or no steps remain; any step after the attribute
        // is ignored.
        PartBinding binding;
        if ((binding = partBindingsByName.get(path)) != null && binding.part.hasDocument()) {
            Element startElement = binding.part.getRootElement();
            String[] components = new StringOps(xpath.substring(1)).split('/');
            Element currentElement = ElementUtil.identity(startElement);
            Option alias = (Option) None$.MODULE$;
            int i = 1;
            while (ElementUtil.isPresent(currentElement) && alias.isEmpty() && i < components.length) {
                String component = components[i];
                i++;
                // An attribute step must be the last one that matters: if the attribute exists its
                // name becomes the alias and the loop stops, otherwise the element is cleared and
                // the result is None.
                if (component.startsWith("@")) {
                    if (ElementUtil.same(currentElement).hasAttribute(component.substring(1))) {
                        alias = new Some(component.substring(1));
                        continue;
                    }
                    currentElement = null;
                    continue;
                }
                int colonPos;
                // Any namespace prefix is removed before the child is looked up, so "w:p" is
                // matched as "p".
                if ((colonPos = component.indexOf(':')) != -1) {
                    component = component.substring(colonPos + 1);
                }
                int lbPos;
                if ((lbPos = component.lastIndexOf('[')) == -1) {
                    currentElement = Util.DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) ElementUtil.same(currentElement)), component);
                    continue;
                }
                // "[1]" is handled as a plain first-child lookup, which avoids collecting all
                // same-named siblings.
                if (component.endsWith("[1]")) {
                    currentElement = Util.DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) ElementUtil.same(currentElement)), component.substring(0, component.length() - 3));
                    continue;
                }
                // Parses the text between the last '[' and the final character, so "tr[3]" gives
                // 3.
                int index = DocxUtils.parseInt(component.substring(lbPos + 1, component.length() - 1));
                ArrayList siblings = Util.DomUtil.childrenNamed(DocxXmlUtils.asNode((Node) ElementUtil.same(currentElement)), component.substring(0, lbPos));
                Element next;
                // Positions are 1-based: index 3 picks siblings.get(2), and 0, a negative index or
                // one past the sibling count ends the walk with no element.
                if (index > 0 && siblings.size() >= index) {
                    next = ElementUtil.identity((Element) siblings.get(index - 1));
                } else {
                    next = null;
                }
                currentElement = next;
            }
            if (ElementUtil.isPresent(currentElement)) {
                return new Some(new PathInfo(alias, ElementUtil.same(currentElement), binding));
            }
            return (Option) None$.MODULE$;
        }
        return (Option) None$.MODULE$;
    }

    /**
     * Returns false when the path does not resolve or no bindings were recorded for this exact
     * xpath string. Otherwise it returns true even if find occurs nowhere. An attribute target has
     * only its first occurrence replaced, so "Hi [[a]] [[a]]" becomes "Hi X [[a]]". An element
     * target goes through replaceTextAcrossNodes. Every TagBind whose tag equals find then gets
     * the same replacement.
     */
    public final boolean replaceInPath(String path, String xpath, String find, String replace) {
        Option pathInfoOpt;
        boolean z;
        if ((pathInfoOpt = resolvePath(path, xpath)) instanceof Some) {
            Some some;
            ArrayList bindings;
            boolean found;
            // Bindings are looked up by the full xpath, so "/a/b" and "/a/b[1]" are distinct keys
            // even though both resolve to the same element.
            if ((bindings = ((PathInfo) (some = (Some) pathInfoOpt).x()).binding.bindings.get(xpath)) == null) {
                found = false;
            } else {
                Option attrName;
                if ((attrName = ((PathInfo) some.x()).alias) instanceof Some) {
                    Some someAttr = (Some) attrName;
                    String text;
                    int pos = (text = ((PathInfo) some.x()).element.getAttribute((String) someAttr.x())).indexOf(find);
                    if (pos >= 0) {
                        String replaced = new scala.collection.mutable.StringBuilder()
                                .append((Object) text.substring(0, pos)).append((Object) replace)
                                .append((Object) text.substring(pos + find.length())).toString();
                        ((PathInfo) some.x()).element.setAttribute((String) someAttr.x(), replaced);
                    }
                } else {
                    ArrayList single;
                    (single = new ArrayList<>(1)).add(((PathInfo) some.x()).element);
                    // Wrapped in a one-element list because replaceTextAcrossNodes works on lists
                    // of elements.
                    DocxUtils.replaceTextAcrossNodes(single, find, replace, true, textBuffer);
                }
                for (int i = 0; i < bindings.size(); i++) {
                    TagBind tagBind;
                    String tag = (tagBind = (TagBind) bindings.get(i)).tag;
                    // Null-safe comparison: a TagBind with a null tag matches only a null find.
                    if (tag == null ? find == null : tag.equals(find)) {
                        DocxUtils.replaceTextAcrossNodes(tagBind.elements, find, replace, true, textBuffer);
                    }
                }
                found = true;
            }
            z = found;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Chart lookup is delegated to fieldBinder, scoped to the main document part.
     */
    public final Option<ChartBinding> findChart(Element element) {
        return fieldBinder.findChart(element, documentPart);
    }

    /**
     * Pre-increments, so a counter at 41 returns 42; assignIds reads and advances the same
     * counter.
     */
    public final int nextId() {
        idCounter++;
        return idCounter;
    }

    /**
     * Registers "image/<ext>" as the default content type for the extension, stores the bytes as a
     * new media part, and links it from target's relationships. The id field is one more than the
     * image relationships counted before the new one is added. Sizes are scaled by resolution:
     * width 200 at horizontalResolution 100 gives 914400 * 200 / 100 = 1828800. The float cast
     * then truncates toward zero.
     */
    public final ImagePart addImageFromInfo(ImageInfo image, String target) {
        docxPackage.addDefaultContentType(image.extension,
                new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"image/", ""}))
                .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{image.extension})));
        TemplateSource nextPart = docxPackage.addBinaryPart("word/media/image",
                new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"image/", ""}))
                .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{image.extension})), image.content,
                new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{".", ""}))
                .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{image.extension})));
        Document rels = docxPackage.getOrCreateRelationshipsPart(target).getDocument();
        // Counted before addRelationship runs, so the +1 makes the new relationship's ordinal.
        int cntRel = Util.DomUtil.countChildren(DocxXmlUtils.asNode((Node) rels.getDocumentElement()), new ImageRelTypeMatcher()) + 1;
        // The relationship id returned here becomes the first field of the ImagePart, not a part
        // path.
        String id = docxPackage.addRelationship(target, DocxUtils.IMAGE_REL_TYPE, nextPart);
        // 914400 EMUs per inch
        return new ImagePart(id, nextPart.contentType, cntRel, (long) (float) ((double) (914400L * image.width) / image.horizontalResolution),
                (long) (float) ((double) (914400L * image.height) / image.verticalResolution));
    }

    /**
     * SVG variant: the package builds the part and reports its width and height, which are passed
     * through unchanged instead of being derived from a resolution.
     */
    public final ImagePart addImageFromDocument(Document image, String target) {
        OpcPackage.ImageResult imagePart = docxPackage.addSvgImage("word/media/image", image);
        Document rels = docxPackage.getOrCreateRelationshipsPart(target).getDocument();
        // Uses its own matcher and counts before the relationship is added, so the +1 is the new
        // image's ordinal.
        int cntRel = Util.DomUtil.countChildren(DocxXmlUtils.asNode((Node) rels.getDocumentElement()), new ImageRelTypeMatcher2()) + 1;
        String id = docxPackage.addRelationship(target, DocxUtils.IMAGE_REL_TYPE, imagePart.part);
        return new ImagePart(id, imagePart.part.contentType, cntRel, imagePart.width, imagePart.height);
    }

    // Copies the body content between the start and end markers count times, inserting each copy
    // before the end marker and cloning referenced header/footer parts along the way.
    public final ArrayList<CloneData> cloneBlocks(int countIn, boolean includeSections, Element startIn, Element endIn, boolean pageBreak, Element sectionPrefix) {
        // childElements over the body must yield an element, otherwise BodyNotFound3 decides the
        // failure; lastIsSection records whether that element is a section-properties element.
        Element bodyNode = ElementUtil.orElse(Util.DomUtil.childElements(DocxXmlUtils.asNode((Node) getRootElement())), new BodyNotFound3());
        Element startNode = null;
        Element headNode = null;
        // Both flags start from includeSections and are narrowed below only when sections are
        // excluded.
        boolean bindTags = includeSections;
        boolean copySection = includeSections;
        String nodeName = bodyNode.getNodeName();
        String sectionProps = WordXmlNames.instance.sectionProps;
        boolean lastIsSection = nodeName != null && nodeName.equals(sectionProps);
        if (!includeSections) {
            // Without sections, a section boundary is tried first for the start; only if one is
            // found is a section boundary looked up for the end.
            startNode = PartConstants.sectionBoundaryElement(startIn, false, sectionPrefix);
            if (ElementUtil.isPresent(startNode)) {
                headNode = PartConstants.sectionBoundaryElement(endIn, true, null);
                if (ElementUtil.isAbsent(headNode)) {
                    // No section boundary at the end: the plain boundary is used, tags are bound
                    // only when that boundary is the body's section element, and section copying
                    // follows lastIsSection.
                    headNode = ElementUtil.identity(PartConstants.boundaryElement(endIn, true, null));
                    bindTags = bodyNode == ElementUtil.same(headNode);
                    copySection = lastIsSection;
                }
            } else {
                // No section boundary at the start: tags are always bound and section copying
                // follows lastIsSection.
                copySection = lastIsSection;
                bindTags = true;
            }
        }
        Tuple2 tuple;
        // The section pair is used only when both ends were found; otherwise both ends fall back
        // to plain boundaries of startIn and endIn.
        if (ElementUtil.isPresent(startNode) && ElementUtil.isPresent(headNode)) {
            Object start = Predef$.MODULE$.ArrowAssoc(ElementUtil.same(startNode));
            Element end = ElementUtil.same(headNode);
            tuple = new Tuple2(start, end);
        } else {
            Object start = Predef$.MODULE$.ArrowAssoc(PartConstants.boundaryElement(startIn, false, sectionPrefix));
            Element end = PartConstants.boundaryElement(endIn, true, null);
            tuple = new Tuple2(start, end);
        }
        Element startElement = (Element) tuple._1();
        Element endElement = (Element) tuple._2();
        // When the range ends on the body's own section properties, the end moves to the next
        // element so the copies go after it, and no page break is added because the copied section
        // supplies the split.
        boolean splitsSection = bodyNode == endElement && lastIsSection;
        if (splitsSection) {
            endElement = ElementUtil.orElse(Util.DomUtil.nextElement(DocxXmlUtils.asNode((Node) endElement)), new MissingPageThrower());
        }
        boolean addBreak = splitsSection ? false : pageBreak;
        // The elements between the two boundaries, as collectUntil defines that range, form the
        // template copied on each iteration.
        ArrayList elements = DocxXmlUtils.collectUntil(startElement, endElement);
        ArrayList root = new ArrayList<>();
        for (int k = 0; k < elements.size(); k++) {
            // Collects content-tag descendants of every template element; those carrying a
            // relationship id are later treated as header or footer references.
            DocxXmlUtils.instance.collectDescendantsByName((Element) elements.get(k), PartConstants.instance.contentTag, root);
        }
        if (splitsSection) {
            // When the section is split, references inside the section properties are gathered
            // too, so their parts are copied as well.
            DocxXmlUtils.instance.collectDescendantsByName(bodyNode, PartConstants.instance.contentTag, root);
        }
        Option tagsMap;
        // Shared data bindings are indexed only when tags are bound and some part bindings exist.
        // Candidates are filtered to those with a store item id and mapped to XPath bindings. If
        // no candidate survives, tagsMap stays None and no renumbering happens.
        if (bindTags && partBindingsByName.size() > 0) {
            ArrayList candidates = new ArrayList<>();
            TemplateNode.ListUtil.forEach(TextUtil.identityList(elements), new DataBindingGatherer(candidates));
            Option collected;
            if (candidates.isEmpty()) {
                collected = (Option) None$.MODULE$;
            } else {
                ArrayList filtered;
                if ((filtered = TemplateNode.ListUtil.filter(TextUtil.identityList(candidates), new StoreItemIdFilter())).isEmpty()) {
                    collected = (Option) None$.MODULE$;
                } else {
                    collected = new Some(TemplateNode.ListUtil.collect(TextUtil.identityList(filtered), new XPathBindingMapper(this)));
                }
            }
            if (collected.isDefined()) {
                tagsMap = new Some(PartConstants.indexSharedBindings((ArrayList) collected.get(), countIn));
            } else {
                tagsMap = (Option) None$.MODULE$;
            }
        } else {
            tagsMap = (Option) None$.MODULE$;
        }
        // Each content-tag element with a relationship-id attribute becomes an HFElement
        // describing the header or footer reference to duplicate.
        ArrayList templates = TemplateNode.ListUtil.map(TextUtil.identityList(TemplateNode.ListUtil.filter(TextUtil.identityList(root), new HasRelIdAttributeFilter())), CloneBlockFn.instance);
        ArrayList<CloneData> clones = new ArrayList<>();
        Document dom = documentPart.getRootElement().getOwnerDocument();
        // Reused each iteration and cleared before loadSubParts fills it with old-to-new
        // relationship ids for that copy.
        HashMap idSet = new HashMap<>();
        // Shared by all iterations and passed to ElementIdIndexer and collectIds.
        ArrayList binds = new ArrayList<>(templates.size());
        for (int i = 0; i < countIn; i++) {
            ArrayList bodyChildren = new ArrayList<>();
            // Page break paragraph built as paragraph > run > break with type "page", placed
            // before the copied content.
            if (addBreak) {
                Element p = dom.createElement(WordXmlNames.instance.paragraph);
                Element r = dom.createElement(WordXmlNames.instance.run);
                Element br = dom.createElement(WordXmlNames.instance.lineBreak);
                p.appendChild(r);
                r.appendChild(br);
                br.setAttribute(WordXmlNames.instance.typeAttr, "page");
                bodyChildren.add(p);
            }
            // A paragraph whose properties hold a deep copy of the section element, so each copy
            // carries its own section settings.
            if (copySection) {
                Element p = dom.createElement(WordXmlNames.instance.paragraph);
                Element pp = dom.createElement(WordXmlNames.instance.paragraphProps);
                p.appendChild(pp);
                pp.appendChild(bodyNode.cloneNode(true));
                bodyChildren.add(p);
            }
            // Fresh deep copies on every iteration; the template elements themselves are never
            // inserted.
            ArrayList nodes = TemplateNode.ListUtil.map(TextUtil.identityList(elements), new DeepElementCopier());
            bodyChildren.addAll(nodes);
            Util.DomUtil.insertNodesBefore(DocxXmlUtils.asNode((Node) endElement), bodyChildren);
            // The last copied node becomes the insertion anchor for the next iteration.
            endElement = (Element) TemplateNode.ListUtil.last(TextUtil.identityList(nodes));
            if (tagsMap.isDefined()) {
                // The offset is i + 1, so a shared binding at index 1 becomes 2 in the first copy
                // and 3 in the second.
                renumberSharedBindings(nodes, (HashMap) tagsMap.get(), i + 1);
            }
            // The body copy is reported first for index i; the header and footer copies for the
            // same index follow it.
            clones.add(new CloneData(i, nodes, documentPart.name));
            idSet.clear();
            // Duplicates every referenced header and footer part for this copy; idSet then maps
            // each original reference id to the new one.
            TemplateSource[] subs = loadSubParts(documentPart, templates, idSet);
            if (!idSet.isEmpty()) {
                // References are rewritten only when some part was copied; the section element is
                // covered as well when it was duplicated.
                TemplateNode.ListUtil.forEach(TextUtil.identityList(nodes), new ElementIdIndexer(idSet, binds));
                if (copySection) {
                    PartConstants.instance.collectIds(idSet, bodyNode, binds);
                }
            }
            // The copied nodes are indexed in the relationship registry before post-processing
            // renumbers ids and relationships in them.
            relRegistry.indexElements(nodes, true);
            postProcessParts(nodes);
            int k = 0;
            // Each copied part is reported with its root element so callers can fill it like body
            // content.
            while (k < subs.length) {
                TemplateSource part = subs[k];
                k++;
                ArrayList partElements;
                (partElements = new ArrayList<>(1)).add(part.getRootElement());
                clones.add(new CloneData(i, partElements, part.name));
            }
        }
        return clones;
    }

    /**
     * Both arguments must be Some and the path must resolve. An element with no ancestors gives
     * None. hasAlias records whether the xpath ended on an attribute.
     */
    public final Option<XPathBinding> bindXPath(Option<String> path, Option<String> xpath) {
        Tuple2 tuple2;
        if ((tuple2 = new Tuple2(path, xpath))._1() instanceof Some) {
            Some some = (Some) tuple2._1();
            if (tuple2._2() instanceof Some) {
                Some some2 = (Some) tuple2._2();
                Option pathInfoOpt;
                if ((pathInfoOpt = resolvePath((String) some.x(), (String) some2.x())) instanceof Some) {
                    Some some3 = (Some) pathInfoOpt;
                    ArrayList elements;
                    return (elements = Util.DomUtil.ancestorElements(DocxXmlUtils.asNode((Node) ((PathInfo) some3.x()).element))).isEmpty() ? (Option) None$.MODULE$
                            : new Some(new XPathBinding((String) some.x(), (String) some2.x(), ((PathInfo) some3.x()).element, elements,
                            ((PathInfo) some3.x()).alias.isDefined()));
                }
                return (Option) None$.MODULE$;
            }
        }
        return (Option) None$.MODULE$;
    }

    public final void postProcessParts(ArrayList<Element> elements) {
        // Order matters: parts are normalized and charts relinked before note references, drawing
        // ids and hyperlinks are renumbered.
        PartConstants.normalizeParts(elements);
        fieldBinder.relinkCharts(elements, documentPart, documentPart);
        ArrayList notes = new ArrayList<>();
        DocxXmlUtils.instance.collectByName(elements, WordXmlNames.instance.footnoteReference, notes);
        // Footnote references are renumbered through HeaderBlockNumberer and endnote references
        // through FooterBlockNumberer; the notes list is cleared between the two passes.
        TemplateNode.ListUtil.forEach(TextUtil.identityList(notes), new HeaderBlockNumberer(this));
        notes.clear();
        DocxXmlUtils.instance.collectByName(elements, WordXmlNames.instance.endnoteReference, notes);
        TemplateNode.ListUtil.forEach(TextUtil.identityList(notes), new FooterBlockNumberer(this));
        ArrayList diagramParts = new ArrayList<>();
        DocxXmlUtils.instance.collectByName(elements, WordXmlNames.instance.docProps, diagramParts);
        // Drawing property ids continue from idCounter, and the advanced value is stored back so
        // later calls keep counting up.
        idCounter = assignIds(diagramParts, idCounter);
        ArrayList hlinks = new ArrayList<>();
        DocxXmlUtils.instance.collectByName(elements, WordXmlNames.instance.hyperlink, hlinks);
        int k = 0;
        while (k < hlinks.size()) {
            Element link = (Element) hlinks.get(k);
            k++;
            String rid;
            Element rel;
            // Only links whose r:id is a tagged hyperlink relationship are touched. Each gets a
            // new relationship on the main document with the same Type, Target and TargetMode, so
            // the copy can be edited without changing the original link.
            if ((rid = link.getAttribute("r:id")).length() > 0 && (rel = relationshipElements.get(rid)) != null) {
                String newRid = docxPackage.nextRelIdFor(documentPart.name);
                Element newRel = docxPackage.createRelationshipElement(documentPart.name, rel.getAttribute("Type"), rel.getAttribute("Target"), newRid);
                String mode;
                if ((mode = rel.getAttribute("TargetMode")).length() > 0) {
                    newRel.setAttribute("TargetMode", mode);
                }
                // The new id is registered too, while the old entry stays for later copies of the
                // same link.
                relationshipElements.put(newRid, newRel);
                link.setAttribute("r:id", newRid);
            }
        }
    }

    /**
     * Maps each store item id to its renumbered name, then walks every dataBinding under the given
     * elements. A binding with both attributes and a known store item id has its xpath prefix
     * replaced. The xpath is cut at the shared name's length, so it must begin with that name.
     * Example: sharedName "/r/item[1]", index 1, offset 2 turns "/r/item[1]/name" into
     * "/r/item[3]/name". Each binding's sibling id element also gets its value attribute set to
     * ElementUtil.hashOf of that element.
     */
    public static void renumberSharedBindings(ArrayList<Element> elements, HashMap<String, SharedBinding> bindings, int offset) {
        // Rewrites "name[n]" into "name[n + offset]".
        final class IndexedPathFn extends AbstractFunction1<SharedBinding, String> implements Serializable {
            /**
             * Offset added to every binding's stored index.
             */
            private final int offset;

            @Override
            public final String apply(SharedBinding binding) {
                // Keeps everything up to and including the last '[', then appends the shifted
                // index and "]".
                return new scala.collection.mutable.StringBuilder()
                        .append((Object) binding.sharedName.substring(0, binding.sharedName.lastIndexOf('[') + 1))
                        .append(BoxesRunTime.boxToInteger(binding.index + offset)).append((Object) "]").toString();
            }

            public IndexedPathFn(int offset) {
                this.offset = offset;
            }
        }
        Map renamed = TemplateNode.MapUtil.mapValues(TextUtil.identityMap(bindings), new IndexedPathFn(offset));
        int i = 0;
        while (i < elements.size()) {
            Element element = elements.get(i);
            i++;
            ArrayList dataBindings = DocxXmlUtils.instance.getElementsByName(element, WordXmlNames.instance.dataBinding);
            int k = 0;
            while (k < dataBindings.size()) {
                Element dataBinding = (Element) dataBindings.get(k);
                k++;
                if (dataBinding.hasAttribute(WordXmlNames.instance.storeItemId) && dataBinding.hasAttribute(WordXmlNames.instance.xpathAttr)) {
                    String key = dataBinding.getAttribute(WordXmlNames.instance.storeItemId);
                    String xpath = dataBinding.getAttribute(WordXmlNames.instance.xpathAttr);
                    SharedBinding binding;
                    if ((binding = bindings.get(key)) != null) {
                        dataBinding.setAttribute(WordXmlNames.instance.xpathAttr,
                                new scala.collection.mutable.StringBuilder()
                                .append((Object) (String) renamed.get(key))
                                .append((Object) xpath.substring(binding.sharedName.length())).toString());
                    }
                }
                // Runs for every dataBinding, even ones whose xpath was not rewritten.
                Element idElement = Util.DomUtil.firstChildNamed(DocxXmlUtils.asNode(dataBinding.getParentNode()), WordXmlNames.instance.idAttribute);
                if (ElementUtil.isPresent(idElement)) {
                    Element same = ElementUtil.same(idElement);
                    String name = WordXmlNames.instance.value;
                    same.setAttribute(name, BoxesRunTime.boxToInteger(ElementUtil.hashOf(idElement)).toString());
                }
            }
        }
    }

    /**
     * Copies each referenced part and returns the copies in the same order as gather. The
     * relationship must exist, or Option.get throws NoSuchElementException. The target's base name
     * must name a part under "word/", otherwise an IllegalArgumentException is thrown. Each copy
     * gets fresh drawing ids and a new relationship from source; relIds records the old and new
     * ids.
     */
    private TemplateSource[] loadSubParts(TemplateSource source, ArrayList<HFElement> gather, HashMap<String, String> relIds) {
        ObjectRef rels = ObjectRef.zero();
        VolatileByteRef relsLoaded = VolatileByteRef.create((byte) 0);
        TemplateSource[] result = new TemplateSource[gather.size()];
        for (int i = 0; i < gather.size(); i++) {
            HFElement reference;
            String id = (reference = gather.get(i)).rId.getValue();
            // The source's relationships are read on the first reference only and reused for the
            // rest of this call.
            Element rel = (Element) ((byte) (relsLoaded.elem & 1) == 0 ? lazyParts(source, rels, relsLoaded) : (Seq) rels.elem)
                    .find(new IdMatcher2(id)).get();
            String path = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"word/", ""}))
                    .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{Base64Util.baseName(rel.getAttribute("Target"))}));
            Option partOpt = docxPackage.findPart(path);
            PartNotFound notFound = new PartNotFound(path);
            if (partOpt.isEmpty()) {
                throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find part ",
                        ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{notFound.partName})));
            }
            TemplateSource part = (TemplateSource) partOpt.get();
            // Copied under "word" with the reference's prefix; header references get the main
            // content type and all others the alternate one.
            TemplateSource nextPart = docxPackage.copyPart("word", reference.prefix, reference.isMainNs ? PartConstants.instance.mainContentType : PartConstants.instance.altContentType, part);
            idCounter = assignIds(DocxXmlUtils.instance.getElementsByName(nextPart.getRootElement(), WordXmlNames.instance.docProps), idCounter);
            relIds.put(id, docxPackage.addRelationship(source.name, reference.kind, nextPart));
            result[i] = nextPart;
        }
        return result;
    }

    // Numbers drawing properties and gives every referenced diagram its own data part.
    private int assignIds(List<Element> elements, int id) {
        // Each drawing properties element gets the next id: starting from 10 with three elements
        // gives 11, 12 and 13, and 13 is returned. Diagram references under the same parent are
        // resolved against the main document. The target part is copied, every connection gets a
        // fresh braced upper-case UUID as modelId, and r:dm is pointed at a new relationship. A
        // reference whose relationship or part is missing is left unchanged.
        int next = id;
        for (Element docProps : elements) {
            next++;
            docProps.setAttribute("id", BoxesRunTime.boxToInteger(next).toString());
            ArrayList relIds = DocxXmlUtils.instance.getElementsByName(Util.DomUtil.asElement(DocxXmlUtils.asNode(docProps.getParentNode())), WordXmlNames.instance.diagramRelIds);
            int k = 0;
            while (k < relIds.size()) {
                Element relIdElement = (Element) relIds.get(k);
                k++;
                String rid = relIdElement.getAttribute("r:dm");
                Option relOpt;
                // Relationships are always looked up on documentPart, including when the drawing
                // sits in a copied header or footer.
                if ((relOpt = docxPackage.findRelationship(documentPart, rid)) instanceof Some) {
                    Some some = (Some) relOpt;
                    String path = DocxUtils.resolveRelativePath(documentPart.name, ((Element) some.x()).getAttribute("Target"));
                    Option partOpt;
                    if ((partOpt = docxPackage.findPart(path)) instanceof Some) {
                        Some some2 = (Some) partOpt;
                        TemplateSource part = docxPackage.copyPart("word/diagrams", "data",
                                "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml",
                                (TemplateSource) some2.x());
                        ArrayList cxns = DocxXmlUtils.instance.getElementsByName(part.getRootElement(), WordXmlNames.instance.diagramCxn);
                        int c = 0;
                        while (c < cxns.size()) {
                            Element cxn = (Element) cxns.get(c);
                            c++;
                            cxn.setAttribute("modelId",
                                    new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"{",
                                    "}"}))
                                    .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{UUID.randomUUID().toString()
                                    .toUpperCase()})));
                        }
                        relIdElement.setAttribute("r:dm", docxPackage.addRelationship(documentPart.name, ((Element) some.x()).getAttribute("Type"), part));
                    }
                }
            }
        }
        return next;
    }

    // Loads the relationships of the given part once per caller.
    private final Seq lazyParts(TemplateSource source, ObjectRef rels, VolatileByteRef relsLoaded) {
        // Bit 0 of the flag marks the relationships as loaded; the check is repeated under the
        // instance lock so the package is queried at most once per flag.
        synchronized (this) {
            if ((byte) (relsLoaded.elem & 1) == 0) {
                rels.elem = docxPackage.getRelationships(source.name);
                relsLoaded.elem |= 1;
            }
        }
        return (Seq) rels.elem;
    }

    public DocxTemplate(OpcPackage docxPackage, Function3<Object, String, String[], Object>[] row, Pattern parseDoc, int defaultPlotWidth, int defaultPlotHeight,
            Function1<Document, Option<ImageInfo>> imageResolver) {
        // Construction order matters: bindings, documentPart and the header and footer parts must
        // exist before the id counter, relationship map and block indexes that depend on them are
        // built.
        this.docxPackage = docxPackage;
        this.imageResolver = imageResolver;
        this.parts = docxPackage.getPartsByContentTypes(PartConstants.instance.partsContentType);
        this.tagStyles = new Some(new HashMap<>());
        HashMap partBindingsByName = new HashMap<>(1);
        ObjectRef mainRel = ObjectRef.create(None$.MODULE$);
        ObjectRef aliases = ObjectRef.create(DefaultValues.instance.defaultAliases);
        // FirstPartBindingProcessor fills the bindings map and writes the main relationship and
        // aliases through the two references, which are read back just below.
        TemplateNode.ListUtil.forEach(TextUtil.identityList(TemplateNode.ListUtil.filter(TextUtil.identityList(docxPackage.parts), new CxClosure23())),
                new FirstPartBindingProcessor(this, partBindingsByName, mainRel, aliases));
        Tuple3 tuple = new Tuple3(partBindingsByName, (Option) mainRel.elem, (Tuple2[]) aliases.elem);
        this.initState = new Tuple3(tuple._1(), tuple._2(), tuple._3());
        this.partBindingsByName = (HashMap) this.initState._1();
        this.mainRelId = (Option) this.initState._2();
        this.pathAliases = (Tuple2[]) this.initState._3();
        // Locates the main document by content type and relationship type, with
        // "word/document.xml" given to the package as the fallback path.
        this.documentPart = docxPackage.getMainPart(PartConstants.instance.documentContentType, PartConstants.instance.documentRelType, "word/document.xml");
        if (!this.parts.contains(this.documentPart)) {
            this.parts.add(this.documentPart);
        }
        // Only the first header part and the first footer part are indexed; none found gives None
        // and a count of 0.
        this.headerPart = TemplateNode.ListUtil.headOption(TextUtil.identityList(docxPackage.findPartsByType(PartConstants.instance.headerContentType)));
        this.footerPart = TemplateNode.ListUtil.headOption(TextUtil.identityList(docxPackage.findPartsByType(PartConstants.instance.footerContentType)));
        this.fieldBinder = new ChartPartProcessor("word", docxPackage, row, parseDoc, defaultPlotWidth, defaultPlotHeight, imageResolver);
        // The registry receives the first listed part accepted by NumberingSourceMatcher, plus all
        // parts of the section content type.
        this.relRegistry = new RelationshipRegistry(docxPackage, TemplateNode.CollectionUtil.find(TextUtil.identityCollection((Collection) this.parts), new NumberingSourceMatcher()),
                docxPackage.findPartsByType(PartConstants.instance.sectionContentType));
        // Starts from the document's id, or -1 if readInt finds none; MaxIdUpdater then raises it
        // over all main and alternate parts so nextId never reuses an existing id.
        IntRef maxId = IntRef.create(PartConstants.readInt(this.documentPart.getRootElement(), -1));
        TemplateNode.ListUtil.forEach(TextUtil.identityList(docxPackage.findPartsByTypes((Set) Predef$.MODULE$.Set()
                .apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{PartConstants.instance.mainContentType, PartConstants.instance.altContentType})))),
                new MaxIdUpdater(maxId));
        this.idCounter = maxId.elem;
        HashMap hashMap = new HashMap<>();
        Option partOpt;
        // Without a relationships part for the main document the map stays empty and no hyperlinks
        // are duplicated.
        if ((partOpt = docxPackage.findRelationshipsPartOf(this.documentPart.name)) instanceof Some) {
            Some some = (Some) partOpt;
            ArrayList relations = DocxXmlUtils.instance.getDescendants(((TemplateSource) some.x()).getRootElement());
            int k = 0;
            while (k < relations.size()) {
                Element r = (Element) relations.get(k);
                k++;
                String type = r.getAttribute("Type");
                String hyperlinkType = DocxUtils.HYPERLINK_REL_TYPE;
                // Only hyperlink relationships are candidates.
                if (type == null || !type.equals(hyperlinkType)) {
                    continue;
                }
                String target;
                // only hyperlinks whose target contains a tag
                if (!(target = r.getAttribute("Target")).contains("%5b%5b") && !target.contains("%5B%5B")
                        && !target.contains("%7b%7b") && !target.contains("%7B%7B")
                        && !target.contains("%3c%3c") && !target.contains("%3C%3C")
                        && !target.contains("[[") && !target.contains("{{") && !target.contains("<<")) {
                    continue;
                }
                // Stored by relationship Id, which is the value hyperlinks carry in r:id.
                hashMap.put(r.getAttribute("Id"), r);
            }
        }
        this.relationshipElements = hashMap;
        this.headerBlocks = new HashMap<>();
        // Counts are the largest block numbers, so new blocks can be numbered above them.
        this.headerCount = indexBlocks(this.headerPart, this.headerBlocks);
        this.footerBlocks = new HashMap<>();
        this.footerCount = indexBlocks(this.footerPart, this.footerBlocks);
        // Page size values are read once here and never updated.
        this.pageWidth = PartConstants.readCount(this.documentPart.getRootElement(), WordXmlNames.instance.pageSize);
        this.pageHeight = PartConstants.readCount(this.documentPart.getRootElement(), WordXmlNames.instance.orient);
        this.textBuffer = new StringBuilder();
    }

    /**
     * A numbered block inside a header or footer part; key is its id attribute text and items are
     * its text descendants captured at construction.
     */
    public static final class RepeatBlock {
        private final int index;
        private final Element element;
        final String key;
        final ArrayList<Element> items;

        /**
         * Concatenates the blocks' text items in document order through TextAppender.
         */
        public final String joinText() {
            scala.collection.mutable.StringBuilder builder = new scala.collection.mutable.StringBuilder();
            TemplateNode.ListUtil.forEach(TextUtil.identityList(items), new TextAppender(builder));
            return builder.toString();
        }

        /**
         * Appends a deep copy with the new id at the end of the original's parent and returns a
         * block for it; the copy is not added to headerBlocks or footerBlocks.
         */
        public final RepeatBlock cloneWithIndex(int newIndex) {
            Element clone;
            (clone = (Element) element.cloneNode(true)).setAttribute(WordXmlNames.instance.idAttribute, BoxesRunTime.boxToInteger(newIndex).toString());
            element.getParentNode().appendChild(clone);
            return new RepeatBlock(newIndex, clone);
        }

        public RepeatBlock(int index, Element element) {
            this.index = index;
            this.element = element;
            this.key = element.getAttribute(WordXmlNames.instance.idAttribute);
            this.items = DocxXmlUtils.instance.getElementsByName(element, WordXmlNames.instance.text);
        }
    }

    /**
     * Pairs a part with its tag bindings, keyed by the XPath string that replaceInPath looks up.
     */
    public static final class PartBinding {
        final TemplateSource part;
        final HashMap<String, ArrayList<TagBind>> bindings;

        public PartBinding(TemplateSource part) {
            this.part = part;
            this.bindings = new HashMap<>();
        }
    }

    /**
     * A tag together with the elements whose text holds it; replaceInPath edits these elements
     * when the tag is replaced.
     */
    public static final class TagBind implements Product, Serializable {
        final String tag;
        final ArrayList<Element> elements;

        public final String productPrefix() {
            return "TagBind";
        }

        public final int productArity() {
            return 2;
        }

        /**
         * Index 0 is the tag and 1 the element list; any other index throws
         * IndexOutOfBoundsException.
         */
        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return tag;
                case 1:
                    return elements;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof TagBind;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Equal when both tags match null-safely and the element lists are equal element by
         * element under ArrayList.equals.
         */
        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof TagBind) {
                    TagBind tagBind = (TagBind) other;
                    String tag2 = tagBind.tag;
                    if (tag == null ? tag2 == null : tag.equals(tag2)) {
                        ArrayList elements2 = tagBind.elements;
                        if (elements == null ? elements2 == null : elements.equals(elements2)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        public TagBind(String tag, ArrayList<Element> elements) {
            this.tag = tag;
            this.elements = elements;
            Product$class.$init$(this);
        }
    }

    /**
     * Result of resolvePath: the element reached, the attribute name when the path ended on an
     * attribute, and the binding of the part.
     */
    public static final class PathInfo implements Product, Serializable {
        final Option<String> alias;
        final Element element;
        final PartBinding binding;

        public final String productPrefix() {
            return "PathInfo";
        }

        public final int productArity() {
            return 3;
        }

        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return alias;
                case 1:
                    return element;
                case 2:
                    return binding;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof PathInfo;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * All three fields must be equal, each compared null-safely.
         */
        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof PathInfo) {
                    PathInfo pathInfo = (PathInfo) other;
                    Option alias2 = pathInfo.alias;
                    if (alias == null ? alias2 == null : ((Object) alias).equals(alias2)) {
                        Element element2 = pathInfo.element;
                        if (element == null ? element2 == null : element.equals(element2)) {
                            PartBinding binding2 = pathInfo.binding;
                            if (binding == null ? binding2 == null : binding.equals(binding2)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        }

        public PathInfo(Option<String> alias, Element element, PartBinding binding) {
            this.alias = alias;
            this.element = element;
            this.binding = binding;
            Product$class.$init$(this);
        }
    }

    /**
     * The partName field receives the relationship id from addRelationship in both image methods;
     * id is the image relationship ordinal and the sizes are in EMUs.
     */
    public static final class ImagePart implements Product, Serializable {
        final String partName;
        final String contentType;
        final int id;
        final long widthEmu;
        final long heightEmu;

        public final String productPrefix() {
            return "ImagePart";
        }

        public final int productArity() {
            return 5;
        }

        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return partName;
                case 1:
                    return contentType;
                case 2:
                    return BoxesRunTime.boxToInteger(id);
                case 3:
                    return BoxesRunTime.boxToLong(widthEmu);
                case 4:
                    return BoxesRunTime.boxToLong(heightEmu);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof ImagePart;
        }

        @Override
        public final int hashCode() {
            // Mixes all five fields in declaration order and finalizes with the field count,
            // consistent with equals.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714,
                    Statics.anyHash(partName)), Statics.anyHash(contentType)), id), Statics.longHash(widthEmu)), Statics.longHash(heightEmu)), 5);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ImagePart) {
                    ImagePart imagePart = (ImagePart) other;
                    String partName2 = imagePart.partName;
                    if (partName == null ? partName2 == null : partName.equals(partName2)) {
                        String contentType2 = imagePart.contentType;
                        // Every field must match and the other object must accept this one through
                        // canEqual.
                        if ((contentType == null ? contentType2 == null : contentType.equals(contentType2)) && id == imagePart.id
                                && widthEmu == imagePart.widthEmu && heightEmu == imagePart.heightEmu && imagePart.canEqual(this)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        public ImagePart(String partName, String contentType, int id, long widthEmu, long heightEmu) {
            this.partName = partName;
            this.contentType = contentType;
            this.id = id;
            this.widthEmu = widthEmu;
            this.heightEmu = heightEmu;
            Product$class.$init$(this);
        }
    }

    /**
     * Stateless function that wraps an element in an HFElement; the static block creates the
     * single instance, whose constructor stores itself in instance.
     */
    public static final class CloneBlockFn extends AbstractFunction1<Element, HFElement> implements Serializable {
        public static CloneBlockFn instance;

        static {
            new CloneBlockFn();
        }

        @Override
        public final String toString() {
            return "HFElement";
        }

        @Override
        public final HFElement apply(Element element) {
            return new HFElement(element);
        }

        public CloneBlockFn() {
            instance = this;
        }
    }

    /**
     * One cloned unit: the copy index, its top-level elements, and the name of the part they live
     * in.
     */
    public static final class CloneData implements Product, Serializable {
        final int index;
        final ArrayList<Element> elements;
        final String partName;

        public final String productPrefix() {
            return "CloneData";
        }

        public final int productArity() {
            return 3;
        }

        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return BoxesRunTime.boxToInteger(index);
                case 1:
                    return elements;
                case 2:
                    return partName;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof CloneData;
        }

        @Override
        public final int hashCode() {
            // Combines index, elements and partName in that order, matching the fields equals
            // compares.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(-889275714, index), Statics.anyHash(elements)),
                    Statics.anyHash(partName)), 3);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof CloneData) {
                    CloneData cloneData = (CloneData) other;
                    if (index == cloneData.index) {
                        ArrayList elements2 = cloneData.elements;
                        if (elements == null ? elements2 == null : elements.equals(elements2)) {
                            String partName2 = cloneData.partName;
                            if ((partName == null ? partName2 == null : partName.equals(partName2)) && cloneData.canEqual(this)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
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

    /**
     * Describes a header or footer reference element: its relationship id attribute, its kind, and
     * the prefix used when copying the part.
     */
    public static final class HFElement implements Product, Serializable {
        private final Element r;
        final String prefix;
        final Attr rId;
        final boolean isMainNs;
        final String kind;

        public final String productPrefix() {
            return "HFElement";
        }

        public final int productArity() {
            return 1;
        }

        /**
         * Only the wrapped element counts as a product field, so equality and hashing ignore the
         * derived fields.
         */
        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return r;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof HFElement;
        }

        @Override
        public final int hashCode() {
            return ScalaRunTime$.MODULE$._hashCode(this);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof HFElement) {
                    HFElement hfElement = (HFElement) other;
                    Element element2 = hfElement.r;
                    if ((r == null ? element2 == null : r.equals(element2)) && hfElement.canEqual(this)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        public HFElement(Element r) {
            this.r = r;
            Product$class.$init$(this);
            // Characters 2 to 7 of the node name; for a name such as "w:headerReference" this
            // gives "header". A name shorter than eight characters throws
            // StringIndexOutOfBoundsException.
            this.prefix = r.getNodeName().substring(2, 8);
            // Null when the element has no r:id attribute; loadSubParts then fails when it reads
            // the value.
            this.rId = r.getAttributeNode("r:id");
            String nodeName = r.getNodeName();
            String headerReference = WordXmlNames.instance.headerReference;
            // Only the header reference name counts as main, and it selects the header
            // relationship type; every other element is treated as a footer.
            this.isMainNs = nodeName != null && nodeName.equals(headerReference);
            this.kind = this.isMainNs ? DocxUtils.HEADER_REL_TYPE : DocxUtils.FOOTER_REL_TYPE;
        }
    }

    /**
     * Result of bindXPath: the path and xpath given, the resolved element, its ancestors, and
     * whether the xpath ended on an attribute.
     */
    public static final class XPathBinding implements Product, Serializable {
        final String source;
        final String target;
        final Element element;
        final ArrayList<Element> elements;
        final boolean hasAlias;

        public final String productPrefix() {
            return "XPathBinding";
        }

        public final int productArity() {
            return 5;
        }

        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return source;
                case 1:
                    return target;
                case 2:
                    return element;
                case 3:
                    return elements;
                case 4:
                    return BoxesRunTime.boxToBoolean(hasAlias);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof XPathBinding;
        }

        @Override
        public final int hashCode() {
            // Mixes all five fields; the boolean contributes one of two fixed constants.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714,
                    Statics.anyHash(source)), Statics.anyHash(target)), Statics.anyHash(element)), Statics.anyHash(elements)),
                    hasAlias ? 1231 : 1237), 5);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof XPathBinding) {
                    XPathBinding xPathBinding = (XPathBinding) other;
                    String source2 = xPathBinding.source;
                    if (source == null ? source2 == null : source.equals(source2)) {
                        String target2 = xPathBinding.target;
                        if (target == null ? target2 == null : target.equals(target2)) {
                            Element element2 = xPathBinding.element;
                            if (element == null ? element2 == null : element.equals(element2)) {
                                ArrayList elements2 = xPathBinding.elements;
                                // All five fields must match, with lists compared element by
                                // element.
                                if ((elements == null ? elements2 == null : elements.equals(elements2)) && hasAlias == xPathBinding.hasAlias) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
            return true;
        }

        public XPathBinding(String source, String target, Element element, ArrayList<Element> elements, boolean hasAlias) {
            this.source = source;
            this.target = target;
            this.element = element;
            this.elements = elements;
            this.hasAlias = hasAlias;
            Product$class.$init$(this);
        }
    }

    /**
     * Two separate attribute lists, both empty when the object is created.
     */
    public static final class AttrLists {
        public final ArrayList<Attr> attrs = new ArrayList<>();
        public final ArrayList<Attr> nsAttrs = new ArrayList<>();
    }

    /**
     * A data binding shared by repeated copies; sharedName is the xpath prefix ending in an index,
     * and index is the number inside its brackets, which renumberSharedBindings shifts.
     */
    public static final class SharedBinding implements Product, Serializable {
        final String sharedName;
        private final Element element;
        final int index;

        public final String productPrefix() {
            return "SharedBinding";
        }

        public final int productArity() {
            return 3;
        }

        public final Object productElement(int n) {
            switch (n) {
                case 0:
                    return sharedName;
                case 1:
                    return element;
                case 2:
                    return BoxesRunTime.boxToInteger(index);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object other) {
            return other instanceof SharedBinding;
        }

        @Override
        public final int hashCode() {
            // Mixes sharedName, element and index in that order, matching the fields equals
            // compares.
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(-889275714, Statics.anyHash(sharedName)),
                    Statics.anyHash(element)), index), 3);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof SharedBinding) {
                    SharedBinding sharedBinding = (SharedBinding) other;
                    String sharedName2 = sharedBinding.sharedName;
                    if (sharedName == null ? sharedName2 == null : sharedName.equals(sharedName2)) {
                        Element element2 = sharedBinding.element;
                        if ((element == null ? element2 == null : element.equals(element2)) && index == sharedBinding.index) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        public SharedBinding(String sharedName, Element element, int index) {
            this.sharedName = sharedName;
            this.element = element;
            this.index = index;
            Product$class.$init$(this);
        }
    }
}
