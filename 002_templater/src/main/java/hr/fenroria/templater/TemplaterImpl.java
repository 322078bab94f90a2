/*
 * Parses a text source into lines, registers each tag occurrence in a queue per tag name, and lets
 * callers replace tags, query their metadata, copy or remove line ranges, and clone the document
 * before writing it out. The constructor splits the source and builds one Template per line
 * through createLine. replace and replaceAt pass values through the filters and the sink before
 * storing them on the occurrence. applyResize renumbers lines and keeps queues and context parts
 * consistent, and may stream finished lines early. render writes this instance's lines followed by
 * those of every clone; once early streaming has happened, cloning is refused.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import scala.Function0;
import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

final class TemplaterImpl implements ITemplater {
    /**
     * Line list that exposes the protected removeRange, so applyResize can drop a span of lines in
     * one call.
     */
    public final class LineList extends ArrayList<Template> {

        public final void removeLineRange(int from, int to) {
            removeRange(from, to);
        }

        public LineList() {
            super();
            outer = TemplaterImpl.this;
        }

        private TemplaterImpl outer;
    }

    private final String source;
    private final Function0<OutputStream> outputFactory;
    private final String charset;
    private final Function3<Object, String, String[], Object>[] filters;
    private final Pattern tagPattern;
    private final int limit;
    private final int flushThreshold;
    private boolean flushEnabled;
    private final TagWriter sink;
    /**
     * Queue of occurrences per tag name; the LinkedHashMap keeps names in the order they were
     * first met.
     */
    private final LinkedHashMap<String, IndexedQueue<ParamDef>> tagsByName;
    /**
     * Instances made by clone(count), written after this one by render.
     */
    private final ArrayList<TemplaterImpl> clones;
    private OutputStream output;
    /**
     * Read by visibleFilter; set to the line count while parsing and moved along while applyResize
     * inserts copies.
     */
    public int completedLines;
    /**
     * Passed to insertSorted; accepts only occurrences whose line index is above completedLines.
     */
    public final IndexedQueue.Predicate visibleFilter = new IndexedQueue.Predicate() {
        @Override
        public final boolean accept(Node2 elem) {
            ParamDef aim = (ParamDef) elem;
            return TemplaterImpl.this.completedLines < aim.template.index;
        }
    };
    private int readPos;
    /**
     * Scratch space that readChunk turns into a string for each new context part.
     */
    private final char[] readBuffer;
    private final String lineSeparator;
    private final TemplaterImpl.LineList lines;
    private int tagCacheSize;
    private String[] tagCache;
    private String lastTag;
    private IndexedQueue<ParamDef> lastTagEntry;
    private StringBuilder builder;
    private boolean streamStarted;

    /**
     * Reused by both resize overloads to collect the occurrences to resize.
     */
    private final ArrayList<ParamDef> resizeBuffer;

    /**
     * Bit 1 marks output as created, bit 2 marks builder as created.
     */
    private volatile byte bitmap$0;

    /**
     * Creates the output stream at most once; the flag is checked again inside the lock so two
     * callers can't both invoke the factory.
     */
    private OutputStream output$lzycompute() {

        synchronized (this) {

            if ((byte) (bitmap$0 & 1) == 0) {

                OutputStream output1 = (OutputStream) this.outputFactory.apply();
                this.output = output1;
                bitmap$0 = (byte) (bitmap$0 | 1);

            }
        }

        return this.output;
    }

    private OutputStream output() {
        return (byte) (bitmap$0 & 1) == 0 ? this.output$lzycompute() : this.output;
    }

    private StringBuilder builder$lzycompute() {

        synchronized (this) {

            if ((byte) (bitmap$0 & 2) == 0) {

                StringBuilder builder1 = new StringBuilder(2048);
                this.builder = builder1;
                bitmap$0 = (byte) (bitmap$0 | 2);

            }
        }

        return this.builder;
    }

    /**
     * readPos is advanced before it is encoded, so each call encodes a new counter value; the
     * result is the first length characters of readBuffer.
     */
    private String readChunk() {
        readPos++;
        int length = TextUtil.INSTANCE.encodeIndex(this.readBuffer, readPos);

        return new String(this.readBuffer, 0, length);
    }

    /**
     * Every line gets a one-element parts array holding contextMarker plus a fresh chunk. A line
     * with tags becomes a Template whose aims fill up as parseTags reports each tag; any other
     * line comes from TemplateFactory.
     */
    private Template createLine(final String value, String separator, int position) {
        String[] context = new String[]{TextUtil.INSTANCE.concat(NameConstants.instance.contextMarker, this.readChunk())};
        if (DefaultValues.instance.containsTags(value, this.tagPattern)) {
            final ArrayList<ParamDef> aims = new ArrayList<>(4);
            final Template template = new Template(value, aims, separator, context, position, false);
            final HashSet<String> closeTags = new HashSet<>();
            final IntRef searchPos = IntRef.create(0);
            DefaultValues.instance.parseTags(ParamDef.class, tagPattern, tagsByName, value, DefaultValues.instance.emptyTuples, (Option) None$.MODULE$, true,
                    new TagParsing.Matcher2<ParamDef>() {
                        @Override
                        public final boolean matches(TagInfo info, IndexedQueue<ParamDef> toReplace) {
                            // The search starts just past the previous match so a repeated open
                            // tag gets its own offset: for a five-character tag at 0 and 6, the
                            // second search starts at 5 and finds 6.
                            int start = value.indexOf(info.openTag, searchPos.elem);
                            searchPos.elem = start + info.openTag.length();
                            ParamDef p = new ParamDef(template, info, start);
                            aims.add(p);

                            toReplace.insertSorted(p, visibleFilter);

                            // a tag repeated on the same line
                            if (!closeTags.add(info.closeTag)) {
                                template.enabled = true;
                            }
                            return true;
                        }
                    });
            return template;
        }

        return TemplateFactory.instance.create(value, separator, context);
    }

    /**
     * Returns the queue's size, or -1 when no queue exists for the name.
     */
    public final int getTagCount(String name) {
        IndexedQueue<ParamDef> defs;
        if ((defs = this.tagsByName.get(name)) != null) {
            return defs.size();
        }

        return -1;
    }

    @Override
    public final String[] tags() {
        // The cache is rebuilt when the map's size differs from the size at the last build;
        // tagCacheSize starts at -1, so the first call always builds it.
        if (this.tagCacheSize != this.tagsByName.size()) {
            this.tagCache = (String[]) this.tagsByName.keySet().toArray((String[]) TextUtil.INSTANCE.emptyNames);
            this.tagCacheSize = this.tagCache.length;

        }

        return this.tagCache;
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        IndexedQueue<ParamDef> pool;
        if ((pool = this.tagsByName.get(tag)) != null) {
            // With all set, returns the names collected for the queue; otherwise returns the
            // attributes of the first queued occurrence, or an empty array when the queue is
            // empty.
            return all ? pool.names : (!pool.isEmpty() ? ((ParamDef) pool.apply()).descriptor.attributes : TextUtil.INSTANCE.emptyNames);
        }

        return TextUtil.INSTANCE.emptyNames;
    }

    @Override
    public final String[] getMetadata(String tag, int index) {
        // Remembers the last tag and its queue so repeated calls for one tag skip the map lookup;
        // a negative or out-of-range index yields null. The returned array is the occurrence's own
        // values array.
        if (index >= 0) {
            if ((this.lastTag == null ? tag == null : this.lastTag.equals(tag)) && this.lastTagEntry != null && index < this.lastTagEntry.size()) {
                {
                    return ((ParamDef) this.lastTagEntry.apply(index)).values;
                }

            }
            this.lastTag = tag;
            this.lastTagEntry = this.tagsByName.get(tag);
            if (this.lastTagEntry != null && index < this.lastTagEntry.size()) {
                {
                    return ((ParamDef) this.lastTagEntry.apply(index)).values;
                }

            }

        }
        return null;
    }

    @Override
    public final boolean replace(String tag, Object value) {
        ParamDef aim;
        // When takeTemplate yields no occurrence, nothing reaches the sink and the call returns
        // false.
        if ((aim = (ParamDef) DefaultValues.instance.takeTemplate(this.tagsByName, tag, true)) == null) {
            return false;
        } else {

            // The sink gets the filtered value and the occurrence stores its string form; a null
            // input is stored as an empty string whatever the filters return.
            Object _value = this.applyFilters(value, tag, aim.descriptor.attributes);

            this.sink.write(tag, _value);
            aim.replaceValue(value == null ? "" : _value.toString());

            return true;

        }
    }

    @Override
    public final int replace(String tag, int index, Object value) {
        return this.replaceAt(tag, index, value, index);
    }

    /**
     * Fills the occurrence picked by group and writes the filtered value to the sink at index. The
     * result is group only when the line has a repeated tag and this name occurs again later on
     * the same line; otherwise it is -1, even after a successful replacement.
     */
    public final int replaceAt(String name, int group, Object value, int index) {
        ParamDef aim;
        if ((aim = (ParamDef) DefaultValues.instance.takeTemplateAt(this.tagsByName, name, group)) != null) {

            Object _value = this.applyFilters(value, name, aim.descriptor.attributes);
            this.sink.writeAt(name, index, _value);

            aim.replaceValue(value == null ? "" : _value.toString());
            Template template;
            if ((template = aim.template).enabled) {
                // the group is reported again while the tag still occurs later on the same line
                ArrayList tplAims = template.aims;
                // Scans this line's occurrences after this one; setting i to the size stops the
                // loop at the first match.
                int i = aim.position + 1;
                int result = -1;
                while (i < tplAims.size()) {
                    String _ctags = ((ParamDef) tplAims.get(i)).descriptor.closeTag;
                    if (_ctags == null ? name == null : _ctags.equals(name)) {
                        result = group;
                        i = tplAims.size();
                    }
                    i++;
                }
                return result;
            }

        }

        return -1;
    }

    /**
     * Each filter gets the previous filter's output together with the tag name and its attributes,
     * so filter order matters; with no filters the unwrapped value is returned.
     */
    private Object applyFilters(Object value, String tag, String[] parts) {
        // unwrap nested Some values
        while (value instanceof Some) {
            value = ((Some) value).get();
        }

        Object _value = value;
        int i = 0;
        while (i < this.filters.length) {
            _value = ((Function3) this.filters[i]).apply(_value, tag, parts);
            i++;
        }

        return _value;

    }

    /**
     * Resizes the span of lines holding the collected occurrences to newSize copies: zero removes
     * the span, one leaves a single line as it is, and larger sizes insert copies after the span.
     */
    private void applyResize(String[] names, final int newSize, ArrayList<ParamDef> indexes) {
        if (newSize > 1) {
            DefaultValues.instance.checkResizeLimit(this.limit, indexes);
        }
        int maxIndex;
        int minIndex;
        // Finds the lowest and highest line index among the occurrences; comparing against the
        // previous template skips runs of occurrences from the same line.
        Template current = indexes.get(0).template;
        minIndex = maxIndex = current.index;
        int i = 1;

        while (i < indexes.size()) {
            Template t;
            if ((t = indexes.get(i).template) != current) {
                int ti = t.index;
                if (minIndex > ti) {
                    minIndex = ti;
                }
                if (maxIndex < ti) {
                    maxIndex = ti;
                }
                current = t;
            }
            i++;
        }

        // Removal unregisters every unreplaced occurrence in the span and drops a queue once it is
        // empty, so tags() and replace no longer see that name; the following lines are then
        // renumbered from minIndex.
        if (newSize == 0) {
            for (int i1 = minIndex; i1 <= maxIndex; i1++) {
                Template t1 = lines.get(i1);
                for (int j = 0; j < t1.aims.size(); j++) {
                    ParamDef aim;
                    if (!(aim = (ParamDef) t1.aims.get(j)).replaced) {
                        IndexedQueue<ParamDef> group;

                        if ((group = tagsByName.get(aim.descriptor.closeTag)) != null) {
                            group.remove(aim);
                            if (group.isEmpty()) {
                                tagsByName.remove(aim.descriptor.closeTag);
                            }
                        }
                    }
                }
            }

            lines.removeLineRange(minIndex, maxIndex + 1);

            i = minIndex;
            while (i < lines.size()) {
                lines.get(i).index = i;

                i++;
            }
        } else if (newSize != 1 || maxIndex > minIndex) {
            // Number of lines added: a 2-line span with newSize 3 gives 2 * 2 = 4. newSize 1 over
            // several lines reaches here with delta 0.
            int delta = (maxIndex - minIndex + 1) * (newSize - 1);

            // One groups slot per occurrence in the span; replaced occurrences leave their slot
            // null.
            int capacity = lines.get(minIndex).aims.size();
            for (i = minIndex + 1; i <= maxIndex; i++) {
                capacity += lines.get(i).aims.size();
            }

            // tag queue of every unreplaced tag in the resized lines, in line order
            IndexedQueue[] groups = new IndexedQueue[capacity];
            int g = 0;

            for (i = minIndex; i <= maxIndex; i++) {
                ArrayList tplAims = lines.get(i).aims;
                for (int j = 0; j < tplAims.size(); j++) {
                    ParamDef aim;
                    if (!(aim = (ParamDef) tplAims.get(j)).replaced) {
                        groups[g] = tagsByName.get(aim.descriptor.closeTag);
                    }
                    g++;
                }
            }

            // Early streaming needs growth, flushing still on, and a span starting past
            // flushThreshold. A single unreplaced occurrence before the span turns flushing off
            // for good.
            if (newSize > 1 && flushEnabled && minIndex > flushThreshold) {
                i = 0;
                while (flushEnabled && i < minIndex) {
                    ArrayList tplAims1 = lines.get(i).aims;
                    i++;
                    int m = 0;
                    while (flushEnabled && m < tplAims1.size()) {
                        ParamDef aim;
                        if (!(aim = (ParamDef) tplAims1.get(m)).replaced) {
                            flushEnabled = false;
                        }
                        m++;
                    }

                }

                // all lines before the resized range are complete and can be written out
                if (flushEnabled) {
                    // From here on, clone refuses to run.
                    streamStarted = true;
                    OutputStream _out = output();
                    StringBuilder _sb = (byte) (this.bitmap$0 & 2) == 0 ? this.builder$lzycompute() : this.builder;

                    flushLines(_out, _sb, false, minIndex);
                    maxIndex -= minIndex;
                    lines.removeLineRange(0, minIndex);
                    minIndex = 0;
                    for (i = 0; i <= maxIndex; i++) {
                        lines.get(i).index = i;
                    }
                    // Each affected queue moves its live items to the front of items, so head is 0
                    // again and lastIndex is reset.
                    for (i = 0; i < groups.length; i++) {
                        IndexedQueue pool;
                        if ((pool = groups[i]) != null) {
                            IndexedQueue _pool = pool;
                            if (pool.head != 0) {
                                System.arraycopy(_pool.items, _pool.head, _pool.items, 0, _pool.end - _pool.head);
                                _pool.end -= _pool.head;
                                _pool.lastIndex = -1;
                                _pool.head = 0;

                            }

                        }
                    }
                }
            }

            // Lines after the span move up by delta to leave index room for the copies inserted
            // below.
            for (i = maxIndex + 1; i < lines.size(); i++) {
                lines.get(i).index = i + delta;
            }

            // completedLines starts at the span's last index and rises once per added line, which
            // changes what visibleFilter accepts in the insertSorted calls below.
            this.completedLines = maxIndex;
            // seen holds the names being resized.
            final HashSet seen = new HashSet();
            Predef$.MODULE$.refArrayOps((Object[]) names).foreach(new AbstractFunction1<String, Object>() {
                @Override
                public final Object apply(String p) {
                    return BoxesRunTime.boxToBoolean(seen.add(p));
                }
            });

            // A slot receives the context value when a context exists, its queue is not empty, and
            // the queue's first occurrence is not one of the resized names.
            boolean[] markContext = new boolean[groups.length];

            // The context is the last part of the span's first line when that part starts with
            // contextMarker; otherwise it is empty.
            String[] otherTagParts = lines.get(minIndex).parts;
            String currentContext = otherTagParts.length > 0 && otherTagParts[otherTagParts.length - 1].startsWith(NameConstants.instance.contextMarker)
                    ? otherTagParts[otherTagParts.length - 1] : "";

            for (i = 0; i < groups.length; i++) {
                IndexedQueue g_ = groups[i];

                markContext[i] = g_ != null && !currentContext.isEmpty() && g_.size() > 0 && !seen.contains(((ParamDef) g_.apply()).descriptor.closeTag);
            }

            // Every later line in the span takes over the first line's context part, and its
            // unreplaced occurrences get that context as their last value.
            if (maxIndex > minIndex && !currentContext.isEmpty()) {
                g = lines.get(minIndex).aims.size();
                for (i = minIndex + 1; i <= maxIndex; i++) {
                    Template t1;
                    (t1 = lines.get(i)).parts[0] = currentContext;
                    ArrayList tplAims1 = t1.aims;
                    for (int j = 0; j < tplAims1.size(); j++) {
                        IndexedQueue p = groups[g];
                        g++;
                        ParamDef aim;
                        if (p != null && !(aim = (ParamDef) tplAims1.get(j)).replaced) {
                            aim.addValue(currentContext, p);
                        }
                    }

                }

            }

            // Each copy round reads one new context chunk shared by all lines of that copy. New
            // lines are numbered after the span: with maxIndex 4 and a 2-line span, the first copy
            // gets 5 and 6.
            if (newSize > 1) {
                final ArrayList<Template> list = new ArrayList<>(delta);

                int added = 0;
                int t = 1;
                while (t < newSize) {
                    i = minIndex;
                    String[] pts = new String[]{TextUtil.INSTANCE.concat(NameConstants.instance.contextMarker, readChunk())};

                    int gi = 0;
                    while (i <= maxIndex) {
                        Template t1 = lines.get(i).withParts(pts, maxIndex + added + 1);
                        added++;
                        i++;
                        list.add(t1);
                        ArrayList tplAims = t1.aims;
                        for (int from1 = 0; from1 < tplAims.size(); from1++) {
                            IndexedQueue pool;
                            ParamDef aim1;
                            if ((pool = groups[gi]) != null && !(aim1 = (ParamDef) tplAims.get(from1)).replaced) {
                                // Copied occurrences join their original's queue; gi walks the
                                // slots in the same order used to fill groups.
                                pool.insertSorted(aim1, visibleFilter);
                                if (markContext[gi]) {
                                    aim1.addValue(currentContext, pool);
                                }
                            }
                            gi++;
                        }

                        this.completedLines++;
                    }

                    t++;
                }

                // All copies go in at once, right after the span.
                lines.addAll(maxIndex + 1, list);
            }

        }

    }

    @Override
    public final boolean resize(String[] tags, int count) {
        // When collectTemplates reports false, nothing is resized and false is returned.
        if (DefaultValues.instance.collectTemplates(tags, this.tagsByName, false, this.resizeBuffer)) {
            this.applyResize(tags, count, this.resizeBuffer);
            return true;
        }

        return false;
    }

    @Override
    public final boolean resize(ITemplater.TagPosition[] tags, int count) {
        LinkedHashMap indexes;
        // Only non-null tags yielding at least one name from collectPositions are resized; the
        // map's keys become the names passed to applyResize.
        if (tags != null && (indexes = DefaultValues.instance.collectPositions(tags, this.tagsByName, count == 0, this.resizeBuffer)).size() > 0) {
            this.applyResize((String[]) indexes.keySet().toArray((String[]) TextUtil.INSTANCE.emptyNames), count, this.resizeBuffer);
            return true;
        }

        return false;
    }

    @Override
    public final ITemplater[] clone(int count) {
        // Early streaming has already written out and dropped leading lines, so the full text is
        // no longer held.
        if (this.streamStarted) {
            throw new IllegalStateException("Unable to clone since streaming has already started");
        }
        // Every clone is parsed from the text as rendered now, so replacements made so far carry
        // over; clones share this instance's settings but never stream early.
        StringBuilder _sb = new StringBuilder(2048);
        int i = 0;
        while (i < this.lines.size()) {
            this.lines.get(i).render(_sb);
            i++;
        }

        String copy_source = _sb.toString();
        ITemplater[] other = new ITemplater[count];
        i = 0;
        while (i < count) {
            TemplaterImpl c = new TemplaterImpl(copy_source, this);
            other[i] = c;
            this.clones.add(c);
            i++;
        }

        return other;

    }

    /**
     * Renders the first numLines lines, writing the buffer in charset whenever it holds more than
     * 2048 characters, then writes and clears the rest. Any failure, including an unknown charset,
     * is rethrown unchecked.
     */
    private void flushLines(OutputStream out, StringBuilder _sb, boolean isLast, int numLines) {
        try {
            int i = 0;
            while (i < numLines) {
                if (_sb.length() > 2048) {
                    out.write(_sb.toString().getBytes(charset));
                    _sb.setLength(0);
                }
                lines.get(i).render(_sb);
                i++;
            }

            // drop the separator after the last line when the source had none
            if (isLast) {
                _sb.setLength(
                        _sb.length() - ((Template) SeqSupport.ListUtil.INSTANCE.last(TextUtil.identityList(lines))).suffix.length());
            }

            out.write(_sb.toString().getBytes(charset));
            _sb.setLength(0);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    public final OutputStream render() {
        try {
            StringBuilder _sb = new StringBuilder(2048);
            OutputStream out = output();

            // isLast is true when the source does not end with the last line's separator; only the
            // final writer drops that separator, which is this instance when there are no clones
            // and otherwise the last clone.
            boolean isLast = (!lines.isEmpty() && !source.endsWith(
                    ((Template) SeqSupport.ListUtil.INSTANCE.last(TextUtil.identityList(lines))).suffix));
            flushLines(out, _sb, clones.size() == 0 && isLast, lines.size());
            int i = 0;

            while (i < clones.size()) {
                TemplaterImpl rp = clones.get(i);
                rp.flushLines(out, _sb, i == clones.size() - 1 && isLast, rp.lines.size());
                i++;
            }

            out.flush();
            return out;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    private TemplaterImpl(String source, Function0<OutputStream> outputFactory, String charset,
            Function3<Object, String, String[], Object>[] filters, Pattern tagPattern, int limit, int flushThreshold, boolean flushEnabled, TagWriter sink) {
        this.source = source;
        this.outputFactory = outputFactory;
        this.charset = charset;
        this.filters = filters;
        this.tagPattern = tagPattern;
        this.limit = limit;
        this.flushThreshold = flushThreshold;
        this.flushEnabled = flushEnabled;
        this.sink = sink;
        this.tagsByName = new LinkedHashMap<>();
        this.clones = new ArrayList<>();
        this.completedLines = 0;
        this.readPos = 0;
        this.readBuffer = new char[10];
        String property;
        // The system separator is used only for a final line without a separator when no earlier
        // line exists.
        this.lineSeparator = (property = System.getProperty("line.separator")) == null ? "\n" : property;

        // split the source into lines, keeping each line's own separator
        LineList lines = new LineList();
        int lastIdx = 0;
        int __idx = 0;
        while (__idx < source.length()) {
            char m = source.charAt(__idx);
            if (m != '\r' && m != '\n') {
                __idx++;
                continue;
            }
            // CR LF and LF CR count as one separator, while CR CR or LF LF end two lines. Example:
            // "a\r\nb" gives line "a" with separator CR LF, then line "b" from the trailing text
            // below.
            boolean atEnd = __idx == source.length() - 1;
            char n;
            if (atEnd) {
                n = m;
            } else {
                n = source.charAt(__idx + 1);
            }

            String sep;
            if (atEnd) {
                sep = BoxesRunTime.boxToCharacter(m).toString();
            } else if (n == '\r' && n != m) {
                sep = "\n\r";
            } else if (n == '\n' && n != m) {
                sep = "\r\n";
            } else {
                sep = BoxesRunTime.boxToCharacter(m).toString();
            }
            String separator = sep;

            String _source = source.substring(lastIdx, __idx);
            lastIdx = __idx += separator.length();
            lines.add(this.createLine(_source, separator, lines.size()));
            this.completedLines = lines.size();
        }
        // A trailing line without a separator borrows the first line's separator, or the system
        // one when it is the only line.
        if (lastIdx < source.length()) {
            String separator = lines.size() > 0 ? lines.get(0).suffix : lineSeparator;
            lines.add(this.createLine(source.substring(lastIdx), separator, lines.size()));
        }
        this.completedLines = lines.size();

        // Each queue's names are gathered once every line has been parsed.
        for (IndexedQueue<ParamDef> group : this.tagsByName.values()) {
            group.collectNames();
        }

        this.lines = lines;

        // -1 makes tags() build its cache on first use.
        this.tagCacheSize = -1;
        this.tagCache = (String[]) TextUtil.INSTANCE.emptyNames;
        this.lastTag = "";
        this.streamStarted = false;
        this.resizeBuffer = new ArrayList<>(16);

    }

    /**
     * Copies the settings of from but passes false for flushEnabled.
     */
    private TemplaterImpl(String source, TemplaterImpl from) {
        this(source, from.outputFactory, from.charset, from.filters, from.tagPattern, from.limit,
                from.flushThreshold, false, from.sink);
    }

    public TemplaterImpl(InputStream source, Function0<OutputStream> outputFactory, String charset,
            Function3<Object, String, String[], Object>[] filters, Pattern tagPattern, int limit, int flushThreshold, TagWriter sink)
            throws UnsupportedEncodingException {
        // Reads the whole stream into a string in charset; early flushing is on only for a
        // threshold strictly between 0 and Integer.MAX_VALUE.
        this(new String(TextUtil.readStream(source), charset), outputFactory, charset, filters, tagPattern, limit,
                flushThreshold, flushThreshold > 0 && flushThreshold < Integer.MAX_VALUE, sink);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged without being
        // declared.
        throw (T) thrown;
    }
}
