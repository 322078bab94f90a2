package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
final class TemplateImpl implements ITemplater {
    ////////////////////////////////////////////////////////////////////////
    // Reference to the template raw data and template parameters
    ////////////////////////////////////////////////////////////////////////
    /** Source template char sequence  */
    private final String source;
    /** Output stream factory  */
    private final StreamFactory<OutputStream> streamFactory;
    /** Character set to use for templates  */
    private final String charset;
    /** Values transformation functions  */
    private final Transformer2<Object, Object>[] filters;
    /** Template syntax options */
    private final TemplateOptions syntax;
    /** Limit checked before resizing to more than one copy */
    private final int limit;
    /** Whether already finished parts may be written out while resizing */
    private boolean streamable;

    ////////////////////////////////////////////////////////////////////////
    // TemplateImpl data
    ////////////////////////////////////////////////////////////////////////
    /** Entries detected in the source, with tags as names */
    final LinkedHashMap<String, TagList<Entry>> tagEntries;

    /** Clones previously created from this instance, rendered after it */
    private final ArrayList<TemplateImpl> clones;

    /** Lazily initialized output stream  */
    private OutputStream output;
    /** Current position of rendering in parts, part Entries are pending from  */
    private int readPos;
    /** Counter used to generate new ids  */
    private int charIndex;
    /** Char buffer used for the ID numbers generation */
    private final char[] charBuffer;

    /** System line separator, used for the last line when the source has no line breaks  */
    private final String lineSeparator;

    /** Template lines  */
    private final PartList parts;

    ////////////////////////////////////////////////////////////////////////
    // Cached lookups
    ////////////////////////////////////////////////////////////////////////
    /** Number of tags when cachedTags was built  */
    private int cachedTagCount;
    /** Cached tags that are returned in tags function */
    private String[] cachedTags;
    /** Cached metadata tag we looked up before  */
    private String lastTag;
    /** Cached entries result for the last tag we got the metadata */
    private TagList<Entry> lastEntry;

    /** Buffer used while iterating through parts and rendering output */
    private StringBuilder buffer;

    /** Set once output has been streamed during resize, after which cloning is not possible */
    private boolean streaming;

    private OutputStream lazyOutput() {
        synchronized (this) {
            if ((initFlags & OUTPUT_MASK) == 0) {
                output = (OutputStream) streamFactory.get();
                initFlags |= OUTPUT_MASK;
            }
        }
        return output;
    }

    private StringBuilder lazyBuffer() {
        synchronized (this) {
            if ((initFlags & BUFFER_MASK) == 0) {
                buffer = new StringBuilder(2048);
                initFlags |= BUFFER_MASK;
            }
        }
        return buffer;
    }

    /** Lazily initialized fields bit masks. */
    private static final byte OUTPUT_MASK = 1, BUFFER_MASK = 2;
    /** Track if the lazy fields were initialized. */
    private volatile byte initFlags;

    /** Output stream to which the result should be written. */
    private OutputStream currentOutput() {
        return (initFlags & OUTPUT_MASK) == 0 ? lazyOutput() : output;
    }

    /** Checks if the value for given entry is pending rendering */
    public final boolean isPending(Entry entry) {
        return readPos < entry.part.index;
    }

    private TemplateImpl(String src, StreamFactory<OutputStream> streamsFact, String charset, Transformer2<Object, Object>[] filters,
                        TemplateOptions syntax, int limit, boolean streamable) {
        this.source = src;
        this.streamFactory = streamsFact;
        this.charset = charset;
        this.filters = filters;
        this.syntax = syntax;
        this.limit = limit;
        this.streamable = streamable;
        this.tagEntries = new LinkedHashMap<>();
        this.clones = new ArrayList<>();
        this.readPos = 0;
        this.charIndex = 0;
        this.charBuffer = new char[10];
        String property;
        this.lineSeparator = (property = System.getProperty("line.separator")) == null ? "\n" : property;
        PartList partList = new PartList();
        int i = 0;
        int start = 0;
        // split source into lines, keeping the separator of each line
        while (i < src.length()) {
            char c;
            if ((c = src.charAt(i)) != '\r' && c != '\n') {
                i++;
                continue;
            }
            boolean isLast = i == src.length() - 1;
            char next = isLast ? c : src.charAt(i + 1);
            String sep;
            if (!isLast) {
                if (next == '\r' && next != c) {
                    sep = "\n\r";
                } else if (next == '\n' && next != c) {
                    sep = "\r\n";
                } else {
                    sep = Character.valueOf(c).toString();
                }
            } else {
                sep = Character.valueOf(c).toString();
            }
            String raw = src.substring(start, i);
            start = i += sep.length();
            partList.add(createPart(raw, sep, partList.size()));
            readPos = partList.size();
        }
        if (start < src.length()) {
            String sep = partList.size() > 0 ? partList.get(0).separator : lineSeparator;
            partList.add(createPart(src.substring(start), sep, partList.size()));
        }
        this.readPos = partList.size();
        for (TagList<Entry> tag : tagEntries.values()) tag.compact(); //compact lists after parsing
        this.parts = partList;
        this.cachedTagCount = -1;
        this.cachedTags = Names.MODULE$.EMPTY;
        this.lastTag = "";
        this.streaming = false;
    }

    /**
     * Creates a template from the given source which reuses the stream factory,
     * charset, filters, syntax and limit of the given template
     */
    public TemplateImpl(String src, TemplateImpl ts) {
        this(src, ts.streamFactory, ts.charset, ts.filters, ts.syntax, ts.limit, false);
    }

    public TemplateImpl(InputStream src, StreamFactory<OutputStream> streams, String chst, Transformer2<Object, Object>[] fltr, TemplateOptions sxt, int lmt) throws UnsupportedEncodingException {
        this(new String(Names.readAll(src), chst), streams, chst, fltr, sxt, lmt, true);
    }

    public TemplateImpl(InputStream src, StreamFactory<OutputStream> streams, Transformer2<Object, Object>[] fltr, TemplateOptions sxt, int lmt) throws UnsupportedEncodingException {
        this(src, streams, Charset.defaultCharset().name(), fltr, sxt, lmt);
    }

    /** Generates the next element id */
    private String nextId() {
        charIndex++;
        int len = Names.MODULE$.writeDigits(charBuffer, charIndex);
        return new String(charBuffer, 0, len);
    }

    /** Creates a part with its tag entries, or a text part if the line has no tags */
    private Part createPart(final String str, final String sep, final int index) {
        String[] elemIDs = new String[]{Names.MODULE$.withPrefix(Markers.MODULE$.prefix, nextId())};
        if (Patterns.supports(str, syntax)) {
            ArrayList entries = new ArrayList<>(4);
            Part newPart = new Part(str, entries, sep, elemIDs, index);
            Cursor cursor = Cursor.of(0);
            Patterns.MODULE$.scan(Entry.class, syntax, tagEntries, str, new PartCollector(this, str, entries, newPart, cursor));
            return newPart;
        }
        return TextParts.MODULE$.text(str, sep, elemIDs);
    }

    ////////////////////////////////////////////////////////////////////////
    // Metadata methods implementation
    ////////////////////////////////////////////////////////////////////////
    @Override
    public final String[] tags() {
        if (cachedTagCount != tagEntries.size()) {
            cachedTags = this.tagEntries.keySet().toArray(Names.MODULE$.EMPTY);
            cachedTagCount = cachedTags.length;
        }
        return cachedTags;
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        TagList entries;
        if ((entries = tagEntries.get(tag)) == null) return Names.MODULE$.EMPTY;
        else if (all) return entries.metadata; //merged metadata of all uses
        else if (entries.isEmpty()) return Names.MODULE$.EMPTY;
        else return ((Entry) entries.first()).metadata; //metadata of tag in first location
    }

    @Override
    public final String[] getMetadata(final String tag, final int elem) {
        if (elem >= 0) {
            String cached = lastTag;
            if ((cached == null ? tag == null : cached.equals(tag)) && null != lastEntry && elem < lastEntry.size()) {
                return lastEntry.get(elem).metadata;
            }
            lastTag = tag;
            TagList<Entry> entries = tagEntries.get(tag);
            lastEntry = entries;
            if (null != entries && elem < entries.size()) {
                return entries.get(elem).metadata;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////
    // Replacing methods implementation
    ////////////////////////////////////////////////////////////////////////
    @Override
    public final boolean replace(final String tag, Object value) {
        Entry targetEI = Patterns.find(tagEntries, tag, true);
        if (null == targetEI) return false;
        targetEI.setValue(valueToString(value));
        return true;
    }

    @Override
    public final int replace(final String tag, final int elem, Object value) {
        Entry targetEI = Patterns.findAt(tagEntries, tag, elem);
        if (null != targetEI) {
            targetEI.setValue(valueToString(value));
        }
        return -1;
    }

    /** Applies the filters and unwraps boxed values; None and null become an empty string */
    private String valueToString(Object value) {
        Object now;
        while (true) {
            now = value;
            for (int i = 0; i < filters.length; i++) now = filters[i].apply(now);
            if (None.MODULE$.equals(now) || now == null) {
                return "";
            }
            if (!(now instanceof Box)) {
                break;
            }
            value = ((Box) now).value;
        }
        return now.toString();
    }

    /** Collects entry lists between fromPart and toPart indices, inclusive */
    private TagList<Entry>[] collectEntries(int fromPart, int toPart) {
        int count = parts.get(fromPart).entries.size();
        for (int p = fromPart + 1; p <= toPart; p++)
            count += parts.get(p).entries.size();
        TagList<Entry>[] arr = new TagList[count];
        int i = 0;
        for (int p = fromPart; p <= toPart; p++) {
            ArrayList<Entry> el = parts.get(p).entries;
            for (int j = 0; j < el.size(); j++) {
                Entry entry;
                if (!(entry = el.get(j)).done) { //only if not generated yet
                    arr[i] = tagEntries.get(entry.match.name);
                }
                i++;
            }
        }
        return arr;
    }

    ////////////////////////////////////////////////////////////////////////
    // Resize implementation
    ////////////////////////////////////////////////////////////////////////
    @Override
    public final boolean resize(final String[] tags, final int size) throws IOException, InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
        Stream3 stream = FromArray.fromArray((Object[]) tags);
        Entry[] foundEntries;
        if ((foundEntries = (Entry[]) stream.collect(new EntryLookup(this), ArrayFactory.of(ClassTags.MODULE$.of(Entry.class)))).length > 0) {
            if (size > 1) Patterns.checkLimit(limit, Sizes.total(Names.entryParts(foundEntries)));
            //find min and max part indices
            Part prev = foundEntries[0].part;
            int min = prev.index;
            int max = min;
            for (int it = 1; it < foundEntries.length; it++) {
                Part p = foundEntries[it].part;
                if (p != prev) {
                    int idx = p.index;
                    if (min > idx) min = idx;
                    if (max < idx) max = idx;
                    prev = p;
                }
            }

            if (size == 0) { //remove the parts
                removeEntries(min, max);
                parts.removeParts(min, max + 1);
                for (int part = min; part < parts.size(); part++) {
                    parts.get(part).index = part;
                }
            } else if (size == 1 && max <= min) {
                //nothing to change
            } else {
                int offset = (max - min + 1) * (size - 1);
                TagList[] tagLists = collectEntries(min, max);
                if (size > 1 && streamable && min > 32768) {
                    int i = 0;
                    while (streamable && i < min) {
                        ArrayList<Entry> el = parts.get(i).entries;
                        i++;
                        for (int j = 0; streamable && j < el.size(); j++) {
                            streamable = el.get(j).done;
                        }
                    }
                    if (streamable) { //write out parts before min and drop them
                        streaming = true;
                        OutputStream w = currentOutput();
                        writeParts(w, (initFlags & BUFFER_MASK) == 0 ? lazyBuffer() : buffer, false, min);
                        //adjust parts and offset
                        max -= min;
                        parts.get(min).index = 0;
                        parts.removeParts(0, min);
                        for (int j = 1; j <= max; j++) {
                            parts.get(j).index = j;
                        }
                        min = 0;
                        for (int j = 0; j < tagLists.length; j++) {
                            TagList tl = tagLists[j];
                            if (tl != null && tl.start != 0) { //compact
                                System.arraycopy(tl.data, tl.start, tl.data, 0, tl.end - tl.start);
                                tl.end -= tl.start;
                                tl.mark = -1;
                                tl.start = 0;
                            }
                        }
                    }
                }
                for (int i = max + 1; i < parts.size(); i++) { //update indices
                    parts.get(i).index = i + offset;
                }
                readPos = max;
                HashSet seenTags = new HashSet<>();
                FromArray.fromArray((Object[]) tags).forEach(new HashSetAdder(seenTags));
                boolean[] unchangeableOrigin = new boolean[tagLists.length];
                //last tag of the first part is used as the separator marker if it has the prefix
                String[] partTags;
                String sep = (partTags = parts.get(min).tags).length > 0 && partTags[partTags.length - 1].startsWith(Markers.MODULE$.prefix)
                        ? partTags[partTags.length - 1] : "";
                for (int i = 0; i < tagLists.length; i++) {
                    TagList tl = tagLists[i];
                    unchangeableOrigin[i] = tl != null && !sep.isEmpty() && tl.size() > 0 && !seenTags.contains(((Entry) tl.first()).match.name);
                }
                if (max > min && !sep.isEmpty()) {
                    int j = parts.get(min).entries.size();
                    for (int p = min + 1; p <= max; p++) {
                        Part pt = parts.get(p);
                        pt.tags[0] = sep;
                        ArrayList<Entry> el = pt.entries;
                        for (int e = 0; e < el.size(); e++) {
                            TagList tl = tagLists[j];
                            j++;
                            Entry entry;
                            //visit only entries which are not done
                            if (tl != null && !(entry = el.get(e)).done) {
                                entry.fill(sep, tl);
                            }
                        }
                    }
                }
                if (size > 1) {
                    final class EntryMapper extends AbstractFunction1 implements SerializableFunction {
                        @Override
                        public final Object apply(Object o) {
                            return TemplateImpl.this.isPending((Entry) o);
                        }
                    }
                    ArrayList<Part> clones = new ArrayList<>(offset);
                    int partOffset = 0; //part clones index offset
                    for (int copy = 1; copy < size; copy++) {
                        String[] elemIDs = new String[]{Names.MODULE$.withPrefix(Markers.MODULE$.prefix, nextId())};
                        int j = 0;
                        for (int p = min; p <= max; p++) {
                            Part cpart = parts.get(p).cloneWith(elemIDs, max + partOffset + 1);
                            partOffset++;
                            clones.add(cpart);
                            for (int e = 0; e < cpart.entries.size(); e++) {
                                TagList tl;
                                Entry entry;
                                if ((tl = tagLists[j]) != null && !(entry = cpart.entries.get(e)).done) {
                                    tl.add(entry, new EntryMapper());
                                    if (unchangeableOrigin[j]) entry.fill(sep, tl);
                                }
                                j++;
                            }
                            readPos++;
                        }
                    }
                    parts.addAll(max + 1, clones);
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    private void removeEntries(int fromPart, int toPart) {
        for (int i = fromPart; i <= toPart; i++) {
            Part part = parts.get(i);
            for (int e = 0; e < part.entries.size(); e++) {
                Entry entry;
                if (!(entry = part.entries.get(e)).done) {
                    TagList es;
                    if ((es = tagEntries.get(entry.match.name)) != null) { //may be already removed
                        es.remove(entry);
                        if (es.isEmpty()) tagEntries.remove(entry.match.name);
                    }
                }
            }
        }
    }

    @Override
    public final ITemplater[] clone(final int size) {
        if (streaming) throw new IllegalStateException("Unable to clone since streaming has already started");
        StringBuilder sb = new StringBuilder(2048);
        for (int p = 0; p < parts.size(); p++) {
            parts.get(p).appendTo(sb);
        }
        String src = sb.toString();
        Cloned clonedT = (Cloned) Multiply.MODULE$.of(size, new CloneFactory(this, src));
        clones.addAll((Collection) new JavaView(Converters.MODULE$, new SeqWrapper(clonedT)).decorated.asCollection());
        return (ITemplater[]) clonedT.toArray(ClassTags.MODULE$.of(ITemplater.class));
    }

    /**
     * Writes the first count parts to the stream.
     * When complete is set, the separator of the last part is left out.
     */
    private void writeParts(OutputStream stream, StringBuilder buffer, boolean complete, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            if (buffer.length() > 2048) {
                stream.write(buffer.toString().getBytes(charset));
                buffer.setLength(0);
            }
            parts.get(i).appendTo(buffer);
        }
        if (complete)
            buffer.setLength(buffer.length() - ((Part) PartLists.last(Names.asList(parts))).separator.length());
        stream.write(buffer.toString().getBytes(charset));
        buffer.setLength(0);
    }

    /**
     * Writes this template and all its clones to the output stream
     * and returns the stream.
     */
    public final OutputStream render() {
        try {
            StringBuilder buffer = new StringBuilder(2048);
            OutputStream stream = currentOutput();
            boolean endsOpen = !parts.isEmpty() && !source.endsWith(((Part) PartLists.last(Names.asList(parts))).separator);
            writeParts(stream, buffer, clones.size() == 0 && endsOpen, parts.size());
            for (int i = 0; i < clones.size(); i++) {
                clones.get(i).writeParts(stream, buffer, i == clones.size() - 1 && endsOpen, clones.get(i).parts.size());
            }
            stream.flush();
            return stream;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Rethrows any exception without declaring it */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    public final class PartList extends ArrayList<Part> {
        public void removeParts(int fromIndex, int toIndex) {
            removeRange(fromIndex, toIndex);
        }

        public PartList() {
            super();
        }
    }
}
