/*
 * Binds values to template tags by name. matches collects the full tag names for a key, then
 * either writes a single value through bindSingle or walks an object's public fields and getters.
 * bindAll selects the names whose next segment has an accessor in a cached per-class
 * AccessorIndex, and bindChain reads each property through a PropertyAccessor. Leaf values are
 * written by bindMetadata, which runs them through the resolvers and handlers for each tag
 * occurrence. Nested objects go to bindDelegated, which first offers them to the other matchers
 * from a lazily built sequence and otherwise recurses into bindAll. Names left without an accessor
 * in recursive mode are reported to the listener.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

final class PropertyBinder implements ParamMatcher {
    /**
     * Result of select: the names whose next segment is a field or method of the type, plus the
     * rest that found no accessor, which are collected only in recursive mode.
     */
    public static final class NameSelection {

        final String[] names;
        final ArrayList<String> rest;

        public NameSelection(final String[] names, final ArrayList<String> rest) {
            this.names = names;
            this.rest = rest;
        }
    }

    /**
     * One tag name prepared for property lookup: the part after the prefix, its first
     * dot-separated segment, and whether that segment is the whole remainder.
     */
    public static final class PropertyAccessor {

        final String fullName;
        private final String path;
        private final int dotIndex;
        final String segment;

        final boolean isLeaf;

        /**
         * Lookup cache tied to the identity of the AccessorIndex last used; both cached members
         * are refreshed whenever a different index is passed in.
         */
        private AccessorIndex owner;
        private Field cachedField;
        private Method cachedMethod;

        /**
         * Example: fullName "order.item.name" with prefix "order." gives path "item.name", segment
         * "item" and isLeaf false, while "order.total" gives segment "total" and isLeaf true. The
         * prefix is used only for its length, so it must be a real prefix of fullName.
         */
        public PropertyAccessor(final String fullName, final String prefix) {
            this.fullName = fullName;
            this.path = fullName.substring(prefix.length());
            this.dotIndex = this.path.indexOf('.');
            this.segment = this.dotIndex == -1 ? this.path : this.path.substring(0, this.dotIndex);
            this.isLeaf = this.segment.equals(this.path);
        }

        /**
         * Reads the segment from target, preferring a field over a method of the same name, and
         * returns null when neither exists. On an access failure it makes the member accessible
         * under a lock on that member, reads it, and restores the flag in finally even if the read
         * throws. If the member was already accessible, the failure is rethrown. Every throwable,
         * including InvocationTargetException from a getter, leaves through sneakyThrow.
         */
        public final Object resolve(final AccessorIndex accessors, final Object target) {
            try {
                if (this.owner != accessors) {
                    this.owner = accessors;
                    this.cachedField = accessors.fieldsByName.get(this.segment);
                    this.cachedMethod = accessors.methodsByName.get(this.segment);
                }
                if (this.cachedField == null) {
                    if (this.cachedMethod == null) {
                        return null;
                    } else {
                        try {
                            return this.cachedMethod.invoke(target);
                        } catch (final IllegalAccessException e) {
                            synchronized (cachedMethod) {
                                if (cachedMethod.isAccessible()) {
                                    throw e;
                                } else {
                                    try {
                                        cachedMethod.setAccessible(true);
                                        return this.cachedMethod.invoke(target);
                                    } finally {
                                        cachedMethod.setAccessible(false);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    try {
                        return this.cachedField.get(target);
                    } catch (final IllegalAccessException e) {
                        synchronized (cachedField) {
                            if (cachedField.isAccessible()) {
                                throw e;
                            } else {
                                try {
                                    cachedField.setAccessible(true);
                                    return this.cachedField.get(target);
                                } finally {
                                    cachedField.setAccessible(false);
                                }
                            }
                        }
                    }
                }
            } catch (final Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // rethrows checked reflection exceptions unchanged, without wrapping them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Per-class lookup tables that map names to public fields and to public no-argument methods.
     */
    public static final class AccessorIndex {

        final HashMap<String, Field> fieldsByName;
        final HashMap<String, Method> methodsByName;

        /**
         * Derives a bean-style name: "getName" gives "name", and "getX" gives "x". "getURL" keeps
         * "URL" because the rest is all upper case and longer than one character. The "is" prefix
         * is stripped only for methods returning primitive boolean, so "isOpen" returning Boolean
         * stays "isOpen". A bare "get" or "is" is returned unchanged.
         */
        public static String propertyName(final Method method) {
            final String raw = method.getName();
            if (raw.startsWith("get") && raw.length() > 3) {
                String upperSecond = raw.substring(3);
                if (raw.length() > 4 && upperSecond.equals(upperSecond.toUpperCase())) {
                    return upperSecond;
                }
                return new StringAppender().appendChar(Character.toLowerCase(raw.charAt(3))).append(raw.substring(4))
                        .toString();
            } else if (raw.startsWith("is") && raw.length() > 2 && method.getReturnType().equals(boolean.class)) {
                String upperSecond = raw.substring(2);
                if (raw.length() > 3 && upperSecond.equals(upperSecond.toUpperCase())) {
                    return upperSecond;
                }
                return new StringAppender().appendChar(Character.toLowerCase(raw.charAt(2))).append(raw.substring(3))
                        .toString();
            }
            return raw;
        }


        public AccessorIndex(final Field[] fields,
                             final Method[] methods,
                             final boolean includeMethods) {
            final ArrayOps fieldNames = Predef$.refArrayOps((Object[]) Predef$.refArrayOps((Object[]) fields)
                    .map(new FieldNameMapper(), Array$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))));
            final TraversableOnce propertyNames;
            if (includeMethods) {
                propertyNames = Predef$.refArrayOps((Object[]) Predef$.refArrayOps((Object[]) methods)
                        .map(new PropertyNameFunction(), Array$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))));
            } else {
                propertyNames = Nil$.MODULE$;
            }
            final ArrayOps accessorNames = Predef$.refArrayOps((Object[]) fieldNames
                    .concat(propertyNames, Array$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))));
            final ArrayOps methodNames = Predef$.refArrayOps((Object[]) Predef$.refArrayOps((Object[]) methods)
                    .map(new MethodNameMapper(), Array$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))));
            Predef$.refArrayOps((Object[]) accessorNames
                    .concat(methodNames, Array$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))).force();
            this.fieldsByName = new HashMap<String, Field>(fields.length);
            // Doubled capacity because each method may be stored under both its derived property
            // name and its raw name.
            this.methodsByName = new HashMap<String, Method>(methods.length << 1);
            Predef$.refArrayOps((Object[]) fields).foreach(new FieldIndexer());
            // Derived property names are indexed only when includeMethods is set, while raw method
            // names are indexed in every case.
            if (includeMethods) {
                Predef$.refArrayOps((Object[]) methods).foreach(new MethodIndexer());
            }
            // plain method names are registered last, so they win over derived property names
            Predef$.refArrayOps((Object[]) methods).foreach(new MethodNameIndexer());
        }

        private final class PropertyNameFunction extends AbstractFunction1 implements SerializableFunction {
            @Override
            public final Object apply(final Object m) {
                return propertyName((Method) m);
            }
        }

        private final class FieldIndexer extends AbstractFunction1 implements SerializableFunction {
            @Override
            public final Object apply(final Object field) {
                return fieldsByName.put(((Field) field).getName(), (Field) field);
            }
        }

        private final class MethodIndexer extends AbstractFunction1 implements SerializableFunction {
            @Override
            public final Object apply(final Object method) {
                return methodsByName.put(propertyName((Method) method), (Method) method);
            }
        }

        private final class MethodNameIndexer extends AbstractFunction1 implements SerializableFunction {
            @Override
            public final Object apply(final Object method) {
                return methodsByName.put(((Method) method).getName(), (Method) method);
            }
        }
    }

    /**
     * Applied in array order to each formatting entry of a tag's metadata, with each resolver
     * receiving the previous one's output.
     */
    private final Resolver[] resolvers;
    /**
     * Tried in order after the resolvers; the first one that reports a match stops the search and
     * leaves the value bound.
     */
    private final ValueMatcher[] handlers;
    /**
     * Receives names that recursive binding could not map to any accessor of the object.
     */
    private final OutputSink listener;
    private final boolean includeMethods;
    /**
     * Shared per-class accessor indexes, built on first lookup by accessorsFor.
     */
    private final ConcurrentHashMap<Class<?>, AccessorIndex> accessorCache;
    /**
     * Returned by select for an empty name set, so that case allocates nothing.
     */
    private final NameSelection emptySelection;
    /**
     * Used once to build the delegate sequence and then set to null.
     */
    private StreamFactory<ItemHolder> provider;
    /**
     * Matchers that bindDelegated consults before falling back to property recursion.
     */
    private Lazy<ParamMatcher> delegate;
    /**
     * Volatile guard for the double-checked build in resolveDelegate; readers test it before
     * taking the lock.
     */
    private volatile boolean initialized;

    /**
     * The filter drops PropertyBinder instances from the matcher sequence, so delegated dispatch
     * never re-enters a binder of this kind.
     */
    private Lazy<ParamMatcher> resolveDelegate() {
        synchronized (this) {
            if (!initialized) {
                delegate = ((Sequence) ((ItemHolder) provider.create())
                        .matchers()
                        .filter(new NonBinderFilter()))
                        .toLazy();
                initialized = true;
            }
        }
        provider = null;
        return delegate;
    }

    /**
     * Gathers the full tag names for key. It binds options as a single value when options is None
     * or null; otherwise it walks its properties, recursively unless key is empty.
     */
    @Override
    public final boolean matches(final String key,
                                 final ITemplater templater,
                                 final Object options,
                                 final Optional<Object> defaultValue) {
        final LinkedHashSet<String> fullNames = NameSource.nameSet(key, templater);
        final Optional<Object> lazyDefault;
        // With no default given, the default becomes a boxed flag that is true exactly when key is
        // empty; bindMetadata later receives it converted to a boolean.
        if (defaultValue.isEmpty()) {
            lazyDefault = new Box<Object>(key.length() == 0);
        } else {
            lazyDefault = defaultValue;
        }
        if (None.MODULE$.equals(options) || options == null) {
            return bindSingle(key, templater, fullNames, options, lazyDefault);
        } else {
            return bindAll(key, templater, fullNames, options, lazyDefault, !key.isEmpty());
        }
    }

    /**
     * On a cache miss, builds an index from public fields and from public no-argument, non-void
     * methods; getFields and getMethods include inherited public members.
     */
    private AccessorIndex accessorsFor(final Class<?> cls) {
        AccessorIndex index = this.accessorCache.get(cls);
        if (index == null) {
            index = new AccessorIndex(
                    (Field[]) Predef$.refArrayOps((Object[]) cls.getFields()).filter(new PublicFieldFilter()),
                    (Method[]) Predef$.refArrayOps((Object[]) cls.getMethods()).filter(new PublicGetterFilter()),
                    this.includeMethods
            );
            this.accessorCache.put(cls, index);
        }
        return index;
    }

    /**
     * For each name starting with key, takes the text after key up to the next dot and keeps the
     * name when a field or method has that name. For example, key "a" and name "ab.c" give segment
     * "b". Unmatched names are collected only when recursive, and names not starting with key are
     * dropped.
     */
    public final NameSelection select(final String key,
                                     final Class<?> type,
                                     final LinkedHashSet<String> fullNames,
                                     final boolean recursive) {
        if (fullNames.isEmpty()) {
            return this.emptySelection;
        }
        final AccessorIndex accessors = accessorsFor(type);
        final ArrayList<String> ownLeaves = new ArrayList<String>(4);
        // Starts as the shared empty list and is replaced by a fresh list on the first add, so the
        // shared list is never written to.
        ArrayList<String> unprocessed = Names.MODULE$.emptyTagList;
        for (final String name : fullNames) {
            if (name.startsWith(key)) {
                final int afterSep = name.indexOf('.', key.length());
                final String segment = afterSep < 0 ?
                        name.substring(key.length()) :
                        name.substring(key.length(), afterSep);
                if (accessors.fieldsByName.containsKey(segment) || accessors.methodsByName.containsKey(segment)) {
                    ownLeaves.add(name);
                } else if (recursive) {
                    if (unprocessed.isEmpty()) unprocessed = new ArrayList<String>(1);
                    unprocessed.add(name);
                }
            }
        }
        return new NameSelection(
                ownLeaves.toArray(Names.MODULE$.emptyTags),
                unprocessed
        );
    }

    /**
     * Binds value only when key is non-empty and is one of the full names. The default comes from
     * defaultValue when present, otherwise from NameSource for key, and is converted to the flag
     * bindMetadata uses. Returns true once the key matched, whatever bindMetadata reports.
     */
    public final boolean bindSingle(final String key,
                                   final ITemplater templater,
                                   final LinkedHashSet<String> fullNames,
                                   final Object value,
                                   final Optional<Object> defaultValue) {
        if (key.length() > 0 && fullNames.contains(key)) {
            final LazyTagValue fallback = new LazyTagValue(key, templater);
            final Object resolvedDefault = !defaultValue.isEmpty()
                    ? defaultValue.get()
                    : NameSource.resolveValue(fallback.templater, fallback.key);
            bindMetadata(
                    templater,
                    key,
                    value,
                    DefaultUnprocessedHandler.toBoolean(resolvedDefault)
            );
            return true;
        }
        return false;
    }

    /**
     * Binds the key itself first. For a non-null, non-None value, it then strips the key's prefix
     * and offers the value to each delegated matcher through ChainedBinder. A Box result from
     * Dispatch.first counts as handled; otherwise bindAll binds the value property by property in
     * recursive mode. The first step's result is returned only for null or None values.
     */
    public final boolean bindDelegated(final String key,
                                      final ITemplater templater,
                                      final LinkedHashSet<String> fullNames,
                                      final Object value,
                                      final Optional<Object> defaultValue) {
        final boolean pairs = bindSingle(key, templater, fullNames, value, defaultValue);
        if (value == null || value.equals(None.MODULE$)) {
            return pairs;
        } else {
            final String unprefixed = Names.MODULE$.unprefixed(key);
            // Reading the volatile flag first avoids taking the lock once the sequence is built.
            final boolean handled =
                    Dispatch
                            .first(
                                    initialized ? delegate : resolveDelegate(),
                                    new ChainedBinder(templater, value, defaultValue, unprefixed)
                            )
                            instanceof Box<?>
                            ||
                            bindAll(unprefixed, templater, fullNames, value, defaultValue, true);
            return handled;
        }
    }

    /**
     * Unwraps a Box holding a non-null value, selects names by the target's runtime class, builds
     * the accessor chain through NameSource and binds it. When recursive binding bound something
     * and some names matched no accessor, those leftovers go to the listener together with the
     * target.
     */
    public final boolean bindAll(final String key,
                                 final ITemplater templater,
                                 final LinkedHashSet<String> fullNames,
                                 final Object options,
                                 final Optional<Object> defaultValue,
                                 final boolean recursive) {
        // instanceof Object is false for null, so a Box holding null is kept as the target itself.
        final Object target = options instanceof Box && ((Box<?>) options).value instanceof Object ?
                ((Box<?>) options).value : options;
        final NameSelection selection = select(key, target.getClass(), fullNames, recursive);
        final PropertyAccessor[] chain = NameSource.MODULE$.accessorChain(key, selection.names);
        final boolean pairs = bindChain(key, chain, templater, fullNames, target, defaultValue);
        if (recursive && pairs && !selection.rest.isEmpty()) {
            this.listener.onUnprocessed(
                    key,
                    templater,
                    selection.rest.toArray(Names.MODULE$.emptyTags),
                    target
            );
        }
        return pairs;
    }

    /**
     * Null, None or an empty chain fall back to binding key as a single value. Otherwise each
     * accessor reads its segment from options. Leaves and null or None values are written to the
     * tag, and other values recurse via bindDelegated under key joined with the segment. Finally
     * key itself is bound too.
     */
    public final boolean bindChain(final String key,
                                  final PropertyAccessor[] chain,
                                  final ITemplater templater,
                                  final LinkedHashSet<String> fullNames,
                                  final Object options,
                                  final Optional<Object> defaultValue) {
        if (None.MODULE$.equals(options) || options == null) {
            return bindSingle(key, templater, fullNames, options, defaultValue);
        } else if (chain.length == 0) {
            return bindSingle(key, templater, fullNames, options, defaultValue);
        } else {
            final AccessorIndex accessors = accessorsFor(options.getClass());
            HashSet<String> bound = null;
            for (final PropertyAccessor accessor : chain) {
                final String segment = accessor.segment;
                final String name = accessor.fullName;
                final boolean leaf = accessor.isLeaf;
                // Non-leaf names whose segment is already bound are skipped, so with "a.b" and
                // "a.c" the object behind "a" is descended into only once; leaves are never
                // skipped.
                if (!leaf && bound != null && bound.contains(segment)) {
                    continue;
                }
                final Object rawPropValue = accessor.resolve(accessors, options);
                // Property values wrapped in Box are unwrapped before the null, None and leaf
                // checks.
                final Object propValue = rawPropValue instanceof Box<?> ? ((Box<?>) rawPropValue).value : rawPropValue;
                if (leaf || propValue == null || propValue.equals(None.MODULE$)) {
                    final LazyCallValue fallback = new LazyCallValue(templater, name);
                    final Object resolvedDefault = !defaultValue.isEmpty()
                            ? defaultValue.get()
                            : NameSource.resolveValue(fallback.templater, fallback.key);
                    final boolean bound2 = bindMetadata(
                            templater,
                            name,
                            propValue,
                            DefaultUnprocessedHandler.toBoolean(resolvedDefault)
                    );
                    if (bound2) {
                        // The segment is recorded only when bindMetadata reported the value as
                        // bound.
                        if (bound == null) bound = new HashSet<String>(2);
                        bound.add(segment);
                    }
                } else {
                    // Recorded before recursing, so later names with the same segment skip this
                    // object.
                    if (bound == null) bound = new HashSet<String>(2);
                    bound.add(segment);
                    bindDelegated(
                            Names.MODULE$.join(key, segment),
                            templater,
                            fullNames,
                            propValue,
                            defaultValue
                    );
                }
            }
            final boolean keyBound = bindSingle(key, templater, fullNames, options, defaultValue);
            return keyBound || chain.length != 0;
        }
    }

    /**
     * Writes value into the occurrences of key, passing it through the resolvers and handlers for
     * each formatting entry of the tag metadata. Returns true only when a handler took the value;
     * plain replacements leave it false.
     */
    public final boolean bindMetadata(final ITemplater templater,
                                    final String key,
                                    final Object value,
                                    final boolean unprocessedHandled) {
        final Object input = value;
        boolean bound = false;
        String markAddr = null;
        while (true) {
            // Metadata of the next occurrence. Entries shaped as '_' plus two characters plus ':'
            // are markers; the rest are formatting steps.
            final String[] path = templater.getMetadata(key, false);
            boolean remaining = false;
            resolve:
            {
                // The nested-marker case applies only when the flag is false and the entry before
                // the last one equals the nested marker.
                if (!unprocessedHandled && path.length > 1) {
                    final String parent = path[path.length - 2];
                    final String marker = Markers.MODULE$.nestedMarker;
                    if (parent == null ? marker == null : parent.equals(marker)) {
                        // each occurrence is replaced separately, with the metadata found at its position
                        String[] current = path;
                        int resolvePos = 0;
                        bound = false;
                        do {
                            Object resolved = input;
                            for (final String s1 : current) {
                                if (s1.length() >= 4 && s1.charAt(0) == '_' && s1.charAt(3) == ':') {
                                    continue;
                                }
                                for (int i = 0; i < resolvers.length; i++) {
                                    final Resolver resolver = resolvers[i];
                                    resolved = resolver.resolve(resolved, s1);
                                }
                                // Handlers stop at the first match. Once the value is bound, later
                                // entries still run through the resolvers but no more handlers are
                                // asked.
                                for (int i = 0; i < handlers.length && !bound; i++) {
                                    final ValueMatcher handler = handlers[i];
                                    bound = handler.matches(resolved, s1, key, templater);
                                }
                            }
                            if (!bound) {
                                // replace returns the next position to fill, or -1 when no
                                // occurrence is left, which ends the loop.
                                resolvePos = templater.replace(key, resolvePos, resolved);
                                current = resolvePos == -1 ? null : templater.getMetadata(key, resolvePos);
                            }
                        } while (!bound && current != null);
                        // Leaves the block with remaining false, so the method returns right after
                        // this loop.
                        break resolve;
                    }
                }
                Object resolved = input;
                markAddr = null;
                for (String s1 : path) {
                    if (s1.length() >= 4 && s1.charAt(0) == '_' && s1.charAt(3) == ':') {
                        // Remembers this occurrence's marker entry so the following occurrences
                        // can be compared with it.
                        if (s1.startsWith(Markers.MODULE$.markerPrefix)) markAddr = s1;
                    } else {
                        for (final Resolver resolver : resolvers) {
                            resolved = resolver.resolve(resolved, s1);
                        }
                        for (int i = 0; i < handlers.length && !bound; i++) {
                            final ValueMatcher handler = handlers[i];
                            bound = handler.matches(resolved, s1, key, templater);
                        }
                    }
                }
                // A true result from replace keeps the outer loop going for another occurrence.
                remaining = bound || templater.replace(key, resolved);
            }
            if (bound || !remaining) {
                return bound;
            }
            // With the flag set, every further occurrence is filled with the same value without
            // checking markers.
            if (unprocessedHandled) continue;
            final String[] tags = templater.getMetadata(key, false);
            boolean fartherMatch;
            // With one metadata entry, the loop continues when that entry is the remembered
            // marker, or when no marker was seen and the entry is not a marker either.
            if (tags.length == 1) {
                final String tag = tags[0];
                fartherMatch = tag.equals(markAddr) ||
                        (markAddr == null && !(tag.length() >= 4 && tag.charAt(0) == '_' && tag.charAt(3) == ':'));
            } else {
                // With several entries, the first one starting with the marker prefix is the
                // candidate. The loop continues when the candidate equals the remembered marker
                // (both null counts as equal) or when the remembered marker appears among the
                // entries.
                String candidate = null;
                for (int i = 0; i < tags.length; i++) {
                    final String s1 = tags[i];
                    if (s1.startsWith(Markers.MODULE$.markerPrefix)) {
                        candidate = s1;
                        // Setting i past the end stops the scan at the first marker.
                        i = tags.length;
                    }
                }
                fartherMatch =
                        !((markAddr == null ? candidate != null : !markAddr.equals(candidate))
                                && !NameSource.containsTag(tags, markAddr));
            }
            if (!fartherMatch) break;
        }
        return bound;
    }

    public PropertyBinder(final StreamFactory<ItemHolder> deps,
                          final Resolver[] resolvers,
                          final ValueMatcher[] handlers,
                          final OutputSink listener,
                          final boolean includeMethods) {
        this.provider = deps;
        this.resolvers = resolvers;
        this.handlers = handlers;
        this.listener = listener;
        this.includeMethods = includeMethods;
        this.accessorCache = new ConcurrentHashMap<Class<?>, AccessorIndex>();
        this.emptySelection = new NameSelection(Names.MODULE$.emptyTags, Names.MODULE$.emptyTagList);
    }
}
