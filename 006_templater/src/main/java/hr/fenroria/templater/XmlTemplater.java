/*
 * Turns a parsed XML tree into a filled-in document. The constructor gives every element an ID and
 * scans attributes and text for tags matched by tagPattern, storing each as a Placeholder both on
 * its owning element and in a per-name TagQueue in tagGroups. Callers then replace values by name
 * or by index, which passes them through valueFilters and reports them to valueSink. Callers can
 * also resize ranges of sibling elements, which removes them or inserts copies whose placeholders
 * join the same queues in document order. When buffering is enabled, large resizes write the
 * already finished part of the tree early and remember the write position in currentNode, and
 * finishOutput must be the last call because it writes the rest, ends the document and returns the
 * stream.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML template engine backed by StAX streaming.
 * <p>
 * Parses XML, tracks template tags in text nodes and attributes, and allows
 * individual or indexed tags to be replaced and ranges of elements to be
 * repeated or removed before the document is streamed to output.
 */
final class XmlTemplater implements Templater
{
    /**
     * Used only by createWriter, which passes it to document.createWriter.
     */
    private final XMLOutputFactory outputFactory;

    public final XmlDocument document;

    private final LicenseStatus licenseCheck;

    /** Index of tag name -> queue of placeholder bindings */
    public final LinkedHashMap<String, TagQueue<Placeholder>> tagGroups = new LinkedHashMap<>();

    /**
     * Applied in array order by applyFilters, each filter receiving the previous filter's result,
     * the tag name and the tag's arguments.
     */
    private final Invoker[] valueFilters;
    private final Pattern tagPattern;
    public final DocumentFactory.CancellationToken cancellationToken;
    /**
     * Passed to TagParser.checkResizeLimit before any resize with more than one repetition.
     */
    private final int maxSize;
    /**
     * Count of accumulated repetitions after which updateTags writes finished output early; it
     * only has effect when bufferingEnabled is true.
     */
    private final int flushThreshold;
    private final boolean bufferingEnabled;
    private final Recorder valueSink;
    /**
     * The first four slots hold the "_ci:" prefix, copied once by the constructor, and nextId
     * writes its digits after them.
     */
    private final char[] idBuffer = new char[20];
    private final Supplier<OutputStream> outputSupplier;
    /**
     * Taken from outputSupplier either on the first early flush or in finishOutput, and reused
     * afterwards.
     */
    private OutputStream currentOutput;
    /**
     * Reusable buffer handed to every write call.
     */
    public final StringBuilder scratch;
    private final boolean preserveSpace;

    /** Internal element ID generator */
    private int idCounter;

    /** Tag being inserted into a queue, compared by currentTagFilter */
    private Placeholder currentTag = null;

    /** Matches queued tags which are ordered after currentTag */
    private final TagQueue.ElementCheck<Placeholder> currentTagFilter = element ->
    {
        // Reads the field rather than a parameter, so currentTag must be assigned right before
        // each insertSorted call that uses this filter.
        if (currentTag.compareOrder(element) < 0)
            return true;
        else
            return false;
    };

    /** Collects tags found while scanning the document */
    private final TagCollector matchCollector = new TagCollector();

    /**
     * Parsing is eager: the whole input is read into an XmlDocument, and all tags are registered
     * before the constructor returns.
     */
    public XmlTemplater(
        InputStream input,
        Supplier<OutputStream> outputSupplier,
        Invoker[] valueFilters,
        Pattern tagPattern,
        DocumentFactory.CancellationToken cancellationToken,
        int maxSize,
        int flushThreshold,
        boolean preserveSpace,
        Recorder valueSink,
        LicenseStatus licenseCheck,
        XMLInputFactory inputFactory,
        XMLOutputFactory outputFactory)
    {
        this.outputFactory = outputFactory;
        this.document = new XmlDocument(input, inputFactory);
        this.outputSupplier = outputSupplier;
        this.valueFilters = valueFilters;
        this.tagPattern = tagPattern;
        this.cancellationToken = cancellationToken;
        this.maxSize = maxSize;
        this.flushThreshold = flushThreshold;
        // A threshold of zero, a negative threshold or Integer.MAX_VALUE turns early flushing off;
        // with 1000, for example, a resize flushes once more than 1000 repetitions have
        // accumulated.
        this.bufferingEnabled = flushThreshold > 0 && flushThreshold < Integer.MAX_VALUE;
        this.valueSink = valueSink;
        this.licenseCheck = licenseCheck;
        this.preserveSpace = preserveSpace;
        scratch = new StringBuilder(128);
        // Only the four prefix characters are copied here; nextId writes digits from index 4
        // onward.
        for (int i = 0; i < 4; i++)
            idBuffer[i] = "_ci:".charAt(i);
        // Registration fills tagGroups, so group names can only be refreshed after it finishes.
        registerTags(document.rootElement);
        for (var group : tagGroups.values())
            group.refreshNames();

        // Every element recomputes its dynamic flag only after all placeholders have been
        // attached.
        document.rootElement.forEachElement(element ->
        {
            element.refreshDynamicFlag();
        });
    }

    /**
     * Creates an XMLStreamWriter for the given output stream, adding a license
     * notice comment when needed.
     */
    public final XMLStreamWriter createWriter(OutputStream stream) throws IOException, XMLStreamException
    {
        var writer = document.createWriter(stream, outputFactory);
        // Without a license status object a fixed notice comment is written; with one, a notice is
        // written only when it reports unlicensed, and the text comes through its callback.
        if (licenseCheck == null)
            writer.writeComment("Unlicensed version. Please register @ registration.example");
        else if (!licenseCheck.isLicensed())
        {
            licenseCheck.provideLicense(message ->
            {
                try
                {
                    writer.writeComment(message);
                }
                catch (XMLStreamException e)
                {
                    // The callback cannot throw checked exceptions, so a stream failure is wrapped
                    // in an unchecked one.
                    throw new RuntimeException(e);
                }
            });
        }
        return writer;
    }

    /**
     * Finds a tag by its path in the document, resolving element names,
     * element indexes and attribute names.
     */
    public final Placeholder findTag(String name, String path, HashMap<String, String> tagNames, HashMap<String, String> prefixDefinitions)
    {
        // path selects the group, while name is the full slash-separated path that picks the exact
        // element or attribute when the group holds more than one tag.
        var tags = tagGroups.get(path);
        // An empty group yields null, and a single-tag group returns its only tag without looking
        // at name at all.
        if (tags == null || tags.size2() == 0)
            return null;
        else if (tags.size2() == 1)
            return tags.peek(0);

        // The leading character is dropped before splitting, so "/doc/item[2]/@id" becomes doc,
        // item[2] and @id; the loop starts at 1 because the first segment stands for the root
        // element.
        var pathSegments = Utils.splitOn(name.substring(1), '/');
        var currentNode = document.rootElement;

        //match the node -> either text node or attribute
        for (var i = 1; i < pathSegments.length; i++)
        {
            var segment = pathSegments[i];
            // An attribute segment ends the walk: the result is a tag on the current element with
            // that attribute name, or null, and any later segments are ignored.
            if (segment.startsWith("@"))
            {
                var attrName = segment.substring(1);
                for (var tag : tags.asList())
                {
                    if (tag.owner == currentNode && tag.name != null && tag.name.equals(attrName))
                        return tag;
                }
                return null;
            }
            else
            {
                //resolve the namespace prefix of the element name
                var nsPrefixOffset = segment.indexOf(':');
                // A prefix is replaced by whatever tagNames maps its namespace URI to; if the
                // prefix is unknown, the URI is unknown or the mapping is empty, the bare local
                // name is used.
                if (nsPrefixOffset != -1)
                {
                    var prefix = segment.substring(0, nsPrefixOffset);
                    segment = segment.substring(nsPrefixOffset + 1);
                    var nsUri = prefixDefinitions != null ? prefixDefinitions.get(prefix) : null;
                    if (nsUri != null)
                    {
                        var namespace = tagNames.getOrDefault(nsUri, "");
                        if (!namespace.isEmpty())
                            segment = namespace + segment;
                    }
                }

                var indexBracket = segment.lastIndexOf('[');
                TemplateElement child;
                // A missing index and "[1]" both select the first child with that name.
                if (indexBracket == -1)
                    child = currentNode.getChild(segment);
                else if (segment.endsWith("[1]"))
                    child = currentNode.getChild(segment.substring(0, segment.length() - 3));
                else
                {
                    //index in list of same elements
                    var numberStr = segment.substring(indexBracket + 1, segment.length() - 1);
                    // Indexes are one-based, so "item[3]" selects children.get(2); zero, negative
                    // or too-large indexes give null, and a non-numeric index makes parseInt
                    // throw.
                    var number = Integer.parseInt(numberStr);
                    var children = currentNode.getChildren(segment.substring(0, indexBracket));
                    if (number <= 0 || children.size() < number)
                        child = null;
                    else
                        child = children.get(number - 1);
                }
                currentNode = child;
                if (currentNode == null)
                    return null;
            }
        }

        //no matching attribute found, it's a node reference
        for (var tag : tags.asList())
        {
            // Tags with a null name come from text rather than attributes, so this finds a text
            // tag on the final element.
            if (tag.owner == currentNode && tag.name == null)
                return tag;
        }
        return null;
    }

    /** Generates the next short numeric element ID */
    private String[] nextId()
    {
        // The length is the four prefix characters plus the count writeNumber returns; with a
        // counter of 3 and one digit written, the result is {"_ci:3"}.
        idCounter++;
        var len = 4 + Utils.writeNumber(4, idBuffer, idCounter);
        return new String[] { new String(idBuffer, 0, len) };
    }

    /**
     * Recursively scans an element tree for template tags in attributes,
     * text nodes and element text, and registers them in the tag store.
     */
    private void registerTags(TemplateElement element)
    {
        // Every element gets a fresh ID array whether or not it has tags, and updateTags later
        // overwrites its single entry when it binds a key.
        element.keys = nextId();
        // Within one element, attribute tags are registered first, then text-node tags in child
        // order, then tags in element.text; placeholderIndex relies on this order when it skips
        // attribute and earlier text tags.
        if (element.attributes != null) //scan for attribute replacements
        {
            for (var attr : element.attributes)
            {
                // containsTagOpener is a cheap pre-check, so collectTags only runs on values that
                // may hold a tag.
                if (attr.second != null && TagParser.containsTagOpener(attr.second, tagPattern))
                {
                    // reset must come before each collectTags call, because the collector keeps
                    // the source, search offset and owner between callbacks.
                    matchCollector.reset(attr.second, attr.first, null, element);
                    TagParser.collectTags(Placeholder.class, tagPattern, tagGroups, attr.second, TagParser.EMPTY_ENTRIES, null, true, matchCollector);
                }
            }
        }

        if (element.children != null) //scans child nodes
        {
            for (var i = 0; i < element.children.size(); i++)
            {
                var node = element.children.get(i);
                // Child elements are registered depth-first, so IDs and group insertions follow
                // document order.
                if (node instanceof TemplateElement)
                    registerTags((TemplateElement)node);
                else if (node instanceof XmlText)
                {
                    var text = ((XmlText)node);
                    if (TagParser.containsTagOpener(text.text, tagPattern))
                    {
                        matchCollector.reset(text.text, null, text, element);
                        TagParser.collectTags(Placeholder.class, tagPattern, tagGroups, text.text, TagParser.EMPTY_ENTRIES, null, true, matchCollector);
                    }
                }
            }
        }

        if (element.text != null && TagParser.containsTagOpener(element.text, tagPattern))
        {
            matchCollector.reset(element.text, null, null, element);
            TagParser.collectTags(Placeholder.class, tagPattern, tagGroups, element.text, TagParser.EMPTY_ENTRIES, null, true, matchCollector);
        }
    }

    public final TagQueue<Placeholder> getTagGroup(String name)
    {
        return tagGroups.get(name);
    }

    /** Array of active tag keys currently being tracked */
    private String[] cachedTags = Utils.EMPTY_STRINGS;
    private int cachedTagCount = -1;

    @Override
    public final String[] tags()
    {
        // The array is rebuilt whenever the number of groups has changed since the last call;
        // otherwise the same array instance is returned.
        if (cachedTagCount != tagGroups.size())
        {
            cachedTags = tagGroups.keySet().toArray(Utils.EMPTY_STRINGS);
            cachedTagCount = cachedTags.length;
        }
        return cachedTags;
    }

    @Override
    public final String[] getMetadata(String tagKey, boolean getSiblings)
    {
        // With getSiblings the names of the whole group are returned; otherwise the current tag's
        // arguments are returned, or an empty array when the group is unknown or empty.
        var tags = tagGroups.get(tagKey);
        if (tags == null)
            return Utils.EMPTY_STRINGS;
        else if (getSiblings)
            return tags.names;
        else if (!tags.isEmpty())
            return tags.current().spec.args;
        return Utils.EMPTY_STRINGS;
    }

    private String lastMetadataName = "";
    private TagQueue<Placeholder> lastGroup = null;

    @Override
    public final String[] getMetadata(String name, int number)
    {
        // Negative and out-of-range numbers return null, not an empty array.
        if (number < 0)
            return null;
        // Consecutive lookups for the same name reuse the last group instead of hashing again; a
        // number beyond the cached group falls through to a fresh lookup.
        if (lastGroup != null && this.lastMetadataName.equals(name) && number < lastGroup.size2())
            return lastGroup.peek(number).path;
        this.lastMetadataName = name;
        this.lastGroup = tagGroups.get(name);
        if (lastGroup != null && number < lastGroup.size2())
            return lastGroup.peek(number).path;
        return null;
    }

    @Override
    public final boolean replace(String tagName, Object content)
    {
        var tag = TagParser.takeFirst(tagGroups, tagName, true);
        // false means no tag of that name was available; otherwise the filtered value goes to
        // valueSink before the tag itself is replaced.
        if (tag == null)
            return false;
        var filtered = applyFilters(content, tagName, tag.spec.args);
        valueSink.replace(tagName, filtered);
        tag.replace(filtered);
        return true;
    }

    @Override
    public final int replace(String tagName, int number, Object content)
    {
        var tag = TagParser.takeAt(tagGroups, tagName, number);
        if (tag == null)
            return -1;
        var filtered = applyFilters(content, tagName, tag.spec.args);
        valueSink.replace(tagName, number, filtered);
        tag.replace(filtered);

        //scan for replace-inlined tags in parent
        var parent = tag.owner;
        // Only inlined elements, which hold the same tag name more than once, can contain a later
        // occurrence; every other element returns -1.
        if (!parent.inlined)
            return -1;
        var list = parent.placeholders;
        var result = -1;
        // Returns number if any later placeholder in the same element has tagName, and -1
        // otherwise; for an element holding tags a, b, a, replacing the first a returns number.
        for (var i = tag.index + 1; i < list.size(); i++) //all from current index onward
        {
            var next = list.get(i);
            if (!next.spec.name.equals(tagName))
                continue;
            result = number;
            // Moving i past the end stops the loop after the first match.
            i = list.size();
        }

        return result;
    }

    private Object applyFilters(Object content, String tagName, String[] args)
    {
        // Content is unwrapped once before the chain runs, so with filters f and g the result is
        // g(f(unwrap(content))).
        var result = Utils.unwrap(content);
        for (var filter : valueFilters)
            result = filter.invoke(result, tagName, args);
        return result;
    }

    /**
     * Collects the tag groups of all tags found in the sibling elements
     * from one element to another.
     */
    private TagQueue<Placeholder>[] collectGroups(TemplateElement fromEl, TemplateElement toEl)
    {
        //get number of placeholders
        var overflow = fromEl.countPlaceholders();
        // The array gets one slot per placeholder of fromEl and of every element sibling up to
        // toEl; non-element siblings add nothing.
        var parent = fromEl.parent;
        var from = fromEl.priority;
        var to = toEl.priority;
        if (parent != null && fromEl != toEl)
        {
            for (var i = from + 1; i <= to; i++)
            {
                var el = parent.children.get(i);
                if (el instanceof TemplateElement)
                    overflow += ((TemplateElement)el).countPlaceholders();
            }
        }

        var subset = new TagQueue[overflow];
        // A one-element array lets the lambda carry the running slot position across elements.
        var offset = new int[] { 0 };
        for (var i = from; i <= to; i++)
        {
            // Slots follow a forEachElement walk over each sibling in turn, the same walk
            // updateTags uses to pair slots with placeholders.
            fromEl.forEachElement(element ->
            {
                if (element.placeholders == null)
                    return;
                var offsetValue = offset[0];
                var list = element.placeholders;
                for (var j = 0; j < list.size(); j++)
                {
                    var tag = list.get(j);
                    // Replaced tags keep an empty slot, so the position still advances for them.
                    if (tag.replaced)
                    {
                        offsetValue++;
                        continue; //ignore
                    }
                    subset[offsetValue++] = tagGroups.get(tag.spec.name);
                }
                offset[0] = offsetValue;
            });
            fromEl = fromEl.nextElement();
        }

        return subset;
    }

    /**
     * Repeats or removes the range of elements which holds the given tags.
     *
     * @param tagNames names of the resized tags
     * @param repetitions number of copies; zero removes the affected elements
     * @param sourceTags tags which determine the affected range of elements
     * @param newKey optional key bound to the affected tags
     * @param newTags optional output list that receives the tags of the created copies
     */
    public final boolean updateTags(String[] tagNames, int repetitions, ArrayList<Placeholder> sourceTags,
                                    String newKey, ArrayList<Placeholder> newTags)
    {
        // The limit check is skipped for removal and for a single repetition, since neither adds
        // copies.
        if (repetitions > 1)
            TagParser.checkResizeLimit(maxSize, sourceTags);
        // The cancellation check runs before anything changes, so a cancelled call leaves the tree
        // untouched.
        cancellationToken.throwIfCancellationRequested();

        // sourceTags must not be empty; the loop keeps the earliest and the latest tag in document
        // order.
        var minNode = sourceTags.get(0);
        var maxNode = minNode;
        for (var i = 1; i < sourceTags.size(); i++) //find min max nodes from the list
        {
            var node = sourceTags.get(i);
            if (node == minNode || node == maxNode)
                continue;
            else if (node.compareOrder(minNode) < 0)
                minNode = node;
            else if (node.compareOrder(maxNode) > 0)
                maxNode = node;
        }
        var fromEl = minNode.owner;
        var toEl = maxNode.owner;

        // The deeper owner climbs until both owners are at the same depth, and then both climb
        // together until they are siblings under one parent.
        while (fromEl.depth > toEl.depth)
            fromEl = fromEl.parent;

        while (fromEl.depth < toEl.depth)
            toEl = toEl.parent;

        var parentEl = fromEl.parent;
        if (fromEl != toEl)
        {
            while (parentEl != toEl.parent) //climb both sides until they share a parent
            {
                fromEl = parentEl;
                toEl = toEl.parent;
                parentEl = fromEl.parent;
            }
            // When the climb ends on two different siblings, the range widens to their common
            // parent unless that parent is the root; tags in two cells of one row, for example,
            // make the whole row the repeated unit.
            if (fromEl != toEl)
            {
                if (parentEl.parent != null)
                {
                    toEl = parentEl;
                    fromEl = parentEl;
                    parentEl = parentEl.parent;
                }
            }
        }

        // When the range is the root element itself, nothing is changed and false is returned.
        if (parentEl == null)
            return false;

        else if (repetitions == 0)
        {
            // Removal first takes the subtree placeholders out of their groups, then cuts the
            // siblings from..to and lets offsetIndices refresh the indexes from the cut position.
            var parent = fromEl.parent;
            var from = fromEl.priority;
            var to = toEl.priority;
            for (var i = from; i <= to; i++)
            {
                var el2 = parent.children.get(i);
                if (el2 instanceof TemplateElement)
                    removeTags((TemplateElement)el2); //all children
            }
            parent.children.subList(from, to + 1).clear();
            parent.offsetIndices(from, 0);
            return true;
        }
        else if (bufferingEnabled && this.flushCounter > flushThreshold)
        {
            // Once more than flushThreshold repetitions have accumulated, the already finished
            // part of the tree is written out early; the first flush creates the output and the
            // writer and starts at the root.
            try
            {
                if (streamWriter == null)
                {
                    currentOutput = outputSupplier.get();
                    streamWriter = createWriter(currentOutput);
                    // write returns the element where writing stopped, and it is kept in
                    // currentNode so that the next flush or finishOutput resumes there.
                    currentNode = document.rootElement.write(
                        streamWriter, document.charset, currentOutput,
                        cancellationToken, scratch, true, !preserveSpace, false);
                }
                else
                {
                    // Later flushes resume from the saved position, and placeholderIndex limits
                    // the parent text written to the part before the current child.
                    TemplateElement parent = null;
                    var index = new int[] { 0 };
                    while (parent == null && currentNode.parent != null)
                    {
                        index[0] = placeholderIndex(currentNode);
                        parent = currentNode.parent.writeChildren(currentNode.priority,
                            streamWriter, document.charset, currentOutput,
                            cancellationToken, scratch, index, true, !preserveSpace, false);
                        if (parent != null)
                            currentNode = parent;
                        else
                        {
                            if (currentNode.parent.text != null)
                                currentNode.parent.writeText(
                                    streamWriter, currentOutput, scratch, index[0]);
                            currentNode = currentNode.parent;
                        }
                    }
                    currentNode = parent;
                }
                // The counter is reset here, so the repetitions of this call, added just below,
                // begin the next count.
                this.flushCounter = 0;
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            catch (XMLStreamException e)
            {
                throw new RuntimeException(e);
            }
        }
        flushCounter += repetitions;

        // Each slot holds the group of one placeholder in the range, in walk order, so the loops
        // below can match placeholders to groups by position alone.
        var newTagGroups = collectGroups(fromEl, toEl);
        var isTagged = new HashSet<String>();
        for (var name : tagNames)
            isTagged.add(name);

        var referencedTags = new boolean[newTagGroups.length];
        var nodeNewKey = fromEl.keys;
        // The key is newKey when one is given; otherwise it is fromEl's last ID if that ID has the
        // "_ci:" prefix, and otherwise it is empty.
        var assignedKey = newKey != null ? newKey : (nodeNewKey.length > 0 && nodeNewKey[nodeNewKey.length - 1].startsWith("_ci:")) ? nodeNewKey[nodeNewKey.length - 1] : "";
        for (var i = 0; i < newTagGroups.length; i++)
        {
            var grp = newTagGroups[i];
            // A group is rebound on the copies only with a non-empty key, a non-empty group and a
            // current tag whose name is not among the resized names.
            referencedTags[i] = grp != null && !assignedKey.isEmpty() && grp.size2() > 0 && !isTagged.contains(grp.current().spec.name);
        }

        var firstNodeIndex = fromEl.priority;
        var lastNodeIndex = toEl.priority;
        if (assignedKey != null)
        {
            var el2 = fromEl;
            var tags = newTagGroups;
            var index = new int[] { 0 };
            // Every element in the range and its subtrees takes the key as its first ID, and each
            // unreplaced placeholder that has a slot group is bound to that group under the key.
            for (var i = firstNodeIndex; i <= lastNodeIndex; i++) //bind the key on all affected sibling elements
            {
                el2.forEachElement(element ->
                {
                    element.keys[0] = assignedKey;
                    if (element.placeholders == null)
                        return;
                    var offsetValue = index[0];
                    var values = element.placeholders;
                    for (var j = 0; j < values.size(); j++) //all tags
                    {
                        var queue = tags[offsetValue++];
                        var tag = values.get(j);
                        if (!tag.replaced && queue != null)
                            tag.replaceTracked(assignedKey, queue);
                    }
                    index[0] = offsetValue;
                });
                el2 = el2.nextElement(); //next sibling
            }
        }

        if (repetitions > 1)
        {
            // Two sibling elements repeated 3 times, for example, need 2 * 2 = 4 copies; later
            // siblings are shifted by that count before the copies are inserted.
            var totalCount = (lastNodeIndex - firstNodeIndex + 1) * (repetitions - 1);
            var list = new ArrayList<TemplateElement>(totalCount);
            parentEl.offsetIndices(lastNodeIndex + 1, totalCount);
            var i2 = 0;
            var offset = 0;
            cancellationToken.throwIfCancellationRequested();
            for (var j = 1; j < repetitions; j++) //each additional copy
            {
                // Each round of copies gets its own ID, which is shared by every element copied in
                // that round.
                var ids = nextId();
                var index = new int[] { 0 };
                var el2 = fromEl;
                for (var i = firstNodeIndex; i <= lastNodeIndex; i++) //copy all affected sibling elements
                {
                    // copyWith receives the final child index: right after the original range plus
                    // the copies made so far.
                    var copy = el2.copyWith(ids, lastNodeIndex + offset + 1);
                    el2 = el2.nextElement();
                    offset += 1;
                    i2 += 1 + (copy.placeholders != null ? copy.placeholders.size() : 0);
                    // Cancellation is polled each time the count of copied elements and
                    // placeholders reaches 2048, not on every copy.
                    if (i2 >= 2048) //heuristic
                    {
                        cancellationToken.throwIfCancellationRequested();
                        i2 = 0;
                    }
                    list.add(copy);
                    copy.forEachElement(element ->
                    {
                        if (element.placeholders == null)
                            return;

                        var offsetValue = index[0];
                        var values = element.placeholders;
                        for (var v = 0; v < values.size(); v++) //all tags
                        {
                            var queue = newTagGroups[offsetValue++];
                            if (queue == null)
                                continue;
                            var tag = values.get(v);
                            if (tag.replaced)
                                continue; //skip replaced tags
                            // currentTag must be set before insertSorted, because currentTagFilter
                            // reads it to place the copy in document order within the queue.
                            currentTag = tag;
                            queue.insertSorted(tag, currentTagFilter);
                            // offsetValue has already advanced, so this placeholder's flag is at
                            // offsetValue - 1.
                            if (referencedTags[offsetValue - 1])
                                tag.replaceTracked(assignedKey, queue);
                        }
                        index[0] = offsetValue;

                        // The whole placeholder list of each copied element is handed back,
                        // replaced tags included.
                        if (newTags != null)
                            newTags.addAll(values);
                    });

                }
            }
            // All copies are inserted in one batch right after the original range, which matches
            // the indexes already assigned to them.
            parentEl.children.addAll(lastNodeIndex + 1, list);
        }

        return true;
    }

    /**
     * Resizes the elements holding the tags with the given names.
     */
    @Override
    public final boolean resize(String[] tagNames, int number)
    {
        // matchedTags is a reused field that takeNamed fills; false aborts the resize without any
        // change.
        if (!TagParser.takeNamed(tagNames, tagGroups, false, matchedTags))
            return false;

        //when all matched tags are tracked, include the following tracked tags of the same names
        if (matchedTags.size() > 0 && matchedTags.get(0).trackable)
        {
            var expandAll = false;
            for (var tag : matchedTags)
            {
                if (tag.spec.hasArg("no-repeat") || !tag.trackable || !(tag.assignedName == null))
                {
                    expandAll = true;
                    break;
                }
            }
            if (!expandAll)
            {
                for (var name : tagNames) //scan all names
                {
                    var group = tagGroups.get(name);
                    if (group == null)
                        continue;
                    var count = group.size2();
                    for (var n = 1; n < count; n++)
                    {
                        var tag = group.peek(n);
                        if (!tag.trackable || !(tag.assignedName == null))
                            break;
                        matchedTags.add(tag);
                    }
                }
            }
        }

        // Name-based resizes use no new key and no output list.
        return updateTags(tagNames, number, matchedTags, null, null);
    }

    /** Resize for tags at the given positions. See {@link #resize(String[], int)} */
    @Override
    public final boolean resize(TagPosition[] tagPositions, int number)
    {
        // Null positions and negative counts are rejected, and the number == 0 flag passed to
        // takeAtPositions matches removal.
        if (tagPositions == null || number < 0)
            return false;
        var tags = TagParser.takeAtPositions(tagPositions, tagGroups, number == 0, matchedTags);
        if (tags.size() > 0)
            return updateTags(tags.keySet().toArray(Utils.EMPTY_STRINGS), number, matchedTags, null, null);
        else
            return false;
    }

    /** Removes tags recursively, including their value groups. */
    private void removeTags(TemplateElement element)
    {
        if (element.placeholders != null)
        {
            for (var tag : element.placeholders)
            {
                // Replaced tags are skipped; each removed tag is marked replaced so later passes
                // ignore it, and a group left empty is dropped from tagGroups.
                if (tag.replaced)
                    continue;
                var tags = tagGroups.get(tag.spec.name);
                if (tags == null)
                    continue;
                tags.removeItem(tag);
                tag.replaced = true;
                if (tags.isEmpty())
                    tagGroups.remove(tag.spec.name); //empty group
            }
        }
        if (element.children != null)
        {
            for (var node : element.children)
            {
                if (node instanceof TemplateElement)
                    removeTags((TemplateElement)node);
            }
        }
    }

    @Override
    public final Templater[] clone(int number)
    {
        // Every call throws, for any number.
        throw new UnsupportedOperationException("Cloning is not supported in XML");
    }

    /** Scratch buffers for found/matching tags */
    private final ArrayList<Placeholder> matchedTags = new ArrayList<>(16);

    /** Final XML stream writer */
    private XMLStreamWriter streamWriter;

    /** Counts how many repetitions were completed without output write */
    private int flushCounter;

    /** Current place of the node tree in output write source, for {@link #finishOutput()} */
    private TemplateElement currentNode;

    /**
     * Finds index of parent placeholder used by current node.
     *
     * @return -1 if no placeholders of the element were scanned, number for the index of placeholder
     */
    private static int placeholderIndex(TemplateElement node)
    {
        // The walk over the parent's placeholders skips attribute tags and tags in text nodes
        // before this child; with [attr, text@0, text@4] and the child at index 2, it stops at
        // text@4 and returns 2.
        var indexList = node.parent.placeholders;
        if (indexList == null)
            return -1;
        Placeholder current = indexList.size() > 0 ? indexList.get(0) : null;
        int cumIndex = 0;
        while (current != null && (current.name != null || (current.textNode != null && current.textNode.priority < node.priority)))
        {
            if (cumIndex + 1 < indexList.size())
                current = indexList.get(1 + cumIndex++);
            else
                current = null;
        }
        // An empty list gives -1, because the count then equals the size.
        if (cumIndex == indexList.size())
            return -1;
        return cumIndex;
    }

    /** Writes all remaining text into output buffer, Should be last call to this class instance */
    public final OutputStream finishOutput()
    {
        cancellationToken.throwIfCancellationRequested();
        try
        {
            // Without an earlier flush, the output and the writer are created here and the whole
            // tree is written from the root.
            if (currentOutput == null)
                this.currentOutput = outputSupplier.get();
            if (streamWriter == null)
                streamWriter = createWriter(currentOutput);
            else if (currentNode != null)
            {
                var index = new int[] { 0 };
                // After a flush, writing first finishes the siblings and parent text at each level
                // above the saved node, climbing up to the root.
                while (currentNode.parent != null)
                {
                    index[0] = placeholderIndex(currentNode);
                    currentNode.parent.writeChildren(currentNode.priority,
                        streamWriter, document.charset, currentOutput,
                        cancellationToken, scratch, index, false, true, false);
                    if (currentNode.parent.text != null)
                        currentNode.parent.writeText(
                            streamWriter, currentOutput, scratch, index[0]);
                    currentNode = currentNode.parent;
                }
            }

            // The root write runs in both cases, and writeEndDocument and close follow, so this
            // writer cannot be used again.
            document.rootElement.write(
                streamWriter, document.charset, currentOutput,
                cancellationToken, scratch, false, true, false);
            cancellationToken.throwIfCancellationRequested();
            streamWriter.writeEndDocument();
            streamWriter.close();
            return currentOutput;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (XMLStreamException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Receives each tag TagParser finds in the source given to reset, turns it into a Placeholder
     * on the current element and inserts it into the tag's group in document order.
     */
    final class TagCollector implements TagParser.TagVisitor<Placeholder>
    {
        /** Raw source being parsed */
        private String source;

        /** Offset from which the next tag is searched */
        private int searchOffset;

        /** Attribute name, or null for text */
        private String tagName;

        /** Deduplication helper */
        private final HashSet<String> seenNames = new HashSet<>();

        /** Text node holding the source, if any */
        private XmlText textNode;

        /** Destination collection for discovered tag placeholders */
        private ArrayList<Placeholder> collected;

        private TemplateElement node;

        /** Stores most recent tag, for inserting order */
        private Placeholder lastTag = null;

        /**
         * True for queued tags that come after lastTag, which insertSorted uses to position a
         * newly found tag.
         */
        private final TagQueue.ElementCheck<Placeholder> lastTagFilter = element ->
        {
            return element.compareOrder(lastTag) > 0 ? true : false;
        };

        public final void reset(String source, String tagName, XmlText textNode, TemplateElement node)
        {
            this.source = source;
            this.tagName = tagName;
            this.textNode = textNode;
            seenNames.clear();
            this.searchOffset = 0;
            this.node = node;
            // collected is the element's own list, so tags from several sources of one element
            // append to the same list; visitTag creates the list when the element has none.
            this.collected = node.placeholders;
        }

        @Override
        public final boolean visitTag(ParsedTag tag, TagQueue<Placeholder> group)
        {
            // Searching from the end of the previous match gives repeated raw tags distinct
            // offsets, so "{a} {a}" yields offsets 0 and 4.
            var offset = source.indexOf(tag.raw, searchOffset); //get relative offset
            searchOffset = offset + tag.raw.length();
            var ph = new Placeholder(node, tag, tagName, textNode, offset);
            if (collected == null)
                node.placeholders = collected = new ArrayList<Placeholder>();
            lastTag = ph;
            collected.add(ph);
            group.insertSorted(ph, lastTagFilter);
            // seenNames is cleared by reset, so a duplicate counts only within one source string.
            if (!seenNames.add(tag.name)) //a repeated name marks the element as inlined
                node.inlined = true;
            return true;
        }
    }
}
