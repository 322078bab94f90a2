/*
 * Finds template tags in the XML of document parts, records where each occurrence sits, and later
 * fills, repeats or removes those occurrences. parseNodes walks text runs, hyperlink targets,
 * field frames and image descriptions, joins their text into one buffer with a parallel list of
 * segments, and hands both to applyTags. applyTags runs the tag parser, which files every
 * occurrence into a per-tag queue in tagGroups. replace pops an occurrence, runs the value through
 * the function chain, records it in the value store and writes it into the document. resize
 * chooses between frame repetition, cloning an element range (which parses the clones again) and
 * copying or removing whole parts. The text, element, segment, id and result buffers are fields
 * reused by every call, so calls on one instance must not overlap.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Array$;
import scala.Enumeration;
import scala.Function1;
import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.math.Ordering$class;
import scala.math.PartialOrdering$class;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class TemplateProcessor implements ITemplater {
    /**
     * Document wrapper used for hyperlink relationships, part indices, frame lookup and copying or
     * removing parts.
     */
    public final SlideCopier templateDocument;
    /**
     * Applied in array order to every value before it is stored and written; see applyFilters.
     */
    public final Function3<Object, String, String[], Object>[] functions;
    /**
     * Used for tag parsing, and to decide whether a hyperlink URL or an image description holds a
     * tag at all.
     */
    public final Pattern tagPattern;
    /**
     * Passed to prepareBatch whenever a resize asks for more than one copy.
     */
    public final int batchSize;
    /**
     * Receives every value written by replace and every resize request, before the document itself
     * changes.
     */
    private final TagWriter valueStore;
    /**
     * Tag name to its queue of occurrences; insertion order keeps tags() in first-seen order.
     */
    public final LinkedHashMap<String, IndexedQueue<Node3>> tagGroups;
    /**
     * Holds the joined text of the current parse; cleared at the start of each parseNodes call and
     * read by the node factory.
     */
    public final StringBuilder textBuffer;
    /**
     * Parts in document order; applyFromSection relies on this order to find the span of parts it
     * copies.
     */
    private final ArrayList<TemplateSource> sections;
    /**
     * Only ever incremented, so every key built from nextId in this instance is distinct.
     */
    private int idCounter;
    /**
     * Counts parseNodes calls so the interrupt check runs once every 1024 calls.
     */
    private int interruptCheckCounter;
    /**
     * Relationship ids already handled in the current parse, so a hyperlink spread over several
     * elements adds its URL only once.
     */
    private final HashSet<String> seenIds;
    /**
     * Reused for the elements collected in parseNodes; cleared at the start of each call.
     */
    private final ArrayList<Element> elementBuffer;
    private final ArrayList<Segment> partBuffer;
    /**
     * Set at the start of every parseNodes call to the index and source of the part being parsed.
     */
    public int sectionIndex;
    public TemplateSource currentSection;
    /**
     * Element of the last segment passed to applyTags, or null when that call had no segments.
     */
    public Element lastElement;
    /**
     * Passed to insertSorted each time a new occurrence is added to a tag queue.
     */
    public final IndexedQueue.Predicate tagListener;
    /**
     * Number of groups when cachedTags was built; starts at -1 so the first tags() call always
     * builds the array.
     */
    private int cachedTagCount;
    private String[] cachedTags;
    /**
     * Memo for indexed getMetadata: the last tag asked for and the queue found for it, which may
     * be null.
     */
    private String lastTag;
    private IndexedQueue<Node3> lastTagGroup;
    /**
     * Filled by collectTemplates or collectPositions and then extended in place by resize.
     */
    private final ArrayList<Node3> resultBuffer;

    /**
     * Pre-increments, so the first id is "1", then "2", and so on; the counter is never reset.
     */
    public final String nextId() {
        idCounter++;
        return String.valueOf(idCounter);
    }

    /**
     * Appends the parts, runs the per-source callback on each, then has every tag queue rebuild
     * its names so they cover occurrences added by that callback.
     */
    public final void addSections(List<TemplateSource> sources) {
        sections.addAll(sources);
        TemplateNode.CollectionUtil.forEach(TextUtil.identityCollection(sources), new TemplateProcessor$8(this));
        for (IndexedQueue<Node3> group : tagGroups.values()) {
            group.collectNames();
        }
    }

    public final void parseNodes(ArrayList<Element> nodes, Option<HashSet<String>> ignoredTags, TemplateSource source,
            Option<String[]> pair, Enumeration.Value kind) {
        // updates the relationship target of a hyperlink once its text has been processed
        final class HyperlinkTargetUpdate extends AbstractFunction1<String, BoxedUnit> implements Serializable {
            /**
             * Part and relationship id captured when the hyperlink is parsed, so the target can be
             * written after tags are filled.
             */
            private final TemplateSource section;
            private final String relationId;

            HyperlinkTargetUpdate(TemplateSource section, String relationId) {
                this.section = section;
                this.relationId = relationId;
            }

            @Override
            public final BoxedUnit apply(String target) {
                HashMap rels;
                Element relationship;
                // Looks up the part's relationship map and then the relationship by id; if either
                // lookup finds nothing, the document is left unchanged. The new target is
                // URL-encoded using the document's shared buffer.
                if ((relationship = (rels = templateDocument.hyperlinkRels.get(section)) == null
                        ? null
                        : (Element) rels.get(relationId)) != null) {
                    relationship.setAttribute("Target", DocxUtils.urlEncode(target, templateDocument.buffer));
                }
                return BoxedUnit.UNIT;
            }
        }

        // Any Throwable, including the checked InterruptedException below, is rethrown unchanged
        // through sneakyThrow, so the method needs no throws clause.
        try {
            interruptCheckCounter++;
            // The interrupt flag is read on every 1024th call only, and the counter then goes back
            // to 0. Calls 1 to 1023 skip the check and call 1024 performs it.
            if (interruptCheckCounter == 1024) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Current thread has been interrupted");
                }
                interruptCheckCounter = 0;
            }
            // The shared buffers still hold the previous parse and must be emptied before new
            // content is added.
            elementBuffer.clear();
            partBuffer.clear();
            // Only descendants named elementTag are collected; the loop below sorts them by node
            // name.
            DocxXmlUtils.instance.collectByName(nodes, TagNames.instance.elementTag, elementBuffer);
            final ArrayList<Element> elements = elementBuffer;
            final ArrayList<Segment> parts = partBuffer;
            final StringBuilder text = textBuffer;
            text.setLength(0);
            seenIds.clear();
            // The part's index and source stay in fields for the node factory and callbacks that
            // run during applyTags.
            sectionIndex = BoxesRunTime.unboxToInt(templateDocument.partIndices.get(source));
            currentSection = source;
            int i = 0;
            // Each handled element adds its text to the buffer and a matching Segment in the same
            // order, so positions in the joined text can be mapped back to the elements that
            // supplied them.
            while (i < elements.size()) {
                final Element element = elements.get(i);
                i++;
                String nodeName = element.getNodeName();
                if (nodeName != null && nodeName.equals(TagNames.instance.textTag)) {
                    String content = element.getTextContent();
                    text.append(content);
                    parts.add(new Segment(element, content));
                } else if (nodeName != null && nodeName.equals(TagNames.instance.hyperlinkTag)) {
                    Attr idAttr;
                    // seenIds.add returns false for an id already handled in this call, so
                    // repeated references to one relationship are skipped.
                    if ((idAttr = element.getAttributeNode("r:id")) != null && seenIds.add(idAttr.getValue())) {
                        String relationId = idAttr.getValue();
                        Option target;
                        if ((target = templateDocument.findHyperlinkTarget(relationId, source)).isDefined()) {
                            // Percent-escaped brackets, braces and angle brackets are decoded in
                            // both letter cases, so a tag typed into a link survives URL escaping.
                            // For example, "%7Bname%7D" becomes "{name}" and the pattern can then
                            // match it.
                            String url = ((String) target.get())
                                    .replace("%5b", "[").replace("%5B", "[")
                                    .replace("%5d", "]").replace("%5D", "]")
                                    .replace("%7b", "{").replace("%7B", "{")
                                    .replace("%7d", "}").replace("%7D", "}")
                                    .replace("%3c", "<").replace("%3C", "<")
                                    .replace("%3e", ">").replace("%3E", ">");
                            // A URL with no template marker adds nothing. A marked URL becomes a
                            // wrapped segment whose update callback writes the final text back to
                            // the relationship Target.
                            if (DefaultValues.hasTemplateMarker(url, tagPattern)) {
                                text.append(url);
                                parts.add(new Segment(new WrappedElement(element, element.getNodeName(), url,
                                        new HyperlinkTargetUpdate(source, relationId), NoOpHolder.instance.noOp), url));
                            }
                        }
                    }
                } else if (nodeName != null && nodeName.equals(TagNames.instance.fieldTag)) {
                    Option frameOption;
                    // Field elements that resolve to a frame contribute one entry per tag of the
                    // frame's template; the callback adds them to the same segment list and text
                    // buffer.
                    if ((frameOption = templateDocument.resolveElement(element, source)) instanceof Some) {
                        Some frameSome = (Some) frameOption;
                        Predef$.MODULE$.refArrayOps((Object[]) ((TemplateSheet) frameSome.x()).template.tags())
                                .foreach(new TemplateProcessor$10(parts, text, element, frameSome));
                    }
                } else if (nodeName != null && nodeName.equals(TagNames.instance.docPrTag)) {
                    // An image description that holds a marker becomes a "custom-image" segment,
                    // and the description attribute is handed to the update callback.
                    Attr description;
                    if ((description = element.getAttributeNode("descr")) != null
                            && DefaultValues.hasTemplateMarker(description.getValue(), tagPattern)) {
                        String content = description.getValue();
                        text.append(content);
                        parts.add(new Segment(new WrappedElement(element, "custom-image", content,
                                new TemplateProcessor$1(description), NoOpHolder.instance.noOp), content));
                    }
                }
            }
            // The whole part is parsed in one pass over the joined text. No collection list is
            // passed because the caller here does not need the created nodes.
            applyTags(source, ignoredTags, pair, parts, text.toString(), (Option) None$.MODULE$, kind);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs the tag parser over text built from parts. For each tag found, the matcher creates an
     * occurrence, files it in its tag queue and optional name group, links it to the head of its
     * queue when needed, and appends it to collected if one is given.
     */
    private void applyTags(final TemplateSource source, final Option<HashSet<String>> ignoredTags,
            final Option<String[]> pair, final ArrayList<Segment> parts, String text,
            final Option<ArrayList<Node3>> collected, final Enumeration.Value kind) {
        lastElement = parts.size() > 0 ? parts.get(parts.size() - 1).element : null;
        // The parser receives the shared tag map, the document's pair table and cache, and a flag
        // that is true only when no pair was given.
        DefaultValues.instance.parseTags(Node3.class, tagPattern, tagGroups, text, templateDocument.pairs,
                templateDocument.cache, pair.isEmpty(), new TagHandlers.Matcher2<Node3>() {
                    @Override
                    public final boolean matches(TagInfo tagInfo, IndexedQueue<Node3> tagList) {
                        Node3 node = EntryFactory.create(tagInfo, parts, source, pair, textBuffer, kind);
                        // Each occurrence is inserted into its own tag's queue in sorted position,
                        // with tagListener notified.
                        tagList.insertSorted(node, tagListener);
                        if (node.hasName) {
                            tagList.addToGroup(node.name, node);
                        }
                        // With a given set, only tags whose closing tag is not in that set are
                        // linked. The queue head gets a name first if it has none: its last text,
                        // or, when it has no texts, contextMarker + "s:" + a new id such as "s:7".
                        // The new occurrence then joins the head's name.
                        if (ignoredTags.isDefined() && !((HashSet) ignoredTags.get()).contains(tagInfo.closeTag)) {
                            Node3 head;
                            if (!(head = tagList.peek()).hasName) {
                                head.link(head.info.texts.length == 0
                                        ? NameConstants.instance.contextMarker + "s:" + nextId()
                                        : head.info.texts[head.info.texts.length - 1], tagList);
                            }
                            node.link(head.name, tagList);
                        }
                        // processRepeat relies on this list holding the new occurrences in parse
                        // order, so it can pair them with its templates by index.
                        if (collected.isDefined()) {
                            ((ArrayList) collected.get()).add(node);
                        }
                        return true;
                    }
                });
    }

    @Override
    public final String[] tags() {
        // Rebuilds only when the number of groups differs from the cached count; otherwise the
        // same array instance is returned every time.
        if (cachedTagCount != tagGroups.size()) {
            cachedTags = tagGroups.keySet().toArray(TextUtil.instance.emptyNames);
            cachedTagCount = cachedTags.length;
        }
        return cachedTags;
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        IndexedQueue<Node3> group;
        if ((group = tagGroups.get(tag)) == null) {
            return TextUtil.instance.emptyNames;
        }
        if (all) {
            return group.names;
        }
        if (group.isEmpty()) {
            return TextUtil.instance.emptyNames;
        }
        return group.peek().tag.attributes;
    }

    @Override
    public final String[] getMetadata(String tag, int index) {
        if (index >= 0) {
            String previous = lastTag;
            // The memo is used only when the remembered queue exists and the index lies inside it;
            // otherwise the memo is refreshed below, even when the new lookup finds nothing.
            if ((previous == null ? tag == null : previous.equals(tag)) && lastTagGroup != null
                    && index < lastTagGroup.size()) {
                return lastTagGroup.peekAt(index).args;
            }
            lastTag = tag;
            IndexedQueue<Node3> group = tagGroups.get(tag);
            lastTagGroup = group;
            if (group != null && index < group.size()) {
                return group.peekAt(index).args;
            }
        }
        return null;
    }

    /**
     * Each function receives the output of the one before it, together with the tag and its
     * metadata. With no functions the value is returned as given.
     */
    private Object applyFilters(Object value, String tag, String[] metadata) {
        for (int i = 0; i < functions.length; i++) {
            value = ((Function3) functions[i]).apply(value, tag, metadata);
        }
        return value;
    }

    @Override
    public final boolean replace(String tag, Object value) {
        Node3 node;
        if ((node = DefaultValues.takeTemplate(tagGroups, tag, true)) == null) {
            return false;
        }
        Object processed = applyFilters(value, tag, node.tag.attributes);
        valueStore.write(tag, processed);
        node.fill(processed, templateDocument);
        return true;
    }

    @Override
    public final int replace(String tag, int index, Object value) {
        Node3 node;
        if ((node = DefaultValues.takeTemplateAt(tagGroups, tag, index)) != null) {
            Object processed = applyFilters(value, tag, node.tag.attributes);
            valueStore.writeAt(tag, index, processed);
            node.fill(processed, templateDocument);
            IndexedQueue<Node3> group;
            // Unnamed occurrences, or a tag no longer in the map, return -1 without any search.
            if (node.hasName && (group = tagGroups.get(tag)) != null) {
                String name = node.name;
                int position = index;
                boolean found = false;
                int size = group.size();
                // look for the next entry sharing the same name
                for (; !found && position < size; position++) {
                    Node3 candidate = group.peekAt(position);
                    found = candidate.hasName && (candidate.name == null ? name == null : candidate.name.equals(name));
                }
                if (found) {
                    return position - 1;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Copies or removes the contiguous run of parts from the first to the last part in
     * groupSources. For example, with parts A, B, C, D and sources {B, C}, begin is 1, finish is 2
     * and the run is [B, C].
     */
    private void applyFromSection(int count, String key, HashSet<TemplateSource> groupSources) {
        int begin = 0;
        while (begin < sections.size() && !groupSources.contains(sections.get(begin))) {
            begin++;
        }
        int finish = sections.size() - 1;
        // The backward scan stops at index 0 without testing it, so finish is never negative.
        while (finish > 0 && !groupSources.contains(sections.get(finish))) {
            finish--;
        }
        ArrayList group = new ArrayList<>(sections.subList(begin, finish + 1));
        // Zero or less removes the whole run. The removed parts are used to gather the tag entries
        // that referred to them, and a second pass handles the gathered entries.
        if (count <= 0) {
            HashSet removed = templateDocument.removeSlides(group);
            ArrayList orphaned = new ArrayList<>();
            TemplateNode.SetUtil.forEach(TextUtil.identitySet(tagGroups.entrySet()),
                    new TemplateProcessor$58(removed, orphaned));
            TemplateNode.ListUtil.forEach(TextUtil.identityList(orphaned), new TemplateProcessor$59(this));
            return;
        }
        // The run stays in place as the first copy, so count - 1 new copies are made; count 3
        // gives 2 copies.
        ArrayList copies = templateDocument.copySlides(count - 1, group);
        for (int i = 0; i < copies.size(); i++) {
            ArrayList copy = (ArrayList) copies.get(i);
            // The insertion point moves forward by the run length for each copy, and only copied
            // entries that pass the filter are added to the part list.
            sections.addAll(finish + 1 + i * group.size(), TemplateNode.ListUtil.map(TextUtil.identityList(
                    TemplateNode.ListUtil.filter(TextUtil.identityList(copy), new TemplateProcessor$60())),
                    new TemplateProcessor$61()));
            // Relation keys built from the resize key and the copy's index are handed to the
            // callback for every element of that copy.
            Option relationKeys = DocxXmlUtils.buildRelationKeys(new Some(key), i, true);
            TemplateNode.ListUtil.forEach(TextUtil.identityList(copy), new TemplateProcessor$62(this, relationKeys));
        }
    }

    @Override
    public final boolean resize(String[] tags, int count) {
        // Bit 0 marks whether the lazily built name set for this call already exists; see
        // tagNameSet.
        VolatileByteRef nameSetReady = VolatileByteRef.create((byte) 0);
        if (DefaultValues.collectTemplates(tags, tagGroups, count == 0, resultBuffer) && count >= 0) {
            ObjectRef nameSetCache = ObjectRef.zero();
            // The requested size is recorded in the value store before any document change.
            valueStore.addNames(tags, count);
            ArrayList<Node3> results = resultBuffer;
            TemplateSource firstSection = results.get(0).section;
            // When every result passes this check, no frame set is built, framed stays false and
            // the simple part-copy path below is taken.
            boolean allPlain = TemplateNode.ListUtil.forall(TextUtil.identityList(results), new TemplateProcessor$29());
            boolean simpleResize = allPlain;
            // The first position compared in each tag queue: -1 when removing (count 0), otherwise
            // 0.
            int startIndex = count == 0 ? -1 : 0;
            boolean mismatch;
            // If every result passes the first check, there is no mismatch. Otherwise the results
            // are counted with a second check: all matching widens the set along queue order, none
            // matching widens it by name or last argument, and a mix leaves the results unchanged.
            if (TemplateNode.ListUtil.forall(TextUtil.identityList(results), new TemplateProcessor$14())) {
                mismatch = false;
            } else {
                boolean differs = false;
                int matchingCount = TemplateNode.ListUtil.count(TextUtil.identityList(results), new TemplateProcessor$21());
                if (matchingCount == results.size()) {
                    int t = 0;
                    while (t < tags.length) {
                        String tag = tags[t];
                        t++;
                        IndexedQueue<Node3> group;
                        if ((group = tagGroups.get(tag)) != null) {
                            Node3 first = group.peekAt(startIndex);
                            ParagraphInfo firstInfo = first.info;
                            int size = group.size();
                            int j = startIndex + 1;
                            // Later standalone, unnamed occurrences are added to the results. Any
                            // that differ from the first in part, scope, position, parent, frame
                            // or group key set differs. The walk stops at the first named or
                            // non-standalone occurrence.
                            while (j < size) {
                                Node3 next = group.peekAt(j);
                                ParagraphInfo nextInfo = next.info;
                                j++;
                                if (nextInfo.standalone && !next.hasName) {
                                    Element nextScope = nextInfo.scopeElement;
                                    Element firstScope = firstInfo.scopeElement;
                                    Element nextParent = nextInfo.parentElement;
                                    Element firstParent = firstInfo.parentElement;
                                    Option nextFrame = nextInfo.frame;
                                    Option firstFrame = firstInfo.frame;
                                    Option nextGroup = nextInfo.groupKey;
                                    Option firstGroup = firstInfo.groupKey;
                                    differs = differs
                                            || next.section != first.section
                                            || !(nextScope == null ? firstScope == null : nextScope.equals(firstScope))
                                            || nextInfo.position != firstInfo.position
                                            || !(nextParent == null ? firstParent == null : nextParent.equals(firstParent))
                                            || !(nextFrame == null ? firstFrame == null : ((Object) nextFrame).equals(firstFrame))
                                            || !(nextGroup == null ? firstGroup == null : ((Object) nextGroup).equals(firstGroup));
                                    results.add(next);
                                    continue;
                                }
                                j = size;
                            }
                        }
                    }
                } else if (matchingCount == 0) {
                    HashSet<String> names = new HashSet<>();
                    for (int k = 0; k < results.size(); k++) {
                        Node3 node;
                        if ((node = results.get(k)).hasName) {
                            names.add(node.name);
                        }
                    }
                    boolean noNames = names.isEmpty();
                    int t = 0;
                    // Later occurrences in the first result's part are added when their name is
                    // one already collected or, if unnamed, when their last argument equals the
                    // first occurrence's last argument (both may be null).
                    while (t < tags.length) {
                        String tag = tags[t];
                        t++;
                        IndexedQueue<Node3> group;
                        if ((group = tagGroups.get(tag)) != null) {
                            int j = startIndex + 1;
                            Node3 first = group.peekAt(startIndex);
                            String firstArg = first.args.length > 0 ? first.args[first.args.length - 1] : null;
                            int size = group.size();
                            while (j < size) {
                                Node3 next = group.peekAt(j);
                                j++;
                                String nextArg = next.args.length > 0 ? next.args[next.args.length - 1] : null;
                                if (next.section == firstSection && (next.hasName && names.contains(next.name)
                                        || !next.hasName && (firstArg == null ? nextArg == null : firstArg.equals(nextArg)))) {
                                    results.add(next);
                                    continue;
                                }
                                // With no names collected, the first occurrence that does not
                                // match ends that tag's scan; with names, scanning goes on to the
                                // end of the queue.
                                if (noNames) {
                                    j = size;
                                }
                            }
                        }
                    }
                }
                // Only the all-matching branch can set differs, so a mix or the none-matching
                // branch always leaves mismatch false.
                mismatch = differs;
            }
            Option frames;
            if (allPlain) {
                frames = (Option) None$.MODULE$;
            } else {
                frames = new Some(TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$37()));
            }
            if (count > 1) {
                DefaultValues.prepareBatch(batchSize, results);
            }
            boolean framed = !allPlain
                    && TemplateNode.ListUtil.exists(TextUtil.identityList(results), new TemplateProcessor$39());
            // With more than one distinct frame and at least one result passing the check, the
            // simple path is chosen instead. On a mismatch, each tag's own frames are compared
            // against the full frame set, and the loop stops at the first tag whose frames satisfy
            // that test for every frame, which clears simpleResize.
            if (!allPlain && framed && ((LinkedHashSet) frames.get()).size() > 1) {
                if (TemplateNode.ListUtil.exists(TextUtil.identityList(results), new TemplateProcessor$45())) {
                    simpleResize = true;
                    LinkedHashSet frameSet = (LinkedHashSet) frames.get();
                    if (mismatch) {
                        int t = 0;
                        LinkedHashSet tagFrames;
                        for (; simpleResize && t < tags.length;
                                simpleResize = !frameSet.forall(new TemplateProcessor$50(tagFrames))) {
                            String tag = tags[t];
                            t++;
                            tagFrames = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(TemplateNode.ListUtil.filter(
                                    TextUtil.identityList(results), new TemplateProcessor$40(tag))),
                                    new TemplateProcessor$41());
                        }
                    }
                }
            }
            // The in-place path. It runs only when the results touch frames and the simple path
            // was not chosen.
            if (!simpleResize && framed) {
                String key = NameConstants.instance.contextMarker + "r:" + nextId();
                LinkedHashSet groupSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$42());
                LinkedHashSet scopeSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$43());
                LinkedHashSet frameSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results),
                        new TemplateProcessor$15(scopeSet));
                boolean linked;
                // Linking is needed when more than one distinct frame, group or scope is involved
                // in total, or on a mismatch. For example, one frame plus one scope sums to 2.
                // Occurrences are linked only when copies remain (count > 0).
                if ((linked = frameSet.size() + groupSet.size() + scopeSet.size() > 1 || mismatch) && count > 0) {
                    for (int k = 0; k < results.size(); k++) {
                        Node3 node = results.get(k);
                        node.link(key, tagGroups.get(node.tag.closeTag));
                    }
                }
                BooleanRef done;
                // A count of 1 marks everything done at once, since nothing is repeated or
                // removed. Otherwise frames are handled first.
                if (!(done = BooleanRef.create(count == 1)).elem && frameSet.nonEmpty()) {
                    ArrayList framedNodes = TemplateNode.ListUtil.filter(TextUtil.identityList(results), new TemplateProcessor$16());
                    // With one frame, it is repeated directly using the first framed occurrence's
                    // frame; with several, each frame is handled by the callback.
                    if (frameSet.size() == 1) {
                        processRepeat(tags, tagNameSet(results, nameSetCache, nameSetReady), count,
                                (TemplateSheet) ((Node3) framedNodes.get(0)).info.frame.get(), firstSection, key);
                    } else {
                        frameSet.foreach(new TemplateProcessor$51(this, count, results, nameSetCache, key, framedNodes,
                                nameSetReady));
                    }
                    // If the framed occurrences were all the results, work ends here; otherwise
                    // they are dropped from the results before the next stage.
                    removeMatching(framedNodes, results, done);
                }
                // Group handling covers the whole result set at once, but only when some result
                // passes the check for the first part.
                if (!done.elem && groupSet.nonEmpty()) {
                    if (TemplateNode.ListUtil.exists(TextUtil.identityList(results), new TemplateProcessor$52(firstSection))) {
                        groupSet.foreach(new TemplateProcessor$53(this, count, results, nameSetCache, key, linked,
                                nameSetReady));
                        done.elem = true;
                    }
                }
                if (!done.elem) {
                    if (groupSet.nonEmpty()) {
                        ArrayList groupedNodes;
                        if ((groupedNodes = TemplateNode.ListUtil.filter(TextUtil.identityList(results),
                                new TemplateProcessor$17())).size() > 0) {
                            groupSet.foreach(new TemplateProcessor$54(this, count, results, nameSetCache, key, linked,
                                    groupedNodes, nameSetReady));
                            removeMatching(groupedNodes, results, done);
                        }
                    }
                    ArrayList scopedNodes;
                    Element scope;
                    if ((scopedNodes = TemplateNode.ListUtil.filter(TextUtil.identityList(results),
                            new TemplateProcessor$18())).size() > 0) {
                        scope = ((Node3) scopedNodes.get(0)).info.scopeElement;
                    } else {
                        scope = null;
                    }
                    // If every remaining result is scoped and one matches the first scope check,
                    // the whole set is cloned as one range. Otherwise the scoped results from the
                    // first part are cloned: together when there is one scope, per distinct scope
                    // when there are several.
                    sameScope: {
                        if (scopedNodes.size() == results.size()) {
                            if (TemplateNode.ListUtil.exists(TextUtil.identityList(scopedNodes), new TemplateProcessor$55(scope))) {
                                expandGroup(tagNameSet(results, nameSetCache, nameSetReady), count, results, key, linked);
                                done.elem = true;
                                break sameScope;
                            }
                        }
                        if (TemplateNode.ListUtil.exists(TextUtil.identityList(scopedNodes), new TemplateProcessor$56(firstSection))) {
                            if (scopeSet.size() == 1) {
                                expandGroup(tagNameSet(results, nameSetCache, nameSetReady), count, scopedNodes, key, linked);
                            } else {
                                TemplateNode.ListUtil.mapToSet(TextUtil.identityList(TemplateNode.ListUtil.filter(
                                        TextUtil.identityList(scopedNodes), new TemplateProcessor$19(scopeSet))),
                                        new TemplateProcessor$20())
                                        .foreach(new TemplateProcessor$57(this, count, results, nameSetCache, key, linked,
                                                scopedNodes, nameSetReady));
                            }
                            removeMatching(scopedNodes, results, done);
                        }
                    }
                    // What is still left is bucketed by container in first-seen order, and each
                    // bucket is handled by the callback.
                    if (!done.elem) {
                        LinkedHashMap byContainer = new LinkedHashMap<>();
                        TemplateNode.ListUtil.forEach(TextUtil.identityList(results), new TemplateProcessor$46(byContainer));
                        TemplateNode.CollectionUtil.forEach(TextUtil.identityCollection(byContainer.values()),
                                new TemplateProcessor$47(this, tags, count, results, nameSetCache, key, linked, nameSetReady));
                    }
                }
                return true;
            }
            // The simple path. On a mismatch with copies remaining, all results are linked under a
            // fresh key; for any count other than 1, the parts holding the results are copied or
            // removed whole.
            String key = NameConstants.instance.contextMarker + "r:" + nextId();
            if (mismatch && count > 0) {
                for (int k = 0; k < results.size(); k++) {
                    Node3 node = results.get(k);
                    node.link(key, tagGroups.get(node.tag.closeTag));
                }
            }
            if (count != 1) {
                HashSet sources = new HashSet<>();
                TemplateNode.ListUtil.forEach(TextUtil.identityList(results), new TemplateProcessor$48(sources));
                applyFromSection(count, key, sources);
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean resize(ITemplater.TagPosition[] tags, int count) {
        if (tags != null && tags.length != 0 && count >= 0) {
            if (count != 1) {
                valueStore.addPositions(tags, count);
                LinkedHashMap positions = DefaultValues.collectPositions(tags, tagGroups, count == 0, resultBuffer);
                ArrayList<Node3> results = resultBuffer;
                HashSet sources = new HashSet<>(TemplateNode.ListUtil.map(TextUtil.identityList(results),
                        new TemplateProcessor$22()));
                // Results from more than one part, or all passing the check, are treated as mixed.
                // In that case containers stays null, and the short-circuit in the test for single
                // keeps it from being read.
                boolean mixed = TemplateNode.ListUtil.forall(TextUtil.identityList(results), new TemplateProcessor$23())
                        || sources.size() > 1;
                LinkedHashSet containers;
                if (mixed) {
                    containers = null;
                } else {
                    containers = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$24());
                }
                if (count > 1) {
                    DefaultValues.prepareBatch(batchSize, results);
                }
                TemplateSource firstSection = results.get(0).section;
                // single requires one container and at least one result passing the check; only
                // then are the group, scope and frame sets built, otherwise the shared empty sets
                // are used.
                boolean single = !mixed && containers.size() == 1
                        && TemplateNode.ListUtil.exists(TextUtil.identityList(results), new TemplateProcessor$25());
                LinkedHashSet groupSet;
                if (single) {
                    groupSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$26());
                } else {
                    groupSet = TemplateState.instance.emptySet;
                }
                LinkedHashSet scopeSet;
                if (single) {
                    scopeSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results), new TemplateProcessor$27());
                } else {
                    scopeSet = TemplateState.instance.emptySet;
                }
                LinkedHashSet frameSet;
                if (single) {
                    frameSet = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(results),
                            new TemplateProcessor$28(scopeSet));
                } else {
                    frameSet = TemplateState.instance.emptyFrameSet;
                }
                String key = NameConstants.instance.contextMarker + "r:" + nextId();
                // In-place repetition is used only when frame, group and scope together amount to
                // exactly one entry: the frame is repeated, the groups are expanded, or the range
                // is cloned. Any other case falls back to copying whole parts.
                if (single && frameSet.size() + groupSet.size() + scopeSet.size() == 1) {
                    HashSet names = new HashSet<>(results.size());
                    TemplateNode.ListUtil.forEach(TextUtil.identityList(results), new TemplateProcessor$49(names));
                    if (frameSet.nonEmpty()) {
                        TemplateSheet frame = (TemplateSheet) frameSet.head();
                        processRepeat((String[]) positions.keySet().toArray((Object[]) TextUtil.instance.emptyNames),
                                new Some(names), count, frame, firstSection, key);
                    } else {
                        if (groupSet.nonEmpty()) {
                            expandGroups(new Some(names), count, results, key, false);
                        } else {
                            expandGroup(new Some(names), count, results, key, false);
                        }
                    }
                } else {
                    applyFromSection(count, key, sources);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when the frame cannot expand its range. Otherwise one segment per produced
     * template is built on the frame element, their joined names are parsed as new text in the
     * first part, and each new occurrence is linked to its template's name by position, up to the
     * shorter list.
     */
    public final boolean processRepeat(String[] tags, Option<HashSet<String>> allGroups, int scaleVariable,
            TemplateSheet frame, TemplateSource firstSection, String context) {
        ArrayList templates = new ArrayList<>();
        if (frame.expandRange(tags, scaleVariable, templates, context)) {
            ArrayList<Segment> templateParts = new ArrayList<>();
            scala.collection.mutable.StringBuilder builder = new scala.collection.mutable.StringBuilder();
            for (int index = 0; index < templates.size(); index++) {
                CellTemplate template = (CellTemplate) templates.get(index);
                builder.append(ElementUtil2.nameOf(template));
                ValuedPart part = new ValuedPart<>(frame.element, frame.element.getNodeName(),
                        ElementUtil2.nameOf(template), new TemplateProcessor$30(template), NoOpHolder.instance.noOp, frame);
                templateParts.add(new Segment(part, ElementUtil2.nameOf(template)));
            }
            ArrayList<Node3> tail = new ArrayList<>(templateParts.size());
            applyTags(firstSection, allGroups, TemplateState.instance.emptyArgs, templateParts, builder.toString(),
                    new Some(tail), ParagraphInfo.Kinds.instance.first);
            for (int index = 0; index < templates.size() && index < tail.size(); index++) {
                CellTemplate template = (CellTemplate) templates.get(index);
                tail.get(index).link(template.name, tagGroups.get(template.context.closeTag));
            }
            return true;
        }
        return false;
    }

    /**
     * Takes the first and last occurrence in document order, falling back to substitutes when an
     * occurrence has no body element, and clones or prunes everything between them.
     */
    public final void expandGroup(Option<HashSet<String>> ignoredTags, int count, ArrayList<Node3> nodes, String key,
            boolean last) {
        Tuple2 range = TemplateNode.ListUtil.minMax(TextUtil.identityList(nodes), new TemplateProcessor$32(),
                TemplateState.instance.nodeOrdering);
        Node3 firstNode = (Node3) range._1();
        Node3 lastNode = (Node3) range._2();
        Element firstElement = ElementUtil.orElse(firstNode.info.bodyElement, new TemplateProcessor$33());
        Element lastElement = ElementUtil.orElse(lastNode.info.bodyElement, new TemplateProcessor$34());
        Element ancestor;
        // The enclosing paragraph is looked up before cloneRange, because removal may detach the
        // start element.
        if (count == 0) {
            ancestor = DocxXmlUtils.findAncestorByName((Node) firstElement, TagNames.instance.paragraphTag);
        } else {
            ancestor = null;
        }
        cloneRange(ignoredTags, count, firstElement, lastElement, new Some(key), last, nodes,
                ParagraphInfo.Kinds.instance.first);
        // After a removal, if that paragraph has no child named tableTag but has an ancestor named
        // tableGridTag, that ancestor is pruned too.
        if (count == 0) {
            if (ElementUtil.isPresent(ancestor)) {
                Element existingTable = DomSupport.DomUtil.firstChildNamed(
                        DocxXmlUtils.asNode((Node) ElementUtil.same(ancestor)), TagNames.instance.tableTag);
                if (ElementUtil.isAbsent(existingTable)) {
                    Element nestedTable = DocxXmlUtils.findAncestorByName((Node) ElementUtil.same(ancestor),
                            TagNames.instance.tableGridTag);
                    if (ElementUtil.isPresent(nestedTable)) {
                        ArrayList<Element> toPrune = new ArrayList<>(1);
                        toPrune.add(ElementUtil.same(nestedTable));
                        pruneNodes(toPrune);
                    }
                }
            }
        }
    }

    /**
     * Each distinct group among the nodes is handled by the callback, which also receives the full
     * node list and the group set.
     */
    public final void expandGroups(Option<HashSet<String>> ignoredTags, int count, ArrayList<Node3> nodes, String key,
            boolean last) {
        LinkedHashSet groups;
        (groups = TemplateNode.ListUtil.mapToSet(TextUtil.identityList(nodes), new TemplateProcessor$35()))
                .foreach(new TemplateProcessor$9(this, ignoredTags, count, nodes, key, last, groups));
    }

    /**
     * The callback may add to the copied list, and all of it then forms the removal set. Tag
     * entries tied to those elements are gathered and handed to a second pass; a final pass then
     * runs over the original nodes.
     */
    private void pruneNodes(ArrayList<Element> nodes) {
        ArrayList nodeCopy = new ArrayList<>();
        nodeCopy.addAll(nodes);
        TemplateNode.ListUtil.forEach(TextUtil.identityList(nodes), new TemplateProcessor$2(nodeCopy));
        HashSet removedElements = new HashSet<>(nodeCopy);
        ArrayList emptied = new ArrayList<>();
        TemplateNode.SetUtil.forEach(TextUtil.identitySet(tagGroups.entrySet()),
                new TemplateProcessor$6(removedElements, emptied));
        TemplateNode.ListUtil.forEach(TextUtil.identityList(emptied), new TemplateProcessor$5(this));
        TemplateNode.ListUtil.forEach(TextUtil.identityList(nodes), new TemplateProcessor$11());
    }

    /**
     * Collects the nodes from start to end. A scale of 0 prunes them. Otherwise scale - 1 copies
     * are made, each inserted after the previous one so order holds: with scale 3, copy 1 follows
     * the original and copy 2 follows copy 1. clones must not be empty.
     */
    public final void cloneRange(Option<HashSet<String>> ignored, int scale, Element start, Element end,
            Option<String> context, boolean last, ArrayList<Node3> clones, Enumeration.Value kind) {
        ArrayList nodes = DocxXmlUtils.collectUntil(start, end);
        if (scale == 0) {
            pruneNodes(nodes);
            return;
        }
        TemplateSource firstSection = clones.get(0).section;
        Element lastNode = (Element) TemplateNode.ListUtil.last(TextUtil.identityList(nodes));
        boolean keepRelIds = false;
        ArrayList hyperlinks = new ArrayList<>();
        DocxXmlUtils.instance.collectByName(nodes, TagNames.instance.hyperlinkTag, hyperlinks);
        int h = 0;
        // If any hyperlink in the range has a target in the first part, relationship ids of each
        // copy must be remapped; the scan stops at the first such link by jumping h to the end.
        while (h < hyperlinks.size()) {
            Element hyperlink = (Element) hyperlinks.get(h);
            h++;
            Attr idAttr;
            if ((idAttr = hyperlink.getAttributeNode("r:id")) != null
                    && templateDocument.findHyperlinkTarget(idAttr.getValue(), firstSection).isDefined()) {
                keepRelIds = true;
                h = hyperlinks.size();
            }
        }
        for (int position = 1; position < scale; position++) {
            ArrayList published = TemplateNode.ListUtil.map(TextUtil.identityList(nodes), new TemplateProcessor$36());
            DomSupport.DomUtil.insertNodesAfter(DocxXmlUtils.asNode((Node) lastNode), published);
            if (keepRelIds) {
                templateDocument.remapRelIds(firstSection, published);
            }
            // Each copy is parsed like a fresh part, with relation keys from the context, its
            // position and last, so its tags join tagGroups.
            parseNodes(published, ignored, firstSection, DocxXmlUtils.buildRelationKeys(context, position, last), kind);
            lastNode = (Element) TemplateNode.ListUtil.last(TextUtil.identityList(published));
        }
    }

    @Override
    public final ITemplater[] clone(int count) {
        TagWriter[] childStores = valueStore.createChildren(count);
        TemplateProcessor[] clones = (TemplateProcessor[]) Predef$.MODULE$.refArrayOps((Object[]) childStores)
                .map(new TemplateProcessor$38(this),
                        Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(TemplateProcessor.class)));
        ArrayList sectionCopies = templateDocument.copySlides(count, sections);
        Predef$ predef = Predef$.MODULE$;
        predef.refArrayOps((Object[]) predef.refArrayOps((Object[]) clones)
                .zipWithIndex(Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Tuple2.class))))
                .foreach(new TemplateProcessor$44(sectionCopies));
        return (ITemplater[]) Predef$.MODULE$.refArrayOps((Object[]) clones)
                .toArray(ClassTag$.MODULE$.apply(ITemplater.class));
    }

    /**
     * Builds the set under the instance lock and checks the flag again inside it, so the set is
     * built once per flag even if two threads race; bit 0 is set only after the cache holds the
     * set.
     */
    private Some computeTagNameSet(ArrayList list, ObjectRef cache, VolatileByteRef ready) {
        synchronized (this) {
            if ((byte) (ready.elem & 1) == 0) {
                HashSet names = new HashSet<>(list.size());
                TemplateNode.ListUtil.forEach(TextUtil.identityList(list), new TemplateProcessor$4(names));
                cache.elem = new Some(names);
                ready.elem |= 1;
            }
        }
        return (Some) cache.elem;
    }

    // lazily computed set of tag names shared by one resize call
    public final Some tagNameSet(ArrayList list, ObjectRef cache, VolatileByteRef ready) {
        // After the first build the cached set is returned without taking the lock.
        if ((byte) (ready.elem & 1) == 0) {
            return computeTagNameSet(list, cache, ready);
        }
        return (Some) cache.elem;
    }

    /**
     * Marks the stage done when it handled as many occurrences as there are results. Otherwise
     * each handled entry is removed from the list by equality, the first equal entry each time, so
     * later stages see only the rest.
     */
    private static void removeMatching(ArrayList handled, ArrayList all, BooleanRef done) {
        done.elem = handled.size() == all.size();
        if (!done.elem) {
            for (int i = 0; i < handled.size(); i++) {
                all.remove(handled.get(i));
            }
        }
    }

    /**
     * Fields assigned after addSections (the tag cache, lastTag and resultBuffer) still hold Java
     * defaults while it runs.
     */
    public TemplateProcessor(SlideCopier pkg, boolean includeSlides,
            Function3<Object, String, String[], Object>[] processors, Pattern pattern, int batchSize,
            TagWriter writer) {
        templateDocument = pkg;
        functions = processors;
        tagPattern = pattern;
        this.batchSize = batchSize;
        valueStore = writer;
        tagGroups = new LinkedHashMap<>();
        textBuffer = new StringBuilder(4096);
        sections = new ArrayList<>();
        idCounter = 0;
        interruptCheckCounter = 0;
        seenIds = new HashSet<>();
        elementBuffer = new ArrayList<>(512);
        partBuffer = new ArrayList<>(512);
        sectionIndex = 0;
        tagListener = new TemplateProcessor$12(this);
        if (includeSlides) {
            addSections((List) pkg.slideParts);
        }
        cachedTagCount = -1;
        cachedTags = TextUtil.instance.emptyNames;
        lastTag = "";
        resultBuffer = new ArrayList<>(16);
    }

    public TemplateProcessor(OpcPackage pkg, Function3<Object, String, String[], Object>[] processors,
            Pattern pattern, int batchSize, int downscaleThreshold,
            Function1<Document, Option<ImageInfo>> imageReader, TagWriter writer) {
        // Builds the document wrapper from the package with the same functions, pattern and batch
        // size, and always includes its slide parts.
        this(new SlideCopier(pkg, processors, pattern, batchSize, downscaleThreshold, imageReader), true, processors,
                pattern, batchSize, writer);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    /**
     * Orders elements by their position in the document; every method except compare delegates to
     * the default Ordering implementations.
     */
    public static final class ElementOrdering implements Ordering<Element> {
        @Override
        public final Some tryCompare(Element x, Element y) {
            return Ordering$class.tryCompare(this, x, y);
        }

        public final boolean lteq(Element x, Element y) {
            return Ordering$class.lteq(this, x, y);
        }

        public final boolean gteq(Element x, Element y) {
            return Ordering$class.gteq(this, x, y);
        }

        public final boolean lt(Element x, Element y) {
            return Ordering$class.lt(this, x, y);
        }

        public final boolean gt(Element x, Element y) {
            return Ordering$class.gt(this, x, y);
        }

        public final boolean equiv(Element x, Element y) {
            return Ordering$class.equiv(this, x, y);
        }

        public final Element max(Element x, Element y) {
            return (Element) Ordering$class.max(this, x, y);
        }

        public final Element min(Element x, Element y) {
            return (Element) Ordering$class.min(this, x, y);
        }

        @Override
        public final Ordering<Element> reverse() {
            return Ordering$class.reverse(this);
        }

        public final <U> Ordering<U> on(Function1<U, Element> f) {
            return Ordering$class.on(this, f);
        }

        public final Ordering.Ops mkOrderingOps(Element lhs) {
            return Ordering$class.mkOrderingOps(this, lhs);
        }

        @Override
        public final int compare(Element x, Element y) {
            // The result's sign follows document position, so min and max above return the earlier
            // and later element.
            return DocxUtils.compareDocumentOrder(x, y);
        }

        /**
         * Runs the initialisers for the PartialOrdering and Ordering traits that the delegating
         * methods rely on.
         */
        public ElementOrdering() {
            PartialOrdering$class.$init$(this);
            Ordering$class.$init$(this);
        }
    }
}
