/*
 * Rewrites numbering references in paragraphs so that each distinct numbering id used by a batch
 * of paragraphs points to a freshly cloned numbering element with a new number. The constructor
 * scans the style documents in docSink to record which paragraph styles carry numbering. It also
 * scans docSource for numbering elements, recording the highest numbers, the last elements and the
 * used nsid texts. processSections then reads these maps, counters and anchor elements and extends
 * them: new clones are inserted after the anchors and registered back in the maps, so later calls
 * see them. ensureHyperlinkStyle appends a style element to the first sink document once.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TemplateProcessor {
    /**
     * When empty, processSections does nothing at all.
     */
    private final Optional<DocumentSource> docSource;
    private final ElementStream<DocumentSource> docSink;
    /**
     * Keyed by a style's styleIdTag value; filled only by the constructor, for styles with
     * paragraph properties, a basedOn child and a numbering-properties child.
     * NumberedStyle.styleId holds a numId value rather than the style's own id.
     */
    final HashMap<String, NumberedStyle> stylesById;
    /**
     * Keyed by the numIdTag attribute; seeded from docSource and extended with every clone
     * processSections creates, keyed by the clone's new number.
     */
    final HashMap<String, SectionEntry> sectionsById;
    final HashMap<String, NoteEntry> notesById;
    /**
     * Holds the lowercased non-empty nsid texts found in docSource; generated eight-digit
     * candidates are rejected while they appear here.
     */
    final HashSet<String> usedIds;
    /**
     * Highest number parsed from registered entries; incremented before each new clone, so new
     * numbers start at max plus one and never repeat a registered one.
     */
    int maxSectionNumber;
    int maxNoteNumber;
    /**
     * Anchor for inserting the next section clone; the constructor sets it to the last numTag
     * element in document order, and each clone replaces it so clones keep their creation order.
     */
    Element lastSectionElement;
    Element lastNoteElement;
    /**
     * Seeded from the last non-empty nsid text parsed as hexadecimal, and advanced before each
     * candidate is formed.
     */
    long uniqueCounter;
    boolean hasHyperlink;

    /**
     * Wraps an element from docSource and lazily caches two derived values. Bit 1 of cacheFlags
     * marks the parsed number as ready and bit 2 marks the nsid text as ready.
     */
    public static final class NoteEntry {
        final Element element;
        final String noteId;
        private int cachedNumber;
        /**
         * Written after the cached field inside the lock, so an unlocked reader that sees a bit
         * set through this volatile read also sees the cached value.
         */
        private volatile byte cacheFlags;
        private String cachedText;

        public NoteEntry(Element element) {
            this.element = element;
            // DOM getAttribute gives an empty string when the attribute is absent; the constructor
            // skips entries whose id is empty.
            this.noteId = element.getAttribute(WordmlTags.MODULE$.abstractNumIdTag);
        }

        private int computeNumber() {
            synchronized (this) {
                // Re-checks the bit under the lock so that two racing callers parse only once.
                if ((cacheFlags & 1) == 0) {
                    cachedNumber = DomUtil.parseNumber(this.noteId);
                    cacheFlags |= 1;
                }
            }
            return cachedNumber;
        }

        private String loadText() {
            synchronized (this) {
                if ((cacheFlags & 2) == 0) {
                    Element nsid = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) this.element), WordmlTags.MODULE$.nsidTag);
                    // An element without an nsid child caches an empty string; processSections
                    // relies on this to skip generating a new value.
                    cachedText = (!ElementOps.isNotNull(nsid) ? "" : ElementOps.wrap(nsid).getAttribute(WordmlTags.MODULE$.valTag));
                    cacheFlags |= 2;
                }
            }
            return cachedText;
        }

        public final int getNumber() {
            // Fast path: once the bit is set, the lock is never taken again.
            return (cacheFlags & 1) == 0 ? computeNumber() : cachedNumber;
        }

        public final String getText() {
            return (cacheFlags & 2) == 0 ? loadText() : cachedText;
        }
    }

    /**
     * Same lazy-cache scheme as NoteEntry, keyed by the numIdTag attribute. The alias is the val
     * of the abstractNumIdTag child, which links a section to a NoteEntry id.
     */
    public static final class SectionEntry {
        final Element element;
        final String sectionId;
        private int cachedNumber;
        volatile byte cacheFlags;
        String cachedAlias;

        public SectionEntry(Element element) {
            this.element = element;
            this.sectionId = element.getAttribute(WordmlTags.MODULE$.numIdTag);
        }

        private int computeNumber() {
            synchronized (this) {
                if ((cacheFlags & 1) == 0) {
                    cachedNumber = DomUtil.parseNumber(this.sectionId);
                    cacheFlags |= 1;
                }
            }
            return cachedNumber;
        }

        /**
         * Unlike getNumber, this has no unlocked fast path and takes the lock on every call.
         */
        final String getAlias() {
            synchronized (this) {
                if ((cacheFlags & 2) == 0) {
                    Element abstractNumId = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) this.element), WordmlTags.MODULE$.abstractNumIdTag);
                    cachedAlias = (!ElementOps.isNotNull(abstractNumId) ? "" : ElementOps.wrap(abstractNumId).getAttribute(WordmlTags.MODULE$.valTag));
                    cacheFlags |= 2;
                }
            }
            return cachedAlias;
        }

        public final int getNumber() {
            return (cacheFlags & 1) == 0 ? computeNumber() : cachedNumber;
        }
    }

    /**
     * The numbering is either an empty Optional or a Box holding an ilvl level, as the constructor
     * stores.
     */
    public static final class NumberedStyle {
        final Optional<Object> numbering;
        final String styleId;

        public NumberedStyle(Optional<Object> optional, String str) {
            this.numbering = optional;
            this.styleId = str;
        }
    }

    /**
     * Null-safe entry point to hasMappedStyle.
     */
    public final boolean isMapped(Element element) {
        if (ElementOps.isNull(element)) {
            return false;
        }
        return hasMappedStyle(ElementOps.wrap(element));
    }

    /**
     * A paragraph counts as mapped when its properties hold any numbering-properties child, even
     * an empty one. Otherwise it counts when its paragraph-style val is a key of stylesById. For
     * example, a paragraph with no numbering properties and style "H1" is mapped only if the
     * constructor registered "H1".
     */
    public final boolean hasMappedStyle(Element element) {
        Element paragraphProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphPropsTag);
        if (!ElementOps.isNotNull(paragraphProps)) {
            return false;
        }
        Element numProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(paragraphProps)), WordmlTags.MODULE$.numPropsTag);
        boolean isNotNull = ElementOps.isNotNull(numProps);
        if (isNotNull) {
            return isNotNull;
        }
        Element paragraphStyle = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(paragraphProps)), WordmlTags.MODULE$.paragraphStyleTag);
        if (ElementOps.isNotNull(paragraphStyle)) {
            return this.stylesById.containsKey(ElementOps.wrap(paragraphStyle).getAttribute(WordmlTags.MODULE$.valTag));
        }
        return false;
    }

    /**
     * Returns the direct ilvl level when both the numbering properties and an ilvl child exist. If
     * either is missing, it returns the level recorded for the paragraph's style.
     */
    public final Optional<Object> getNumberingId(Element element) {
        if (ElementOps.isNull(element)) {
            return (Optional<Object>) (Optional) NoneValue.MODULE$;
        }
        Element paragraphProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(element)), WordmlTags.MODULE$.paragraphPropsTag);
        if (!ElementOps.isNotNull(paragraphProps)) {
            return (Optional<Object>) (Optional) NoneValue.MODULE$;
        }
        Element numProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(paragraphProps)), WordmlTags.MODULE$.numPropsTag);
        if (!ElementOps.isNotNull(numProps)) {
            return getStyleNumbering(ElementOps.wrap(paragraphProps));
        }
        Element ilvl = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(numProps)), WordmlTags.MODULE$.ilvlTag);
        if (!ElementOps.isNotNull(ilvl)) {
            return getStyleNumbering(ElementOps.wrap(paragraphProps));
        }
        int level = DomUtil.parseIntFrom(0, ElementOps.wrap(ilvl).getAttribute(WordmlTags.MODULE$.valTag));
        // A parsed value of -1 yields an empty result instead of a Box.
        Optional numbering = level == -1 ? NoneValue.MODULE$ : new Box<>(Integer.valueOf(level));
        return numbering;
    }

    /**
     * Empty when there is no style child or the style is not in stylesById.
     */
    private Optional<Object> getStyleNumbering(Element element) {
        Element paragraphStyle = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphStyleTag);
        if (ElementOps.isNull(paragraphStyle)) {
            return (Optional<Object>) (Optional) NoneValue.MODULE$;
        }
        NumberedStyle numberedStyle = this.stylesById.get(ElementOps.wrap(paragraphStyle).getAttribute(WordmlTags.MODULE$.valTag));
        if (numberedStyle == null) {
            return (Optional<Object>) (Optional) NoneValue.MODULE$;
        }
        return numberedStyle.numbering;
    }

    /**
     * Returns the numbering id recorded for the paragraph's style, or an empty string when there
     * is none.
     */
    private String getStyleId(Element element) {
        Element paragraphStyle = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphStyleTag);
        if (ElementOps.isNull(paragraphStyle)) {
            return "";
        }
        NumberedStyle numberedStyle = this.stylesById.get(ElementOps.wrap(paragraphStyle).getAttribute(WordmlTags.MODULE$.valTag));
        return numberedStyle == null ? "" : numberedStyle.styleId;
    }

    /**
     * Reads only the direct numId val under the numbering properties. Unlike getParagraphStyleId,
     * it never falls back to the style, so styled-only paragraphs give an empty string.
     */
    public static String readRunStyleId(Element element) {
        String str;
        Element paragraphProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphPropsTag);
        if (!ElementOps.isNotNull(paragraphProps)) {
            return "";
        }
        Element numProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(paragraphProps)), WordmlTags.MODULE$.numPropsTag);
        if (ElementOps.isNotNull(numProps)) {
            Element numId = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(numProps)), WordmlTags.MODULE$.numIdTag);
            str = !ElementOps.isNotNull(numId) ? "" : ElementOps.wrap(numId).getAttribute(WordmlTags.MODULE$.valTag);
        } else {
            str = "";
        }
        return str;
    }

    /**
     * Uses requireChildNamed for the properties, so callers must pass paragraphs that have them;
     * processSections passes only paragraphs that hasMappedStyle accepted, which requires a
     * properties child.
     */
    public final String getParagraphStyleId(Element element) {
        Element paragraphProps = XmlNodes.requireChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphPropsTag);
        Element numProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) paragraphProps), WordmlTags.MODULE$.numPropsTag);
        String str;
        if (ElementOps.isNotNull(numProps)) {
            Element numId = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(numProps)), WordmlTags.MODULE$.numIdTag);
            // A numbering-properties child without a numId still falls back to the style's
            // recorded id.
            str = ElementOps.isNotNull(numId) ? ElementOps.wrap(numId).getAttribute(WordmlTags.MODULE$.valTag) : getStyleId(paragraphProps);
        } else {
            str = getStyleId(paragraphProps);
        }
        return str;
    }

    /**
     * Creates the map at most once per flags holder; the lock on the processor keeps two racing
     * callers from each installing a different map.
     */
    private final HashMap getOrCreateCache(LazyStringSetHolder holder, VolatileByteHolder flags) {
        synchronized (this) {
            if ((flags.value & 1) == 0) {
                holder.value = new HashMap<>();
                flags.value |= 1;
            }
        }
        return (HashMap) holder.value;
    }

    /**
     * processSections uses this to create its note-number map only when the first footnote clone
     * is needed.
     */
    public final HashMap getCache(LazyStringSetHolder holder, VolatileByteHolder flags) {
        if ((flags.value & 1) == 0) {
            return getOrCreateCache(holder, flags);
        }
        return (HashMap) holder.value;
    }

    /**
     * Collects paragraphs under the given elements, keeps the mapped ones, and pairs each with its
     * numbering id. It drops ids that are empty or unknown in sectionsById, then transforms each
     * surviving pair into a Quad of paragraph, key, SectionEntry and optional NoteEntry, which
     * NumberingWriter consumes. Within one call, paragraphs sharing a key share one clone.
     * Example: ids "5", "5", "7" with maxSectionNumber 10 create clones 11 and 12, and the
     * paragraphs get 11, 11 and 12.
     */
    public final void processSections(ArrayList<Element> arrayList, boolean isFootnotes) {
        // Created per call, so the note-number map is fresh each call and clones are never shared
        // across calls.
        VolatileByteHolder cacheFlags = VolatileByteHolder.create();
        if (this.docSource.isDefined()) {
            ArrayList paragraphs = new ArrayList<>();
            DomUtil.MODULE$.collectNamed(arrayList, WordmlTags.MODULE$.paragraphTag, paragraphs);
            ArrayList mappedParagraphs;
            final class MappedParagraphFilter extends AbstractFunction implements UnaryFunction {
                @Override
                public final Object apply(Object o) {
                    Element element = (Element) o;
                    return hasMappedStyle(element);
                }
            }
            // When no paragraph is mapped, no maps are allocated and the document is left
            // untouched.
            if (!(mappedParagraphs = Stream2.filter(Names.wrapList(paragraphs), new MappedParagraphFilter())).isEmpty()) {
                LazyStringSetHolder numberMaps = LazyStringSetHolder.create();
                // Maps a Quad key to the section number assigned in this call; it is discarded
                // when the call ends.
                HashMap byId = new HashMap<>();
                final class StyleIdPairing extends AbstractFunction implements UnaryFunction {
                    @Override
                    public final Object apply(Object o) {
                        Element element = (Element) o;
                        String styleId = getParagraphStyleId(element);
                        return new Pair<>(element, styleId);
                    }
                }
                // keeps paragraphs whose numbering id refers to a known numbering definition
                final class KnownSectionFilter extends AbstractFunction implements UnaryFunction {
                    @Override
                    public final Object apply(Object o) {
                        Pair pair = (Pair) o;
                        // A null pair throws MatchFailure instead of being treated as unmatched.
                        if (pair != null) {
                            return ((String) pair.second()).length() != 0 && sectionsById.containsKey(pair.second());
                        }
                        throw new MatchFailure(pair);
                    }
                }
                // clones numbering definitions on first use and points the paragraph to the new number
                final class NumberingWriter extends AbstractFunction implements UnaryFunction {
                    @Override
                    public final Object apply(Object o) {
                        Quad quad = (Quad) o;
                        if (quad != null) {
                            int sectionNumber;
                            // A key already seen in this call reuses its number without cloning
                            // again.
                            if (byId.containsKey(quad.second)) {
                                sectionNumber = DefaultUnprocessedHandler.toInt(byId.get(quad.second));
                            } else {
                                maxSectionNumber = maxSectionNumber + 1;
                                int newSectionNumber = maxSectionNumber;
                                byId.put(quad.second, newSectionNumber);
                                // Deep clone, so the copy carries all child definitions; it goes
                                // right after the previous clone or the last original.
                                Element sectionElement = XmlNodes.toElement(DomUtil.nodeOps(((SectionEntry) quad.third).element.cloneNode(true)));
                                XmlNodes.insertAfter(DomUtil.nodeOps((Node) lastSectionElement), sectionElement);
                                lastSectionElement = sectionElement;
                                // The new id attribute is what sectionsById is keyed by below and
                                // what the paragraph is pointed to.
                                sectionElement.setAttribute(WordmlTags.MODULE$.numIdTag, Integer.valueOf(newSectionNumber).toString());
                                // Outside footnote mode, or without a linked note, the clone keeps
                                // its original abstract reference child unchanged.
                                if (isFootnotes && ((Optional) quad.fourth).isDefined()) {
                                    NoteEntry note = (NoteEntry) ((Optional) quad.fourth).get();
                                    int noteNumber;
                                    // Several sections linked to the same note in one call share a
                                    // single note clone.
                                    if (getCache(numberMaps, cacheFlags).containsKey(note.noteId)) {
                                        noteNumber = DefaultUnprocessedHandler.toInt(getCache(numberMaps, cacheFlags).get(note.noteId));
                                    } else {
                                        maxNoteNumber = maxNoteNumber + 1;
                                        int newNoteNumber = maxNoteNumber;
                                        getCache(numberMaps, cacheFlags).put(note.noteId, newNoteNumber);
                                        Element noteElement = XmlNodes.toElement(DomUtil.nodeOps(note.element.cloneNode(true)));
                                        XmlNodes.insertAfter(DomUtil.nodeOps((Node) lastNoteElement), noteElement);
                                        lastNoteElement = noteElement;
                                        noteElement.setAttribute(WordmlTags.MODULE$.abstractNumIdTag, Integer.valueOf(newNoteNumber).toString());
                                        // A new nsid is generated only when the original had
                                        // non-empty nsid text, which also guarantees that the nsid
                                        // child exists for requireChildNamed below.
                                        if (note.getText().length() != 0) {
                                            TemplateProcessor processor = TemplateProcessor.this;
                                            String nsid;
                                            do {
                                                processor.uniqueCounter += 1L;
                                                // Left-pads the hex counter and keeps its last eight
                                                // characters. For example, counter 0x1a2c gives
                                                // "00000001a2c" and then "00001a2c"; counters wider
                                                // than eight hex digits lose their high digits.
                                                String padded = new StringAppender().append("0000000").append(Long.toHexString(processor.uniqueCounter)).toString();
                                                nsid = padded.substring(padded.length() - 8, padded.length());
                                            } while (processor.usedIds.contains(nsid));
                                            XmlNodes.requireChildNamed(DomUtil.nodeOps((Node) noteElement), WordmlTags.MODULE$.nsidTag).setAttribute(WordmlTags.MODULE$.valTag, nsid);
                                        }
                                        // Registered so that later lookups and later calls see the
                                        // clone.
                                        NoteEntry noteCopy = new NoteEntry(noteElement);
                                        notesById.put(noteCopy.noteId, noteCopy);
                                        noteNumber = newNoteNumber;
                                    }
                                    // At this point lastSectionElement is the section clone just
                                    // inserted, so its abstract reference is repointed to the note
                                    // clone's number.
                                    XmlNodes.requireChildNamed(DomUtil.nodeOps((Node) lastSectionElement), WordmlTags.MODULE$.abstractNumIdTag)
                                            .setAttribute(WordmlTags.MODULE$.valTag, Integer.valueOf(noteNumber).toString());
                                }
                                SectionEntry sectionCopy = new SectionEntry(sectionElement);
                                sectionsById.put(sectionCopy.sectionId, sectionCopy);
                                sectionNumber = newSectionNumber;
                            }
                            // Only a direct numId val is rewritten; paragraphs numbered only
                            // through their style are left unchanged.
                            Element paragraph = (Element) quad.first;
                            Element paragraphProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) paragraph), WordmlTags.MODULE$.paragraphPropsTag);
                            if (ElementOps.isNotNull(paragraphProps)) {
                                Element numProps = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(paragraphProps)), WordmlTags.MODULE$.numPropsTag);
                                if (ElementOps.isNotNull(numProps)) {
                                    Element numId = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(numProps)), WordmlTags.MODULE$.numIdTag);
                                    if (ElementOps.isNotNull(numId)) {
                                        ElementOps.wrap(numId).setAttribute(WordmlTags.MODULE$.valTag, Integer.valueOf(sectionNumber).toString());
                                    }
                                }
                            }
                            return UnitValue.UNIT;
                        }
                        throw new MatchFailure(quad);
                    }
                }
                ((Traversal) ((Stream) ((Stream) ((Stream) Stream2.stream(Names.wrapList(mappedParagraphs)).map(new StyleIdPairing(), Scheduler.MODULE$.builderFactory()))
                        .filter(new KnownSectionFilter()).map(new NodeBindingMapper(this), Scheduler.MODULE$.builderFactory()))
                        .filter(new ChildNodesFilter()).map(new OptionalValueMapper(this, isFootnotes), Scheduler.MODULE$.builderFactory()))
                        .map(new ChainedNodeMapper(), Scheduler.MODULE$.builderFactory())).foreach(new NumberingWriter());
            }
        }
    }

    /**
     * Returns early if a style already matched "Hyperlink" or the sink is empty. The style is
     * imported into the first sink document and appended at the end of its root, and the flag
     * prevents a second copy.
     */
    public final void ensureHyperlinkStyle() {
        if (this.hasHyperlink || !this.docSink.nonEmpty()) {
            return;
        }
        Document document = this.docSink.head().getDocument();
        Node node = document.importNode(HyperlinkStyle.MODULE$.hyperlinkStyleElement, true);
        document.getDocumentElement().appendChild(node);
        this.hasHyperlink = true;
    }

    /**
     * Style scanning must finish before processSections runs, because hasMappedStyle and
     * getStyleId read stylesById.
     */
    public TemplateProcessor(Optional<DocumentSource> optional, ElementStream<DocumentSource> elementStream) {
        this.docSource = optional;
        this.docSink = elementStream;
        this.stylesById = new HashMap<>();
        this.sectionsById = new HashMap<>();
        this.notesById = new HashMap<>();
        this.usedIds = new HashSet<>();
        this.maxSectionNumber = 0;
        this.maxNoteNumber = 0;
        this.uniqueCounter = 0L;
        this.hasHyperlink = false;
        // registers paragraph styles that carry numbering
        final class StyleCollector extends AbstractFunction implements UnaryFunction {
            @Override
            public final Object apply(Object o) {
                DocumentSource documentSource = (DocumentSource) o;
                TemplateProcessor processor = TemplateProcessor.this;
                ArrayList styles = XmlNodes.childElementsNamed(DomUtil.nodeOps((Node) documentSource.getRootElement()), WordmlTags.MODULE$.styleTag);
                int i = 0;
                while (i < styles.size()) {
                    Element element = (Element) styles.get(i);
                    i++;
                    String attribute;
                    // Any style id containing "Hyperlink" as a substring sets the flag, even if
                    // the style is not registered below.
                    if ((attribute = element.getAttribute(WordmlTags.MODULE$.styleIdTag)).contains("Hyperlink")) {
                        processor.hasHyperlink = true;
                    }
                    Pair stylePair = new Pair<>(new ElementKey(XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.paragraphPropsTag)), attribute);
                    // Requires both a paragraph-properties child and a non-empty style id.
                    if (ElementOps.isNotNull(((ElementKey) stylePair.first()).element) && ((String) stylePair.second()).length() > 0) {
                        ElementKey basedOn = new ElementKey(XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) element), WordmlTags.MODULE$.basedOnTag));
                        Pair basePair = new Pair<>(basedOn, new ElementKey(XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(((ElementKey) stylePair.first()).element)), WordmlTags.MODULE$.numPropsTag)));
                        // A style is registered only when it has a basedOn child and its own
                        // numbering-properties child.
                        if (ElementOps.isNotNull(((ElementKey) basePair.first()).element) && ElementOps.isNotNull(((ElementKey) basePair.second()).element)) {
                            String attribute2 = ElementOps.wrap(((ElementKey) basePair.first()).element).getAttribute(WordmlTags.MODULE$.valTag);
                            NumberedStyle baseStyle;
                            // If the base style is already registered, its numId and level are
                            // inherited and the style is accepted. An unregistered base is
                            // accepted only if it is "ListParagraph", starting from an empty id
                            // and no level. Styles are visited in document order, so a base listed
                            // after its derived style is not yet registered.
                            Triple resolved = (baseStyle = processor.stylesById.get(attribute2)) == null
                                    ? new Triple<>("", NoneValue.MODULE$,
                                    Boolean.valueOf(attribute2 != null && attribute2.equals("ListParagraph")))
                                    : new Triple<>(baseStyle.styleId, baseStyle.numbering, Boolean.valueOf(true));
                            Triple triple;
                            String numId = (String) (triple = new Triple<>(resolved.first, resolved.second, resolved.third)).first;
                            Optional numbering = (Optional) triple.second;
                            if (DefaultUnprocessedHandler.toBoolean(triple.third)) {
                                Element ilvl = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(((ElementKey) basePair.second()).element)), WordmlTags.MODULE$.ilvlTag);
                                if (ElementOps.isNotNull(ilvl)) {
                                    int level;
                                    // A negative level keeps the inherited numbering. Example:
                                    // "H1" based on "ListParagraph" with ilvl 0 and numId 3 gives
                                    // (Box(0), "3"); then "H2" based on "H1" with ilvl 1 and no
                                    // numId gives (Box(1), "3").
                                    if ((level = DomUtil.parseIntFrom(0, ElementOps.wrap(ilvl).getAttribute(WordmlTags.MODULE$.valTag))) >= 0) {
                                        numbering = new Box<>(level);
                                    }
                                }
                                // The style's own numId overrides the inherited one.
                                Element numIdElement = XmlNodes.firstChildNamed(DomUtil.nodeOps((Node) ElementOps.wrap(((ElementKey) basePair.second()).element)), WordmlTags.MODULE$.numIdTag);
                                if (ElementOps.isNotNull(numIdElement)) {
                                    numId = ElementOps.wrap(numIdElement).getAttribute(WordmlTags.MODULE$.valTag);
                                }
                                ((HashMap) processor.stylesById).put(stylePair.second(), new NumberedStyle(numbering, numId));
                            }
                        }
                    }
                }
                return UnitValue.UNIT;
            }
        }
        elementStream.foreach(new StyleCollector());
        if (optional.isDefined()) {
            ArrayList numElements = DomUtil.MODULE$.descendantsNamed(optional.get().getRootElement(), WordmlTags.MODULE$.numTag);
            for (int i = 0; i < numElements.size(); i++) {
                Element element = (Element) numElements.get(i);
                SectionEntry sectionEntry = new SectionEntry(element);
                if (sectionEntry.sectionId.length() != 0) {
                    this.sectionsById.put(sectionEntry.sectionId, sectionEntry);
                    if (sectionEntry.getNumber() > this.maxSectionNumber) {
                        this.maxSectionNumber = sectionEntry.getNumber();
                    }
                }
                // Set for every numTag element, including those with an empty id, so the anchor is
                // the last one in document order.
                this.lastSectionElement = element;
            }
            ArrayList abstractNumElements = DomUtil.MODULE$.descendantsNamed(optional.get().getRootElement(), WordmlTags.MODULE$.abstractNumTag);
            String lastNsid = "";
            for (int i2 = 0; i2 < abstractNumElements.size(); i2++) {
                Element element2 = (Element) abstractNumElements.get(i2);
                NoteEntry noteEntry = new NoteEntry(element2);
                if (noteEntry.noteId.length() != 0) {
                    this.notesById.put(noteEntry.noteId, noteEntry);
                    if (noteEntry.getNumber() > this.maxNoteNumber) {
                        this.maxNoteNumber = noteEntry.getNumber();
                    }
                    if (noteEntry.getText().length() != 0) {
                        // Only the last non-empty text is kept, and it seeds the counter below.
                        lastNsid = noteEntry.getText();
                        this.usedIds.add(lastNsid.toLowerCase());
                    }
                }
                this.lastNoteElement = element2;
            }
            // If the text is not valid hexadecimal or does not fit in a long, the exception is
            // swallowed and the counter stays at 0.
            if (lastNsid.length() != 0) {
                try {
                    this.uniqueCounter = Long.parseLong(lastNsid, 16);
                } catch (Throwable th) {
                }
            }
        }
    }
}
