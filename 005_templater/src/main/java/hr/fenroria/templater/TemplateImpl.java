/*
 * Turns a text template into a list of line nodes, one per line of input, and indexes each tag
 * element by key in a map of slots. Callers can then replace values, read metadata, repeat or
 * delete blocks of lines, and finally write everything to a lazily opened output stream. The
 * constructor splits the text on line breaks and registers every element in its slot. replace and
 * resize take elements out of those slots, and resize also copies line ranges with fresh argument
 * tokens while keeping line numbers and the cursor in step. clone renders the current state into
 * child templates, and getOutput writes them after the parent's own lines.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import scala.Array$;
import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option$;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.collection.JavaConverters$;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.util.matching.Regex;

@SuppressWarnings("Duplicates")
final class TemplateImpl implements ITemplater {
    /**
     * Original template text; getOutput compares its ending with the last line's tail to decide
     * whether a synthesized trailing separator must be trimmed.
     */
    private final String $template;
    /**
     * Charset name used both to decode stream input and to encode every chunk written by flushTo.
     */
    private final String $charset;
    /**
     * Applied in array order to each replacement value by resolveValue.
     */
    private final Function1<Object, Object>[] $filters;
    /**
     * Tag pattern used to detect and collect tags on each line.
     */
    private final Regex $pattern;
    /**
     * Passed to the resize limit check whenever a block is repeated more than once.
     */
    private final int $groupId;
    /**
     * Called at most once per instance, by openStream, to create the output stream.
     */
    private final Function0<OutputStream> $streamFactory;
    /**
     * Starts true only for templates read from an InputStream; resize sets it to false for good as
     * soon as it finds an unreplaced element before a large repeated block, which turns early
     * flushing off.
     */
    private boolean $fromStream;

    /**
     * Bit 0x1 marks the output stream as created and bit 0x2 the shared builder; stream reads it
     * without taking the lock.
     */
    private volatile byte initFlags;
    private OutputStream $outputStream;
    private StringBuilder $builder;

    /**
     * The check and the factory call happen under the instance lock, so concurrent first calls
     * create only one stream.
     */
    private OutputStream openStream() {
        synchronized (this) {
            if ((initFlags & 0x1) == 0) {
                $outputStream = $streamFactory.apply();
                initFlags |= 0x1;
            }
        }
        return $outputStream;
    }

    /**
     * Allocates the builder reused for early flushes in resize once, guarded by bit 0x2 in the
     * same way as openStream.
     */
    private StringBuilder builder() {
        synchronized (this) {
            if ((initFlags & 0x2) == 0) {
                $builder = new StringBuilder(2048);
                initFlags |= 0x2;
            }
        }
        return $builder;
    }

    /**
     * Fast path reads the flag without locking and enters openStream only while bit 0x1 is clear.
     */
    private OutputStream stream() {
        if ((initFlags & 0x1) == 0) {
            return openStream();
        }
        else{
            return $outputStream;
        }
    }

    /**
     * Exposes the protected ArrayList.removeRange so a whole line range can be dropped in one
     * call; fromIndex is inclusive and toIndex exclusive.
     */
    public final class SegmentList extends ArrayList<TemplateNode> {
        public final void removeSegments(int fromIndex, int toIndex) {
            removeRange(fromIndex, toIndex);
        }
    }

    /**
     * Acceptor handed to insertSorted for elements on copied lines; it delegates to accepts.
     */
    private final class ElementAcceptor extends AbstractFunction1<TemplateElement, Object> implements Serializable {
        @Override
        public final Object apply(final TemplateElement element) {
            return accepts(element);
        }
    }

    final public boolean accepts(final TemplateElement element) {
        return (cursor >= element.owner.lineNumber) ? false : true;
    }


    /**
     * Maps each tag key (the close tag text, as collectSlots and detachTags look it up) to the
     * slot of its still-pending elements; insertion order is kept, and tags() reports keys in that
     * order.
     */
    final LinkedHashMap<String, Callback<TemplateElement>> slots = new LinkedHashMap<>();
    /**
     * Templates created by clone; getOutput writes them after this template's lines.
     */
    private final ArrayList<TemplateImpl> children = new ArrayList<>();
    /**
     * Line index used by accepts; the constructor leaves it at the line count, and resize sets it
     * to the block end and advances it once per inserted line.
     */
    private int cursor = 0;

    /**
     * Ten-character scratch buffer that nextToken formats the counter into before copying it out.
     */
    private final char[] buffer = new char[10];
    /**
     * System line separator, or "\n" when the property is absent; used as the tail of a template
     * that is one line with no break.
     */
    private final String lineSeparator;
    /**
     * Counter behind nextToken; it is incremented before each use, so the first token is built
     * from 1.
     */
    private int pos = 0;
    /**
     * Each call yields a new token from the incremented counter; createSegment and resize add the
     * key prefix, so every original line and every copied block gets distinct arguments.
     */
    private String nextToken() {
        pos++;
        int len = TextUtils.INSTANCE.formatNumber(buffer, pos);
        return new String(buffer, 0, len);
    }

    /**
     * Lines in order; each node's lineNumber is kept equal to its index, which resize relies on
     * when it computes ranges and renumbers.
     */
    private final SegmentList segments;

    /**
     * Builds one line node whose single argument is a fresh prefixed token. Lines without tags go
     * to NodeFactory; lines with tags get a TemplateNode whose parts list is filled as collectTags
     * reports each tag.
     */
    private TemplateNode createSegment(final String content, final String separator, int i) {
        final String[] args = new String[]{TextUtils.INSTANCE.concat(KEYS.INSTANCE.prefix, nextToken())};
        if(TagParser.containsTag(content, $pattern)){
            final ArrayList<TemplateElement> list = new ArrayList<>(4);
            final TemplateNode node = new TemplateNode(content, list, separator, args, i);
            // Search offset held in an IntRef so the callback can advance it; a tag that appears
            // twice on one line maps to its first and then its second occurrence rather than the
            // same index twice.
            final IntRef ref = new IntRef(0);
            TagParser.INSTANCE.collectTags(TemplateElement.class, $pattern, slots, content, new TagMatcher<TemplateElement>() {
                @Override
                public boolean matches(TagInfo tag, Callback<TemplateElement> slot) {
                    int i = content.indexOf(tag.openTag, ref.elem);
                    ref.elem = i + tag.openTag.length();
                    TemplateElement element = new TemplateElement(node, tag, i);
                    list.add(element);
                    // Registers the element in its slot; the acceptor lets insertSorted ask
                    // whether the element's line lies beyond the cursor.
                    slot.insertSorted(element, new AbstractFunction1<TemplateElement, Object>() {
                        @Override
                        public Object apply(TemplateElement element) {
                            return accepts(element);
                        }
                    });
                    return true;
                }
            });
            return node;
        }
        return NodeFactory.INSTANCE.createNode(content, separator, args);
    }

    // cached tag names
    private int tagCount = -1;
    /**
     * A count of -1 never equals a map size, so the first call always builds the array, even with
     * no slots.
     */
    private String[] tagNames = TextUtils.INSTANCE.emptyStrings;

    @Override
    public final String[] tags() {
        // Rebuilt only when the number of slots differs from the last call; callers receive the
        // cached array itself.
        if (tagCount != slots.size()) {
            tagNames = slots.keySet().toArray(TextUtils.INSTANCE.emptyStrings);
            tagCount = tagNames.length;
        }
        return tagNames;
    }

    // cached slot of the last metadata lookup
    private String lastTag = "";
    private Callback<TemplateElement> lastSlot;

    @Override
    public final String[] getMetadata(final String tag, final boolean all) {
        // Unknown tag gives an empty array. With all set, the slot's keys collected in the
        // constructor are returned; otherwise the segments of the first pending element are
        // returned, or an empty array when the slot has none left.
        Callback<TemplateElement> slot = slots.get(tag);
        if (slot == null) {
            return TextUtils.INSTANCE.emptyStrings;
        }
        if (all) {
            return slot.keys;
        }
        if (slot.isEmpty()) {
            return TextUtils.INSTANCE.emptyStrings;
        }
        return slot.first().segments;
    }

    @Override
    public final String[] getMetadata(final String tag, final int index) {
        if (index >= 0) {
            Callback<TemplateElement> slot;
            // Reuses the cached slot when the same tag is asked again and the index fits, which
            // skips the map lookup during indexed loops.
            if ((lastTag == null ? tag == null : lastTag.equals(tag)) && lastSlot != null && index < lastSlot.size()) {
                return lastSlot.get(index).segments;
            }
            else {
                // The cache is updated even for an unknown tag, so lastSlot may become null and
                // the next call does a fresh lookup.
                lastTag = tag;
                slot = slots.get(tag);
                lastSlot = slot;
                if (slot != null) {
                    if (index < lastSlot.size()) {
                        return lastSlot.get(index).segments;
                    }
                }
            }
        }
        // Null, not an empty array, stands for a negative index, an unknown tag or an index past
        // the slot's end.
        return null;
    }

    @Override
    public final boolean replace(final String tag, final Object value) {
        // Takes the next pending element for the tag out of its slot (the true flag) and stores
        // the resolved text; false means no element was found.
        final TemplateElement element = TagParser.takeTag(slots, tag, true);
        if (element == null) {
            return false;
        }
        element.setValue(resolveValue(value));
        return true;
    }

    @Override
    public final int replace(final String tag, int index, final Object value) {
        // Replaces the element at the given index of the tag's slot when one exists; a missing
        // element is ignored.
        final TemplateElement element = TagParser.takeTagAt(slots, tag, index);
        if (element != null) {
            element.setValue(resolveValue(value));
        }
        return -1;
    }

    /**
     * For example, if the filter chain maps x to Some(y), the whole chain runs again on y, and the
     * plain result's toString is returned; None or null at any pass gives an empty string.
     */
    final private String resolveValue(final Object val) {
        Object input = val;
        Object value;
        // apply the filters, unwrapping Some results until a plain value remains
        while (true) {
            value = input;
            for (int i = 0; i < $filters.length; i++) {
                value = $filters[i].apply(value);
            }
            if (None$.MODULE$.equals(value) || value == null) {
                return "";
            }
            if (!(value instanceof Some)) {
                break;
            }
            input = ((Some) value).get();
        }
        return value.toString();
    }

    /**
     * Returns one entry per element on lines first..last, in line order and then part order, so
     * index j matches the j-th element when the same lines or their copies are walked later.
     * Entries stay null for elements already replaced. For example, lines with 2 and 1 elements
     * give an array of length 3.
     */
    final private Callback<TemplateElement>[] collectSlots(final int first, final int last) {
        int len = segments.get(first).parts.size();
        for (int i = first + 1; i <= last; i++) {
            len += segments.get(i).parts.size();
        }
        @SuppressWarnings("unchecked") final Callback<TemplateElement>[] slots = new Callback[len];
        int j = 0;
        for (int i = first; i <= last; i++) {
            ArrayList<TemplateElement> list = segments.get(i).parts;
            for(int k = 0;k < list.size();k++){
                final TemplateElement element = list.get(k);
                if (!element.modified) {
                    slots[j] = TemplateImpl.this.slots.get(element.source.closeTag);
                }
                j++;
            }
        }
        return slots;
    }

    @Override
    public final boolean resize(final String[] tags, int count) {
        // Checked first so long repeat loops can be cancelled; the checked InterruptedException
        // goes out through sneakyThrow, and the interrupt flag stays set.
        if (Thread.currentThread().isInterrupted()) {
            throw sneakyThrow(new InterruptedException("Current thread has been interrupted"));
        }
        // Peeks one pending element per requested tag (takeTag with false) and drops tags that
        // have none; the remaining elements determine which lines form the block.
        final TemplateElement[] nodes = (TemplateElement[]) Predef$.MODULE$.refArrayOps((Object[]) tags).flatMap(new AbstractFunction1<String, scala.collection.Iterable<TemplateElement>>() {
            @Override
            public scala.collection.Iterable<TemplateElement> apply(final String tag) {
                TemplateElement e = TagParser.takeTag(slots, tag, false);
                return Option$.MODULE$.option2Iterable(Option$.MODULE$.apply(e));
            }
        }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(TemplateElement.class)));
        if (nodes.length > 0) {
            // The limit check runs only when lines would actually be added.
            if (count > 1) {
                TagParser.checkResizeLimit($groupId, ArrayConverter.arrayToList(TextUtils.<TemplateElement>asObject(nodes)));
            }
            TemplateNode lastNode = nodes[0].owner;
            int min = lastNode.lineNumber;
            int max = lastNode.lineNumber;
            for (int i = 1; i < nodes.length; i++) {
                TemplateNode candidate = nodes[i].owner;
                if (candidate != lastNode) {
                    int idx = candidate.lineNumber;
                    lastNode = candidate;
                    if (min > idx) {
                        min = idx;
                    }
                    if (max < idx) {
                        max = idx;
                    }
                }
            }
            // Count 0 deletes the block: its pending elements leave their slots, the lines are
            // removed, and later lines are renumbered to their new indexes.
            if (count == 0) {
                detachTags(min, max);
                segments.removeSegments(min, max + 1);
                for (int i = min; i < segments.size(); i++) {
                    segments.get(i).lineNumber = i;
                }
                return true;
            }
            // A single-line block kept once needs no change; a multi-line block with count 1
            // continues so its separators are applied, with nothing added.
            if ((count == 1 && max <= min)) {
                return true;
            }
            int added = (max - min + 1) * (count - 1);
            // Captured before any copying, while the slots still describe the original block.
            Callback<TemplateElement>[] callbacks = collectSlots(min, max);
            // large stream templates write out the leading rows once all their tags are replaced
            if (count > 1 && $fromStream && min > 0x8000) {
                // Every element before the block must already be replaced; one pending element
                // clears $fromStream and stops both loops.
                for (int i = 0; i < min && $fromStream; i++) {
                    ArrayList<TemplateElement> parts = segments.get(i).parts;
                    for (int j = 0; j < parts.size() && $fromStream; j++) {
                        $fromStream = parts.get(j).modified;
                    }
                }
                if ($fromStream) {
                    OutputStream out = stream();
                    StringBuilder buf = (initFlags & 0x2) == 0 ? builder() : $builder;
                    try {
                        flushTo(out, buf, false, min);
                    }
                    catch (IOException ex) {
                        throw sneakyThrow(ex);
                    }
                    max = max - min;
                    segments.get(min).lineNumber = 0;
                    segments.removeSegments(0, min);
                    for (int i = 1; i <= max; i++) {
                        segments.get(i).lineNumber = i;
                    }
                    min = 0;
                    // Each slot's live range is moved to the start of its local array and
                    // lastIndex is reset, so head and tail positions start again from 0 in step
                    // with the shortened line list.
                    for (Callback<TemplateElement> callback : callbacks) {
                        if (callback != null) {
                            if (callback.headIndex != 0) {
                                System.arraycopy(callback.local, callback.headIndex, callback.local, 0, callback.tailIndex - callback.headIndex);
                                callback.tailIndex -= callback.headIndex;
                                callback.lastIndex = -1;
                                callback.headIndex = 0;
                            }
                        }
                    }
                }
            }
            // Lines after the block get the numbers they will have once the copies are inserted
            // after max.
            for (int i = max + 1; i < segments.size(); i++) {
                segments.get(i).lineNumber = i + added;
            }
            // The cursor starts at the block end and grows by one per inserted line, and accepts
            // compares each new element's line with it.
            cursor = max;
            // Tags being resized are excluded from separator propagation below.
            final HashSet<String> skipTags = new HashSet<>();
            Predef$.MODULE$.refArrayOps((Object[]) tags).foreach(new AbstractFunction1<String, Object>() {
                @Override
                public Object apply(final String tag) {
                    return skipTags.add(tag);
                }
            });
            boolean propagate[] = new boolean[callbacks.length];
            // The separator is the last argument of the block's first line when it carries the key
            // prefix; otherwise it is empty, which turns off all separator handling.
            String separator = segments.get(min).args.length > 0 &&
                            segments.get(min).args[segments.get(min).args.length - 1].startsWith(KEYS.INSTANCE.prefix) ?
                                        segments.get(min).args[segments.get(min).args.length - 1]
                                        :
                                        "";
            // A copied element receives the separator only when its slot exists and still has
            // pending elements, and its tag is not one of those being resized.
            for (int i = 0; i < callbacks.length; i++) {
                Callback<TemplateElement> callback = callbacks[i];
                if (callback != null && !separator.isEmpty() && callback.size() > 0 && !skipTags.contains(callback.first().source.closeTag)) {
                    propagate[i] = true;
                }
                else {
                    propagate[i] = false;
                }
            }
            // For a multi-line block, every line after the first takes the separator as its first
            // argument, and its unreplaced elements register it with their slot through
            // addSegment.
            if (max > min && !separator.isEmpty()) {
                int j = segments.get(min).parts.size();
                for (int i = min + 1; i <= max; i++) {
                    TemplateNode node = segments.get(i);
                    node.args[0] = separator;
                    ArrayList<TemplateElement> parts = node.parts;
                    for (int k = 0; k < parts.size(); k++) {
                        Callback<TemplateElement> callback = callbacks[j];
                        if (callback != null) {
                            TemplateElement element = parts.get(k);
                            if (!element.modified) {
                                element.addSegment(separator, callback);
                            }
                        }
                        j++;
                    }
                }
            }
            if (count > 1) {
                ArrayList<TemplateNode> inserts = new ArrayList<>(added);
                // Each pass builds one copy of lines min..max with its own fresh token, and idx is
                // that copy's first line number; with min 3 and max 4, the first copy starts at 5
                // and the second at 7.
                for (int i = 1; i < count; i++) {
                    int k = min;
                    int idx = max + (i - 1) * (max - min + 1) + 1;
                    String[] nextArgs = new String[]{TextUtils.INSTANCE.concat(KEYS.INSTANCE.prefix, nextToken())};
                    // j restarts for each copy, so callbacks[j] matches the element at the same
                    // position as in collectSlots.
                    int j = 0;
                    while (k <= max) {
                        // bind gets the copy's arguments and the line number idx for this line's
                        // place in the copy.
                        TemplateNode node = segments.get(k).bind(nextArgs, idx++);
                        k++;
                        inserts.add(node);
                        for (int x = 0; x < node.parts.size(); x++) {
                            Callback<TemplateElement> callback = callbacks[j];
                            if (callback != null) {
                                TemplateElement element = node.parts.get(x);
                                if (!element.modified) {
                                    // Copied elements that were still pending join the same slot
                                    // as their originals.
                                    callback.insertSorted(element, new ElementAcceptor());
                                    if (propagate[j]) {
                                        element.addSegment(separator, callback);
                                    }
                                }
                            }
                            j++;
                        }
                        cursor++;
                    }
                }
                // All copies are inserted at once directly after the original block, matching the
                // line numbers set above.
                segments.addAll(max + 1, inserts);
            }
            return true;
        }
        // False means none of the given tags had a pending element, and nothing changed.
        return false;
    }

    /**
     * Removes every still-pending element on lines min..max from its slot and drops slots left
     * empty, so tags() and metadata no longer report them.
     */
    final private void detachTags(final int min, final int max) {
        for (int i = min; i <= max; i++) {
            TemplateNode node = segments.get(i);
            for (int k = 0; k < node.parts.size(); k++) {
                TemplateElement element = node.parts.get(k);
                if (element.modified) {
                    continue;
                }
                Callback<TemplateElement> callback = slots.get(element.source.closeTag);
                if (callback == null) {
                    continue;
                }
                callback.remove(element);
                if (callback.isEmpty()) {
                    slots.remove(element.source.closeTag);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final ITemplater[] clone(int count) {
        // Renders the current state, replaced values included, into one string that every child
        // parses afresh.
        StringBuilder builder = new StringBuilder(2048);
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).render(builder);
        }
        final String content = builder.toString();
        // Each child gets this template's stream factory, charset, filters, pattern and group id,
        // but never the early-flush mode.
        Seq<TemplateImpl> seq = (Seq<TemplateImpl>) Seq$.MODULE$.fill(count, new AbstractFunction0<TemplateImpl>() {
            @Override
            public final TemplateImpl apply() {
                return new TemplateImpl(content, TemplateImpl.this);
            }
        });
        // Children are remembered so getOutput writes them after this template, in creation order.
        children.addAll(JavaConverters$.MODULE$.seqAsJavaListConverter(seq).asJava());
        return (ITemplater[]) seq.toArray(ClassTag$.MODULE$.apply(ITemplater.class));
    }


    /**
     * Renders the first value lines. The builder is written out and cleared whenever it exceeds
     * 2048 characters, checked before each line. With trim set, the last line's tail is cut from
     * the end before the final write.
     */
    private void flushTo(final OutputStream out, StringBuilder builder, boolean trim, int value) throws IOException{
        for (int i = 0; i < value; i++) {
            if (builder.length() > 2048) {
                out.write(builder.toString().getBytes($charset));
                builder.setLength(0);
            }
            segments.get(i).render(builder);
        }
        if (trim) {
            int len = builder.length();
            builder.setLength(len - ListOps.last(TextUtils.asSeq(segments)).tail.length());
        }
        out.write(builder.toString().getBytes($charset));
        builder.setLength(0);
    }

    public final OutputStream getOutput() {
        StringBuilder builder = new StringBuilder(2048);
        OutputStream out = stream();
        // The tail to trim is one the constructor invented: for "a\nb" the last line borrows the
        // first line's "\n", which the template does not end with, so that "\n" is left out of the
        // output.
        boolean trim = !segments.isEmpty() ? !$template.endsWith(ListOps.last(TextUtils.asSeq(segments)).tail) : false;
        try{
            // Only the last piece written is trimmed: this template when there are no children,
            // otherwise the last child.
            flushTo(out, builder, (children.size() == 0) && trim, segments.size());
            for (int j = 0; j < children.size(); j++) {
                TemplateImpl child = children.get(j);
                child.flushTo(out, builder, (j == children.size() - 1 ) && trim, child.segments.size());
            }
            // The stream is flushed and returned open; closing it is left to the caller.
            out.flush();
            return out;
        }
        catch(IOException ex){
            throw sneakyThrow(ex);
        }
    }
    
    private TemplateImpl(final String template,
                         final Function0<OutputStream> streamFactory,
                         final String charset,
                         final Function1<Object, Object>[] filters,
                         final Regex pattern,
                         final int groupId,
                         boolean fromStream
    ) {
        this.$template = template;
        this.$charset = charset;
        this.$filters = filters;
        this.$pattern = pattern;
        this.$groupId = groupId;
        this.$streamFactory = streamFactory;
        this.$fromStream = fromStream;
        String property = System.getProperty("line.separator");
        this.lineSeparator = property == null ? "\n" : property;
        SegmentList segments = new SegmentList();
        int start = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // Each of \r, \n, \r\n and \n\r ends a line, while a doubled \r\r or \n\n counts as
            // two breaks, so the empty line between them becomes its own node. For example,
            // "a\r\nb" gives line "a" with tail "\r\n", then "b".
            if (c == '\r' || c == '\n') {
                boolean last = i == template.length() - 1;
                char next = last ? c : template.charAt(i + 1);
                String separator = (last ?
                        BoxesRunTime.boxToCharacter(c).toString()
                        :
                        // look ahead
                        next == '\r' && next != c ?
                                "\n\r"
                                :
                                next == '\n' && next != c ?
                                        "\r\n"
                                        :
                                        BoxesRunTime.boxToCharacter(c).toString()
                );
                String content = template.substring(start, i);
                // The next line starts after the separator; i lands on its last character, and the
                // loop's i++ moves past it.
                start = i + separator.length();
                i = i + separator.length() - 1;
                segments.add(createSegment(content, separator, segments.size()));
                cursor = segments.size();
            }
            i++;
        }
        if (start < template.length()) {
            // A last line without a break borrows the first line's separator, or the system
            // separator when it is the only line; getOutput trims it again.
            String separator = segments.size() > 0 ? segments.get(0).tail : lineSeparator;
            segments.add(createSegment(template.substring(start), separator, segments.size()));
        }
        // The cursor is set past the last line, so accepts rejects every original element.
        cursor = segments.size();
        // Keys are collected only after every line is parsed, so each slot has all its elements.
        for (Callback<TemplateElement> callback : slots.values()) {
            callback.collectKeys();
        }
        this.segments = segments;
    }

    /**
     * Builds a clone child from rendered text; fromStream is false, so the child never flushes
     * early.
     */
    public TemplateImpl(final String template, TemplateImpl parent) {
        this(template, parent.$streamFactory, parent.$charset, parent.$filters, parent.$pattern, parent.$groupId, false);
    }

    /**
     * Reads the whole stream into memory and decodes it with the given charset; only templates
     * built this way start with early flushing enabled.
     */
    public TemplateImpl(InputStream source, Function0<OutputStream> streamFactory, String charset, Function1<Object, Object>[] filters, Regex pattern, int groupId) throws UnsupportedEncodingException{
        this(new String(TextUtils.readAll(source), charset), streamFactory, charset, filters, pattern, groupId, true);
    }

    /**
     * Decodes with the platform default charset.
     */
    public TemplateImpl(InputStream source, Function0<OutputStream> streamFactory, Function1<Object, Object>[] filters, Regex pattern, int groupId) throws UnsupportedEncodingException{
        this(source, streamFactory, Charset.defaultCharset().name(), filters, pattern, groupId);
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }
}
