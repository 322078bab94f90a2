/*
 * Loads the slide list of a presentation package, then copies or removes runs of slides while
 * keeping the slide ID list, presentation relationships, notes slides and tagged hyperlinks in
 * step. The constructor walks the slide ID list once, filling slideParts in list order,
 * notesParts, hyperlinkRels and maxSlideId, then numbers the parts through reindex. copySlides and
 * removeSlides first edit the DOM and the package, then update slideParts and call reindex, so
 * partIndices matches the last change. slideParts is read by position alongside the children of
 * the slide ID list, so both must keep the same order.
 */
package hr.fenroria.templater;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Enumeration;
import scala.Function0;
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
import scala.collection.Iterator;
import scala.collection.Seq;
import scala.collection.immutable.Set;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class SlideCopier {
    /**
     * Pairs a copied part with a kind tag; copySlides uses ParagraphKind's first for a slide copy
     * and second for a notes-slide copy. The Product members expose the two fields in that order
     * to Scala's generic hashCode and toString.
     */
    public static final class CopiedPart implements Product, Serializable {
        final TemplateSource part;
        final Enumeration.Value kind;

        public final String productPrefix() {
            return "CopiedPart";
        }

        public final int productArity() {
            return 2;
        }

        /**
         * Index 0 gives the part and 1 the kind; any other index throws with the index as the
         * message, e.g. productElement(2) fails with "2".
         */
        public final Object productElement(final int index) {
            switch (index) {
                case 0:
                    return part;
                case 1:
                    return kind;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(final Object other) {
            return other instanceof CopiedPart;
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
        public final boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CopiedPart)) {
                return false;
            }
            final CopiedPart that = (CopiedPart) other;
            // Both fields are compared null-safely, so two instances with null parts and equal
            // kinds are equal; canEqual on the other object is checked last.
            final boolean samePart = part == null ? that.part == null : part.equals(that.part);
            if (!samePart) {
                return false;
            }
            final boolean sameKind = kind == null ? that.kind == null : ((Object) kind).equals(that.kind);
            return sameKind && that.canEqual(this);
        }

        public CopiedPart(final TemplateSource part, final Enumeration.Value kind) {
            this.part = part; this.kind = kind;
            Product$class.$init$(this);
        }
    }

    public final OpcPackage pkg;
    public final TemplateSource presentationPart;
    public final ChartPartProcessor copier;
    /**
     * Filled only through markDirty; being a set, marking one element twice keeps a single entry.
     */
    public final HashSet<Element> dirtyElements;
    /**
     * Both come from the pair that findCustomXmlMapping returns: its first value becomes prefix
     * and its second becomes pairs.
     */
    public final Option<String> prefix;
    public final Tuple2<String, String>[] pairs;
    /**
     * Slides in slide ID list order; index i here is used as the i-th child element of
     * slideIdList.
     */
    public final ArrayList<TemplateSource> slideParts;
    /**
     * Maps a slide to its notes slide; slides without notes have no entry.
     */
    public final HashMap<TemplateSource, TemplateSource> notesParts;
    /**
     * Starts as Some of an empty map.
     */
    final Option<HashMap<String, TagInfo[]>> cache;
    final StringBuilder buffer;
    /**
     * Position numbers built by reindex, stored as boxed Integers.
     */
    final HashMap<TemplateSource, Object> partIndices;
    final Function1<Document, Option<ImageInfo>> imageFinder;
    private final Element slideIdList;
    /**
     * For each loaded part, maps relationship Id to the hyperlink relationship elements whose
     * Target carries a tag; remapRelIds adds the new ids it creates.
     */
    final HashMap<TemplateSource, HashMap<String, Element>> hyperlinkRels;
    private final Tuple2 settings;
    // highest slide id seen so far; copied slides get ids above it
    public int maxSlideId;

    /**
     * Reads the package's presentation part and its slide ID list, then registers each listed
     * slide with its notes and hyperlinks.
     */
    public SlideCopier(final OpcPackage pkg, final Function3<Object, String, String[], Object>[] placeholders, final Pattern pattern, final int pageSize, final int rowSize, final Function1<Document, Option<ImageInfo>> imageFinder) {
        {
            this.pkg = pkg;
        }
        {
            this.imageFinder = imageFinder;
        }
        {
            this.partIndices = new HashMap<TemplateSource, Object>();
        }
        {
            presentationPart = pkg.getMainPart(PresentationTypes.instance.presentationType, PresentationTypes.instance.presentationContentType, "ppt/presentation.xml");
        }
        {
            this.slideParts = new ArrayList<TemplateSource>();
        }
        {
            this.notesParts = new HashMap<TemplateSource, TemplateSource>();
        }
        {
            // The chart processor gets its own image finder, which returns None for every
            // document.
            copier = new ChartPartProcessor("ppt", pkg, placeholders, pattern, pageSize, rowSize, new AbstractFunction1<Document, None$>() {
                @Override
                public final None$ apply(final Document v1) {
                    return None$.MODULE$;
                }
            });
        }
        {
            this.dirtyElements = new HashSet<Element>();
        }
        {
            this.hyperlinkRels = new HashMap<TemplateSource, HashMap<String, Element>>();
        }
        {
            buffer = new StringBuilder();
        }
        {
            // Absent when the presentation root has no child with the slide ID list tag; the
            // loading below is then skipped and partIndices stays empty.
            slideIdList = DomUtil.firstChildNamed(DocxXmlUtils.asNode(presentationPart.getRootElement()), PresentationTags.instance.slideIdListTag);
        }
        {
            cache = new Some<HashMap<String, TagInfo[]>>(new HashMap<String, TagInfo[]>());
        }
        {
            final Tuple2 tuple = pkg.findCustomXmlMapping();
            settings = new Tuple2(tuple._1(), tuple._2());
        }
        {
            prefix = (Option) settings._1();
            pairs = (Tuple2[]) settings._2();
        }
        {
            this.maxSlideId = 0;
        }
        if (ElementUtil.isPresent(slideIdList)) {
            // Entries are visited in document order, so slideParts ends up in the same order as
            // the list.
            ListUtil.forEach(TextUtil.identityList(DomUtil.childrenNamed(DocxXmlUtils.asNode(ElementUtil.same(slideIdList)), PresentationTags.instance.slideIdTag)), new AbstractFunction1<Element, BoxedUnit>() {
                @Override
                public final BoxedUnit apply(final Element element) {
                    final Attr relId = element.getAttributeNode("r:id");
                    // Entries without an r:id are skipped entirely and do not count towards
                    // maxSlideId.
                    if (relId != null) {
                        // maxSlideId keeps the largest id seen, e.g. ids 256, 260, 258 leave 260,
                        // so the first copy made later gets 261.
                        final int parseInt = DocxUtils.parseInt(element.getAttribute("id"));
                        if (parseInt > SlideCopier.this.maxSlideId) {
                            SlideCopier.this.maxSlideId = parseInt;
                        }
                        final Option slideRel = SlideCopier.this.pkg.findRelationship(SlideCopier.this.presentationPart, relId.getValue());
                        // The relationship's Target is resolved against the presentation part's
                        // name to get the slide's part path.
                        final String slidePath = slideRel.isEmpty() ? ""
                                : DocxUtils.resolveRelativePath(SlideCopier.this.presentationPart.name, ((Element) slideRel.get()).getAttribute("Target"));
                        final Option slidePart = SlideCopier.this.pkg.findPart(slidePath);
                        if (slidePart.isDefined()) {
                            final TemplateSource templateSource = (TemplateSource) slidePart.get();
                            SlideCopier.this.slideParts.add(templateSource);
                            // The first relationship of the slide that TypeAttrEqualsCheck accepts
                            // is taken as its notes slide, if that target resolves to a part.
                            final Option notesRel = SlideCopier.this.pkg.getRelationships(templateSource.name).find(new TypeAttrEqualsCheck());
                            if (notesRel.isDefined()) {
                                final String notesPath = DocxUtils.resolveRelativePath(templateSource.name, ((Element) notesRel.get()).getAttribute("Target"));
                                final Option notesPart = SlideCopier.this.pkg.findPart(notesPath);
                                if (notesPart.isDefined()) {
                                    SlideCopier.this.notesParts.put(templateSource, (TemplateSource) notesPart.get());
                                }
                            }
                            // Indexes the slide's tagged hyperlinks so copying and remapping can
                            // find them later.
                            SlideCopier.this.loadHyperlinks(templateSource);
                        }
                    }
                    return BoxedUnit.UNIT;
                }
            });
            // Numbering runs once all slides and notes are known.
            this.reindex();
        }
    }

    // numbers every slide and, right after it, its notes slide
    private void reindex() {
        // Clearing first makes each number equal the map size at insertion, so numbering restarts
        // at zero.
        this.partIndices.clear();
        ListUtil.forEach(TextUtil.identityList(this.slideParts), new AbstractFunction1<TemplateSource, Object>() {
            @Override
            public final Object apply(final TemplateSource templateSource) {
                // For slides A with notes N and B without notes, the result is A 0, N 1, B 2.
                SlideCopier.this.partIndices.put(templateSource, BoxesRunTime.boxToInteger(SlideCopier.this.partIndices.size()));
                final TemplateSource templateSource2 = SlideCopier.this.notesParts.get(templateSource);
                return (templateSource2 == null) ? BoxedUnit.UNIT : SlideCopier.this.partIndices.put(templateSource2, BoxesRunTime.boxToInteger(SlideCopier.this.partIndices.size()));
            }
        });
    }

    /**
     * Registers a new external hyperlink relationship on the part and returns a parsed a:r run
     * whose hlinkClick points at it and whose text is the target.
     */
    public final Element addHyperlink(final TemplateSource templateSource, final String target) {
        final String nextRelationshipId = this.pkg.nextRelationshipId(templateSource.name);
        this.pkg.createRelationshipElement(templateSource.name, DocxUtils.HYPERLINK_REL_TYPE, target, nextRelationshipId).setAttribute("TargetMode", "External");
        // The target is escaped before going into the run's text so characters such as & and <
        // keep the fragment parseable; the relationship id goes in as is.
        return this.pkg.parseXml(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "<a:r>\n\t<a:rPr>\n\t\t<a:hlinkClick r:id=\"", "\" />\n\t</a:rPr>\n\t<a:t>", "</a:t>\n</a:r>" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { nextRelationshipId, escapeXmlText(target) })).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    }

    private static String escapeXmlText(final String s) {
        // Ampersands are replaced first so the entities added for < and > are not escaped again,
        // e.g. a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Indexes by Id the part's hyperlink relationships whose Target carries a template tag; a part
     * without a relationships part gets no entry.
     */
    public final void loadHyperlinks(final TemplateSource templateSource) {
        final Option relsPart = this.pkg.findRelationshipsPart(templateSource.name);
        if (!(relsPart instanceof Some)) {
            return;
        }
        final ArrayList descendants = DocxXmlUtils.instance.getDescendants(((TemplateSource) ((Some) relsPart).x()).getRootElement());
        int n = 0;
        final HashMap<String, Element> hashMap = new HashMap<String, Element>();
        while (n < descendants.size()) {
            final Element element2 = (Element) descendants.get(n);
            ++n;
            final String attribute = element2.getAttribute("Type");
            final String hyperlinkRelType = DocxUtils.HYPERLINK_REL_TYPE;
            // Relationships of any other type are ignored.
            if (attribute == null || !attribute.equals(hyperlinkRelType)) {
                continue;
            }
            // keep only hyperlinks whose target holds a template tag, plain or URL encoded
            final String target = element2.getAttribute("Target");
            if (target.contains("%5b%5b") || target.contains("%5B%5B") || target.contains("%7b%7b") || target.contains("%7B%7B") || target.contains("%3c%3c") || target.contains("%3C%3C") || target.contains("[[") || target.contains("{{") || target.contains("<<")) {
                hashMap.put(element2.getAttribute("Id"), element2);
            }
        }
        // n ends as the number of descendants scanned, so the map is stored, possibly empty,
        // whenever getDescendants returns any element; copySlides checks only that the entry
        // exists.
        if (n > 0) {
            this.hyperlinkRels.put(templateSource, hashMap);
        }
    }

    /**
     * Looks up relationship id s among the part's tagged hyperlinks and returns its Target; None
     * when the part was never loaded, the id is not a tagged hyperlink, or Target is absent.
     */
    public final Option<String> findHyperlinkTarget(final String s, final TemplateSource templateSource) {
        final HashMap<String, Element> hashMap = this.hyperlinkRels.get(templateSource);
        final Element element = (hashMap == null) ? null : hashMap.get(s);
        if (element == null) {
            return (Option) None$.MODULE$;
        }
        final Attr target = element.getAttributeNode("Target");
        if (target == null) {
            return (Option) None$.MODULE$;
        }
        return new Some<String>(target.getValue());
    }

    public final Option<RelinkResult> relinkElement(final Element element, final TemplateSource templateSource) {
        return this.copier.relinkElement(element, templateSource);
    }

    // gives every tagged hyperlink in the elements its own relationship in the part
    public final void remapRelIds(final TemplateSource templateSource, final ArrayList<Element> list) {
        // Parts without loaded hyperlinks are left untouched.
        final HashMap<String, Element> hashMap = this.hyperlinkRels.get(templateSource);
        if (hashMap != null) {
            // Old id to new id for this call only: hyperlinks sharing one old id share one new
            // relationship, while a later call creates fresh ones.
            final HashMap<String, String> hashMap2 = new HashMap<String, String>();
            final ArrayList<Element> descendants = new ArrayList<Element>();
            DocxXmlUtils.instance.collectByName(list, PresentationTags.instance.hyperlinkTag, descendants);
            int n = 0;
            while (n < descendants.size()) {
                final Element element2 = descendants.get(n);
                ++n;
                final Attr relId = element2.getAttributeNode("r:id");
                Element element3;
                // Only ids naming a tagged hyperlink of this part are remapped; any other r:id
                // keeps its value.
                if (relId != null && (element3 = hashMap.get(relId.getValue())) != null) {
                    String nextRelationshipId = hashMap2.get(relId.getValue());
                    if (nextRelationshipId == null) {
                        nextRelationshipId = this.pkg.nextRelationshipId(templateSource.name);
                        final Element element4 = this.pkg.createRelationshipElement(templateSource.name, element3.getAttribute("Type"), element3.getAttribute("Target"), nextRelationshipId);
                        final String attribute = element3.getAttribute("TargetMode");
                        // The new relationship gets TargetMode only when the original has a
                        // non-empty one.
                        if (attribute.length() > 0) {
                            element4.setAttribute("TargetMode", attribute);
                        }
                        hashMap2.put(relId.getValue(), nextRelationshipId);
                        // Registering the new id lets findHyperlinkTarget and later remapping
                        // resolve it.
                        hashMap.put(nextRelationshipId, element4);
                    }
                    relId.setValue(nextRelationshipId);
                }
            }
        }
    }

    public final void markDirty(final Element element) {
        this.dirtyElements.add(element);
    }

    /**
     * Removes each slide from the first to the last slide in list, inclusive, together with its
     * notes, parts, presentation relationship and slide ID entry, and returns the names of the
     * removed parts.
     */
    public final HashSet<String> removeSlides(final ArrayList<TemplateSource> list) {
        final HashSet<String> hashSet = new HashSet<String>();
        // list must be non-empty, and its first and last slide must be in slideParts in that
        // order; slides between them are removed even when list omits them.
        final int index = this.slideParts.indexOf(list.get(0));
        final int index2 = this.slideParts.indexOf(list.get(list.size() - 1));
        // The child list is taken before any removal, so index i into it stays valid while
        // elements are detached from the DOM.
        final ArrayList childElements = DomUtil.childElements(DocxXmlUtils.asNode(ElementUtil.same(this.slideIdList)));
        int i = index;
        while (i <= index2) {
            final TemplateSource s = this.slideParts.get(i);
            final Element element = (Element) childElements.get(i);
            hashSet.add(s.name);
            this.pkg.removePart(s);
            final Attr relId = element.getAttributeNode("r:id");
            if (relId != null) {
                this.pkg.removeRelationship(this.presentationPart, relId.getValue());
            }
            element.getParentNode().removeChild(element);
            final TemplateSource templateSource = this.notesParts.get(s);
            if (templateSource != null) {
                this.pkg.removePart(templateSource);
                this.notesParts.remove(s);
                hashSet.add(templateSource.name);
            }
            ++i;
        }
        // slideParts is trimmed only after the loop, which reads it by index; e.g. with slides A,
        // B, C, D and list [B, C] the range is 1 to 2 and A, D remain.
        this.slideParts.subList(index, index2 + 1).clear();
        this.reindex();
        return hashSet;
    }

    /**
     * Inserts n copies of the run of slides in list right after its last slide and returns, for
     * each copy round, the CopiedParts made in it.
     */
    public final ArrayList<ArrayList<CopiedPart>> copySlides(final int n, final ArrayList<TemplateSource> list) {
        final ArrayList list2 = new ArrayList(n);
        // The last slide of list must be in slideParts; its slide ID entry is the anchor after
        // which clones are inserted.
        int n2 = this.slideParts.indexOf(list.get(list.size() - 1));
        Element element = (Element) DomUtil.childElements(this.slideIdList).get(n2);
        int i = 0;
        while (i < n) {
            ++i;
            final ArrayList list3 = new ArrayList(list.size());
            int j = 0;
            while (j < list.size()) {
                final TemplateSource next = list.get(j);
                ++j;
                // Each copy gets an id one above the highest so far, e.g. with maxSlideId 260 the
                // copies get 261, 262 and so on.
                final String slideId = BoxesRunTime.boxToInteger(++this.maxSlideId).toString();
                final TemplateSource copyPart = this.pkg.copyPart("ppt/slides", "slide", PresentationTypes.instance.slideType, next);
                list3.add(new CopiedPart(copyPart, ParagraphKind.instance.first));
                // Cloning the anchor and then making the clone the new anchor keeps the entries in
                // source order within and across rounds.
                final Element element2 = DomUtil.asElement(element.cloneNode(true));
                element.getParentNode().insertBefore(element2, element.getNextSibling());
                element = element2;
                element2.setAttribute("id", slideId);
                // The clone's r:id is replaced by a new presentation relationship to the copied
                // slide.
                element2.setAttribute("r:id", this.pkg.addRelationship(this.presentationPart.name, DocxUtils.SLIDE_REL_TYPE, copyPart));
                // Option.apply turns a missing notes entry into None, in which case no notes are
                // copied.
                final Option apply = Option$.MODULE$.apply(this.notesParts.get(next));
                // copies the notes slide and points the slide and its notes at each other
                final class NotesRelink extends AbstractFunction1<TemplateSource, TemplateSource> implements Serializable
                {
                    private final ArrayList list;
                    private final TemplateSource slide;
                    public final TemplateSource relink(final TemplateSource templateSource) {
                        final TemplateSource copyPart = SlideCopier.this.pkg.copyPart("ppt/notesSlides", "notesSlide", PresentationTypes.instance.notesSlideType, templateSource);
                        this.list.add(new CopiedPart(copyPart, ParagraphKind.instance.second));
                        // The copied slide's relationships must contain exactly one that passes
                        // TypeAttrNonNullCheck, or require throws IllegalArgumentException; its
                        // Target becomes a slash followed by the notes copy's name.
                        final Seq seq = (Seq) SlideCopier.this.pkg.getRelationships(this.slide.name).filter(new TypeAttrNonNullCheck());
                        Predef$.MODULE$.require(seq.size() == 1, (Function0) new NotesSlideCountError(seq));
                        ((Element) seq.head()).setAttribute("Target", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { copyPart.name })));
                        // Likewise the notes copy must have exactly one relationship passing
                        // TypeAttributeFilter, which is pointed back at the slide copy.
                        final Seq seq2 = (Seq) SlideCopier.this.pkg.getRelationships(copyPart.name).filter(new TypeAttributeFilter());
                        Predef$.MODULE$.require(seq2.size() == 1, (Function0) new SlideNotesCountError(seq2));
                        ((Element) seq2.head()).setAttribute("Target", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { this.slide.name })));
                        // Records the notes copy under the new slide, so reindex and removeSlides
                        // treat it like original notes.
                        return SlideCopier.this.notesParts.put(this.slide, copyPart);
                    }
                    @Override
                    public final TemplateSource apply(final TemplateSource templateSource) {
                        return this.relink(templateSource);
                    }
                    public NotesRelink(final ArrayList list, final TemplateSource slide) {
                        {
                            this.list = list;
                        }
                        {
                            this.slide = slide;
                        }
                    }
                }
                final NotesRelink notesRelink = new NotesRelink(list3, copyPart);
                final Option option = apply;
                if (!option.isEmpty()) {
                    notesRelink.relink((TemplateSource) option.get());
                }
                final ArrayList list4;
                (list4 = new ArrayList(1)).add(copyPart.getRootElement());
                this.copier.relinkCharts(list4, next, copyPart);
                // Parts the copy relates to under one of the copied types are duplicated, so the
                // copy stops pointing at its source's parts.
                this.rewriteTargets(copyPart, PresentationTypes.instance.copiedTypes);
                // The copy's hyperlinks are indexed only when the source has an entry, which
                // loadHyperlinks creates even with an empty map.
                if (this.hyperlinkRels.containsKey(next)) {
                    this.loadHyperlinks(copyPart);
                }
            }
            // only the slide copies go into the slide list; notes copies are tracked through notesParts
            final ArrayList buffer = ListUtil.map(TextUtil.identityList(ListUtil.filter(TextUtil.identityList(list3), new AbstractFunction1<CopiedPart, Object>() {
                @Override
                public final Object apply(final CopiedPart copiedPart) {
                    final Enumeration.Value kind = copiedPart.kind;
                    final Enumeration.Value first = ParagraphKind.instance.first;
                    return BoxesRunTime.boxToBoolean(kind == null ? first == null : ((Object) kind).equals(first));
                }
            })), new AbstractFunction1<CopiedPart, TemplateSource>() {
                @Override
                public final TemplateSource apply(final CopiedPart copiedPart) {
                    return copiedPart.part;
                }
            });
            // With slides A, B, C, list [A, B] and n 2, n2 starts at 1; round one inserts A1, B1
            // at 2 and moves n2 to 3, round two inserts A2, B2 at 4, giving A, B, A1, B1, A2, B2,
            // C.
            this.slideParts.addAll(n2 + 1, buffer);
            n2 += buffer.size();
            // Each round's list keeps slide and notes copies in creation order, each slide's notes
            // right after it.
            list2.add(list3);
        }
        // Numbers are rebuilt once, after all rounds.
        this.reindex();
        return list2;
    }

    /**
     * Copies every part that the given part's relationships list under one of the given types,
     * resolving each target against the given part's name, and then points the relationship at the
     * copy.
     */
    private void rewriteTargets(final TemplateSource templateSource, final Set<String> set) {
        final Option apply = this.pkg.findRelationshipsPart(templateSource.name);
        if (apply instanceof Some) {
            final ArrayList descendants = DocxXmlUtils.instance.getDescendants(((TemplateSource) ((Some) apply).x()).getRootElement());
            int i = 0;
            while (i < descendants.size()) {
                final Element element = (Element) descendants.get(i);
                ++i;
                final String attribute = element.getAttribute("Type");
                // Relationships of other types keep pointing at the part they already share.
                if (set.contains(attribute)) {
                    final String resolveRelativePath = DocxUtils.resolveRelativePath(templateSource.name, element.getAttribute("Target"));
                    final Option rels = this.pkg.findPart(resolveRelativePath);
                    // Targets that resolve to no part are left unchanged.
                    if (rels.isDefined()) {
                        final String name = ((TemplateSource) rels.get()).name;
                        final String directory = ((TemplateSource) rels.get()).directory;
                        final String extension = ((TemplateSource) rels.get()).extension;
                        // The first argument is the part name with its extension and one more
                        // character dropped from the end; the second is the extension with as many
                        // trailing characters dropped as directory has.
                        final TemplateSource copyPart = this.pkg.copyPart(name.substring(0, name.length() - extension.length() - 1), extension.substring(0, extension.length() - directory.length()), attribute, (TemplateSource) rels.get());
                        // The relationship now points at the copy as a slash followed by the
                        // copy's name.
                        element.setAttribute("Target", new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "/", "" })).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { copyPart.name })));
                    }
                }
            }
        }
    }
}
