/*
 * Resolves template tags against the public fields and parameterless methods of arbitrary objects.
 * `handle` unwraps the value: a null value only goes through the tag's own metadata, while an
 * object goes to `bindObject`. `bindObject` keeps the tags under the current prefix whose first
 * key names a member of a per-class `PropertyIndex`, parses them into `TagBinding`s, and reads
 * each member. Read values pass through value filters, then either through the metadata handlers
 * or into a scoped templater for nested tags. In that scope `bindChildren` lets the other field
 * handlers try before recursing reflectively. Member indexes and split paths are cached in
 * concurrent maps shared by all calls.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Binds tags to public fields, getters and parameterless methods of objects through reflection.
 */
final class ReflectiveBinder implements FieldHandler {

    /**
     * One tag matched to a member: name is the full tag, path the member key, subPaths the
     * navigation steps after the path separator, and nestedKey the prefix under which child tags
     * are bound (null for a plain value).
     */
    public static final class TagBinding {
        public final String name;
        public final String path;
        public final String[] subPaths;
        public final String nestedKey;
        /**
         * Lookups are cached for the last index seen, compared by identity; since indexFor returns
         * one index per class, repeated objects of the same class skip the map lookups.
         */
        private PropertyIndex cachedIndex = null;
        private Field cachedField = null;
        private Method cachedMethod = null;

        TagBinding(String name, String path, String[] subPaths, String nestedKey) {
            this.name = name;
            this.path = path;
            this.subPaths = subPaths;
            this.nestedKey = nestedKey;
        }

        /**
         * A field registered under path wins over a method of the same key, and null is returned
         * when neither exists in the index. On an access failure the member is made accessible for
         * one retry and reset in the finally block, so its accessibility flag is restored after
         * each call. The exception thrown after a failed retry wraps the first failure.
         */
        public final Object getValue(PropertyIndex index, Object object) {
            // A different class yields a different index, so a binding reused for an object of
            // another type re-resolves its field and method here.
            if (cachedIndex != index) {
                cachedIndex = index;
                cachedField = index.fields.get(path);
                cachedMethod = index.methods.get(path);
            }
            if (cachedField != null) {
                try {
                    return cachedField.get(object);
                } catch (IllegalAccessException ex) {
                    synchronized (cachedField) {
                        if (!cachedField.isAccessible()) {
                            try {
                                cachedField.setAccessible(true);
                                return cachedField.get(object);
                            } catch (IllegalAccessException ex1) {
                                throw new RuntimeException("Field "+ cachedField.getName()
                                        +" is not accessible. Try making class public", ex);
                            } finally {
                                cachedField.setAccessible(false);
                            }
                        } else {
                            throw new RuntimeException("Field "+ cachedField.getName()
                                    +" is not accessible. Try making class public", ex);
                        }
                    }
                }
            } else if (cachedMethod != null) {
                try {
                    // An InvocationTargetException from the getter itself is also caught here and
                    // so also goes through the retry.
                    return cachedMethod.invoke(object);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    synchronized (cachedMethod) {
                        if (!cachedMethod.isAccessible()) {
                            try {
                                cachedMethod.setAccessible(true);
                                return cachedMethod.invoke(object);
                            } catch (InvocationTargetException | IllegalAccessException ex1) {
                                throw new RuntimeException("Method "+ cachedMethod.getName()
                                        +" is not accessible. Try making class public", ex);
                            } finally {
                                cachedMethod.setAccessible(false);
                            }
                        } else {
                            throw new RuntimeException("Method "+ cachedMethod.getName()
                                    +" is not accessible. Try making class public", ex);
                        }
                    }
                }
            }
            // Reached when the index has no member for path.
            return null;
        }
    }

    /**
     * Name lookup tables for one class: types keeps the value type of every registered key in
     * insertion order, fields first, then getter property names, then plain method names.
     */
    public static final class PropertyIndex {
        public final LinkedHashMap<String, Class<?>> types;
        public final HashMap<String, Field> fields;
        public final HashMap<String, Method> methods;

        public PropertyIndex(ArrayList<Field> fieldsList, ArrayList<Method> methodsList, boolean getterNames) {
            // Methods count twice because each may be registered under both a property name and
            // its plain name.
            types = new LinkedHashMap<>(fieldsList.size() + (methodsList.size() << 1));
            fields = new HashMap<>(fieldsList.size());
            methods = new HashMap<>(methodsList.size() << 1);
            for (Field f : fieldsList) {
                types.put(f.getName(), f.getType());
                fields.put(f.getName(), f);
            }
            if (getterNames) {
                // Register getters under their property names (getName -> name, isValid -> valid).
                for (Method m : methodsList) {
                    final String name = m.getName();
                    final String property;
                    // With getter names on, getName becomes name, but a key that is all upper case
                    // and longer than one character is kept: getURL stays URL. getX has length 4,
                    // so it becomes x.
                    if (name.startsWith("get") && name.length() > 3) {
                        final String key = name.substring(3);
                        property = name.length() > 4 && key.equals(key.toUpperCase()) ? key
                                : Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType().equals(Boolean.TYPE)) {
                        String key = name.substring(2);
                        property = name.length() > 3 && key.equals(key.toUpperCase()) ? key
                                : Character.toLowerCase(name.charAt(2)) + name.substring(3);
                    } else {
                        // Methods without a getter prefix map to their own name, which the loop
                        // below writes again anyway.
                        property = name;
                    }
                    types.put(property, m.getReturnType());
                    methods.put(property, m);
                }
            }
            // Plain method names are registered too, replacing property names that collide with them.
            for (Method m : methodsList) {
                // Re-putting an existing key keeps its original position in the LinkedHashMap, so
                // order follows the first registration.
                types.put(m.getName(), m.getReturnType());
                methods.put(m.getName(), m);
            }
        }
    }

    /**
     * Result of select: names holds the full tags whose first key is a member, unmatched the
     * remaining tags under the prefix, and types is the index's own map, not a copy.
     */
    public static final class TagSelection {
        public final String[] names;
        public final ArrayList<String> unmatched;
        public final LinkedHashMap<String, Class<?>> types;

        public TagSelection(String[] names, ArrayList<String> unmatched, LinkedHashMap<String, Class<?>> types) {
            this.names = names;
            this.unmatched = unmatched;
            this.types = types;
        }
    }

    /**
     * Shared empty results; EMPTY_SELECTION's unmatched list must never be added to, which select
     * respects by replacing it before the first add.
     */
    private static final TagBinding[] EMPTY_BINDINGS = new TagBinding[0];

    private static final TagSelection EMPTY_SELECTION = new TagSelection(TemplaterUtil.EMPTY_STRINGS, TemplaterUtil.EMPTY_LIST, new LinkedHashMap<>());

    /**
     * One index per runtime class. indexFor checks and then puts without locking, so two threads
     * may both build an index for a class; the later put replaces the earlier equivalent one.
     */
    private final ConcurrentHashMap<Class<?>, PropertyIndex> indexCache = new ConcurrentHashMap<>();

    private final Supplier<TagContainer> pluginSupplier;

    /**
     * Applied in bindEach once per sub path, each filter receiving the previous filter's result.
     */
    public final Evaluator[] valueFilters;
    private final ValueLookup[] valueMappers;
    private final Handler[] tagHandlers;
    private final TagAction contextRenderer;
    private final boolean useGetterNames;
    /**
     * Fields and Methods matched by equality against the reflected members; noExcludedMembers lets
     * indexFor skip the set lookup entirely.
     */
    private final HashSet<Member> excludedMembers;
    private final boolean includeNonPublic;
    public final char tagTerminator;
    public final char pathSeparator;
    /**
     * A separator of '\0' means paths are not split.
     */
    public final boolean hasPathSeparator;
    private final DocumentFactoryBuilder.NavigationEnd navigationEnd;
    /**
     * Keyed by the unsplit path string; entries are never removed.
     */
    private final ConcurrentHashMap<String, String[]> pathCache = new ConcurrentHashMap<>();
    private final boolean noExcludedMembers;
    /**
     * Filled on first use from the plugin container, with every ReflectiveBinder removed so
     * bindChildren never hands children back to a binder of this kind before its own reflective
     * pass.
     */
    private FieldHandler[] delegates;

    public ReflectiveBinder(Supplier<TagContainer> pluginSupplier, Evaluator[] valueFilters, ValueLookup[] valueMappers, Handler[] tagHandlers, TagAction contextRenderer, boolean useGetterNames, HashSet<Member> excludedMembers, boolean includeNonPublic, char tagTerminator, char pathSeparator, DocumentFactoryBuilder.NavigationEnd navigationEnd) {
        this.pluginSupplier = pluginSupplier;

        this.valueFilters = valueFilters;
        this.valueMappers = valueMappers;
        this.tagHandlers = tagHandlers;
        this.contextRenderer = contextRenderer;

        this.useGetterNames = useGetterNames;
        this.excludedMembers = excludedMembers;
        this.includeNonPublic = includeNonPublic;
        this.tagTerminator = tagTerminator;
        this.pathSeparator = pathSeparator;
        this.hasPathSeparator = pathSeparator != '\0';
        this.navigationEnd = navigationEnd;

        noExcludedMembers = excludedMembers.isEmpty();
    }

    @Override
    public final boolean handle(String tag, ScopedTemplater templater, Object value, Boolean caseInsensitive) {
        LinkedHashSet<String> names = TagCompletion.tagsStartingWith(tag, templater);
        // With no explicit flag, only the root (empty) tag is case insensitive.
        boolean ci = caseInsensitive == null ? tag.length() == 0 : caseInsensitive;
        Object unwrap;
        // Null after unwrapping means there are no members to read, so only the tag's own metadata
        // is processed.
        if ((unwrap = Utils.unwrap(value)) == null) {
            return bindSimpleTag(tag, templater, names, unwrap, ci) != Handled.NOTHING;
        } else {
            // At the root no unmatched tags are collected and the class is registered only if
            // something bound.
            return bindObject(tag, templater, names, unwrap, ci, !tag.isEmpty());
        }
    }

    /**
     * Chooses which types' public members are visible. For a non-public class, the walk adds the
     * first public superclass, the public interfaces of each non-public class met on the way up,
     * and then the class's own public interfaces. For example, package-private Impl extending
     * public Base and implementing public Api gives [Base, Api], plus Impl itself when
     * includeNonPublic is false. Because the included set is keyed by name, the first type that
     * exposes a name wins, so supertypes come before the class.
     */
    private PropertyIndex indexFor(Class<?> klass) {
        PropertyIndex idx = indexCache.get(klass);
        if (idx != null) {
            return idx;
        }
        final ArrayList<Class<?>> classes = new ArrayList<>(2);
        if (!Modifier.isPublic(klass.getModifiers())) {
            {
                Class<?> current = klass.getSuperclass();
                // The walk ends at the first public superclass, at the latest at Object, which is
                // public.
                while (current != null) {
                    if (Modifier.isPublic(current.getModifiers())) {
                        classes.add(current);
                        break;
                    } else {
                        for (Class<?> c : current.getInterfaces()) {
                            if (Modifier.isPublic(c.getModifiers())) {
                                classes.add(c);
                            }
                        }
                    }
                    current = current.getSuperclass();
                }
            }
            for (Class<?> c : klass.getInterfaces()) {
                if (Modifier.isPublic(c.getModifiers())) {
                    classes.add(c);
                }
            }
            // When includeNonPublic is true the non-public class itself is left out, and the
            // isPublic check below also drops members of any non-public type.
            if (!includeNonPublic) {
                classes.add(klass);
            }
        } else {
            classes.add(klass);
        }
        final ArrayList<Field> fields = new ArrayList<>(4);
        final ArrayList<Method> methods = new ArrayList<>(4);
        final HashSet<String> included = new HashSet<>();
        for (Class<?> c : classes) {
            final boolean isPublic = Modifier.isPublic(c.getModifiers());
            for (Field f : c.getFields()) {
                if (!included.contains(f.getName()) && Modifier.isPublic(f.getModifiers())
                        && (noExcludedMembers || !excludedMembers.contains(f))
                        && (isPublic || !includeNonPublic)) {
                    included.add(f.getName());
                    fields.add(f);
                }
            }
            // getMethods includes those inherited from Object, so getClass, hashCode and toString
            // are indexed as well; getClass appears under class when getter names are on.
            for (Method m : c.getMethods()) {
                // Only non-void methods without parameters qualify, and the first one seen for a
                // name hides any later one with that name.
                if (!included.contains(m.getName()) && Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 0 && m.getReturnType() != Void.TYPE
                        && (noExcludedMembers || !excludedMembers.contains(m))
                        && (isPublic || !includeNonPublic)) {
                    included.add(m.getName());
                    methods.add(m);
                }
            }
        }
        idx = new PropertyIndex(fields, methods, useGetterNames);
        indexCache.put(klass, idx);
        return idx;
    }

    /**
     * Keeps the tags that start with the prefix and whose first key is a member. For example, with
     * prefix p., terminator '.' and separator ':', p.address.city gives subTag address, and
     * p.name:upper gives subTag name:upper and key name. Both match if the class has address and
     * name members.
     */
    public final TagSelection select(String tag, Class<?> klass, LinkedHashSet<String> names, boolean collectUnmatched) {
        if (names.isEmpty()) {
            return EMPTY_SELECTION;
        }
        final PropertyIndex index = indexFor(klass);
        ArrayList<String> keys = new ArrayList<>(4);
        ArrayList<String> unmatched = TemplaterUtil.EMPTY_LIST;
        for (String name : names) {
            // Names from the caller may include tags outside this prefix, which are ignored here.
            if (!name.startsWith(tag)) {
                continue;
            }
            final int end;
            final String subTag = (end = name.indexOf(tagTerminator, tag.length())) < 0 ? name.substring(tag.length()) : name.substring(tag.length(), end);
            final String key;
            final int sep;
            if (index.fields.containsKey(key = (sep = subTag.indexOf(pathSeparator)) == -1 ? subTag : subTag.substring(0, sep)) ||
                    index.methods.containsKey(key)) {
                keys.add(name);
            } else if (collectUnmatched){
                // Allocated only when the first unmatched tag appears, leaving the shared empty
                // list untouched.
                if (unmatched.isEmpty()) {
                    unmatched = new ArrayList<>(1);
                }
                unmatched.add(name);
            }
        }
        return new TagSelection(keys.toArray(TemplaterUtil.EMPTY_STRINGS), unmatched, index.types);
    }

    /**
     * Acts only when the exact, non-empty tag is among the names. Without an explicit flag, case
     * insensitivity comes from the tag's own context metadata.
     */
    public final Handled bindSimpleTag(String tag, Templater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive) {
        if (tag.length() > 0 && names.contains(tag)) {
            return handleMetadata(templater, tag, value, caseInsensitive != null ? caseInsensitive : hasContextTag(templater, tag));
        }
        return Handled.NOTHING;
    }

    /**
     * Metadata runs first. A handler result that replaced the object, its nested tags or its
     * context ends binding there. Otherwise a non-null value has its children bound under the tag
     * plus the terminator. A null value stops with THIS_TAG whether or not the tag itself was
     * present.
     */
    public final Handled bindTag(String tag, ScopedTemplater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive) {
        if (tag.length() > 0 && names.contains(tag)) {
            final Handled handled = handleMetadata(templater, tag, value, caseInsensitive != null ? caseInsensitive : hasContextTag(templater, tag));
            if (handled == Handled.WHOLE_OBJECT || handled == Handled.NESTED_TAGS || handled == Handled.CURRENT_CONTEXT) {
                return handled;
            }
        }
        if (value == null) {
            return Handled.THIS_TAG;
        }
        if (bindChildren(TemplaterUtil.appendChar(tag, tagTerminator,
                templater.ensureBuffer(tag.length() + 1)), templater, names, value, caseInsensitive)) {
            return Handled.NESTED_TAGS;
        } else {
            return Handled.NOTHING;
        }
    }

    private FieldHandler[] getDelegates() {
        // Computed without locking, so concurrent first calls may each build the array and the
        // last assignment is kept.
        if (delegates == null) {
            delegates = Arrays.stream(pluginSupplier.get().handlers()).filter(d -> !(d instanceof ReflectiveBinder)).toArray(FieldHandler[]::new);
        }
        return delegates;
    }

    private boolean bindChildren(String tag, ScopedTemplater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive) {
        // The first handler that accepts the value ends the search, and reflective binding is
        // skipped for it.
        for (FieldHandler bc : getDelegates()) {
            if (bc.handle(tag, templater, value, caseInsensitive)) {
                return true;
            }
        }
        return bindObject(tag, templater, names, value, caseInsensitive, true);
    }


    public final boolean bindObject(String tag, ScopedTemplater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive, boolean resolveAll) {
        final Class<?> klass = value.getClass();
        final TagSelection selection = select(tag, klass, names, resolveAll);
        // With resolveAll set, the class is registered and unmatched tags are rendered even when
        // no binding succeeded.
        if (bindBindings(tag, parseBindings(tag, selection.names), templater, names, value, caseInsensitive) || resolveAll) {
            templater.registerClass(klass, selection.types);
            // Unmatched tags exist only when select collected them, which happens only with
            // resolveAll.
            if (resolveAll && !selection.unmatched.isEmpty()) {
                contextRenderer.accept(tag, templater, selection.unmatched.toArray(TemplaterUtil.EMPTY_STRINGS), value);
            }
            return true;
        }
        return false;
    }

    public final boolean bindBindings(String tag, TagBinding[] bindings, ScopedTemplater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive) {
        // Both branches take the same path: the tag itself is handled as a simple tag.
        if (value == null) {
            return bindSimpleTag(tag, templater, names, value, caseInsensitive) != Handled.NOTHING;
        } else if (bindings.length == 0) {
            return bindSimpleTag(tag, templater, names, value, caseInsensitive) != Handled.NOTHING;
        }
        return bindEach(tag, bindings, templater, names, value, caseInsensitive);
    }

    /**
     * Relies on parseBindings ordering plain bindings before nested ones. The handled set collects
     * the nested prefixes already covered, either by a nested scope opened here or by a plain tag
     * whose handlers reported NESTED_TAGS. Later bindings under those prefixes are skipped, so a
     * prefix is bound at most once.
     */
    private boolean bindEach(String tag, TagBinding[] bindings, ScopedTemplater templater, LinkedHashSet<String> names, Object value, Boolean caseInsensitive) {
        final PropertyIndex index = indexFor(value.getClass());
        HashSet<String> handled = null;
        for (TagBinding binding : bindings) {
            if (binding.nestedKey != null && handled != null && handled.contains(binding.nestedKey)) {
                continue;
            } else if (binding.nestedKey == null && templater.isCiMismatch(binding.name)) {
                continue;
            }
            Object subValue = binding.getValue(index, value);
            subValue = Utils.unwrap(subValue);
            // For p.name:upper the subPaths are [upper], so every filter is applied once with path
            // name and sub path upper.
            if (binding.subPaths != null) {
                for (String path : binding.subPaths) {
                    for (Evaluator f : valueFilters) {
                        subValue = f.evaluate(value, subValue, binding.path, path);
                    }
                }
            }
            // A nested binding whose value is null is handled through the full tag's metadata
            // instead of opening an empty scope.
            if (binding.nestedKey == null || subValue == null) {
                final String sub = binding.name;
                final Handled sh;
                if ((sh = handleMetadata(templater, sub, subValue, caseInsensitive != null ? caseInsensitive : hasContextTag(templater, sub))) == Handled.NESTED_TAGS) {
                    if (handled == null) {
                        handled = new HashSet<>(2);
                    }
                    // The name plus terminator is the nestedKey that child bindings of this tag
                    // carry, so the check at the top of the loop skips them.
                    handled.add(TemplaterUtil.appendChar(binding.name, tagTerminator,
                            templater.ensureBuffer(binding.name.length() + 1)));
                } else if (sh == Handled.WHOLE_OBJECT) {
                    return true; // The object itself was replaced, not its members.
                }
            } else {
                // The filtered name array is passed on only when filtering produced a different
                // set, compared by identity. The try closes the scoped templater once its children
                // are bound.
                final LinkedHashSet<String> sub = templater.filterContextTags(names, binding.nestedKey);
                try (final ScopedTemplater proxy = templater.withBinding(binding.path, subValue, binding.subPaths, names != sub ? sub.toArray(Utils.EMPTY_STRINGS) : null)) {
                    if (handled == null) {
                        handled = new HashSet<>(2);
                    }
                    handled.add(binding.nestedKey);
                    // The nested key is recorded before recursing, so later bindings with the same
                    // key skip it even if nothing inside was bound.
                    bindChildren(binding.nestedKey, proxy, sub, subValue, caseInsensitive);
                }
            }
        }
        // The simple tag is always processed first, and any non-empty binding list makes the
        // result true.
        return bindSimpleTag(tag, templater, names, value, caseInsensitive) != Handled.NOTHING || bindings.length != 0;
    }

    /**
     * Runs the tag's metadata entries through value mappers and handlers until no further change
     * applies. Entries of the form _xx:… are control entries and are skipped. The mappers are
     * chained over the value, and then the handlers are tried in order; the first result that is
     * not NOTHING ends the search for that entry. If no handler claimed the last entry, the mapped
     * value is written with replace, and the loop repeats on the next metadata for the tag.
     */
    public final Handled handleMetadata(Templater templater, String tag, Object value, boolean ci) {
        String[] metadata;
        if ((metadata = templater.getMetadata(tag, 0)) == null) {
            return Handled.NOTHING;
        // Short path.
        } else if (!ci && metadata.length > 1 && "_ci:ctx".equals(metadata[metadata.length - 2])) {
            return handleContextMetadata(metadata, templater, tag, value);
        }
        boolean changed;
        Handled handled = Handled.THIS_TAG;
        String[] parent;
        do {
            Handled current = Handled.NOTHING;
            Object res1 = value;
            parent = metadata;
            changed = false;
            for (int i = 0; i < metadata.length; i++) {
                final String m = metadata[i];
                if (m.length() > 4 && m.charAt(0) == '_' && m.charAt(3) == ':') {
                    continue;
                }
                for (ValueLookup lookup : valueMappers) {
                    res1 = lookup.lookup(res1, m);
                }
                for (Handler h : tagHandlers) {
                    current = h.handle(res1, m, tag, -1, templater);
                    if (current != Handled.NOTHING) {
                        // OTHER_HANDLERS stops this entry's handlers without counting as handled,
                        // so processing moves to the next entry.
                        if (current != Handled.OTHER_HANDLERS) {
                            handled = TemplaterUtil.higherPriority(current, handled);
                            changed = true;
                            final String[] previous = metadata;
                            // Keep going only when the handler changed the metadata of the tag.
                            if ((metadata = templater.getMetadata(tag, 0)) != null
                                    && (previous != metadata || metadata.length == 0)) {
                                // Setting i past the end leaves the entry loop, and the do-while
                                // condition restarts it on the new metadata. When the metadata is
                                // gone or the same non-empty array, the method returns at once.
                                i = metadata.length;
                                break;
                            }
                            return handled;
                        }
                        break;
                    }
                }
            }
            // Only the outcome of the last processed entry decides whether the value is written.
            if (current == Handled.NOTHING || current == Handled.OTHER_HANDLERS) {
                changed = templater.replace(tag, res1);
                metadata = templater.getMetadata(tag, 0);
            }
        } while (changed && metadata != null && (ci || contextMatches(parent, metadata)));
        return handled;
    }

    // Handles tags whose metadata ends with a context entry.
    private Handled handleContextMetadata(String[] metadata, Templater templater, String tag, Object value) {
        int metaIdx = 0;
        Handled handled = Handled.THIS_TAG;
        // The context name is the last entry, right after _ci:ctx.
        String currentName = metadata[metadata.length - 1];
        do {
            Handled current = Handled.NOTHING;
            Object res1 = value;
            for (int i = 0; i < metadata.length; i++) {
                final String m = metadata[i];
                if (m.length() > 4 && m.charAt(0) == '_' && m.charAt(3) == ':') {
                    continue;
                }
                for (ValueLookup lookup : valueMappers) {
                    res1 = lookup.lookup(res1, m);
                }
                for (Handler h : tagHandlers) {
                    // Unlike handleMetadata, handlers receive the current metadata index.
                    current = h.handle(res1, m, tag, metaIdx, templater);
                    if (current != Handled.NOTHING) {
                        if (current != Handled.OTHER_HANDLERS) {
                            handled = TemplaterUtil.higherPriority(current, handled);
                            final String[] previous = metadata;
                            metadata = templater.getMetadata(tag, metaIdx);
                            // Skips metadata sets that do not end with _ci:ctx followed by this
                            // context name, so only occurrences in the same context are processed.
                            while (metadata != null && (
                                    metadata.length <= 1 ||
                                            !currentName.equals(metadata[metadata.length - 1]) ||
                                            !"_ci:ctx".equals(metadata[metadata.length - 2])
                            )) {
                                metadata = templater.getMetadata(tag, ++metaIdx);
                            }
                            if (metadata != null && (previous != metadata || metadata.length == 0)) {
                                i = metadata.length;
                                break;
                            }
                            return handled;
                        }
                        break;
                    }
                }
            }
            if (current == Handled.NOTHING || current == Handled.OTHER_HANDLERS) {
                // replace returns the index of the next occurrence, or -1 when there is none,
                // which ends the loop.
                metaIdx = templater.replace(tag, metaIdx, res1);
                metadata = metaIdx == -1 ? null : templater.getMetadata(tag, metaIdx);
            }
        } while (metadata != null);
        return handled;
    }

    /**
     * Splits a navigation path into segments: navigationEnd gives where the first segment ends,
     * and splitting continues only while that position holds the path separator. With separator
     * ':' and an endsAt that stops at the next ':', a:b:c becomes [a, b, c].
     */
    public final String[] splitPath(String path) {
        String[] cached = pathCache.get(path);
        if (cached != null) {
            return cached;
        }
        // path is reassigned below, so the original string is kept as the cache key.
        final String cacheKey = path;
        final int end = navigationEnd.endsAt(path);
        String[] items;
        if (end >= 0 && end < path.length()) {
            final ArrayList<String> nodes = new ArrayList<>(2);
            nodes.add(path.substring(0, end));
            int off = end;
            while (path.charAt(off) == pathSeparator) {
                path = path.substring(off + 1);
                // A segment without an end inside the remainder is taken whole and ends the split.
                if ((off = navigationEnd.endsAt(path)) <= 0 || off >= path.length()) {
                    nodes.add(path);
                    break;
                }
                nodes.add(path.substring(0, off));
            }
            items = nodes.toArray(Utils.EMPTY_STRINGS);
        } else {
            items = new String[]{path};
        }
        pathCache.put(cacheKey, items);
        return items;
    }

    /**
     * Turns full tags into bindings of three forms: plain (no terminator or separator), path
     * (separator before any terminator) and nested (terminator first). With prefix p., terminator
     * '.' and separator ':', p.address.city gives path address with nestedKey p.address., and
     * p.name:upper gives path name with subPaths [upper] and no nestedKey.
     */
    public final TagBinding[] parseBindings(String tag, String[] names) {
        if (names.length == 0) {
            return EMPTY_BINDINGS;
        }
        final TagBinding[] bindings = new TagBinding[names.length];
        int startNo = -1;
        for (int i = 0; i < names.length; i++) {
            final String full = names[i];
            final String key = full.substring(tag.length());
            int endIdx = key.indexOf(tagTerminator);
            int separatorIdx = key.indexOf(pathSeparator);
            if (endIdx == -1 && separatorIdx == -1) {
                // Simple key.
                bindings[i] = new TagBinding(full, key, null, null);

                // Path contains pathSeparator; if separatorIdx is >= 0, it's before first tagTerminator.
            } else if (separatorIdx >= 0 && (separatorIdx < endIdx || endIdx == -1)) {
                final String path = key.substring(separatorIdx + 1);
                final String[] subKeys;
                // index starts as the count of separators between segments and then adds the
                // segment lengths, giving how many characters of path the segments cover.
                int index = (subKeys = splitPath(path)).length - 1;
                for (String subKey : subKeys) {
                    index += subKey.length();
                }
                bindings[i] = new TagBinding(full, key.substring(0, separatorIdx), subKeys,
                        index < path.length() ? full.substring(0, separatorIdx + 2 + index + tag.length()) : null);

                // First separator is tagTerminator, indicating that the tag is for children objects.
            } else {
                // endIdx + 1 includes the terminator, so p.address.city yields the prefix
                // p.address.
                bindings[i] = new TagBinding(full, key.substring(0, endIdx), null, full.substring(0, (endIdx + 1) + tag.length()));
            }
        }
        // Move bindings with nested keys behind the plain ones.
        for (int i = 0; i < bindings.length; i++) {
            final TagBinding current = bindings[i];
            if (current.nestedKey != null) {
                int j = startNo <= i ? i + 1 : startNo;
                boolean changed = false;
                while (j < bindings.length) {
                    if (bindings[j].nestedKey != null) {
                        j++;
                    } else {
                        startNo = j + 1;
                        bindings[i] = bindings[j];
                        bindings[j] = current;
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    break;
                }
            }
        }
        return bindings;
    }

    public static boolean hasContextTag(Templater templater, String name) {
        // Any all entry or _ci: entry among the tag's metadata makes the tag case insensitive.
        for (String m : templater.getMetadata(name, true)) {
            if ("all".equals(m) || m.startsWith("_ci:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the next metadata set belongs to the same context as the current one. The
     * current context is the last _ci: entry of current. A single-entry next matches that same
     * entry, or, when current has no context, any entry that is not a control entry. Otherwise the
     * first _ci: entry of next must equal the current context, where both absent also counts as
     * equal, or next must contain the current context anywhere. For example, current [fmt, _ci:a]
     * matches next [_ci:a] but not [x].
     */
    private static boolean contextMatches(String[] current, String[] next) {
        String currentContextStr = null;
        if (current != null) {
            for (int i = current.length - 1; i >= 0; i--) {
                if (current[i].startsWith("_ci:")) {
                    currentContextStr = current[i];
                    break;
                }
            }
        }
        if (next.length == 1) {
            final String ctx = next[0];
            if (ctx.equals(currentContextStr) ||
                    (currentContextStr == null && !(ctx.length() >= 4 && ctx.charAt(0) == '_' && ctx.charAt(3) == ':'))) {
                return true;
            }
            return false;
        }
        String lastContextStr = null;
        for (String item : next) {
            if (item.startsWith("_ci:")) {
                lastContextStr = item;
                break;
            }
        }
        if (Objects.equals(currentContextStr, lastContextStr)) {
            return true;
        }
        if (currentContextStr != null && containsString(next, currentContextStr)) {
            return true;
        }
        return false;
    }

    /**
     * Linear search by equals; contextMatches calls it only with a non-null item.
     */
    private static boolean containsString(String[] array, String item) {
        for (String e : array) {
            if (e.equals(item)) {
                return true;
            }
        }
        return false;
    }

}
