/*
 * Binds template tags to the public fields and no-argument methods of arbitrary Java objects by
 * reflection. For a data object it collects the members reachable through public types and keeps
 * only the tags whose name, after the current prefix, names such a member. It parses each kept tag
 * into a PropertyAccessor and reads and converts its value. Plain values go to the context's
 * metadata handling, which runs preprocessors and tag processors and then replaces the tag. Values
 * with a nested prefix open a nested context and are offered to the engine's other tag handlers
 * first, then back to this class. Member lists, split paths and the delegate list are cached per
 * instance.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class ReflectiveTagHandler implements TagHandler {
    private final Supplier<TemplateEngine> engineSupplier;
    /**
     * Applied in array order for every format of a part; each converter receives the previous
     * converter's output.
     */
    public final ValueConverter[] converters;
    private final Preprocessor[] preprocessors;
    private final TagProcessor[] tagProcessors;
    /**
     * Receives the tags that name no member of the data's class, but only when rendering was
     * requested.
     */
    private final ListBinder resultCollector;
    /**
     * Passed unchanged into every ClassInfo this handler builds.
     */
    private final boolean lenient;
    private final HashSet<Member> excludedMembers;
    /**
     * When set, a non-public data class is left out of the scanned types, so only its public
     * supertypes contribute members.
     */
    private final boolean skipDeclaringClass;
    public final char terminator;
    public final char delimiter;
    public final boolean hasDelimiter;
    private final DocumentFactoryBuilder.NavigationEnd navigationEnd;
    /**
     * Keyed by the raw path text; a path is split once and then reused.
     */
    private final ConcurrentHashMap<String, String[]> splitCache = new ConcurrentHashMap<>();
    /**
     * Computed once so member scans can skip set lookups when nothing is excluded.
     */
    private final boolean noExcludedMembers;
    /**
     * One ClassInfo per runtime class, built on first use by collectAccessors.
     */
    private final ConcurrentHashMap<Class<?>, ClassInfo> classInfoCache = new ConcurrentHashMap<>();
    /**
     * Shared result for an empty tag set, so that common case allocates nothing.
     */
    private static final ResolvedTags emptyTagResult = new ResolvedTags(Names.EMPTY_STRINGS, Names.EMPTY_LIST, new LinkedHashMap<>());
    /**
     * Filled lazily by getDelegates; null until first needed.
     */
    private TagHandler[] delegateCache;
    /**
     * Shared empty result for parseParts, so parsing an empty tag list allocates nothing.
     */
    private static final PropertyAccessor[] noParts = new PropertyAccessor[0];

    public ReflectiveTagHandler(Supplier<TemplateEngine> engineSupplier, ValueConverter[] converters, Preprocessor[] preprocessors, TagProcessor[] tagProcessors, ListBinder resultCollector, boolean lenient, HashSet<Member> excludedMembers, boolean skipDeclaringClass, char terminator, char delimiter, DocumentFactoryBuilder.NavigationEnd navigationEnd) {
        this.engineSupplier = engineSupplier;
        this.converters = converters;
        this.preprocessors = preprocessors;
        this.tagProcessors = tagProcessors;
        this.resultCollector = resultCollector;
        this.lenient = lenient;
        this.excludedMembers = excludedMembers;
        this.skipDeclaringClass = skipDeclaringClass;
        this.terminator = terminator;
        this.delimiter = delimiter;
        this.hasDelimiter = delimiter != 0;
        this.navigationEnd = navigationEnd;
        noExcludedMembers = excludedMembers.isEmpty();
    }

    /**
     * With no explicit flag, an empty tag counts as optional. Data is unwrapped first, so a
     * wrapper around null takes the metadata-only path. Because handleWithTemplater ignores an
     * empty tag, an empty tag with null data returns false. Undefined tags are collected and
     * rendered only for a non-empty tag.
     */
    @Override
    public final boolean handle(String tag, BindingContext context, Object data, Boolean isOptional) {
        LinkedHashSet<String> tags = TagKeys.collect(tag, context);
        var optional = isOptional != null ? isOptional : tag.length() == 0;
        data = CharUtils.unwrap(data);
        if (data == null) {
            // The context is cast to Templater here and throughout this class, so any context
            // passed in must also be a Templater.
            Handled h = handleWithTemplater(tag, (Templater) context, tags, null, optional);

            return h != Handled.NOTHING;
        }

        return processObject(tag, context, tags, data, optional, !tag.isEmpty());
    }

    /**
     * Builds or fetches the member table for a runtime class. The first member seen for a name
     * wins, so scan order decides which field or method is kept when names repeat.
     */
    private ClassInfo collectAccessors(Class<?> type) {
        var cached = classInfoCache.get(type);

        if (cached != null) {
            return cached;
        } else {
            ArrayList<Class<?>> classes = new ArrayList<>(2);

            // A public class is scanned alone; its getFields and getMethods already include
            // inherited public members.
            if (Modifier.isPublic(type.getModifiers())) {
                classes.add(type);
            } else {
                // For a non-public class, each public superclass from the immediate parent upward
                // is scanned, along with the public interfaces of every class in that chain. Then
                // the class's own public interfaces are scanned, and finally the class itself.
                // Supertypes therefore win name clashes over the class's own members.
                Class<?> c = type.getSuperclass();

                while (c != null) {
                    if (Modifier.isPublic(c.getModifiers())) {
                        classes.add(c);
                    }

                    for (var i : c.getInterfaces()) {
                        if (Modifier.isPublic(i.getModifiers())) {
                            classes.add(i);
                        }
                    }

                    c = c.getSuperclass();
                }

                for (var i : type.getInterfaces()) {
                    if (Modifier.isPublic(i.getModifiers())) {
                        classes.add(i);
                    }
                }

                if (!skipDeclaringClass) {
                    classes.add(type);
                }
            }

            var fields = new ArrayList<Field>(4);
            var methods = new ArrayList<Method>(4);
            // One set for both kinds, so a method sharing a name with an already chosen field is
            // dropped, and the reverse holds too.
            var names = new HashSet<>();

            for (var c : classes) {
                boolean isPublic = Modifier.isPublic(c.getModifiers());

                for (var f : c.getFields()) {
                    // hide duplicates with classes and interfaces too
                    if (!names.contains(f.getName()) && Modifier.isPublic(f.getModifiers())
                            && (noExcludedMembers || !excludedMembers.contains(f))
                            && (isPublic || !skipDeclaringClass)) {
                        names.add(f.getName());
                        fields.add(f);
                    }
                }

                for (var m : c.getMethods()) {
                    // Only getter-shaped methods qualify: public, no parameters, and a non-void
                    // return value.
                    if (!names.contains(m.getName()) && Modifier.isPublic(m.getModifiers())
                            && m.getParameterTypes().length == 0
                            && m.getReturnType() != void.class
                            && (noExcludedMembers || !excludedMembers.contains(m))
                            && (isPublic || !skipDeclaringClass)) {
                        names.add(m.getName());
                        methods.add(m);
                    }
                }
            }

            // The check and the put are separate steps, so two threads may both build a ClassInfo
            // for the same class; the last put is kept.
            var ci = new ClassInfo(fields, methods, lenient);
            classInfoCache.put(type, ci);

            return ci;
        }
    }

    /**
     * Filters the tags that start with the given prefix down to those naming a member of the
     * class; the rest are gathered only when stripUndefined is true. The returned accessors are
     * the class's table from collectAccessors.
     */
    public final ResolvedTags resolveTag(String tag, Class<?> type, LinkedHashSet<String> tags, boolean stripUndefined) {
        if (tags.isEmpty()) {
            return emptyTagResult;
        }

        var ci = collectAccessors(type);
        var existing = new ArrayList<String>(4);
        // Starts as the shared empty list and is replaced by a fresh list on the first undefined
        // tag, so the shared list is never written to.
        ArrayList<String> undefined = Names.EMPTY_LIST;

        for (String t : tags) {
            if (t.startsWith(tag)) {
                // The member name is the text after the prefix, cut at the first terminator and
                // then at the first delimiter. For example, with prefix "a.", terminator '.' and
                // delimiter ':', tag "a.name:fmt.x" gives terminator index 10, so n = "name:fmt",
                // and the delimiter at index 4 gives name "name".
                int p = t.indexOf(terminator, tag.length());
                String n = p < 0 ? t.substring(tag.length()) : t.substring(tag.length(), p);
                p = n.indexOf(delimiter);
                String name = p == -1 ? n : n.substring(0, p);

                if (ci.fieldsByName.containsKey(name) || ci.methodsByName.containsKey(name)) {
                    existing.add(t);
                } else if (stripUndefined) {
                    if (undefined.isEmpty()) {
                        undefined = new ArrayList<>(1);
                    }

                    undefined.add(t);
                }
            }
        }

        return new ResolvedTags(existing.toArray(Names.EMPTY_STRINGS), undefined, ci.accessors);
    }

    /**
     * Runs metadata handling only when the tag is non-empty and is one of the collected tags;
     * otherwise nothing is handled. With no explicit flag, optionality comes from the tag's own
     * metadata.
     */
    public final Handled handleWithTemplater(String tag, Templater context, LinkedHashSet<String> tags, Object data, Boolean isOptional) {
        if (tag.length() > 0 && tags.contains(tag)) {
            return handleMetadata(context, tag, data, isOptional != null ? isOptional : isOptionalTag(context, tag));
        }

        return Handled.NOTHING;
    }

    /**
     * Metadata results that cover the whole object or its nested tags end the call at once;
     * THIS_TAG and NOTHING fall through to nested processing.
     */
    public final Handled handleNested(String tag, BindingContext context, LinkedHashSet<String> tags, Object data, Boolean isOptionalTag) {
        Handled result;

        if (tag.length() > 0 && tags.contains(tag) && ((result = handleMetadata(context, tag, data, isOptionalTag != null ? isOptionalTag : isOptionalTag(context, tag))) == Handled.WHOLE_OBJECT
                || result == Handled.NESTED_TAGS)) {
            return result;
        }

        // Null data has nothing to navigate into, so only the tag itself counts as handled.
        if (data == null) {
            return Handled.THIS_TAG;
        }

        // Builds the nested tag from this tag, the terminator and the context text after it, then
        // offers it to the delegates and finally to this handler.
        return tryDelegates(Names.nestedTag(tag, terminator, context.suffixFrom(tag.length() + 1)), context, tags, data, isOptionalTag)
                ? Handled.NESTED_TAGS
                : Handled.NOTHING;
    }

    /**
     * Excludes every ReflectiveTagHandler so the delegate pass cannot re-enter reflection;
     * tryDelegates calls processObject itself afterwards. The engine is fetched from the supplier
     * only on first use.
     */
    private TagHandler[] getDelegates() {
        if (delegateCache == null) {
            delegateCache = Arrays.stream(engineSupplier.get().getTagHandlers())
                    .filter(th -> !(th instanceof ReflectiveTagHandler))
                    .toArray(TagHandler[]::new);
        }

        return delegateCache;
    }

    /**
     * Each other handler is tried in engine order and the first that accepts wins. If none
     * accepts, the object is walked reflectively with rendering on, which in turn always returns
     * true.
     */
    private boolean tryDelegates(String tag, BindingContext context, LinkedHashSet<String> tags, Object data, Boolean isOptionalTag) {
        for (var h : getDelegates()) {
            if (h.handle(tag, context, data, isOptionalTag)) {
                return true;
            }
        }

        return processObject(tag, context, tags, data, isOptionalTag, true);
    }

    /**
     * Resolves the tags against the data's class, parses them into accessors and handles them. A
     * handled result or a render request registers the class's accessors with the context. It
     * returns true in both cases, so with render set the result is always true.
     */
    public final boolean processObject(String tag, BindingContext context, LinkedHashSet<String> tags, Object data, Boolean isOptionalTag, boolean render) {
        var type = data.getClass();
        var ti = resolveTag(tag, type, tags, render);
        var parts = parseParts(tag, ti.tags);
        boolean handled = handleParts(tag, parts, context, tags, data, isOptionalTag);

        if (handled || render) {
            context.registerAccessors(type, ti.accessors);

            // Undefined tags exist only when render was true, because resolveTag collects them
            // only with stripUndefined set.
            if (render && !ti.undefinedTags.isEmpty()) {
                resultCollector.bind(tag, context, ti.undefinedTags.toArray(Names.EMPTY_STRINGS), data);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * With null data or no parsed parts, only the tag itself can be handled through metadata;
     * otherwise each part is processed.
     */
    public final boolean handleParts(String tag, PropertyAccessor[] parts, BindingContext context, LinkedHashSet<String> tags, Object data, Boolean isOptionalTag) {
        if (data == null) {
            Handled h = handleWithTemplater(tag, (Templater) context, tags, data, isOptionalTag);

            return h != Handled.NOTHING;
        } else if (parts.length == 0) {
            Handled h = handleWithTemplater(tag, (Templater) context, tags, data, isOptionalTag);

            return h != Handled.NOTHING;
        } else {
            return handleCompiledParts(tag, parts, context, tags, data, isOptionalTag);
        }
    }

    /**
     * Parts arrive with plain values first (see parseParts). This lets a plain part whose metadata
     * handles nested tags mark a prefix that later nested parts then skip.
     */
    private boolean handleCompiledParts(String tag, PropertyAccessor[] parts, BindingContext context, LinkedHashSet<String> tags, Object data, Boolean isOptionalTag) {
        try {
            var ci = collectAccessors(data.getClass());
            HashSet<String> handledTags = null;

            for (PropertyAccessor part : parts) {
                // Skips a nested part whose prefix was already handled, either by an earlier
                // nested part with the same prefix or by metadata that reported NESTED_TAGS.
                if (part.nestedPrefix != null && handledTags != null && handledTags.contains(part.nestedPrefix)) {
                    continue;
                }

                var value = CharUtils.unwrap(part.getValue(ci, data));
                Handled nh;

                // For each format, in order, every converter runs over the value. With two formats
                // and three converters the value passes through six conversions.
                if (part.formats != null) {
                    for (var x : part.formats) {
                        for (var vc : converters) {
                            value = vc.convert(data, value, part.name, x);
                        }
                    }
                }

                // A null value cannot be navigated, so a nested part with a null value is handled
                // like a plain tag.
                if (part.nestedPrefix == null || value == null) {
                    var name = part.tag;

                    if ((nh = handleMetadata(context, name, value, isOptionalTag != null ? isOptionalTag : isOptionalTag(context, name))) == Handled.NESTED_TAGS) {
                        if (handledTags == null) {
                            handledTags = new HashSet<>(2);
                        }

                        // Records the nested tag that metadata reported as handled, so any later
                        // part with that nested prefix is skipped.
                        handledTags.add(Names.nestedTag(part.tag, terminator, context.suffixFrom(part.tag.length() + 1)));
                    } else if (nh == Handled.WHOLE_OBJECT) {
                        return true;
                    }

                    continue;
                }

                // The nested context is given the filtered tag array only when filterTags returned
                // a different set; otherwise null is passed.
                var newTags = context.filterTags(tags, part.nestedPrefix);

                // Try-with-resources closes the nested context after the nested value is
                // processed, even if processing throws.
                try (var ctx = context.nest(part.name,
                        value,
                        part.formats,
                        tags != newTags ? newTags.toArray(CharUtils.EMPTY_STRINGS) : null)) {
                    if (handledTags == null) {
                        handledTags = new HashSet<>(2);
                    }

                    handledTags.add(part.nestedPrefix);

                    tryDelegates(part.nestedPrefix, ctx, newTags, value, isOptionalTag);
                }
            }

            // The whole tag's metadata is still handled after the parts. Because parts is never
            // empty here, the result is always true.
            return handleWithTemplater(tag, (Templater) context, tags, data, isOptionalTag) != Handled.NOTHING || parts.length != 0;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Loops over the tag's metadata. Preprocessors transform the value entry by entry, and the
     * first tag processor that accepts an entry merges its result and restarts with freshly read
     * metadata. Returns NOTHING when the tag has no metadata, otherwise THIS_TAG merged with every
     * processor result.
     */
    public final Handled handleMetadata(Templater context, String name, Object data, boolean isOptionalTag) {
        String[] md = context.getMetadata(name, 0);

        if (md == null) {
            return Handled.NOTHING;
        }

        // A non-optional tag whose next-to-last metadata entry equals a fixed marker is handled by
        // the chain variant instead.
        if (!isOptionalTag && md.length > 1 && decodeString(-27681, -8058).equals(md[md.length - 2])) {
            return handleMetadataChain(md, context, name, data);
        }

        String skipReplacementMetadata;
        Handled result = Handled.THIS_TAG;
        Handled lastPreprocResult;
        boolean step; // true when the value was replaced or handled by a processor

        // The value restarts from the original data each round, while preprocessor results carry
        // forward from one entry to the next within a round.
        do {
            Object v = data;
            skipReplacementMetadata = null;
            step = false;
            lastPreprocResult = Handled.NOTHING;

            metadataLoop:
            for (String md1 : md) {
                // Entries with '_' at index 0, ':' at index 3 and more than four characters are
                // not processed; one starting with a fixed prefix is remembered for the loop
                // condition.
                if (md1.length() > 4 && md1.charAt(0) == '_' && md1.charAt(3) == ':') {
                    if (md1.startsWith(decodeString(-27682, -1680))) {
                        skipReplacementMetadata = md1;
                    }

                    continue;
                }

                for (Preprocessor p : preprocessors) {
                    v = p.process(v, md1);
                }

                for (TagProcessor tp : tagProcessors) {
                    // OTHER_HANDLERS only stops the processor scan for this entry and moves to the
                    // next entry; any other non-NOTHING result ends the round.
                    if ((lastPreprocResult = tp.process(v, md1, name, -1, context)) != Handled.NOTHING) {
                        if (lastPreprocResult == Handled.OTHER_HANDLERS) {
                            break;
                        } else {
                            result = Names.merge(lastPreprocResult, result);
                            step = true;
                            // A processor may change the tag's metadata, so it is read again; if
                            // it is gone, the merged result is final.
                            md = context.getMetadata(name, 0);

                            if (md == null) {
                                return result;
                            }

                            // continue with the refreshed metadata in the next round
                            break metadataLoop;
                        }
                    }
                }
            }

            // The tag is replaced with the processed value only when no processor took over the
            // last entry. The loop repeats while a replacement or a processor made progress,
            // metadata remains, and the tag is optional or matchesMetadata accepts the new
            // metadata.
            if (lastPreprocResult == Handled.NOTHING || lastPreprocResult == Handled.OTHER_HANDLERS) {
                step = context.replace(name, v);
                md = context.getMetadata(name, 0);
            }
        } while (step && md != null && (isOptionalTag || matchesMetadata(skipReplacementMetadata, md)));

        return result;
    }

    /**
     * Like handleMetadata, but works on one occurrence of the chain at a time, identified by
     * chainStart. The loop ends when no further occurrence is found or replace returns -1.
     */
    private Handled handleMetadataChain(String[] md, Templater context, String name, Object data) {
        Handled result = Handled.THIS_TAG;
        // The last entry of the first occurrence identifies which later occurrences belong to the
        // same chain.
        String lastPreprocessor = md[md.length - 1];
        Handled lastPreprocResult;
        var chainStart = 0;

        do {
            Object v = data;
            lastPreprocResult = Handled.NOTHING;

            metadataLoop:
            for (String md1 : md) {
                if (md1.length() > 4 && md1.charAt(0) == '_' && md1.charAt(3) == ':') {
                    continue;
                }

                for (Preprocessor p : preprocessors) {
                    v = p.process(v, md1);
                }

                for (TagProcessor tp : tagProcessors) {
                    if ((lastPreprocResult = tp.process(v, md1, name, chainStart, context)) != Handled.NOTHING) {
                        if (lastPreprocResult == Handled.OTHER_HANDLERS) {
                            break;
                        } else {
                            result = Names.merge(lastPreprocResult, result);
                            // After a processor acts, occurrences are scanned from chainStart
                            // upward until one ends with the same last entry preceded by a fixed
                            // marker. A null lookup means the chain is exhausted.
                            md = context.getMetadata(name, chainStart);

                            while (md != null && (md.length <= 1 || !lastPreprocessor.equals(md[md.length - 1]) || !decodeString(-27684, -18971).equals(md[md.length - 2]))) {
                                md = context.getMetadata(name, ++chainStart);
                            }

                            if (md == null) {
                                return result;
                            }

                            // continue with the next chain occurrence in the next round
                            break metadataLoop;
                        }
                    }
                }
            }

            if (lastPreprocResult == Handled.NOTHING || lastPreprocResult == Handled.OTHER_HANDLERS) {
                // replace reports the index of the next occurrence to work on; -1 ends the loop.
                chainStart = context.replace(name, chainStart, v);
                md = chainStart == -1 ? null : context.getMetadata(name, chainStart);
            }
        } while (md != null);

        return result;
    }

    /**
     * Splits a path into segments at the positions navigationEnd reports, continuing only while
     * the character at the reported end is the delimiter. Text after a non-delimiter end is not
     * part of any segment, and parseParts uses that gap to detect a nested prefix.
     */
    public final String[] splitPath(String path) {
        var res = splitCache.get(path);

        if (res != null) {
            return res;
        } else {
            var p = navigationEnd.endsAt(path);

            // An end at or past the path's length, or a negative one, means the path is a single
            // segment.
            if (p >= 0 && p < path.length()) {
                var rest = path;
                var p1 = p;
                ArrayList<String> parts = new ArrayList<>(2);
                parts.add(path.substring(0, p));

                while (rest.charAt(p1) == delimiter) {
                    rest = rest.substring(p1 + 1);
                    p1 = navigationEnd.endsAt(rest);

                    // A segment end of 0 or at the end of the remainder ends the split with the
                    // whole remainder as the last segment.
                    if (p1 > 0 && p1 < rest.length()) {
                        parts.add(rest.substring(0, p1));
                    } else {
                        parts.add(rest);

                        break;
                    }
                }

                res = parts.toArray(CharUtils.EMPTY_STRINGS);
            } else {
                res = new String[]{path};
            }

            splitCache.put(path, res);

            return res;
        }
    }

    /**
     * Turns each tag into an accessor with the member name and, when present, the format path and
     * the nested prefix. A tag with neither terminator nor delimiter is a plain member; a
     * delimiter before any terminator introduces formats; a terminator first makes the text up to
     * and including it the nested prefix. For example, with prefix "a.", "a.x.y" gives name "x"
     * and prefix "a.x.".
     */
    public final PropertyAccessor[] parseParts(String tag, String[] parts) {
        if (parts.length == 0) {
            return noParts;
        } else {
            var propAccessors = new PropertyAccessor[parts.length];
            var lastNestedResolverIndex = -1;

            for (int i = 0; i < parts.length; i++) {
                var part = parts[i];
                var nestKey = part.substring(tag.length());

                var idx = nestKey.indexOf(terminator);
                var fidx = nestKey.indexOf(delimiter);

                if (idx == -1 && fidx == -1) {
                    String k = nestKey;
                    propAccessors[i] = new PropertyAccessor(part, k, null, null);
                } else if (fidx >= 0 && (fidx < idx || idx == -1)) {
                    String k = nestKey.substring(0, fidx);
                    String ks = nestKey.substring(fidx + 1);
                    String[] ksp = splitPath(ks);
                    // ksl is the length of the formats consumed by splitPath: segment lengths plus
                    // one delimiter between each pair. If it is shorter than the format text, the
                    // rest belongs to a nested tag. For example, "a.x:fmt1:fmt2.child" with
                    // segments "fmt1" and "fmt2" gives ksl = 9, fewer than 15 characters, so the
                    // nested prefix is "a.x:fmt1:fmt2.".
                    var ksl = ksp.length - 1;
                    for (String nitem : ksp) {
                        ksl += nitem.length();
                    }

                    String nested = ksl < ks.length() ? part.substring(0, fidx + 2 + ksl + tag.length()) : null;
                    propAccessors[i] = new PropertyAccessor(part, k, ksp, nested);
                } else {
                    String k = nestKey.substring(0, idx);
                    String nested = part.substring(0, idx + 1 + tag.length());

                    propAccessors[i] = new PropertyAccessor(part, k, null, nested);
                }
            }

            // move parts without a nested prefix ahead of the nested ones
            for (int i = 0; i < propAccessors.length; i++) {
                var pa = propAccessors[i];

                if (pa.nestedPrefix != null) {
                    // The search resumes after the last plain part taken, so plain parts end up in
                    // order, but nested parts may be reordered. For example, [N1, P1, N2, P2]
                    // becomes [P1, N1, N2, P2] and then [P1, P2, N2, N1]. The method returns early
                    // once no plain part remains.
                    var nin = lastNestedResolverIndex <= i ? i + 1 : lastNestedResolverIndex;

                    while (nin < propAccessors.length && propAccessors[nin].nestedPrefix != null) {
                        nin++;
                    }

                    if (nin >= propAccessors.length) {
                        return propAccessors;
                    }

                    lastNestedResolverIndex = nin + 1;
                    propAccessors[i] = propAccessors[nin];
                    propAccessors[nin] = pa;
                }
            }

            return propAccessors;
        }
    }

    /**
     * A tag is optional when any entry of its metadata, looked up with the boolean overload,
     * equals a fixed string or starts with a fixed prefix.
     */
    public static boolean isOptionalTag(Templater context, String tag) {
        for (var a : context.getMetadata(tag, true)) {
            if (decodeString(-27683, -25321).equals(a) || a.startsWith(decodeString(-27686, -24954))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Decides whether handleMetadata should repeat after a replacement, comparing the new metadata
     * against the entry remembered in the previous round.
     */
    private static boolean matchesMetadata(String skipReplacementMetadata, String[] md) {
        if (md.length == 1) {
            var md1 = md[0];

            // With one entry, it matches the remembered entry, or, when none was remembered, it
            // must not have the '_' and ':' shape. Here four characters are enough for that shape,
            // while the loops require more than four.
            return md1.equals(skipReplacementMetadata) || skipReplacementMetadata == null && !(md1.length() >= 4 && md1.charAt(0) == '_' && md1.charAt(3) == ':');
        } else {
            String delimTag = null;

            for (var t : md) {
                if (t.startsWith(decodeString(-27686, -24954))) {
                    delimTag = t;

                    break;
                }
            }

            // With several entries, only the first one starting with the fixed prefix is compared;
            // both being null also matches. Otherwise the remembered entry must appear somewhere
            // in the array.
            return Objects.equals(skipReplacementMetadata, delimTag) || skipReplacementMetadata != null && containsString(md, skipReplacementMetadata);
        }
    }

    /**
     * Linear scan with equals on each element, so an array holding null would throw.
     */
    private static boolean containsString(String[] md, String str) {
        for (var m : md) {
            if (m.equals(str)) {
                return true;
            }
        }

        return false;
    }

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        String[] unpacked = new String[5];
        int count = unpack("", 4, unpacked, 0);
        unpack("", 3, unpacked, count);
        encodedStrings = unpacked;
        decodedStrings = new String[5];
    }

    // splits a packed literal into length-prefixed chunks and unmasks each chunk
    private static int unpack(String packed, int firstLength, String[] target, int count) {
        int length = firstLength;
        int pos = 0;

        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();

            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ unpackMask(i));
            }

            target[count++] = new String(chars).intern();
            pos += length;

            if (pos >= packed.length()) {
                return count;
            }

            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * XOR mask for a character position; the values repeat every seven positions.
     */
    private static int unpackMask(int position) {
        switch (position % 7) {
            case 0:
                return 103;
            case 1:
                return 115;
            case 2:
                return 92;
            case 3:
                return 72;
            case 4:
                return 112;
            case 5:
                return 88;
            default:
                return 10;
        }
    }

    /**
     * The id is mapped to a table slot by XOR with a constant, keeping the low 16 bits. Each slot
     * is decoded once and then served from decodedStrings as an interned string.
     */
    private static String decodeString(int id, int seed) {
        int index = (id ^ 0xffff93de) & 0xFFFF;

        if (decodedStrings[index] == null) {
            char[] arr = encodedStrings[index].toCharArray();

            // Both byte keys come from the seed's low and high bytes, less a value looked up from
            // the first character, and are wrapped back into 0 to 255.
            int shift = substitution(arr[0] & 0xff);
            int k1 = (seed & 0xff) - shift;
            if (k1 < 0) {
                k1 += 256;
            }
            int k2 = ((seed & 0xffff) >>> 8) - shift;
            if (k2 < 0) {
                k2 += 256;
            }

            // Even and odd positions use separate keys. After each character is decoded, its key
            // is rotated right by three bits within a byte and mixed with that decoded character.
            for (int i = 0; i < arr.length; i++) {
                if ((i % 2) == 0) {
                    arr[i] = (char) (arr[i] ^ k1);
                    k1 = ((k1 >>> 3 | k1 << 5) ^ arr[i]) & 0xff;
                } else {
                    arr[i] = (char) (arr[i] ^ k2);
                    k2 = ((k2 >>> 3 | k2 << 5) ^ arr[i]) & 0xff;
                }
            }

            decodedStrings[index] = new String(arr).intern();
        }

        return decodedStrings[index];
    }

    /**
     * Fixed byte-to-byte table for values 0 to 255; 255 takes the default branch.
     */
    private static int substitution(int value) {
        switch (value) {
            case 0: return 168;
            case 1: return 162;
            case 2: return 211;
            case 3: return 84;
            case 4: return 44;
            case 5: return 210;
            case 6: return 237;
            case 7: return 104;
            case 8: return 7;
            case 9: return 48;
            case 10: return 138;
            case 11: return 47;
            case 12: return 224;
            case 13: return 89;
            case 14: return 23;
            case 15: return 37;
            case 16: return 117;
            case 17: return 63;
            case 18: return 195;
            case 19: return 176;
            case 20: return 39;
            case 21: return 253;
            case 22: return 180;
            case 23: return 8;
            case 24: return 123;
            case 25: return 160;
            case 26: return 10;
            case 27: return 22;
            case 28: return 227;
            case 29: return 226;
            case 30: return 182;
            case 31: return 222;
            case 32: return 114;
            case 33: return 73;
            case 34: return 118;
            case 35: return 251;
            case 36: return 214;
            case 37: return 57;
            case 38: return 52;
            case 39: return 1;
            case 40: return 58;
            case 41: return 33;
            case 42: return 62;
            case 43: return 133;
            case 44: return 25;
            case 45: return 16;
            case 46: return 163;
            case 47: return 85;
            case 48: return 240;
            case 49: return 174;
            case 50: return 96;
            case 51: return 79;
            case 52: return 95;
            case 53: return 245;
            case 54: return 202;
            case 55: return 6;
            case 56: return 196;
            case 57: return 9;
            case 58: return 151;
            case 59: return 134;
            case 60: return 36;
            case 61: return 225;
            case 62: return 212;
            case 63: return 105;
            case 64: return 209;
            case 65: return 161;
            case 66: return 170;
            case 67: return 77;
            case 68: return 76;
            case 69: return 12;
            case 70: return 177;
            case 71: return 201;
            case 72: return 233;
            case 73: return 30;
            case 74: return 220;
            case 75: return 86;
            case 76: return 87;
            case 77: return 83;
            case 78: return 49;
            case 79: return 101;
            case 80: return 31;
            case 81: return 74;
            case 82: return 186;
            case 83: return 50;
            case 84: return 140;
            case 85: return 70;
            case 86: return 38;
            case 87: return 107;
            case 88: return 5;
            case 89: return 80;
            case 90: return 179;
            case 91: return 248;
            case 92: return 208;
            case 93: return 243;
            case 94: return 106;
            case 95: return 2;
            case 96: return 246;
            case 97: return 65;
            case 98: return 197;
            case 99: return 213;
            case 100: return 53;
            case 101: return 100;
            case 102: return 166;
            case 103: return 217;
            case 104: return 137;
            case 105: return 126;
            case 106: return 61;
            case 107: return 145;
            case 108: return 132;
            case 109: return 82;
            case 110: return 147;
            case 111: return 198;
            case 112: return 41;
            case 113: return 34;
            case 114: return 235;
            case 115: return 56;
            case 116: return 45;
            case 117: return 129;
            case 118: return 218;
            case 119: return 46;
            case 120: return 29;
            case 121: return 88;
            case 122: return 143;
            case 123: return 130;
            case 124: return 146;
            case 125: return 244;
            case 126: return 103;
            case 127: return 252;
            case 128: return 119;
            case 129: return 19;
            case 130: return 14;
            case 131: return 66;
            case 132: return 112;
            case 133: return 128;
            case 134: return 183;
            case 135: return 232;
            case 136: return 51;
            case 137: return 190;
            case 138: return 67;
            case 139: return 99;
            case 140: return 200;
            case 141: return 223;
            case 142: return 152;
            case 143: return 193;
            case 144: return 219;
            case 145: return 173;
            case 146: return 116;
            case 147: return 231;
            case 148: return 17;
            case 149: return 188;
            case 150: return 60;
            case 151: return 181;
            case 152: return 155;
            case 153: return 250;
            case 154: return 11;
            case 155: return 68;
            case 156: return 239;
            case 157: return 91;
            case 158: return 54;
            case 159: return 236;
            case 160: return 230;
            case 161: return 69;
            case 162: return 255;
            case 163: return 158;
            case 164: return 18;
            case 165: return 92;
            case 166: return 35;
            case 167: return 205;
            case 168: return 136;
            case 169: return 171;
            case 170: return 187;
            case 171: return 108;
            case 172: return 203;
            case 173: return 165;
            case 174: return 94;
            case 175: return 234;
            case 176: return 32;
            case 177: return 167;
            case 178: return 27;
            case 179: return 149;
            case 180: return 26;
            case 181: return 141;
            case 182: return 169;
            case 183: return 113;
            case 184: return 109;
            case 185: return 199;
            case 186: return 93;
            case 187: return 254;
            case 188: return 131;
            case 189: return 142;
            case 190: return 242;
            case 191: return 125;
            case 192: return 21;
            case 193: return 59;
            case 194: return 229;
            case 195: return 204;
            case 196: return 228;
            case 197: return 4;
            case 198: return 90;
            case 199: return 98;
            case 200: return 157;
            case 201: return 172;
            case 202: return 0;
            case 203: return 111;
            case 204: return 71;
            case 205: return 192;
            case 206: return 13;
            case 207: return 139;
            case 208: return 215;
            case 209: return 206;
            case 210: return 122;
            case 211: return 144;
            case 212: return 175;
            case 213: return 159;
            case 214: return 189;
            case 215: return 81;
            case 216: return 3;
            case 217: return 148;
            case 218: return 102;
            case 219: return 184;
            case 220: return 121;
            case 221: return 15;
            case 222: return 150;
            case 223: return 178;
            case 224: return 124;
            case 225: return 97;
            case 226: return 154;
            case 227: return 249;
            case 228: return 40;
            case 229: return 24;
            case 230: return 156;
            case 231: return 216;
            case 232: return 247;
            case 233: return 194;
            case 234: return 207;
            case 235: return 20;
            case 236: return 153;
            case 237: return 241;
            case 238: return 115;
            case 239: return 64;
            case 240: return 164;
            case 241: return 28;
            case 242: return 55;
            case 243: return 75;
            case 244: return 127;
            case 245: return 238;
            case 246: return 221;
            case 247: return 191;
            case 248: return 42;
            case 249: return 43;
            case 250: return 135;
            case 251: return 185;
            case 252: return 110;
            case 253: return 78;
            case 254: return 120;
            default: return 72;
        }
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw rethrow(e) so the compiler treats
        // the branch as ending.
        throw (T) thrown;
    }

}
