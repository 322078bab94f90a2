/*
 * Opens a Word package from a stream, finds its main document part and body on first use, and
 * works template data into that document. resolvePath walks a simple slash path into a bound
 * custom part, which replaceText and createXPathBinding build on. loadPartBinding connects a chart
 * element to a renderer for its embedded workbook. buildClones copies a range of body blocks n
 * times and, for each copy, calls remapImageIds, copyHeaderParts and processRelationships, which
 * create parts and relationships through packageReader. Those copy steps share idCounter through
 * assignIds, while the two lazy getters share the initFlags bits.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TemplateRenderer
{
    public final StreamFactory<OutputStream> outputFactory;
    /**
     * Stored as given; loadPartBinding passes converters, settings and mode to each PartRenderer
     * it creates.
     */
    public final Transformer2<Object, Object>[] converters;
    public final TemplateOptions settings;
    public final int mode;

    /**
     * Opened from the constructor's input. Every part lookup, new part and new relationship in
     * this class goes through it.
     */
    public final Workbook packageReader;

    /**
     * Parts reached through the main-document relationship type, plus a fallback part added by the
     * constructor when none matches DocumentPartFilterD. The lazily loaded documentPart is picked
     * from this set.
     */
    final PartSet<DocumentSource> mainDocument;

    /**
     * Keyed by field name, as resolvePath looks it up. The constructor fills it through
     * ChartRelationRegistrar. Each entry's inner map is keyed by the full query string.
     */
    final HashMap<String, PartBindings> partBindings;
    /**
     * True when some main-document part matches DocumentPartFilterB. Only then does the
     * constructor seed idCounter from the package and collect the hyperlink relationships that
     * processRelationships copies.
     */
    public final boolean useDiagrams;

    private DocumentSource documentPart;
    /**
     * Lock-free fast path: once bit 1 of initFlags is set, documentPart is returned directly.
     * Otherwise loadMainPart fills it under the object lock.
     */
    public final DocumentSource getDocumentPart()
    {
        if ((byte)(initFlags & 1) == 0)
            return loadMainPart();
        else
            return documentPart;
    }

    private Element documentElement;
    /**
     * Same scheme as getDocumentPart, using bit 2 of initFlags for the body element of the main
     * part.
     */
    public final Element getDocumentElement2()
    {
        if ((byte)(initFlags & 2) == 0)
            return loadDocumentElement();
        else
            return documentElement;
    }

    /**
     * The first part of the header relationship type, if any. Only the constructor reads it, to
     * fill headerFragments.
     */
    private final Optional<DocumentSource> headerParts;
    private final Optional<DocumentSource> footerParts;

    /**
     * Built from the main parts that match NumberingPartFilter and from the styles parts.
     * buildClones calls updateSections on every inserted copy.
     */
    final TemplateProcessor imageTable;
    /**
     * Next value for drawing "id" attributes. It stays -1 unless useDiagrams, in which case the
     * constructor counts forward through the body and header/footer parts. assignIds advances it,
     * and its callers write the result back here.
     */
    int idCounter;

    /**
     * Hyperlink relationships of the main part whose targets contain tag markers, keyed by
     * relationship Id. processRelationships looks cloned hyperlinks up here and adds every
     * relationship it creates.
     */
    final HashMap<String, Element> relationships;

    /**
     * The ChartDataBinder most recently built by loadPartBinding for each chart relationship id. A
     * second call with the same id replaces the entry.
     */
    public final HashMap<String, ChartDataBinder> partsById;
    /**
     * One PartRenderer per chart relationship id, created once and then reused, so repeated charts
     * with the same id share one workbook renderer and buffer.
     */
    public final HashMap<String, PartRenderer> renderers;

    /**
     * Direct children of the first header part that carry an id attribute, keyed by that
     * attribute's text. headerMaxIndex holds the largest numeric id among them, or 0 when there
     * are none.
     */
    final HashMap<String, Fragment> headerFragments;
    /**
     * Largest id index seen by loadFragments; nothing in this class changes it after the
     * constructor.
     */
    int headerMaxIndex;

    final HashMap<String, Fragment> footerFragments;
    int footerMaxIndex;

    final StringBuilder textBuffer;

    /**
     * Bit 1 means documentPart is loaded and bit 2 means documentElement is loaded. Because the
     * field is volatile, a thread that sees a bit set without locking also sees the field written
     * before the bit.
     */
    private volatile byte initFlags;

    /**
     * Scratch buffer handed to DomUtil.replaceTextIn on every replaceText call, so calls share it
     * rather than each allocating one.
     */
    private final StringBuilder replaceBuffer;

    /**
     * The bit is checked again under the lock, so two threads racing past the fast path pick the
     * part only once. The first part matching DocumentPartFilterC wins.
     */
    private DocumentSource loadMainPart()
    {
        synchronized (this)
        {
            if ((byte)(initFlags & 1) == 0)
            {
                documentPart = mainDocument.filter(new DocumentPartFilterC()).get();
                // The bit is set only after the field is assigned. A lock-free reader in
                // getDocumentPart can therefore never get a null part while the bit reads as set.
                initFlags |= 1;
            }

            return documentPart;
        }
    }

    /**
     * Runs inside the object lock and calls getDocumentPart, which may take the same lock again.
     * Java monitors are reentrant, so this nesting does not deadlock.
     */
    private Element loadDocumentElement()
    {
        synchronized (this)
        {
            if ((byte)(initFlags & 2) == 0)
            {
                // requireChildNamed is asked for the body-tag child of the part's root. The method
                // name indicates it insists on that child rather than returning null the way
                // firstChildNamed can.
                documentElement = XmlNodes.requireChildNamed(DomUtil.asNode(getDocumentPart().getRootElement()), WordmlTags.MODULE$.bodyTag);
                initFlags |= 2;
            }

            return documentElement;
        }
    }

    /**
     * One bound custom part and the tag bindings found for it, grouped by the query string that
     * replaceText later looks up.
     */
    public final static class PartBindings
    {
        final DocumentSource part;
        final HashMap<String, ArrayList<TagBind>> bindingsByName;

        public PartBindings(DocumentSource part)
        {
            this.part = part;
            bindingsByName = new HashMap<String, ArrayList<TagBind>>();
        }
    }

    /**
     * Wraps an embedded workbook part in an XlsxTemplater that reads the part's bytes and writes
     * into this object's buffer.
     */
    public final static class PartRenderer
    {
        public final DocumentSource part;
        public final ByteArrayOutputStream buffer;
        public final XlsxTemplater renderer;

        public PartRenderer(DocumentSource part, Transformer2<Object, Object>[] converters, TemplateOptions options, int mode)
        {
            this.part = part;
            buffer = new ByteArrayOutputStream();
            // The factory hands back the same buffer on every call, so whatever the templater
            // writes lands in the single ByteArrayOutputStream owned by this PartRenderer.
            renderer = new XlsxTemplater(new ByteArrayInputStream(part.content), (StreamFactory) new SupplierBase<ByteArrayOutputStream>()
            {
                @Override
                public ByteArrayOutputStream get()
                {
                    return buffer;
                }
            }, converters, options, mode);
        }
    }

    /**
     * Scans only the direct children of the part's root element, ignoring non-element nodes,
     * children with an empty id, and ids whose parsed index is negative. It returns the largest
     * index seen, or 0 when the part is absent or nothing qualifies. For ids "2", "5" and "-1",
     * keys "2" and "5" are stored and 5 is returned.
     */
    private static int loadFragments(Optional<DocumentSource> parts, HashMap<String, Fragment> dest)
    {
        int maxIndex = 0;

        if (parts.isPresent())
        {
            DocumentSource part = parts.get();

            for (Node current = part.getDocument().getDocumentElement().getFirstChild(); current != null; current = current.getNextSibling())
            {
                if (!(current instanceof Element))
                    continue;

                Element element = (Element)current;

                String key = element.getAttribute(WordmlTags.MODULE$.idTag);
                if (key.length() == 0)
                    continue;

                // parseIndexOr is given 0 as its fallback. A key that maps to 0 is still stored;
                // it just never raises maxIndex.
                int index = DomUtil.parseIndexOr(0, key);
                if (index < 0)
                    continue;

                if (index > maxIndex)
                    maxIndex = index;

                Fragment fragment = new Fragment(element);

                // When two children share an id, the later one replaces the earlier in dest.
                dest.put(key, fragment);
            }
        }

        return maxIndex;
    }

    /**
     * An element that carries an id, together with its text-tag descendants gathered once at
     * construction. Later DOM changes under the element are not reflected in children.
     */
    public static final class Fragment
    {
        private final Element element;
        final String key;
        final ArrayList<Element> children;

        public Fragment(Element element)
        {
            this.element = element;
            this.key = element.getAttribute(WordmlTags.MODULE$.idTag);
            this.children = DomUtil.MODULE$.collectByTag(element, WordmlTags.MODULE$.textTag);
        }

        /**
         * Joins the text content of the collected text elements, in the order collectByTag
         * returned them.
         */
        public final String text()
        {
            StringAppender builder = new StringAppender();

            Stream2.forEach(Names.streamOf(children), new TextContentMapper(builder));

            return builder.toString();
        }

        /**
         * Deep-copies the element, gives the copy the new index as its id, and appends it after
         * the last child of the original's parent. The returned Fragment describes the copy. The
         * header and footer maps are not updated here.
         */
        public final Fragment cloneWithIndex(int index)
        {
            Element element = (Element)this.element.cloneNode(true);
            element.setAttribute(WordmlTags.MODULE$.idTag, Integer.valueOf(index).toString());
            // The original must still have a parent; a detached fragment would make getParentNode
            // return null here.
            this.element.getParentNode().appendChild(element);

            return new Fragment(element);
        }
    }

    /**
     * Returns empty when the node has no id, since DOM getAttribute yields an empty string for a
     * missing attribute. It also returns empty when no header fragment has that id.
     */
    public final Optional<Fragment> findHeaderFragment(Element node)
    {
        String id = node.getAttribute(WordmlTags.MODULE$.idTag);
        if (id == null || id.length() == 0)
            return (Optional<Fragment>) (Optional) None.MODULE$;

        return OptionUtil.ofNullable(headerFragments.get(id));
    }

    /**
     * Footer counterpart of findHeaderFragment, reading footerFragments instead.
     */
    public final Optional<Fragment> findFooterFragment(Element node)
    {
        String id = node.getAttribute(WordmlTags.MODULE$.idTag);
        if (id == null || id.length() == 0)
            return (Optional<Fragment>) (Optional) None.MODULE$;

        return OptionUtil.ofNullable(footerFragments.get(id));
    }

    private Optional<PathInfo> resolvePath(String field, String query)
    {
        PartBindings partBind = partBindings.get(field);
        if (partBind == null || !partBind.part.documentOption.isPresent())
            return (Optional<PathInfo>) (Optional) None.MODULE$;

        Element element = partBind.part.getRootElement();

        // The first character is dropped and the rest is split on '/'. The loop below starts at
        // index 1, so the first segment names the root element that the walk already starts from.
        // An empty query fails here with StringIndexOutOfBoundsException.
        String[] segments = new TextSplitter(query.substring(1)).split('/');

        Element node = ElementOps.identity(element);
        Optional<String> attr = (Optional<String>) (Optional) None.MODULE$;
        // The walk stops on the first missing node or as soon as an attribute step matches. Any
        // segments after "@attr" are ignored.
        for (int itemIdx = 1; ElementOps.isNotNull(node) && attr.isEmpty() && itemIdx < segments.length; itemIdx++)
        {
            String item = segments[itemIdx];

            // The attribute is tested by the name written after '@', including any prefix. A
            // missing attribute ends the walk with no result.
            if (item.startsWith("@"))
            {
                if (ElementOps.wrap(node).hasAttribute(item.substring(1)))
                    attr = new Box<String>(item.substring(1));
                else
                    node = null;
            }
            else
            {
                // drop the namespace prefix
                int pos = item.indexOf(58);
                if (pos != -1)
                    item = item.substring(pos + 1);

                // With no '[' the first child of that local name is taken. A "[1]" suffix takes
                // the same fast path, and any other position falls through to the indexed lookup
                // below.
                pos = item.lastIndexOf(91);
                if (pos == -1)
                    node = XmlNodes.firstChildNamed(DomUtil.asNode(ElementOps.wrap(node)), item);
                else if (item.endsWith("[1]"))
                    node = XmlNodes.firstChildNamed(DomUtil.asNode(ElementOps.wrap(node)), item.substring(0, item.length() - 3));
                else
                {
                    // The number between '[' and the closing ']' is parsed. For "item[3]" the
                    // third child named item is taken.
                    int index = DomUtil.parseIndex(item.substring(pos + 1, item.length() - 1));
                    ArrayList nodes = XmlNodes.childElementsNamed(DomUtil.asNode(ElementOps.wrap(node)), item.substring(0, pos));

                    Element n;
                    // Positions are 1-based. A position of 0 or less, or one beyond the matching
                    // children, leaves node null so the path does not resolve.
                    if (index > 0 && nodes.size() >= index)
                        n = ElementOps.identity((Element)nodes.get(index - 1));
                    else
                        n = null;

                    node = n;
                }
            }
        }

        // Any non-null node counts as success, whether or not an attribute step was present.
        if (ElementOps.isNotNull(node))
            return new Box<PathInfo>(new PathInfo(attr, ElementOps.wrap(node), partBind));
        else
            return (Optional<PathInfo>) (Optional) None.MODULE$;
    }

    /**
     * Returns false, changing nothing, when the path does not resolve or the query has no
     * bindings. Otherwise it replaces value in the resolved attribute or element text, then in
     * every binding whose tag name equals value, and returns true.
     */
    public final boolean replaceText(String field, String query, String value, String newValue)
    {
        Optional<PathInfo> pathInfo = resolvePath(field, query);
        if (pathInfo instanceof Box)
        {
            PathInfo info = ((Box<PathInfo>)pathInfo).value;

            // Bindings are looked up by the full query string, so two spellings of the same path
            // are treated as different keys.
            ArrayList<TagBind> bindings = info.bindings.bindingsByName.get(query);
            if (bindings == null)
                return false;

            if (info.pathSegments instanceof Box)
            {
                String attr = ((Box<String>)info.pathSegments).value;

                String text = info.element.getAttribute(attr);
                // Only the first occurrence in the attribute is replaced. For text "Hi [[a]]
                // [[a]]" with value "[[a]]" and newValue "Bo", the result is "Hi Bo [[a]]". The
                // attribute is written back even when value was not found.
                int pos = text.indexOf(value);
                if (pos != -1)
                    text = new StringAppender().append(text.substring(0, pos)).append(newValue).append(text.substring(pos + value.length())).toString();
                info.element.setAttribute(attr, text);
            }
            else
            {
                ArrayList<Element> elements = new ArrayList<Element>(1);
                elements.add(info.element);

                // With no attribute step, the resolved element alone is passed to the shared text
                // replacement, with its flag set to true.
                DomUtil.replaceTextIn(elements, value, newValue, true, replaceBuffer);
            }

            int idx = 0;
            while (idx < bindings.size())
            {
                TagBind b = bindings.get(idx);

                // A null-safe comparison, so a binding with a null tag name matches only a null
                // value.
                if (b.tagName == null ? value == null : b.tagName.equals(value))
                    DomUtil.replaceTextIn(b.elements, value, newValue, true, replaceBuffer);

                idx++;
            }

            return true;
        }

        return false;
    }

    /**
     * Record-style value with positional access, structural equality over part name, content type
     * and index, and a description from RecordSupport.
     */
    public final static class ImagePart implements CaseRecord, SerializableMarker
    {
        final String partName;
        final String contentType;
        final int index;

        public ImagePart(String partName, String contentType, int index)
        {
            this.partName = partName;
            this.contentType = contentType;
            this.index = index;
        }

        @Override
        public final String prefix()
        {
            return "ImagePart";
        }

        @Override
        public final int arity()
        {
            return 3;
        }

        /**
         * Positions 0, 1 and 2 map to the fields in constructor order. Any other position throws
         * IndexOutOfBoundsException carrying that position.
         */
        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return partName;
                case 1:
                    return contentType;
                case 2:
                    return index;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof ImagePart;
        }

        @Override
        public final int hashCode()
        {
            // Mixes the three fields in order into a fixed seed and finishes with the arity 3. The
            // mixing order is part of the result, so it must stay in step with equals.
            return HashMixer.finish(HashMixer.mix(HashMixer.mix(HashMixer.mix(-889275714, HashMixer.hashOf(partName)), HashMixer.hashOf(contentType)), index), 3);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        /**
         * Every field is compared, with null-safe equality for both strings, so the result agrees
         * with hashCode.
         */
        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof ImagePart))
                return false;

            ImagePart that = (ImagePart)other;
            return (partName == null ? that.partName == null : partName.equals(that.partName))
                    && (contentType == null ? that.contentType == null : contentType.equals(that.contentType))
                    && index == that.index;
        }
    }

    /**
     * Result of resolvePath. pathSegments holds the attribute name from a final "@" step, or is
     * empty when the path ended on an element. element is the node reached, and bindings is the
     * part entry the walk started from.
     */
    public final static class PathInfo implements CaseRecord, SerializableMarker
    {
        final Optional<String> pathSegments;
        final Element element;
        final PartBindings bindings;

        public PathInfo(Optional<String> segments, Element element, PartBindings bindings)
        {
            this.pathSegments = segments;
            this.element = element;
            this.bindings = bindings;
        }

        @Override
        public final String prefix()
        {
            return "PathInfo";
        }

        @Override
        public final int arity()
        {
            return 3;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return pathSegments;
                case 1:
                    return element;
                case 2:
                    return bindings;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof PathInfo;
        }

        @Override
        public final int hashCode()
        {
            // Delegates hashing to RecordSupport over the positional elements, where ImagePart
            // mixes its fields by hand.
            return RecordSupport.hashOf(this);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof PathInfo))
                return false;

            PathInfo that = (PathInfo)other;
            return (pathSegments == null ? that.pathSegments == null : pathSegments.equals(that.pathSegments))
                    && (element == null ? that.element == null : element.equals(that.element))
                    && (bindings == null ? that.bindings == null : bindings.equals(that.bindings));
        }
    }

    /**
     * A tag name and the elements where it occurs. replaceText reruns the text replacement over
     * elements when tagName equals the replaced value.
     */
    public final static class TagBind implements CaseRecord, SerializableMarker
    {
        final String tagName;
        final ArrayList<Element> elements;

        public TagBind(String tagName, ArrayList<Element> elements)
        {
            this.tagName = tagName;
            this.elements = elements;
        }

        @Override
        public final String prefix()
        {
            return "TagBind";
        }

        @Override
        public final int arity()
        {
            return 2;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return tagName;
                case 1:
                    return elements;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof TagBind;
        }

        @Override
        public final int hashCode()
        {
            return RecordSupport.hashOf(this);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof TagBind))
                return false;

            TagBind that = (TagBind)other;
            return (tagName == null ? that.tagName == null : tagName.equals(that.tagName))
                    && (elements == null ? that.elements == null : elements.equals(that.elements));
        }
    }

    /**
     * Follows a chain of relationships, returning empty when any link is missing. The element's
     * relationship id leads to a chart part, whose external-data child leads through another
     * relationship to a workbook part. It reuses or creates the workbook's PartRenderer, records a
     * ChartDataBinder in partsById and returns it.
     */
    public final Optional<ChartDataBinder> loadPartBinding(Element element)
    {
        if (element.hasAttribute(DomUtil.MODULE$.relIdAttr))
        {
            String relId = element.getAttribute(DomUtil.MODULE$.relIdAttr);

            Optional<Element> relOpt = packageReader.findRelationship(getDocumentPart(), relId);
            if (relOpt instanceof Box)
            {
                Element rel = ((Box<Element>)relOpt).value;

                // Targets are resolved relative to the main part's name, since the relationship
                // belongs to that part.
                String partName = DomUtil.resolveTarget(getDocumentPart().systemId, rel.getAttribute("Target"));

                Optional<DocumentSource> partOpt = packageReader.parts.filter(new PartNameFilterC(partName));
                if (partOpt instanceof Box)
                {
                    DocumentSource part = ((Box<DocumentSource>)partOpt).value;

                    // Only the first external-data child of the chart part's root is considered.
                    Element binding = XmlNodes.firstChildNamed(DomUtil.asNode(part.getRootElement()), WordmlTags.MODULE$.externalDataTag);
                    if (ElementOps.isNotNull(binding))
                    {
                        // The cache is keyed by the chart relationship id from the main document,
                        // not by workbook name.
                        PartRenderer partRender = renderers.get(relId);
                        if (partRender == null)
                        {
                            // When the external-data element has no relationship id or the
                            // workbook cannot be found, nothing is cached, so a later call tries
                            // the lookup again.
                            if (ElementOps.wrap(binding).hasAttribute(DomUtil.MODULE$.relIdAttr))
                            {
                                String externalRelId = ElementOps.wrap(binding).getAttribute(DomUtil.MODULE$.relIdAttr);

                                Optional<Element> externalRelOpt = packageReader.findRelationship(part, externalRelId);
                                if (externalRelOpt instanceof Box)
                                {
                                    Element externalRel = ((Box<Element>)externalRelOpt).value;

                                    String workbookName = DomUtil.resolveTarget(part.systemId, externalRel.getAttribute("Target"));

                                    Optional<DocumentSource> workbookOpt = packageReader.parts.filter(new PartNameFilterD(workbookName));
                                    if (workbookOpt instanceof Box)
                                    {
                                        DocumentSource workbookPart = ((Box<DocumentSource>)workbookOpt).value;

                                        // The renderer is stored before use, so later charts with
                                        // this id skip the lookup chain.
                                        partRender = new PartRenderer(workbookPart, converters, settings, mode);
                                        renderers.put(relId, partRender);
                                    }
                                }
                            }
                        }

                        if (partRender == null)
                            return (Optional<ChartDataBinder>) (Optional) None.MODULE$;

                        ChartDataBinder memoryInfo = new ChartDataBinder(element, part, part.getDocument(), partRender.renderer);
                        // An earlier binder for the same id is replaced.
                        partsById.put(relId, memoryInfo);
                        return new Box<ChartDataBinder>(memoryInfo);
                    }
                }
            }

            return (Optional<ChartDataBinder>) (Optional) None.MODULE$;
        }

        return (Optional<ChartDataBinder>) (Optional) None.MODULE$;
    }

    /**
     * Inserts n copies of the body blocks between start and end, each placed right after the
     * previous one. A copy can be preceded by a page-break paragraph and a paragraph holding a
     * copy of the final section properties. For each copy it remaps bound paths, creates
     * header/footer parts, renumbers ids and hyperlinks, and reports the copy and its header parts
     * as CloneData entries.
     */
    public final ArrayList<CloneData> buildClones(int n, boolean wholeBody, Element start, Element end, boolean pageBreak, Element boundary)
    {
        // The body's last element child. When it is the section-properties tag, the range handling
        // below treats it specially.
        Element element = ElementOps.getOrElse(XmlNodes.lastChildElement(DomUtil.asNode(getDocumentElement2())), (StreamFactory) new BodyMissingFallbackC());
        Element section = null;
        Element lastElement = null;
        boolean remapBindings = wholeBody;
        boolean copySection = wholeBody;

        String nodeName = element.getNodeName();
        // Records whether the body ends in section properties; both copySection and the
        // end-of-range adjustment depend on it.
        boolean sectionProperties = nodeName != null && nodeName.equals(WordmlTags.MODULE$.sectionPropsTag);
        // For a partial range, section and lastElement try to widen start and end to enclosing
        // blocks. When the end has no such block, remapping happens only if the plain end block is
        // the body's last element.
        if (!wholeBody)
        {
            section = PartRelations.tryFindBlock(start, false, boundary);
            if (ElementOps.isNotNull(section))
            {
                lastElement = PartRelations.tryFindBlock(end, true, null);
                if (ElementOps.isNull(lastElement))
                {
                    lastElement = ElementOps.identity(PartRelations.findBlock(end, true, null));
                    // Reference comparison: true only when the end block found is exactly the
                    // body's last element node.
                    remapBindings = element == ElementOps.wrap(lastElement);
                    copySection = sectionProperties;
                }
            }
            else
            {
                // No enclosing block was found for start, so both flags take their whole-body-like
                // settings.
                copySection = sectionProperties;
                remapBindings = true;
            }
        }

        Element first;
        Element last;
        // The widened bounds are used only when both were found; otherwise both ends fall back to
        // findBlock.
        if (ElementOps.isNotNull(section) && ElementOps.isNotNull(lastElement))
        {
            first = ElementOps.wrap(section);
            last = ElementOps.wrap(lastElement);
        }
        else
        {
            first = PartRelations.findBlock(start, false, boundary);
            last = PartRelations.findBlock(end, true, null);
        }

        // the section properties are the last body element and are copied separately
        boolean endsWithSection = element == last && sectionProperties;
        // Section properties are never copied as an ordinary block. last steps back one sibling so
        // the copies are inserted before them, and the section is copied separately through
        // copySection.
        if (endsWithSection)
            last = ElementOps.getOrElse(XmlNodes.previousElementSibling(DomUtil.asNode(last)), (StreamFactory) new MissingPageSupplier());

        // No page break is added when the range ends at the section properties.
        boolean addPageBreak = endsWithSection ? false : pageBreak;

        // Blocks are taken from the original range once; every copy in the loop is cloned from
        // this same list.
        ArrayList<Element> blocks = DomUtil.elementsBetween(first, last);
        ArrayList<Element> headerElements = new ArrayList<Element>();
        // Header and footer reference elements inside the copied blocks are gathered for
        // copyHeaderParts.
        for (int i = 0; i < blocks.size(); i++)
            DomUtil.MODULE$.collectMatching(blocks.get(i), (NameMatcher)NumberChecks.MODULE$.nameMatchers.matcherFor(NumberChecks.toSeq((Object[]) new String[]{WordmlTags.MODULE$.headerReferenceTag, WordmlTags.MODULE$.footerReferenceTag})), headerElements);

        // References held in the section properties are gathered too, since those properties were
        // cut from blocks above.
        if (endsWithSection)
        {
            DomUtil.MODULE$.collectMatching(element, (NameMatcher)NumberChecks.MODULE$.nameMatchers.matcherFor(NumberChecks.toSeq((Object[]) new String[]{WordmlTags.MODULE$.headerReferenceTag, WordmlTags.MODULE$.footerReferenceTag})), headerElements);
        }

        Optional partsMapOpt;
        // A remap table is built only when remapping is enabled and bound parts exist. It is built
        // from the collected elements that carry a relationship attribute and passed n. When no
        // such element exists, copies keep their bound paths unchanged.
        if (remapBindings && partBindings.size() > 0)
        {
            ArrayList partElements = new ArrayList();
            Stream2.forEach(Names.streamOf(blocks), new ElementCollector(partElements));

            Optional buildData;
            if (partElements.isEmpty())
                buildData = None.MODULE$;
            else
            {
                ArrayList elements = Stream2.filterToList(Names.streamOf(partElements), new ElementHasRelationAttributeFilter());
                if (elements.isEmpty())
                    buildData = None.MODULE$;
                else
                    buildData = new Box(Stream2.mapAll(Names.streamOf(elements), new RelationshipPairResolver(this)));
            }

            if (buildData.isPresent())
                partsMapOpt = new Box(PartRelations.buildRemapTable((ArrayList)buildData.get(), n));
            else
                partsMapOpt = None.MODULE$;
        }
        else
            partsMapOpt = None.MODULE$;

        // Only reference elements that pass ElementHasAttributeFilter are turned into HFElement
        // records.
        ArrayList headerRefs = Stream2.mapToList(Names.streamOf(Stream2.filterToList(Names.streamOf(headerElements), new ElementHasAttributeFilter())), HFElementFactory.MODULE$);

        ArrayList<CloneData> clones = new ArrayList<CloneData>();

        // New nodes must be created by the main part's owner document before they can be inserted
        // into its tree.
        Document owner = getDocumentPart().getRootElement().getOwnerDocument();
        // Copy i gets number i + 1 for remapping, leaving 0 for the original. For n = 0 nothing is
        // inserted and the result is empty.
        for (int i = 0; i < n; i++)
        {
            ArrayList<Element> clonePrefix = new ArrayList<Element>();
            // Builds a paragraph holding a run with a break of type "page", so each copy starts on
            // a new page.
            if (addPageBreak)
            {
                Element paragraph = owner.createElement(WordmlTags.MODULE$.paragraphTag);
                Element run = owner.createElement(WordmlTags.MODULE$.runTag);
                Element br = owner.createElement(WordmlTags.MODULE$.breakTag);
                paragraph.appendChild(run);
                run.appendChild(br);
                br.setAttribute(WordmlTags.MODULE$.typeTag, "page");
                clonePrefix.add(paragraph);
            }

            // Wraps a deep copy of the body's last element in paragraph properties, so each copy
            // carries its own section settings.
            if (copySection)
            {
                Element paragraph = owner.createElement(WordmlTags.MODULE$.paragraphTag);
                Element runProps = owner.createElement(WordmlTags.MODULE$.paragraphPropsTag);
                paragraph.appendChild(runProps);

                runProps.appendChild(element.cloneNode(true));
                clonePrefix.add(paragraph);
            }

            // Fresh deep clones of the original blocks, so no copy shares nodes with another.
            ArrayList<Element> fragments = Stream2.mapToList(Names.streamOf(blocks), new ElementCloneMapper());
            clonePrefix.addAll(fragments);
            // The prefix paragraphs and clones go right after last. For the first copy that is the
            // end of the original range.
            XmlNodes.insertAfter(DomUtil.asNode(last), clonePrefix);
            // Moving last to this copy's final block makes the next copy follow it, so copies
            // appear in order 1..n.
            last = (Element)Stream2.lastOf(Names.streamOf(fragments));

            // Bound paths in this copy are rewritten with offset i + 1.
            if (partsMapOpt.isPresent())
                remapImageIds(fragments, (HashMap)partsMapOpt.get(), i + 1);

            // The body copy is listed before any header/footer parts created for it.
            clones.add(new CloneData(i, fragments, getDocumentPart().systemId));

            // Creates new header/footer parts for this copy. Each one is appended below as its own
            // CloneData with the same copy index.
            DocumentSource[] headerParts = copyHeaderParts(getDocumentPart(), headerRefs);

            // Run only after the clones are inserted into the document tree.
            imageTable.updateSections(fragments, true);
            processRelationships(fragments);

            for (int sectionIdx = 0; sectionIdx < headerParts.length; sectionIdx++)
            {
                DocumentSource part = headerParts[sectionIdx];

                ArrayList<Element> roots = new ArrayList<Element>(1);
                roots.add(part.getRootElement());

                // The whole root of the new header/footer part is reported, named by that part's
                // system id.
                clones.add(new CloneData(i, roots, part.systemId));
            }
        }

        return clones;
    }

    /**
     * Describes one copy produced by buildClones: its 0-based copy number, the elements inserted,
     * and the name of the part they live in.
     */
    public static final class CloneData implements CaseRecord, SerializableMarker
    {
        final int index;
        final ArrayList<Element> elements;
        final String partName;

        public CloneData(int index, ArrayList<Element> elements, String partName)
        {
            this.index = index;
            this.elements = elements;
            this.partName = partName;
        }

        @Override
        public final String prefix()
        {
            return "CloneData";
        }

        @Override
        public final int arity()
        {
            return 3;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return index;
                case 1:
                    return elements;
                case 2:
                    return partName;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof CloneData;
        }

        @Override
        public final int hashCode()
        {
            // Mixes index, elements and partName in order into a fixed seed and finishes with the
            // arity 3, agreeing with equals.
            return HashMixer.finish(HashMixer.mix(HashMixer.mix(HashMixer.mix(-889275714, index), HashMixer.hashOf(elements)), HashMixer.hashOf(partName)), 3);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof CloneData))
                return false;

            CloneData that = (CloneData)other;
            return index == that.index
                    && (elements == null ? that.elements == null : elements.equals(that.elements))
                    && (partName == null ? that.partName == null : partName.equals(that.partName));
        }
    }

    /**
     * A resolved path binding: field and query as given, the element reached, its nested elements,
     * and a flag that is true when the path ended on an attribute.
     */
    public final static class XPathBinding implements CaseRecord, SerializableMarker
    {
        final String field;
        final String query;
        final Element element;

        final ArrayList<Element> nodes;
        final boolean multiple;

        public XPathBinding(String field, String query, Element element, ArrayList<Element> nodes, boolean multiple)
        {
            this.field = field;
            this.query = query;
            this.element = element;
            this.nodes = nodes;
            this.multiple = multiple;
        }

        @Override
        public final String prefix()
        {
            return "XPathBinding";
        }

        @Override
        public final int arity()
        {
            return 5;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return field;
                case 1:
                    return query;
                case 2:
                    return element;
                case 3:
                    return nodes;
                case 4:
                    return multiple;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof XPathBinding;
        }

        @Override
        public final int hashCode()
        {
            return HashMixer.finish(HashMixer.mix(HashMixer.mix(HashMixer.mix(HashMixer.mix(HashMixer.mix(-889275714, HashMixer.hashOf(field)), HashMixer.hashOf(query)), HashMixer.hashOf(element)), HashMixer.hashOf(nodes)),
                    multiple ? 1231 : 1237), 5);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof XPathBinding))
                return false;

            XPathBinding that = (XPathBinding)other;
            return (field == null ? that.field == null : field.equals(that.field))
                    && (query == null ? that.query == null : query.equals(that.query))
                    && (element == null ? that.element == null : element.equals(that.element))
                    && (nodes == null ? that.nodes == null : nodes.equals(that.nodes))
                    && multiple == that.multiple;
        }
    }

    /**
     * Returns empty unless both inputs are present, the path resolves, and the resolved element
     * has at least one nested element. The resource id is used as the path query.
     */
    public final Optional<XPathBinding> createXPathBinding(Optional<String> fieldOpt, Optional<String> resourceIdOpt)
    {
        if (!(fieldOpt instanceof Box) || !(resourceIdOpt instanceof Box))
            return (Optional<XPathBinding>) (Optional) None.MODULE$;

        String field = ((Box<String>)fieldOpt).value;
        String resourceId = ((Box<String>)resourceIdOpt).value;

        Optional<PathInfo> pathInfo = resolvePath(field, resourceId);
        if (!(pathInfo instanceof Box))
            return (Optional<XPathBinding>) (Optional) None.MODULE$;

        // Nested elements are taken from the resolved element even when the path ended on an
        // attribute.
        ArrayList<Element> nodes = XmlNodes.nestedElements(DomUtil.asNode(((Box<PathInfo>)pathInfo).value.element));
        if (nodes.isEmpty())
            return (Optional<XPathBinding>) (Optional) None.MODULE$;

        // The flag mirrors whether resolvePath stopped on an "@" step.
        return new Box<XPathBinding>(new XPathBinding(field, resourceId, ((Box<PathInfo>)pathInfo).value.element, nodes, ((Box<PathInfo>)pathInfo).value.pathSegments.isPresent()));
    }

    /**
     * A bound path with a trailing "[k]", the element it came from, and the base index that
     * remapImageIds shifts for each copy.
     */
    public final static class SharedBinding implements CaseRecord, SerializableMarker
    {
        final String path;
        private final Element element;
        final int index;

        public SharedBinding(String query, Element node, int index)
        {
            this.path = query;
            this.element = node;
            this.index = index;
        }

        @Override
        public final String prefix()
        {
            return "SharedBinding";
        }

        @Override
        public final int arity()
        {
            return 3;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return path;
                case 1:
                    return element;
                case 2:
                    return index;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof SharedBinding;
        }

        @Override
        public final int hashCode()
        {
            return HashMixer.finish(HashMixer.mix(HashMixer.mix(HashMixer.mix(-889275714, HashMixer.hashOf(path)), HashMixer.hashOf(element)), index), 3);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof SharedBinding))
                return false;

            SharedBinding that = (SharedBinding)other;
            return (path == null ? that.path == null : path.equals(that.path))
                    && (element == null ? that.element == null : element.equals(that.element))
                    && index == that.index;
        }
    }

    /**
     * Fixes ids and relationships inside freshly inserted copies, in a fixed order. It normalizes
     * the elements, updates chart embeddings, assigns ids to diagram and endnote-reference
     * elements, renumbers docPr ids, and gives each tagged hyperlink its own new relationship.
     */
    public final void processRelationships(ArrayList<Element> elements)
    {
        // Normalization runs first, so the collection passes below see the normalized elements.
        PartRelations.normalizeElements(elements);

        ArrayList<Element> charts = new ArrayList<Element>();
        DomUtil.MODULE$.collectInto(elements, WordmlTags.MODULE$.chartTag, charts);
        Stream2.forEach(Names.streamOf(charts), new ChartEmbeddingUpdater(this));

        ArrayList<Element> actions = new ArrayList<Element>();
        DomUtil.MODULE$.collectInto(elements, WordmlTags.MODULE$.diagramTag, actions);
        Stream2.forEach(Names.streamOf(actions), new ElementIdAssigner(this));

        // The list is reused, so it must be emptied before collecting endnote references, or
        // diagram elements would get the second id pass as well.
        actions.clear();
        DomUtil.MODULE$.collectInto(elements, WordmlTags.MODULE$.endnoteReferenceTag, actions);
        Stream2.forEach(Names.streamOf(actions), new SecondaryElementIdAssigner(this));

        ArrayList<Element> docPrs = new ArrayList<Element>();
        DomUtil.MODULE$.collectInto(elements, WordmlTags.MODULE$.docPrTag, docPrs);
        // assignIds works on a copy of the counter and returns the next free value, so the result
        // must be stored back in the field.
        idCounter = assignIds(docPrs, idCounter);

        ArrayList<Element> hyperlinks = new ArrayList<Element>();
        DomUtil.MODULE$.collectInto(elements, WordmlTags.MODULE$.hyperlinkTag, hyperlinks);

        for (int i = 0; i < hyperlinks.size(); i++)
        {
            Element element = hyperlinks.get(i);

            String relId = element.getAttribute(DomUtil.MODULE$.relIdAttr);
            // Hyperlinks without a relationship id, or whose id is not in relationships, keep
            // their existing link.
            if (relId.length() <= 0)
                continue;

            Element source = relationships.get(relId);
            if (source == null)
                continue;

            // The copy keeps the source's Type and Target and gets a fresh id, so each cloned
            // hyperlink stops sharing the original relationship.
            Element clonedRel = packageReader.addRelationship(getDocumentPart().systemId, source.getAttribute("Type"), source.getAttribute("Target"), Workbook.newId());

            String targetMode = source.getAttribute("TargetMode");
            if (targetMode.length() > 0)
                clonedRel.setAttribute("TargetMode", targetMode);

            String newRelId = clonedRel.getAttribute("Id");
            // The new relationship is registered too, so later lookups by its id find it.
            relationships.put(newRelId, clonedRel);

            element.setAttribute(DomUtil.MODULE$.relIdAttr, newRelId);
        }
    }

    /**
     * Rewrites bound paths inside copied image references for copy number n, then refreshes the
     * index attribute on each reference's id sibling. srcIds maps a store item id to the
     * SharedBinding whose trailing position is shifted by n.
     */
    public static void remapImageIds(ArrayList<Element> elements, HashMap<String, SharedBinding> srcIds, int n)
    {
        // rewrites the trailing index of the bound path for the n-th copy
        final class IndexedSuffixMapper extends FunctionBase implements SerializableMarker
        {
            private final int offset;

            @Override
            public final Object apply(Object o)
            {
                SharedBinding binding = (SharedBinding)o;
                // Keeps the path up to and including its last '[' and appends binding.index +
                // offset and "]". Path "/r/item[1]" with index 1 and offset 2 becomes
                // "/r/item[3]".
                return new StringAppender().append(binding.path.substring(0, binding.path.lastIndexOf(91) + 1)).append(binding.index + offset).append("]").toString();
            }

            public IndexedSuffixMapper(int offset)
            {
                this.offset = offset;
            }
        }

        // Shifted paths are computed once per call for every entry, before the elements are
        // scanned.
        Map targets = HashMapMapper.mapValues(Names.mapOf(srcIds), new IndexedSuffixMapper(n));

        for (int i = 0; i < elements.size(); i++)
        {
            Iterator<Element> each = DomUtil.MODULE$.collectByTag(elements.get(i), WordmlTags.MODULE$.imageRefTag).iterator();
            while (each.hasNext())
            {
                Element node = each.next();

                // Only references with both a store item id and an xpath are rewritten, and only
                // when srcIds knows that id.
                if (node.hasAttribute(WordmlTags.MODULE$.storeItemIdTag) && node.hasAttribute(WordmlTags.MODULE$.xpathTag))
                {
                    String itemId = node.getAttribute(WordmlTags.MODULE$.storeItemIdTag);
                    String suffix = node.getAttribute(WordmlTags.MODULE$.xpathTag);

                    SharedBinding part = srcIds.get(itemId);
                    if (part != null)
                    {
                        // The shifted prefix replaces as many leading characters of the xpath as
                        // the bound path has. Xpath "/r/item[1]/name" with path "/r/item[1]" and
                        // target "/r/item[3]" becomes "/r/item[3]/name".
                        node.setAttribute(WordmlTags.MODULE$.xpathTag, new StringAppender().append((String)targets.get(itemId)).append(suffix.substring(part.path.length())).toString());
                    }
                }

                // Runs for every image reference, bound or not. The index attribute is set from
                // ElementOps.hashCodeOf of the id element itself instead of keeping the copied
                // value.
                Element idElement = XmlNodes.firstChildNamed(DomUtil.asNode(node.getParentNode()), WordmlTags.MODULE$.idTag);
                if (ElementOps.isNotNull(idElement))
                    ElementOps.wrap(idElement).setAttribute(WordmlTags.MODULE$.indexAttr, Integer.valueOf(ElementOps.hashCodeOf(idElement)).toString());
            }
        }
    }

    /**
     * For each header/footer reference, creates a copy of the part it points to under a new
     * numbered name. It renumbers drawing ids in the copy, adds a relationship from part, and
     * repoints the reference's relationship id. The new parts are returned in reference order. A
     * missing source part throws IllegalArgumentException.
     */
    private DocumentSource[] copyHeaderParts(DocumentSource part, ArrayList<HFElement> context)
    {
        DocumentSource[] parts = new DocumentSource[context.size()];

        for (int i = 0; i < context.size(); i++)
        {
            HFElement element = context.get(i);

            // Counted before this iteration adds its relationship, so with two matching
            // relationships already present the new name gets number 3.
            int lastCount = packageReader.relationshipsOf(part.systemId).count(new RelationTypeFilter(element)) + 1;

            Element rel = (Element)packageReader.relationshipsOf(part.systemId).filter(new RelationIdFilter(element)).get();

            // The target is resolved by prefixing "word/", so a relationship target "header1.xml"
            // maps to part "word/header1.xml".
            String srcPart = new StringAppender().append("word/").append(rel.getAttribute("Target")).toString();

            Optional<DocumentSource> partOpt = packageReader.parts.filter(new PartNameFilterA(srcPart));
            MissingPartSupplier missing = new MissingPartSupplier(srcPart);
            if (partOpt.isEmpty())
                throw new IllegalArgumentException(new StringAppender().append("Can't find part ").append(missing.partName).toString());

            DocumentSource headerSrc = partOpt.get();

            // For a header reference with two matching relationships, this yields "header3.xml".
            // The relationship below points at this bare name, relative to the word folder.
            String headerName = new StringAppender().append(element.tagName).append(lastCount).append(".xml").toString();

            // The content type comes from the reference kind: header when repeating is true,
            // footer otherwise.
            DocumentSource headerClone = packageReader.createPart(new StringAppender().append("word/").append(headerName).toString(), element.repeating ? PartRelations.MODULE$.headerContentType : PartRelations.MODULE$.footerContentType, headerSrc);

            // Drawing ids inside the copied part continue from the shared counter, so they do not
            // collide with those already assigned.
            idCounter = assignIds(DomUtil.MODULE$.collectByTag(headerClone.getDocument().getDocumentElement(), WordmlTags.MODULE$.docPrTag), idCounter);

            packageReader.parts.add(headerClone);

            // The new relationship id replaces the old one on the reference element, pointing it
            // at the copied part.
            Element rel2 = packageReader.addRelationship(part.systemId, element.kind, headerName, Workbook.newId());
            element.element.setAttribute(DomUtil.MODULE$.relIdAttr, rel2.getAttribute("Id"));

            parts[i] = headerClone;
        }

        return parts;
    }

    /**
     * Gives each docPr a sequential "id" starting at idCounter, shadowing the field, and returns
     * the next free value. For every relIds element among the docPr's parent's child elements, it
     * copies the diagram data part its "r:dm" relationship names. The copy gets fresh model ids
     * and a new relationship, and "r:dm" is repointed to that relationship. Missing relationships
     * or parts are skipped.
     */
    private int assignIds(List<Element> elements, int idCounter)
    {
        Iterator<Element> eachElement = elements.iterator();
        while (eachElement.hasNext())
        {
            Element docPr = eachElement.next();

            // Three docPr elements with idCounter 7 get ids 7, 8 and 9, and 10 is returned.
            docPr.setAttribute("id", Integer.valueOf(idCounter).toString());
            idCounter++;

            Iterator<Element> eachRelIds = DomUtil.MODULE$.collectByTag(XmlNodes.asElementList(DomUtil.asNode(docPr.getParentNode())), WordmlTags.MODULE$.relIdsTag).iterator();
            while (eachRelIds.hasNext())
            {
                Element relIds = eachRelIds.next();

                // The relationship is looked up on the main document part, so relIds inside header
                // or footer copies are resolved against the main part's relationships.
                String relId = relIds.getAttribute("r:dm");

                Optional<Element> relOpt = packageReader.findRelationship(getDocumentPart(), relId);
                if (!(relOpt instanceof Box))
                    continue;

                Element rel = ((Box<Element>)relOpt).value;

                String partName = DomUtil.resolveTarget(getDocumentPart().systemId, rel.getAttribute("Target"));
                Optional<DocumentSource> partOpt = packageReader.parts.filter(new PartNameFilterB(partName));
                if (!(partOpt instanceof Box))
                    continue;

                DocumentSource diagramData = ((Box<DocumentSource>)partOpt).value;

                // Takes characters 2 to 19 of a random UUID and drops the three hyphens among
                // them, leaving "R" plus 15 hex digits. The same value serves as both the
                // part-name suffix and the relationship id.
                String nid = new StringAppender().append("R").append(UUID.randomUUID().toString().substring(2, 20).replace("-", "")).toString();

                diagramData = packageReader.createPart(new StringAppender().append("word/diagrams/data_").append(nid).append(".xml").toString(), "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml", diagramData);

                packageReader.parts.add(diagramData);

                ArrayList<Element> matching = DomUtil.MODULE$.collectByTag(diagramData.getRootElement(), WordmlTags.MODULE$.dataBindingTag);
                Iterator<Element> eachGroup = matching.iterator();
                while (eachGroup.hasNext())
                {
                    Element group = eachGroup.next();

                    // Every data-binding element in the copied data part gets a new brace-wrapped,
                    // upper-case random UUID, so the copy does not reuse the source's model ids.
                    group.setAttribute("modelId", new StringAppender().append("{").append(UUID.randomUUID().toString().toUpperCase()).append("}").toString());
                }

                // The target is written as an absolute part path with a leading "/", unlike the
                // relative targets used for headers.
                packageReader.addRelationship(getDocumentPart().systemId, rel.getAttribute("Type"), new StringAppender().append("/").append(diagramData.systemId).toString(), nid);

                // Repointing "r:dm" at nid works because the relationship above was created with
                // nid as its id.
                relIds.setAttribute("r:dm", nid);
            }
        }

        return idCounter;
    }

    /**
     * Singleton mapping function that turns a reference element into an HFElement. The static
     * block creates the instance, and the constructor publishes it through MODULE$.
     */
    public static final class HFElementFactory extends FunctionBase implements SerializableMarker
    {
        public static HFElementFactory MODULE$;

        static
        {
            new HFElementFactory();
        }

        @Override
        public final String toString()
        {
            return "HFElement";
        }

        @Override
        public final Object apply(Object o)
        {
            Element element = (Element)o;
            return new HFElement(element);
        }

        public HFElementFactory()
        {
            MODULE$ = this;
        }
    }

    /**
     * A header/footer reference and the values copyHeaderParts needs, all derived from its node
     * name and relationship id. Equality and position 0 consider only the element.
     */
    public static final class HFElement implements CaseRecord, SerializableMarker
    {
        final Element element;
        final String tagName;
        final String binding;
        final boolean repeating;
        final String kind;

        public HFElement(Element element)
        {
            this.element = element;

            // Characters 2 to 7 of the node name; a node named "w:headerReference" gives "header"
            // and "w:footerReference" gives "footer". Names shorter than eight characters would
            // throw here.
            this.tagName = element.getNodeName().substring(2, 8);

            this.binding = element.getAttribute(DomUtil.MODULE$.relIdAttr);

            String nodeName = element.getNodeName();
            // True only for the header-reference tag; every other name, including a null one, is
            // treated as a footer.
            this.repeating = nodeName != null && nodeName.equals(WordmlTags.MODULE$.headerReferenceTag);
            this.kind = repeating ? DomUtil.MODULE$.headerKind : DomUtil.MODULE$.footerKind;
        }

        @Override
        public final String prefix()
        {
            return "HFElement";
        }

        @Override
        public final int arity()
        {
            return 1;
        }

        @Override
        public final Object elementAt(int position)
        {
            switch (position)
            {
                case 0:
                    return element;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(position).toString());
            }
        }

        @Override
        public final RecordIterator<Object> elementIterator()
        {
            return RecordSupport.iteratorOf(this);
        }

        @Override
        public final boolean canEqual(Object other)
        {
            return other instanceof HFElement;
        }

        @Override
        public final int hashCode()
        {
            return RecordSupport.hashOf(this);
        }

        @Override
        public final String toString()
        {
            return RecordSupport.describe(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            if (this == other)
                return true;
            if (!(other instanceof HFElement))
                return false;

            HFElement that = (HFElement)other;
            // Only the wrapped element decides equality; the derived fields follow from it.
            return element == null ? that.element == null : element.equals(that.element);
        }
    }

    /**
     * Opens the package and collects everything later calls rely on, in dependency order. It sets
     * the main-part set first, because useDiagrams and getDocumentPart need it, then part
     * bindings, header/footer parts, the processor, the id counter and tagged hyperlinks. Header
     * and footer fragments come last.
     */
    public TemplateRenderer(InputStream input, StreamFactory<OutputStream> outputFactory, Transformer2<Object, Object>[] converters, TemplateOptions settings, int mode)
    {
        this.outputFactory = outputFactory;
        this.converters = converters;
        this.settings = settings;
        this.mode = mode;

        this.packageReader = new Workbook(input);

        // Parts are loaded by the main-document relationship type, with no transformer.
        PartSet<DocumentSource> defaultPart = packageReader.loadParts(PartRelations.MODULE$.documentRelType, (Optional<Transformer2<DocumentSource, Object>>) (Optional) None.MODULE$);
        // When no loaded part passes DocumentPartFilterD, the first package part matching
        // DocumentPartFilterA is added as a fallback.
        if (!defaultPart.anyMatch(new DocumentPartFilterD()))
        {
            Optional<DocumentSource> documentPart = packageReader.parts.filter(new DocumentPartFilterA());
            if (documentPart.isPresent())
                defaultPart.add(documentPart.get());
        }

        this.mainDocument = defaultPart;

        HashMap<String, PartBindings> partBindings = new HashMap<String, PartBindings>(1);
        // Parts matching the chart relationship type are loaded with a PartTypeMapper, and each is
        // registered into the local map before the final field is set.
        packageReader.loadPartsMatching((NameMatcher)NumberChecks.MODULE$.nameMatchers.matcherFor(NumberChecks.toSeq((Object[]) new String[]{PartRelations.MODULE$.chartRelType})), new Box(new PartTypeMapper())
           ).forEach(new ChartRelationRegistrar(this, partBindings));

        this.partBindings = partBindings;

        // Must follow the mainDocument assignment, since it tests those parts.
        useDiagrams = mainDocument.anyMatch(new DocumentPartFilterB());

        // Only the first part of each type is kept, so fragments from any further header or footer
        // parts are never loaded.
        this.headerParts = packageReader.partsOfType(PartRelations.MODULE$.headerRelType).firstOption();
        this.footerParts = packageReader.partsOfType(PartRelations.MODULE$.footerRelType).firstOption();

        this.imageTable = new TemplateProcessor(mainDocument.filter(new NumberingPartFilter()), packageReader.partsOfType(PartRelations.MODULE$.stylesRelType));

        // Without diagrams the counter stays -1; otherwise it starts after the body's element
        // count and advances through every header and footer part.
        idCounter = -1;
        if (useDiagrams)
        {
            // Calling getDocumentPart here triggers the lazy load, which is why mainDocument has
            // to be set before this point.
            int bodyCount = PartRelations.countBodyElements(getDocumentPart().getRootElement(), -1);
            Cursor idCursor = Cursor.of(bodyCount);

            packageReader.loadPartsMatching((NameMatcher)NumberChecks.MODULE$.nameMatchers.matcherFor(NumberChecks.toSeq((Object[]) new String[]{PartRelations.MODULE$.headerContentType, PartRelations.MODULE$.footerContentType})),
                    (Optional<Transformer2<DocumentSource, Object>>) (Optional) None.MODULE$).forEach(new PartContentAssigner(idCursor));

            // The cursor's final position becomes the first id that assignIds hands out.
            idCounter = idCursor.position;
        }

        HashMap<String, Element> relationships = new HashMap<String, Element>();
        if (useDiagrams)
        {
            Optional<DocumentSource> mainpart = packageReader.findPart(getDocumentPart().systemId);
            if (mainpart instanceof Box)
            {
                DocumentSource mainPart = ((Box<DocumentSource>)mainpart).value;

                ArrayList<Element> relations = DomUtil.MODULE$.childRelationships(mainPart.getRootElement());
                int i = 0;
                while (i < relations.size())
                {
                    Element rel = relations.get(i);
                    i++;

                    String type = rel.getAttribute("Type");
                    String hyperlinkType = DomUtil.MODULE$.hyperlinkRelType;
                    // A null-safe comparison of the relationship type with the hyperlink type.
                    if (type == null ? hyperlinkType == null : type.equals(hyperlinkType))
                    {
                        String target = rel.getAttribute("Target");

                        // keep only hyperlinks whose target holds template tags
                        if (target.contains("%5b%5b") || target.contains("%5B%5B") || target.contains("%7b%7b") || target.contains("%7B%7B") || target.contains("%3c%3c")
                                || target.contains("%3C%3C") || target.contains("[[") || target.contains("{{") || target.contains("<<"))
                        {
                            // Registered by relationship Id; a repeated Id would replace the
                            // earlier entry.
                            relationships.put(rel.getAttribute("Id"), rel);
                        }
                    }
                }
            }
        }

        this.relationships = relationships;

        partsById = new HashMap<String, ChartDataBinder>();
        renderers = new HashMap<String, PartRenderer>();

        headerFragments = new HashMap<String, Fragment>();
        // Fragments are loaded last and do not depend on the other fields.
        headerMaxIndex = loadFragments(headerParts, headerFragments);

        footerFragments = new HashMap<String, Fragment>();
        footerMaxIndex = loadFragments(footerParts, footerFragments);

        textBuffer = new StringBuilder();
        replaceBuffer = new StringBuilder();
    }

}
