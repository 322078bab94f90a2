/*
 * Fills tags in a presentation deck and resizes the structures that hold them. At construction
 * every slide and its notes part is scanned. Text runs, hyperlink targets, chart data bindings and
 * shape descriptions are joined into one string, and the tags parsed from it become
 * PlaceholderReplacer items kept in one TagQueue per tag name. replace takes an item from its
 * queue, runs the filters and writes the value. resize copies or removes table rows, paragraphs,
 * chart ranges or whole slides, then rescans each copy with range markers so the new tags join the
 * same queues. The scratch buffers and the single RowCursor are shared by every scan, so scans
 * must not nest or overlap.
 */
package hr.fenroria.templater;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
 * Drives template replacement and structural resizing across a presentation deck.
 *
 * <p>Manages all state for a single deck instance: the per-tag replacer groups
 * ({@link #groups}), the shared output buffer ({@link #buffer}), processed block
 * list ({@link #blocks}), and reusable scratch arrays. Delegates structural
 * details to {@link ReplaceContext} ({@link #deck}).
 *
 * <p><em>Not</em> thread-safe.
 */
final class SlideTemplater implements Templater {
    /**
     * Shared with every templater made by clone through the private constructor, so all of them
     * read and change the same ReplaceContext.
     */
    public final ReplaceContext deck;
    // filters
    private final Invoker[] filters;
    /**
     * Used both to test text for a tag opener before it is collected and to parse the joined text
     * into tags.
     */
    private final Pattern tagPattern;
    /**
     * Checked at the start of each tag-based resize and on every 1024th collectRun, so long scans
     * can be stopped.
     */
    private final DocumentFactory.CancellationToken cancellation;
    /**
     * Passed to TagParser.checkResizeLimit only when a resize grows the layout (count > 1).
     */
    private final int limit;
    // slides and placeholders
    private final LinkedHashMap<String, TagQueue<PlaceholderReplacer>> groups = new LinkedHashMap<>();
    /**
     * Reused by every collectRun for the joined text. It is also handed to
     * PlaceholderReplacer.create and buildRangeMarkers, so its contents last only until the next
     * call that writes to it.
     */
    private final StringBuilder buffer = new StringBuilder(4096);
    /**
     * Slide entries in deck order. expandRows inserts copied slides by index into this list, and
     * clone copies whatever it holds.
     */
    private final ArrayList<DocumentEntry> blocks = new ArrayList<>();
    /**
     * Feeds nextId, which makes each generated context name unique within this templater.
     */
    private int idCounter = 0;
    /**
     * Counts collectRun calls between cancellation checks.
     */
    private int checkCounter = 0;

    /**
     * Relationship ids already handled in the current scan, so a hyperlink used by several nodes
     * is added to the text only once.
     */
    private final HashSet<String> seenTags = new HashSet<>();
    /**
     * Nodes that can carry tags, collected in descendant order across all roots of the current
     * scan.
     */
    private final ArrayList<XmlElement> filtered = new ArrayList<>(512);
    /**
     * Nodes paired with the joined text for the parser. The list is cleared on every scan, so it
     * only holds the nodes of the latest one.
     */
    private final ArrayList<XmlElement> output = new ArrayList<>(512);
    /**
     * One visitor, set up again by emit before each parse instead of being created per scan.
     */
    private final RowCursor cursor = new RowCursor();
    /**
     * Serves both as the empty result of the metadata calls and as the type argument for toArray.
     */
    private static final String[] NO_TAGS = new String[0];

    /**
     * Every field that collectRun reads (deck, tagPattern, cancellation) is assigned before
     * addBlocks runs the first scan.
     */
    public SlideTemplater(OpcPackage opcPackage, Invoker[] filters, Pattern tagPattern, int limit, int maxDepth, Function<Document, ImageInfo> loader,
            Map<String, EncoderOptions> sharedEncoders, Recorder tracer) {
        deck = new ReplaceContext(opcPackage, filters, tagPattern, limit, maxDepth, loader,
                sharedEncoders);
        this.filters = filters;
        this.tagPattern = tagPattern;
        this.cancellation = opcPackage.cancellationToken;
        this.limit = limit;
        this.sink = tracer;
        // Registers the tags of every entry the deck was loaded with.
        addBlocks(deck.entries);
    }

    /**
     * Shares the deck and settings of the given templater but starts with empty groups, blocks and
     * scratch state. clone then fills it through addBlocks.
     */
    private SlideTemplater(SlideTemplater merged, Recorder tracer) {
        this.deck = merged.deck;
        this.filters = merged.filters;
        this.tagPattern = merged.tagPattern;
        this.cancellation = merged.cancellation;
        this.limit = merged.limit;
        this.sink = tracer;
    }

    /**
     * Pre-increments, so the first id is "1", then "2", and so on.
     */
    private String nextId() {
        idCounter++;
        return Integer.toString(idCounter);
    }

    /**
     * Scans each slide, then its notes part when there is one. The notes are scanned with the
     * slide's own entry as block and kind Notes, so notes tags belong to the slide's part.
     */
    private void addBlocks(Collection<DocumentEntry> blocks) {
        this.blocks.addAll(blocks);
        for (DocumentEntry block : blocks) {
            // collectRun takes a list of roots because copied ranges pass several, so a single
            // tree is wrapped in a one-element list.
            ArrayList<XmlElement> roots = new ArrayList<>(1);
            roots.add(block.getTree());
            collectRun(roots, null, block, null, ShapeContext.PartKind.Slide);
            DocumentEntry companion = deck.notesFor(block);
            if (companion != null) {
                roots = new ArrayList<>(1);
                roots.add(companion.getTree());
                collectRun(roots, null, block, null, ShapeContext.PartKind.Notes);
            }
        }
        // Group names are refreshed once, after every block has been scanned, rather than after
        // each block.
        for (TagQueue<PlaceholderReplacer> c : groups.values()) {
            c.refreshNames();
        }
    }

    /**
     * Collects the tags found below the given roots and registers them in the tag groups.
     */
    private void collectRun(ArrayList<XmlElement> roots, HashSet<String> reuse, DocumentEntry block, String[] group, ShapeContext.PartKind kind) {
        // periodically check for cancellation
        if (++checkCounter == 1024) {
            // The token is read only on every 1024th call, and the counter is reset after the
            // check.
            cancellation.throwIfCancellationRequested();
            checkCounter = 0;
        }

        // collect nodes which can carry tags
        filtered.clear();
        // Both scratch lists are cleared here, so whatever the previous scan left in them is
        // dropped.
        output.clear();
        // First pass keeps only descendants whose name is in contentSkipTags. Those are the nodes
        // the second pass knows how to read.
        for (XmlElement root : roots) {
            root.forEachDescendant(node -> {
                if (OoxmlTags.contentSkipTags.contains(node.name)) {
                    filtered.add(node);
                }
            });
        }
        // concatenate the text of all tag carrying nodes
        ArrayList<XmlElement> output = this.output;
        // Each node added to output has its text appended to the buffer in the same order. The
        // parser relies on that pairing to map tag text back to nodes.
        StringBuilder buffer = this.buffer;
        buffer.setLength(0);
        seenTags.clear();
        // Second pass chooses by node name: drawing text, hyperlink click, chart (either
        // namespace) or non-visual shape properties. Any other node is ignored.
        for (XmlElement root : filtered) {
            // Plain run text is taken as it stands, and the node itself is the target of
            // replacement.
            if (OoxmlTags.drawingText.equals(root.name)) {
                buffer.append(root.text);
                output.add(root);
            } else if (OoxmlTags.hyperlinkClick.equals(root.name)) {
                // An empty id is skipped, and so is an id already in seenTags, because add returns
                // false for a duplicate.
                String id = root.getAttributeValue(XmlUtils.relationshipId);
                if (id.length() <= 0 || !seenTags.add(id)) {
                    continue;
                }
                // The link target is resolved through the deck for this part. A missing target, or
                // one without an encoded tag, contributes nothing.
                String target = deck.resolveHyperlink(id, block);
                if (target == null || !ParsedTag.hasEncodedTag(target)) {
                    continue;
                }
                // Percent-decoding makes tag delimiters that were escaped in the URI visible to
                // the parser.
                String html = ParsedTag.percentDecode(target);
                if (TagParser.containsTagOpener(html, tagPattern)) {
                    buffer.append(html);
                    String finalId = id;
                    // Stands in for the link. When a value is written, it looks up this part's
                    // relationship by id, URI-encodes the new text and stores it as the
                    // relationship target. If no relationship is found, the write changes nothing.
                    output.add(new ForwardingTemplateNode(root, root.name, html,
                            html2 -> {
                                XmlElement relationship = null;
                                HashMap<String, XmlElement> targets = deck.targetsByEntry.get(block);
                                if (targets != null) {
                                    relationship = targets.get(finalId);
                                }
                                if (relationship != null) {
                                    html2 = XmlUtils.encodeUri(html2, deck.uriBuffer);
                                    relationship.setAttribute(OpcPackage.targetAttribute, html2);
                                }
                            }, ForwardingTemplateNode.NO_OP));
                }
            } else if (ChartSeriesTemplate.chartNs.equals(root.name) || ChartSeriesTemplate.chartExNs.equals(root.name)) {
                // Only charts the deck's chart binder accepts for this part are read. For each tag
                // in the binder's data source, every binding adds its raw tag text.
                ChartDataBinder binder = deck.chartBinder.bindChart(root, block);
                if (binder != null) {
                    SpreadsheetTemplater spreadsheet = binder.dataSource;
                    for (String key : spreadsheet.tags()) {
                        // A local list that hides the field of the same name. It holds the
                        // bindings of one key.
                        List<TagBinding> filtered = spreadsheet.entries(key).asList();
                        for (TagBinding entry : filtered) {
                            String tag = entry.tag.raw;
                            buffer.append(tag);
                            // A ValueNode sends the replacement to the binding's own replace and
                            // keeps the binder, so a later resize can find the chart.
                            output.add(new ValueNode(root, root.name, tag, entry::replace, ForwardingTemplateNode.NO_OP, binder));
                        }
                    }
                }
            } else if (OoxmlTags.cNvPr.equals(root.name)) {
                // The shape description attribute is read as raw text and collected only if it
                // contains a tag opener.
                XmlElement.XmlAttribute attr = root.getAttribute(OoxmlTags.descrAttr);
                // check descr attr for a tag match
                if (attr != null && TagParser.containsTagOpener(attr.getValue2(), tagPattern)) {
                    String html = attr.getValue2();
                    buffer.append(html);
                    // The node is exposed under the custom image element name, and writes go
                    // straight back into the description attribute.
                    output.add(new ForwardingTemplateNode(root, XmlUtils.customImageElement, html,
                            attr::setValue, ForwardingTemplateNode.NO_OP));
                }
            }
        }
        // parse the collected text for tags
        emit(block, reuse, group, output, buffer.toString(), null, kind);
    }

    /**
     * Points the cursor at this scan, then parses. The flag passed as filter == null is true only
     * for first scans from addBlocks, because copies pass range markers and chart ranges pass
     * NO_TAGS.
     */
    private void emit(DocumentEntry block, HashSet<String> reuse, String[] filter, ArrayList<XmlElement> output, String string, ArrayList<PlaceholderReplacer> verify, ShapeContext.PartKind kind) {
        cursor.configure(block, reuse, filter, kind, output, verify);
        TagParser.collectTags(PlaceholderReplacer.class, tagPattern, groups, string, deck.replacements, deck.cache, filter == null, cursor);
    }

    @Override
    public final String[] tags() {
        // The array is rebuilt only when the number of groups differs from the cached count. The
        // starting count of -1 forces a build on the first call.
        if (cachedTagCount != groups.size()) {
            cachedTags = groups.keySet().toArray(NO_TAGS);
            cachedTagCount = cachedTags.length;
        }
        return cachedTags;
    }

    @Override
    public final String[] getMetadata(String tag, boolean aggregate) {
        TagQueue<PlaceholderReplacer> replacer = groups.get(tag);
        if (replacer == null) {
            return NO_TAGS;
        } else if (aggregate) {
            return replacer.names;
        } else if (!replacer.isEmpty()) {
            return (replacer.current()).template.args;
        } else {
            return NO_TAGS;
        }
    }

    @Override
    public final String[] getMetadata(String tag, int itemIndex) {
        // Returns null, not an empty array, for a null tag, a negative index or an index with no
        // item.
        if (tag == null || itemIndex < 0) {
            return null;
        } else {
            PlaceholderReplacer replacer;
            // The last tag and its group are remembered, so repeated calls for one tag skip the
            // map lookup. A tag with no group is remembered with a null group and looked up again
            // next time.
            if (tag.equals(lastTag) && lastGroup != null) {
                replacer = lastGroup.peek(itemIndex);
            } else {
                lastTag = tag;
                replacer = (lastGroup = groups.get(tag)) != null ? lastGroup.peek(itemIndex) : null;
            }
            return replacer != null ? replacer.path : null;
        }
    }

    /**
     * The value is unwrapped first. Each filter then receives the previous filter's output in
     * array order, together with the tag and the item's arguments.
     */
    private Object applyFilters(Object value, String tag, String[] metadata) {
        // apply filters
        value = Utils.unwrap(value);
        for (Invoker filter : filters) {
            value = filter.invoke(value, tag, metadata);
        }
        return value;
    }

    @Override
    public final boolean replace(String tag, Object value) {
        // Takes the first item of the tag's group. With no such item the call returns false and
        // nothing is recorded or written.
        PlaceholderReplacer callNode = TagParser.takeFirst(groups, tag, true);
        if (callNode == null) {
            return false;
        }
        value = applyFilters(value, tag, callNode.template.args);
        // The sink records the filtered value, the same one written to the document.
        sink.replace(tag, value);
        callNode.replace(value, deck);
        return true;
    }

    @Override
    public final int replace(String tag, int itemIndex, Object value) {
        // Takes the item at itemIndex. A missing item gives -1 before any filter runs.
        PlaceholderReplacer replacer = TagParser.takeAt(groups, tag, itemIndex);
        if (replacer == null) {
            return -1;
        }
        value = applyFilters(value, tag, replacer.template.args);
        sink.replace(tag, itemIndex, value);
        replacer.replace(value, deck);

        // find the index of the next item sharing the same context
        // in the group, starting from itemIndex
        if (!replacer.inContext) {
            return -1;
        }
        TagQueue<PlaceholderReplacer> group = groups.get(tag);
        if (group == null) {
            return -1;
        }
        String parent = replacer.contextName;
        // The scan starts at itemIndex itself, so it returns whatever item now sits at that
        // position when it shares the context name.
        for (int k = itemIndex, sz = group.size2(); k < sz; k++) {
            PlaceholderReplacer other = group.peek(k);
            if ((other).inContext && (other).contextName.equals(parent)) {
                return k;
            }
        }
        // no further items with same parent
        return -1;
    }

    /**
     * Extends the items being resized with the following items of the same tags
     * which belong to the same repetition, unless a tag is marked as no-repeat.
     *
     * @return whether the added items differ in part or shape from the first ones
     */
    private boolean rebalance(String[] tags, ArrayList<PlaceholderReplacer> items, HashSet<DocumentEntry> recheck, int count) {
        // A single no-repeat item stops the extension, and the call reports no difference.
        if (items.stream().anyMatch(r -> (r.template.hasArg("no-repeat")))) {
            return false;
        }
        boolean expanded = false;
        // Counts items that use the default shape and have no context. Only when all items or none
        // of them are like this is the list extended; a mix leaves it unchanged.
        int removal = XmlUtils.countMatches(items, pos -> {
            if ((pos.placeholder.usesDefault) && !(pos.inContext)) {
                return true;
            } else {
                return false;
            }
        });
        // all items lack a context - add the following items without one
        if (removal == items.size()) {
            // For each tag, the item at position count (as passed by resize) is the reference, and
            // the items after it are checked in order.
            for (String term : tags) {
                TagQueue<PlaceholderReplacer> excluded = groups.get(term);
                if (excluded == null) {
                    continue;
                }
                PlaceholderReplacer first = excluded.peek(count);

                ShapeContext shape = (first).placeholder;

                // Following items are taken only while they also use the default shape and have no
                // context. The first item that breaks either rule ends the run for that tag.
                for (int j = count + 1, n = excluded.size2(); j < n; j++) {
                    PlaceholderReplacer nextItem = excluded.peek(j);
                    ShapeContext nightShape = (nextItem).placeholder;
                    if (!nightShape.usesDefault) {
                        break;
                    }
                    if (nextItem.inContext) {
                        break;
                    }
                    // Stays true once any added item differs from the reference in part, chart
                    // node, slide chart flag, graphic data, binder or fourth ancestor. The
                    // short-circuit keeps it from being evaluated again after that.
                    expanded = expanded
                            || nextItem.partContext != first.partContext
                            || nightShape.chartNode != shape.chartNode
                            || nightShape.isSlideChart != shape.isSlideChart
                            || nightShape.graphicData != shape.graphicData || nightShape.chartBinder != shape.chartBinder
                            || nightShape.fourthAncestor != shape.fourthAncestor;
                    items.add(nextItem);
                }
            }
        } else if (removal == 0) {
            // Gathers the context names already present among the items. Later items that share
            // one of these names belong to the same repetition.
            HashSet<String> mapping = new HashSet<>();
            for (PlaceholderReplacer p : items) {
                PlaceholderReplacer item = p;
                if (item.inContext) {
                    mapping.add(item.contextName);
                }
            }
            // When no item has a context, the scan below stops at the first item that matches
            // neither rule instead of skipping it.
            final boolean canStopNoRows = mapping.isEmpty();

            for (String name : tags) {
                TagQueue<PlaceholderReplacer> excluded = groups.get(name);
                if (excluded == null) {
                    continue;
                }
                // The last path segment of the group's item at count, or null for an empty path.
                // Items without a context must have the same last segment to be added.
                PlaceholderReplacer first = excluded.peek(count);
                String tail = first.path.length > 0 ? first.path[first.path.length - 1] : null;
                // Starts after the item at count, so the item already in the list is not added again.
                for (int j = count + 1, n = excluded.size2(); j < n; j++) {
                    PlaceholderReplacer tag = excluded.peek(j);
                    String ring = tag.path.length > 0 ? tag.path[tag.path.length - 1] : null;
                    if (tag.inContext && mapping.contains(tag.contextName)) {
                        items.add(tag);
                    } else if (!tag.inContext && Objects.equals(tail, ring) && recheck.contains(tag.partContext)) {
                        items.add(tag);
                    } else if (canStopNoRows) {
                        break;
                    }
                }
            }
        }
        return expanded;
    }

    private void expandRows(int count, ArrayList<PlaceholderReplacer> items, String scope, HashSet<DocumentEntry> reuse) {
        // range of blocks containing the items
        int start = XmlUtils.indexOfMatch(blocks, entry -> reuse.contains(entry));
        int end = reuse.size() == 1 ? start : XmlUtils.lastIndexOfMatch(blocks, entry -> reuse.contains(entry));
        // Copied into a new list because blocks is changed below, and a sublist view would not
        // survive that.
        ArrayList<DocumentEntry> originals = new ArrayList<>(blocks.subList(start, end + 1));
        // 0 is removal
        if (count <= 0) {
            // For removal, every replacer whose part path is among the collected targets is
            // gathered first and removed afterwards. This avoids changing the queues while they
            // are being read.
            HashSet<String> targets = deck.collectTargets(originals);
            ArrayList<Map.Entry<Map.Entry<String, TagQueue<PlaceholderReplacer>>, PlaceholderReplacer>> deleted = new ArrayList<>();
            for (Map.Entry<String, TagQueue<PlaceholderReplacer>> entry : groups.entrySet()) {
                for (PlaceholderReplacer node : entry.getValue().asList()) {
                    if (targets.contains(node.partContext.path)) {
                        deleted.add(new AbstractMap.SimpleEntry<>(entry, node));
                    }
                }
            }
            for (Map.Entry<Map.Entry<String, TagQueue<PlaceholderReplacer>>, PlaceholderReplacer> rem : deleted) {
                TagQueue<PlaceholderReplacer> group = rem.getKey().getValue();
                group.removeItem(rem.getValue());
                (rem.getValue()).replaced = true;
                if (group.isEmpty()) {
                    groups.remove(rem.getKey().getKey());
                }
            }
            return;
        }

        // Asks for count - 1 copies because the original slides serve as the first instance. For
        // example, count 3 yields two copied sets.
        ArrayList<ArrayList<ReplaceContext.Slot>> instances = deck.expandEntries(count - 1, originals);
        HashSet<String> mapping = new HashSet<>(items.size());
        for (PlaceholderReplacer item : items) {
            mapping.add(item.template.name);
        }
        // When the items cover every group, no filter is needed and null is passed. Otherwise only
        // these tag names are treated as part of the repetition.
        mapping = mapping.size() == groups.size() ? null : mapping;
        // add clones to group
        for (int slideIndex = 0; slideIndex < instances.size(); slideIndex++) {
            ArrayList<ReplaceContext.Slot> slots = instances.get(slideIndex);
            // Only slide slots go into blocks, but notes slots are still scanned below so their
            // tags are registered.
            ArrayList<ReplaceContext.Slot> valid = XmlUtils.filterList(slots, slot -> slot.kind == ShapeContext.PartKind.Slide);
            ArrayList<DocumentEntry> last = XmlUtils.mapList(valid, slot -> (slot).entry);
            // Each copied set is inserted at end + 1 + slideIndex * originals.size(), as in the
            // deck. With end 5 and two originals, set 0 goes in at index 6 and set 1 at index 8.
            blocks.addAll(end + 1 + slideIndex * originals.size(), last);
            // Markers are built from the scope and this copy's index, so tags in each copy can be
            // told apart from the same tags in other copies.
            String[] group = XmlUtils.buildRangeMarkers(scope, slideIndex, true, buffer);
            for (ReplaceContext.Slot slot : slots) {
                ArrayList<XmlElement> roots = new ArrayList<>(1);
                roots.add(slot.entry.getTree());
                // Notes slots are scanned with kind Notes, just as in addBlocks.
                collectRun(roots, mapping, slot.entry, group, slot.kind);
            }
        }
    }

    @Override
    public final boolean resize(String[] tags, int count) {
        // A null tag array or a negative count is refused before anything is taken or the token is
        // checked.
        boolean emptyTagInput = tags == null || count < 0;
        if (emptyTagInput) {
            return false;
        }
        cancellation.throwIfCancellationRequested();
        // A count of 0 is a removal, and takeNamed is told so.
        boolean clearJobQueue = count == 0;
        // Fills the reusable matched list. If the tags cannot be matched, nothing is recorded and
        // false is returned.
        if (!TagParser.takeNamed(tags, groups, clearJobQueue, matched)) {
            return false;
        }
        sink.resize(tags, count);
        // An alias of the shared matched list. rebalance appends to it, later branches remove from
        // it, and the next resize overwrites it.
        ArrayList<PlaceholderReplacer> items = matched;

        // Any item with the slide argument forces whole-slide expansion, skipping every in-place
        // layout below.
        boolean flag = XmlUtils.anyMatch(items, s -> s.template.hasArg("slide"));
        HashSet<DocumentEntry> recheck = new HashSet<>(2);
        for (PlaceholderReplacer item : items) {
            recheck.add(item.partContext);
        }
        int last = items.size();
        // extend the items with the following items of the same repetition
        boolean mixed = rebalance(tags, items, recheck, count != 0 ? 0 : -1);
        for (int index = last; index < items.size(); index++) {
            recheck.add((items.get(index)).partContext);
        }

        // Null when slide expansion is forced. It is only read below when flag is false.
        LinkedHashSet<XmlElement> contexts = flag ? null
                : XmlUtils.mapToSet(items, r -> r.placeholder.fourthAncestor);
        if (count > 1) {
            // The limit is checked only when the layout grows, after rebalance, so added items
            // count too.
            TagParser.checkResizeLimit(limit, items);
        }
        // all items are in a slide chart, a table or a chart binder
        boolean onlyCanvasOp = !flag && XmlUtils.allMatch(items, pos -> (pos.placeholder.isSlideChart) || (pos.placeholder.chartNode != null) || (pos.placeholder.chartBinder != null));

        // items spread over several contexts without a shared context are resized as whole slides
        if (!flag && onlyCanvasOp && contexts.size() > 1 && XmlUtils.allMatch(items, r -> !(r.inContext))) {
            flag = true;
            if (mixed) {
                for (int j = 0; flag && j < tags.length; j++) {
                    String tag = tags[j];
                    LinkedHashSet<XmlElement> slide = XmlUtils.mapToSet(XmlUtils.filterList(items, r -> tag.equals(r.template.name)), r -> (r).placeholder.fourthAncestor);
                    flag = !contexts.stream().allMatch(item -> slide.contains(item));
                }
            }
        }

        if (!flag && onlyCanvasOp) {
            // A fresh context name for this resize, used when items in different containers must
            // move together.
            String include = "_ci:r:" + nextId();
            // Containers of the slide chart items.
            LinkedHashSet<XmlElement> solid = XmlUtils.mapToSet(items, r -> {
                return r.placeholder.isSlideChart ? r.placeholder.fourthAncestor : null;
            });
            // Table nodes of items that have no binder.
            LinkedHashSet<XmlElement> styled = XmlUtils.mapToSet(items, r -> {
                return r.placeholder.chartBinder == null ? r.placeholder.chartNode : null;
            });

            // Binders whose chart node is not already one of the tables above, so a chart is not
            // resized twice.
            LinkedHashSet<ChartDataBinder> bound = XmlUtils.mapToSet(items, r -> {
                return r.placeholder.chartBinder != null && (r.placeholder.chartNode == null || !styled.contains(r.placeholder.chartNode)) ? r.placeholder.chartBinder : null;
            });
            boolean terminator = false;
            // More than one container, or mixed items, makes every item share the new context.
            // That way indexed replace moves through all containers together.
            if ((solid.size() + styled.size() + bound.size() > 1 || mixed) && count > 0) {
                terminator = true;
                // items in different containers require a shared context
                for (PlaceholderReplacer r : items) {
                    (r).setContext(include, groups.get((r).template.name));
                }
            }
            // nothing to change
            if (count == 1) {
                // A count of 1 keeps the layout. Only the context assignment above has any effect.
                return true;
            }

            // The tag names of the items. Copies are rescanned with this as the filter, so other
            // tags in a copy attach to a group item's context.
            HashSet<String> include2 = new HashSet<>(items.size());
            for (PlaceholderReplacer r : items) {
                include2.add(r.template.name);
            }
            // charts with bound data
            if (bound.size() > 0) {
                // One binder receives every requested tag. Several binders each receive only the
                // tags of their own items.
                ArrayList<PlaceholderReplacer> lead = XmlUtils.filterList(items, r -> r.placeholder.chartBinder != null);
                if (bound.size() == 1) {
                    emitWithStyle(tags, include2, count, lead.get(0).placeholder.chartBinder, lead.get(0).partContext, include);
                } else {
                    for (ChartDataBinder elem : bound) {
                        ArrayList<PlaceholderReplacer> tag = XmlUtils.filterList(lead, rep -> rep.placeholder.chartBinder == elem);
                        emitWithStyle(XmlUtils.mapList(tag, t -> t.template.name).toArray(NO_TAGS), include2,
                                count, elem, tag.get(0).partContext, include);
                    }
                }
                // chart only - exit
                if (lead.size() == items.size()) {
                    // If every item was chart-bound, the work is done. Otherwise those items are
                    // removed so the branches below handle only the rest.
                    return true;
                }
                for (PlaceholderReplacer g : lead) {
                    items.remove(g);
                }
            }

            // slide charts can be processed per container
            if (solid.size() > 0 && XmlUtils.allMatch(items, r -> (r.placeholder.isSlideChart) && recheck.contains(r.partContext))) {
                // When every remaining item is a slide chart in a checked part, each container's
                // paragraphs are laid out on their own and the call ends.
                for (XmlElement cfa : solid) {
                    final XmlElement cf = cfa;
                    ArrayList<PlaceholderReplacer> lead = XmlUtils.filterList(items, r -> r.placeholder.fourthAncestor == cf);
                    layoutParagraphs(include2, count, lead, include, terminator);
                }
                return true;
            } else {
                ArrayList<PlaceholderReplacer> lead;
                // Slide chart items that are not inside a table are laid out per container first,
                // then removed from the list.
                if (solid.size() > 0 && (lead = XmlUtils.filterList(items, r -> (r.placeholder.isSlideChart && r.placeholder.chartNode == null))).size() > 0) {
                    for (XmlElement cfa : solid) {
                        final XmlElement cf = cfa;
                        ArrayList<PlaceholderReplacer> tag = XmlUtils.filterList(lead, rep -> rep.placeholder.fourthAncestor == cf);
                        layoutParagraphs(include2, count, tag, include, terminator);
                    }
                    if (lead.size() == items.size()) {
                        return true;
                    }
                    for (PlaceholderReplacer g : lead) {
                        items.remove(g);
                    }
                }

                // table rows
                ArrayList<PlaceholderReplacer> placement;
                // Items inside a table. The first one's table node serves as the reference.
                XmlElement parent = (placement = XmlUtils.filterList(items, r -> (r.placeholder.chartNode != null)))
                        .size() > 0 ? (placement.get(0)).placeholder.chartNode : null;
                // All items in one table: the rows are laid out once over every item.
                if (placement.size() == items.size() && XmlUtils.allMatch(placement, r -> r.placeholder.chartNode == parent)) {
                    layoutRow(include2, count, items, include, terminator);
                    return true;
                } else if (XmlUtils.allMatch(placement, r -> !(r.placeholder.isSlideChart) && recheck.contains(r.partContext))) {
                    if (styled.size() == 1) {
                        layoutRow(include2, count, placement, include, terminator);
                    } else {
                        // With several tables, only items whose ancestors contain exactly one of
                        // the tables are kept, and rows are laid out per table node.
                        for (XmlElement cv : XmlUtils.mapToSet(XmlUtils.filterList(placement,
                                r -> XmlUtils.countMatches((r).placeholder.ancestors, ancestor -> styled.contains(ancestor)) == 1),
                                r -> (r).placeholder.chartNode)) {
                            layoutRow(include2, count, XmlUtils.filterList(placement, r -> r.placeholder.chartNode == cv), include, terminator);
                        }
                    }
                    if (placement.size() == items.size()) {
                        return true;
                    }
                    for (PlaceholderReplacer g : placement) {
                        items.remove(g);
                    }
                }

                // group the remaining items by their table
                LinkedHashMap<XmlElement, ArrayList<PlaceholderReplacer>> tables = new LinkedHashMap<>();
                for (PlaceholderReplacer item : items) {
                    // An item with no table ancestor is not added to any group, so this step
                    // leaves it unchanged.
                    XmlElement anchor = XmlUtils.findFirst(item.placeholder.ancestors, node -> (OoxmlTags.table.equals(node.name)));
                    if (anchor != null) {
                        ArrayList<PlaceholderReplacer> targets = tables.get(anchor);
                        if (targets == null) {
                            targets = new ArrayList<>();
                            tables.put(anchor, targets);
                        }
                        targets.add(item);
                    }
                }
                for (ArrayList<PlaceholderReplacer> container : tables.values()) {
                    placement = container;
                    // The items are sorted by their frame so that the first and last frames bound
                    // the row range. min and max are the rows holding those frames or containing
                    // them.
                    XmlElement cont = findCommonParent(placement);
                    placement.sort((a, b) -> (a).placeholder.chartFrame.compareDocumentOrder((b).placeholder.chartFrame));
                    // find the rows of the table containing the first and last item
                    ArrayList<XmlElement> layout = cont.getChildrenNamed(OoxmlTags.tableRow);
                    XmlElement from = (placement.get(0)).placeholder.chartFrame;
                    XmlElement to = (placement.get(placement.size() - 1)).placeholder.chartFrame;
                    XmlElement min = XmlUtils.findFirst(layout, v -> {
                                return v == from || v.anyMatch(node -> node == from);
                    });
                    XmlElement max = XmlUtils.findFirst(layout, v -> {
                                return v == to || v.anyMatch(node -> node == to);
                    });
                    layoutRange(include2, count, min, max, include, terminator, placement, ShapeContext.PartKind.Slide);
                }
                return true;
            }
        } else {
            // slide expansion
            String cont = "_ci:r:" + nextId();
            if (mixed && count > 0) {
                for (PlaceholderReplacer r : items) {
                    (r).setContext(cont, groups.get((r).template.name));
                }
            }
            // Count 0 removes the parts' slides and counts above 1 copy them. Count 1 leaves the
            // slides as they are.
            if (count != 1) {
                expandRows(count, items, cont, recheck);
            }
            return true;
        }
    }

    @Override
    public final boolean resize(TagPosition[] locations, int count) {
        // A null or empty position list, or a negative count, is refused.
        boolean emptyTagInput = locations == null || locations.length == 0 || count < 0;
        if (emptyTagInput) {
            return false;
        }
        if (count == 1) {
            // Count 1 returns before any item is taken, so the queues stay unchanged.
            return true;
        }
        cancellation.throwIfCancellationRequested();
        boolean clearJobQueue = count == 0;
        // Maps tag names to the taken items. The keys are later passed as the tag list for a bound
        // chart.
        LinkedHashMap<String, ArrayList<Integer>> named = TagParser.takeAtPositions(locations, groups, clearJobQueue, matched);
        if (named.isEmpty()) {
            return false;
        }
        sink.resize(locations, count);
        ArrayList<PlaceholderReplacer> items = matched;
        LinkedHashSet<DocumentEntry> range = XmlUtils.mapToSet(items, r -> (r.partContext));
        boolean flag = XmlUtils.anyMatch(items, r -> r.template.hasArg("slide"));
        // Set only when slide expansion is not forced and all items sit in one part; otherwise
        // null.
        LinkedHashSet<XmlElement> common = flag || range.size() > 1 ? null : XmlUtils.mapToSet(items, r -> (r.placeholder.fourthAncestor));

        if (count > 1) {
            TagParser.checkResizeLimit(limit, items);
        }
        DocumentEntry first = items.get(0).partContext;
        // flag is reassigned. It becomes true only for a single part with a single fourth ancestor
        // where every item is in a slide chart, a table or a bound chart. recheck then holds the
        // slide chart containers that are not tables.
        LinkedHashSet<XmlElement> recheck = (flag = !flag && range.size() <= 1 && common.size() == 1
                                      && XmlUtils.allMatch(items, r -> {
                                          return (r.placeholder.isSlideChart) || (r.placeholder.chartNode != null) || (r.placeholder.chartBinder != null);
                                      })) ? XmlUtils.mapToSet(items, r -> {
                                          return (r.placeholder.isSlideChart) && r.placeholder.chartNode == null
                                                  ? r.placeholder.fourthAncestor : null;
                                      }) : NO_ITEMS;

        // Table nodes without a binder, built only for the in-place case. Otherwise the shared
        // empty set is used.
        LinkedHashSet<XmlElement> styled = flag ? XmlUtils.mapToSet(items, r -> {
                                          return (r).placeholder.chartBinder == null ? (r).placeholder.chartNode
                                                  : null;
                                      }) : NO_ITEMS;

        // Binders whose chart node is not one of those tables, again only for the in-place case.
        LinkedHashSet<ChartDataBinder> bound = flag ? XmlUtils.mapToSet(items, r -> {
                                              return r.placeholder.chartBinder != null && (r.placeholder.chartNode == null || !styled.contains(r.placeholder.chartNode))
                                                      ? r.placeholder.chartBinder : null;
                                          }) : NO_STYLES;

        String iteration = "_ci:r:" + nextId();
        HashSet<String> templates = new HashSet<>(items.size());
        for (PlaceholderReplacer r : items) {
            templates.add(r.template.name);
        }
        // a single container is resized in place, everything else as whole slides
        if (flag && ((bound.size() + recheck.size()) + styled.size()) == 1) {
            if (bound.size() > 0) {
                ChartDataBinder chart = bound.iterator().next();
                emitWithStyle(named.keySet().toArray(NO_TAGS), templates, count, chart, first, iteration);
            } else if (recheck.size() > 0) {
                layoutParagraphs(templates, count, items, iteration, false);
            } else {
                layoutRow(templates, count, items, iteration, false);
            }
        } else {
            expandRows(count, items, iteration, range);
        }
        return true;
    }

    private boolean emitWithStyle(String[] tags, HashSet<String> reuse, int count, ChartDataBinder style, DocumentEntry block, String scope) {
        ArrayList<TagBinding> values = new ArrayList<>();
        // The binder fills values with the bindings of the new range. When it returns false, no
        // tags are registered.
        if (!style.updateRange(tags, count, values, scope)) {
            return false;
        }
        ArrayList<XmlElement> items = new ArrayList<>();
        StringBuilder string = new StringBuilder();
        for (TagBinding entry : values) {
            // Each new binding becomes a ValueNode on the chart node, with its raw tag text
            // appended in the same order.
            ValueNode node = new ValueNode(style.chartNode, style.chartNode.name, entry.tag.raw, entry::replace, ForwardingTemplateNode.NO_OP, style);
            string.append(entry.tag.raw);
            items.add(node);
        }
        ArrayList<PlaceholderReplacer> verify = new ArrayList<>(items.size());
        // Passing NO_TAGS gives the cursor non-null marker names, and verify collects the
        // replacers in creation order.
        emit(block, reuse, NO_TAGS, items, string.toString(), verify, ShapeContext.PartKind.Slide);
        // The replacers are paired with the bindings by index, and each takes its binding's
        // context name. The loop stops at the shorter list.
        for (int i = 0; i < values.size() && i < verify.size(); i++) {
            TagBinding entry = values.get(i);
            (verify.get(i)).setContext(entry.contextName, groups.get(entry.tag.name));
        }
        return true;
    }

    private static XmlElement findCommonParent(ArrayList<PlaceholderReplacer> items) {
        // Starts from the table ancestors of the first item and keeps only those found among every
        // other item's ancestors. The last survivor, in the first item's ancestor order, is
        // returned, or null when none remain.
        ArrayList<XmlElement> parent = XmlUtils.filterList(items.get(0).placeholder.ancestors, node -> (OoxmlTags.table.equals(node.name)));
        for (var i = 1; i < items.size(); i++) {
            ArrayList<XmlElement> act = items.get(i).placeholder.ancestors;
            parent = XmlUtils.filterList(parent, element -> act.contains(element));
        }
        return parent.size() > 0 ? parent.get(parent.size() - 1) : null;
    }

    private static boolean hasOpenMarker(XmlElement element) {
        // True when some cell in the element has a non-empty row span value that isTrueValue does
        // not accept.
        return element.anyMatch(node -> {
            if (OoxmlTags.tableCell.equals(node.name)) {
                if (node.getAttributeValue(OoxmlTags.rowSpanAttr).length() > 0 && !XmlUtils.isTrueValue(node.getAttributeValue(OoxmlTags.rowSpanAttr))) {
                    return true;
                }
            }
            return false;
        });
    }
    private static boolean hasCloseMarker(XmlElement element) {
        // True when some cell in the element has a vertical merge value that isTrueValue accepts.
        return element.anyMatch(node -> {
            if (OoxmlTags.tableCell.equals(node.name)) {
                if (XmlUtils.isTrueValue(node.getAttributeValue(OoxmlTags.vMergeAttr))) {
                    return true;
                }
            }
            return false;
        });
    }

    private void layoutRow(HashSet<String> reuse, int count, ArrayList<PlaceholderReplacer> nodes, String scope, boolean explicit) {
        // The items are sorted by row frame, so the first and last frames bound the range. A
        // missing frame means the item is not in a row and the call throws.
        nodes.sort((a, b) -> (a.placeholder.chartFrame).compareDocumentOrder((b.placeholder.chartFrame)));
        XmlElement start = (nodes.get(0)).placeholder.chartFrame;
        XmlElement end = (nodes.get(nodes.size() - 1)).placeholder.chartFrame;
        if (start == null || end == null) {
            throw new java.lang.IllegalArgumentException("Item is not a row");
        }
        XmlElement parent = (nodes.get(0)).placeholder.chartNode;

        // merged cells require the row range or the spans to be adjusted
        Boolean seen = parent != null ? rowCache.get(parent) : Boolean.FALSE;
        if (seen == null) {
            seen = parent.anyMatch(pi -> (pi.getAttributeValue(OoxmlTags.vMergeAttr).length() > 0 || pi.getAttributeValue(OoxmlTags.rowSpanAttr).length() > 0));
            rowCache.put(parent, seen);
        }
        if (seen) {
            ArrayList<XmlElement> placement = parent.getChildrenNamed(OoxmlTags.tableRow);
            int min = -1;
            // Whether the range starts at the table's first row. The upward extension below stops
            // there.
            boolean first = parent.getChild(OoxmlTags.tableRow) == start;
            // the range is minimal when none of its rows opens a span
            boolean minimal = !hasOpenMarker(end);
            for (XmlElement curr = start; minimal && curr != end; minimal = !hasOpenMarker(curr), curr = curr.getNextSibling()) {
            }
            // The number of rows in the range. For example, start at row 2 and end at row 4 gives
            // 3.
            int expand = 1;
            if (minimal && start != end) {
                for (XmlElement prev = start; prev != end; prev = prev.getNextSibling()) {
                    expand++;
                }
                int expanded = 1;
                // a span from a previous row which ends inside of the range
                for (XmlElement prev = start.getPreviousSibling(); minimal && prev != null; prev = prev.getPreviousSibling(), expanded++) {
                    if (hasOpenMarker(prev)) {
                        for (XmlElement curr : prev.findDescendants(OoxmlTags.tableCell)) {
                            String val = curr.getAttributeValue(OoxmlTags.rowSpanAttr);
                            if (val.isEmpty()) {
                                continue;
                            }
                            int current = XmlUtils.parseDigitsRange(0, val, val.length());
                            if (current <= 1 || current <= expanded || current >= expanded + expand) {
                                continue;
                            }
                            minimal = false;
                            break;
                        }
                    }
                }
            }
            // extend the range over the merged rows
            for (; !minimal && !first && hasCloseMarker(start); first = min == 0) {
                if (min == -1) {
                    min = placement.indexOf(start);
                }
                start = placement.get(--min);
            }
            // The end likewise moves down over following rows that hold a close marker.
            for (XmlElement next = end.getNextSibling(); !minimal && next != null && hasCloseMarker(next); next = next.getNextSibling()) {
                end = next;
            }
            // A minimal range keeps its bounds. Instead, each span above that reaches past the
            // distance index grows by (count - 1) * expand; for example, span 4 at distance 1 with
            // expand 2 and count 3 becomes 8. The deck is then told the table changed.
            if (minimal) {
                // grow the spans of previous rows which reach into the range
                int index = 1;
                for (XmlElement prev = start.getPreviousSibling(); prev != null; index++) {
                    if (hasOpenMarker(prev)) {
                        for (XmlElement curr : prev.findDescendants(OoxmlTags.tableCell)) {
                            XmlElement.XmlAttribute attr = curr.getAttribute(OoxmlTags.rowSpanAttr);
                            if (attr == null) {
                                continue;
                            }
                            int original = XmlUtils.parseDigitsRange(0, attr.value, attr.value.length());
                            if (original > index) {
                                attr.setValue(original + (count - 1) * expand);
                            }
                        }
                    }
                    prev = prev.getPreviousSibling();
                }
                deck.markChanged(parent);
            }
        }
        // Copying or removal happens only after the range and spans have been adjusted.
        layoutRange(reuse, count, start, end, scope, explicit, nodes, ShapeContext.PartKind.Slide);
        // remove the frame of a table without rows
        if (count == 0 && parent != null) {
            if (parent.getChild(OoxmlTags.tableRow) != null) {
                return;
            }
            var found = XmlUtils.findFollowing(parent, OoxmlTags.graphicFrame);
            if (found != null) {
                var shapes = new ArrayList<XmlElement>(1);
                shapes.add(found);
                finalizeRows(shapes);
            }
        }
    }

    private void layoutParagraphs(HashSet<String> reuse, int count, ArrayList<PlaceholderReplacer> nodes, String scope, boolean explicit) {
        // Items are handled per part kind, so slide and notes paragraphs are never copied as one
        // range.
        LinkedHashSet<ShapeContext.PartKind> kinds = XmlUtils.mapToSet(nodes, r -> (r).placeholder.kind);
        for (ShapeContext.PartKind kind : kinds) {
            ArrayList<PlaceholderReplacer> filtered = kinds.size() == 1 ? nodes
                    : XmlUtils.filterList(nodes, r -> (r).placeholder.kind == kind);

            XmlElement first = (filtered.get(0)).placeholder.graphicData;
            XmlElement last = first;
            if (first == null) {
                throw new java.lang.IllegalArgumentException("Expecting paragraph on a list element");
            }
            // Finds the earliest and latest paragraph in document order among this kind's items.
            // The range between them is copied as a whole.
            for (int k = 0; k < filtered.size(); k++) {
                XmlElement target = (filtered.get(k)).placeholder.graphicData;
                if (first.compareDocumentOrder(target) > 0) {
                    first = target;
                }
                if (last.compareDocumentOrder(target) < 0) {
                    last = target;
                }
            }
            layoutRange(reuse, count, first, last, scope, explicit, filtered, kind);
        }
    }

    private void finalizeRows(ArrayList<XmlElement> placement) {
        // Collects the elements and all their descendants. Any replacer touching one of them is
        // removed, and a group left empty is dropped.
        HashSet<XmlElement> rows = new HashSet<>(placement.size() << 1);
        rows.addAll(placement);

        for (XmlElement element : placement) {
            element.collectDescendants(rows);
        }
        ArrayList<Map.Entry<Map.Entry<String, TagQueue<PlaceholderReplacer>>, PlaceholderReplacer>> deleted = new ArrayList<>();
        for (Map.Entry<String, TagQueue<PlaceholderReplacer>> rp : groups.entrySet()) {
            for (PlaceholderReplacer node : rp.getValue().asList()) {
                if ((node).intersects(rows)) {
                    deleted.add(new AbstractMap.SimpleEntry<>(rp, node));
                }
            }
        }
        for (Map.Entry<Map.Entry<String, TagQueue<PlaceholderReplacer>>, PlaceholderReplacer> rem : deleted) {
            TagQueue<PlaceholderReplacer> group = rem.getKey().getValue();
            group.removeItem(rem.getValue());
            (rem.getValue()).replaced = true;
            if (group.isEmpty()) {
                groups.remove(rem.getKey().getKey());
            }
        }

        // Only text bodies that lost a paragraph are checked again afterwards.
        HashSet<XmlElement> all = new HashSet<>(0);
        for (XmlElement remover : placement) {
            XmlElement element = remover;
            XmlElement parent = element.parent;
            if (parent != null) {
                element.remove();
                if (OoxmlTags.txBody.equals(parent.name)) {
                    all.add(parent);
                }
            }
        }
        // remove text bodies left without paragraphs
        for (XmlElement target : all) {
            XmlElement element = target;
            if (element.getChild(OoxmlTags.drawingParagraph) == null) {
                XmlElement parent = element.parent;
                if (parent != null) {
                    element.remove();
                    if (OoxmlTags.slide.equals(parent.name)
                            && parent.getChild(OoxmlTags.txBody) == null) {
                        parent.remove();
                    }
                }
            }
        }
    }

    private void layoutRange(HashSet<String> reuse, int count, XmlElement first, XmlElement last, String context, boolean group, ArrayList<PlaceholderReplacer> nodes, ShapeContext.PartKind kind) {
        // A count of 0 removes the chain from first to last and returns.
        ArrayList<XmlElement> range = XmlUtils.collectChain(first, last);
        if (count == 0) {
            finalizeRows(range);
            return;
        }
        DocumentEntry block = nodes.get(0).partContext;
        // last is reset to the chain's real end, because each copy is inserted after the previous
        // one.
        last = range.get(range.size() - 1);
        // check for hyperlinks which need to be copied
        boolean hyperlinks = false;
        // Hyperlinks and row id extensions are checked once, before copying, so each copy only
        // repeats the work these checks found needed.
        if (deck.hyperlinksEnabled) {
            for (XmlElement shape : XmlUtils.collectByName(range, OoxmlTags.hyperlinkClick)) {
                String id = shape.getAttributeValue(XmlUtils.relationshipId);
                if (id.length() > 0 && deck.resolveHyperlink(id, block) != null) {
                    hyperlinks = true;
                    break;
                }
            }
        }
        // check for row ids which need to be relinked
        boolean wideCells = false;
        if (deck.cellLimit > 0) {
            for (XmlElement cell : XmlUtils.collectByName(range, OoxmlTags.rowIdExt)) {
                if (cell.getAttribute(OoxmlTags.valAttr) != null) {
                    wideCells = true;
                    break;
                }
            }
        }
        // Copy i is inserted element by element after the previous copy, which keeps the order. A
        // range [A, B] with count 3 becomes A B A1 B1 A2 B2.
        for (int i = 1; i < count; i++) {
            // copy range
            ArrayList<XmlElement> clones = new ArrayList<>(range.size());
            for (XmlElement shape : range) {
                XmlElement target = new XmlElement(shape);
                clones.add(target);
                last.insertAfter(target);
                last = target;
            }
            if (hyperlinks) {
                deck.copyHyperlinks(block, clones);
            }
            if (wideCells) {
                deck.relinkCopies(clones);
            }
            // Each copy is rescanned with markers for index i, so its tags join the existing
            // groups.
            collectRun(clones, reuse, block, XmlUtils.buildRangeMarkers(context, i, group, buffer), kind);
        }
    }

    @Override
    public final Templater[] clone(int count) {
        // The sink decides how many templaters are made. One is built per duplicated recorder,
        // each sharing this deck.
        Recorder[] sinks = sink.duplicate(count);
        SlideTemplater[] result = new SlideTemplater[sinks.length];
        for (int k = 0; k < sinks.length; k++) {
            result[k] = new SlideTemplater(this, sinks[k]);
        }
        // The deck copies all current blocks count times. Each new templater registers only the
        // slide entries of its own copy, and this templater keeps its original blocks.
        ArrayList<ArrayList<ReplaceContext.Slot>> slides = deck.expandEntries(count, blocks);
        for (int k = 0; k < result.length; k++) {
            ArrayList<ReplaceContext.Slot> slots = slides.get(k);
            ArrayList<ReplaceContext.Slot> filtered = XmlUtils.filterList(slots, slot -> slot.kind == ShapeContext.PartKind.Slide);
            result[k].addBlocks(XmlUtils.mapList(filtered, slot -> (slot).entry));
        }
        return result;
    }

    // run matcher state
    private static final LinkedHashSet<XmlElement> NO_ITEMS = new LinkedHashSet<>();
    /**
     * Shared empty sets used when resize does not build the real sets. They are only read.
     */
    private static final LinkedHashSet<ChartDataBinder> NO_STYLES = new LinkedHashSet<>();
    /**
     * The cached tags() result, together with the group count it was built from.
     */
    private String[] cachedTags = NO_TAGS;
    private int cachedTagCount = -1;
    /**
     * Filled by takeNamed and takeAtPositions and reused by every resize, so a resize's item list
     * is only valid until the next resize.
     */
    private final ArrayList<PlaceholderReplacer> matched = new ArrayList<>(16);
    /**
     * Whether each table has merge or span attributes. The map is never cleared in this class.
     */
    private final HashMap<XmlElement, Boolean> rowCache = new HashMap<>();

    /**
     * Memo of the last tag looked up by index, together with its group.
     */
    private String lastTag = "";
    private TagQueue<PlaceholderReplacer> lastGroup = null;
    /**
     * A parser delegate that creates PlaceholderReplacer objects and inserts them into the
     * tag groups and results, performing context setup for tags outside of tagFilter.
     */
    final class RowCursor implements TagParser.TagVisitor<PlaceholderReplacer> {
        /**
         * The replacer created most recently. The checker compares candidates against its part and
         * shape.
         */
        PlaceholderReplacer current = null;

        DocumentEntry block;
        /**
         * The entry index of the scanned block, used to order candidates from other parts.
         */
        int depth;

        private HashSet<String> tagFilter;
        /**
         * Null for first scans. Otherwise range markers or NO_TAGS, and only then does the checker
         * accept anything.
         */
        String[] tagNames;
        private ShapeContext.PartKind kind;
        private ArrayList<XmlElement> items;
        private ArrayList<PlaceholderReplacer> results;
        /**
         * Answers insertSorted's question for each candidate. It always rejects when there are no
         * marker names. A candidate in a later part is accepted. In the same part it is accepted
         * only if it shares current's part and its shape contains current's shape. A candidate in
         * an earlier part is rejected.
         */
        private final TagQueue.ElementCheck<PlaceholderReplacer> checker = new TagQueue.ElementCheck() {
                @Override
                public final boolean check(Cursor item) {
                        PlaceholderReplacer candidate = (PlaceholderReplacer) item;
                        int i2 = depth;
                        if (tagNames == null) {
                            return false;
                        }
                        // A candidate in the scanned block gets the current depth. Any other
                        // candidate gets its part's entry index.
                        int cmp_depth = candidate.partContext == block ? i2 :
                                (int) deck.entryIndex.get(candidate.partContext);
                        if (cmp_depth > i2) {
                            ;
                        } else if (cmp_depth == i2) {
                            // same part, only if the shape contains the current one
                            boolean valid = candidate.partContext == current.partContext
                                    && candidate.placeholder.shape.contains(current.placeholder.shape);
                            if (!valid) {
                                return false;
                            }
                        } else {
                            // stop here
                            return false;
                        }
                        return true;
                    }
            };

        public void configure(DocumentEntry block, HashSet<String> tagFilter, String[] tagNames, ShapeContext.PartKind kind,
                ArrayList<XmlElement> items, ArrayList<PlaceholderReplacer> results) {
            this.block = block;
            // Looked up once per scan, so the checker does not have to look the block up for every
            // candidate.
            this.depth = deck.entryIndex.get(block);
            this.tagFilter = tagFilter;
            this.tagNames = tagNames;
            this.kind = kind;
            this.items = items;
            this.results = results;
        }

        @Override
        public boolean visitTag(ParsedTag tag, TagQueue<PlaceholderReplacer> group) {
            // Builds the replacer from the current scan's nodes, block, markers, buffer and kind.
            PlaceholderReplacer replacer = PlaceholderReplacer.create(tag, items, block, tagNames, buffer, kind);
            // In a copied or chart-range scan, tags with the unprocessed argument are turned down
            // and not queued.
            if (tagNames != null && replacer.template.hasArg("unprocessed")) {
                return false;
            }
            current = replacer;
            // Queued in order using the checker, and also indexed by context name when the
            // replacer has one.
            group.insertSorted(replacer, checker);
            if (replacer.inContext) {
                group.addToName(replacer.contextName, replacer);
            }
            // tags outside of the filter share the context of the current group item
            if (tagFilter != null && !tagFilter.contains(tag.name)) {
                PlaceholderReplacer container = group.current();
                if (!(container).inContext) {
                    ShapeContext sc = (container).placeholder;
                    String re = sc.targetNames.length == 0 ? "_ci:s:" + nextId()
                            : sc.targetNames[sc.targetNames.length - 1];
                    (container).setContext(re, group);
                }
                (replacer).setContext(container.contextName, group);
            }
            // Only emitWithStyle passes a results list. It uses the list to assign contexts to the
            // new replacers.
            if (results != null) {
                results.add(replacer);
            }
            return true;
        }
    }

    /**
     * Each templater made by clone gets its own recorder from duplicate.
     */
    private final Recorder sink;
}
