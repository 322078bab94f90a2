/*
 * Turns arrays and Java or Scala collections, iterators and enumerations into repeated template
 * output. render first buffers the elements into a ValueGroup, recording their common class and
 * whether every item is a String-keyed map; sources of unknown size may stop after threshold items
 * and leave the rest in a pending iterator. renderGroup offers map-only groups to the ValueMatcher
 * first. Otherwise renderItems matches tag names against the element type and the container type.
 * It then binds each item either into cloned child scopes or in batches into the single context,
 * refilling the buffer from the pending iterator between batches.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Expands collection values into repeated template content.
 */
final class ValueExpander implements Item2 {

    /**
     * Shared zero-length array passed to toArray, which then allocates a String array of the right
     * size.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    private final ReflectiveTagResolver resolver;
    private final ValueMatcher matcher;
    private final TagHandler binder;
    /**
     * Number of items buffered from an iterator or enumeration of unknown size before the rest is
     * left unread as a pending iterator; it applies only when some item is not a String-keyed map.
     */
    private final int threshold;

    public ValueExpander(ReflectiveTagResolver resolver, ValueMatcher matcher, TagHandler binder, int threshold) {
        this.resolver = resolver;
        this.matcher = matcher;
        this.binder = binder;
        this.threshold = threshold;
    }

    /**
     * Returns false for strings and for anything that is not an array or a supported Java or Scala
     * collection type. The instanceof order matters: Collection and Scala Seq are tested before
     * the broader Iterable types, so their size is passed and they are read completely.
     */
    @Override
    public boolean render(String name, TemplateContext context, Object value, Boolean partial) {
        final ValueGroup group;
        if (value instanceof String) {
            return false;
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Object[] rows = array;
            // The declared component type seeds the common type, and it is kept if narrowing ends
            // at Object.
            Class<?> componentType = rows.getClass().getComponentType();
            Class<?> elementType = componentType;
            // An empty array counts as not map-only.
            boolean stringKeyedMaps = rows.length > 0;
            ArrayList<Object> items = new ArrayList<>(rows.length);
            for (Object source : rows) {
                Object row = EmptyArrays.unwrap(source);
                items.add(row);
                if (row != null) {
                    stringKeyedMaps = stringKeyedMaps && isStringKeyedMap(row);
                    elementType = commonSuperclass(row, elementType);
                }
            }
            group = new ValueGroup(elementType == Object.class ? componentType : elementType, items, null,
                    stringKeyedMaps);
        } else if (value instanceof Iterator<?>) {
            // Iterators, plain Iterables, Enumerations and Scala iterators or iterables pass -1 as
            // size, which allows an early cut-off at the threshold.
            group = collectIterator((Iterator<?>) value, -1, threshold, context.cancellation);
        } else if (value instanceof Collection<?>) {
            Collection<?> iterable = (Collection<?>) value;
            group = collectIterator(iterable.iterator(), iterable.size(), threshold, context.cancellation);
        } else if (value instanceof Iterable<?>) {
            group = collectIterator(((Iterable<?>) value).iterator(), -1, threshold, context.cancellation);
        } else if (value instanceof Enumeration<?>) {
            group = collectEnumeration((Enumeration<?>) value, threshold, context.cancellation);
        } else if (value instanceof scala.collection.Iterator<?>) {
            group = collectIterator((scala.collection.Iterator<?>) value, -1, threshold, context.cancellation);
        } else if (value instanceof scala.collection.Seq<?>) {
            scala.collection.Seq<?> iterable = (scala.collection.Seq<?>) value;
            group = collectIterator(iterable.iterator(), iterable.size(), threshold, context.cancellation);
        } else if (value instanceof scala.collection.Iterable<?>) {
            group = collectIterator(((scala.collection.Iterable<?>) value).iterator(), -1, threshold,
                    context.cancellation);
        } else {
            return false;
        }
        return renderGroup(name, group, context, value, partial);
    }

    /**
     * A non-empty group of String-keyed maps goes to the ValueMatcher first; the generic tag
     * matching in renderItems runs only when the matcher declines.
     */
    private boolean renderGroup(String name, ValueGroup group, TemplateContext context, Object value, Boolean partial) {
        if (group.stringKeyedMaps && !group.items.isEmpty()
                && matcher.matches(name, group.items, group.elementType, context, value)) {
            return true;
        }
        return renderItems(name, group, context, value, partial);
    }

    /**
     * Collects the tag names for this name and matches them against the element class and against
     * the container's own class. It then takes one of three paths: clearing tags for an empty
     * group, binding each item into its own cloned scope, or binding items in batches into the one
     * context. Returns false when no element tag matched, unless the group is empty and both the
     * name and the collected names are non-empty.
     */
    @SneakyThrows
    private boolean renderItems(String name, ValueGroup group, TemplateContext context, Object value, Boolean partial) {
        LinkedHashSet<String> names = NameCollector.collect(name, context);
        MatchResult elementMatch = resolver.collectMatches(name, group.elementType, names, true);
        MatchResult valueMatch = resolver.collectMatches(name, value.getClass(), names, false);
        if (elementMatch.names.length == 0
                && (!group.items.isEmpty() || name.length() <= 0 || names.isEmpty())) {
            return false;
        }
        // Reached only for an empty group. Container tags are kept and bound to the container
        // value. The other tags are blanked with replaceCount if any contains open or close
        // characters; otherwise they are removed by resizing to a count of 0.
        if (elementMatch.names.length == 0) {
            String[] extraNames = valueMatch.names;
            for (String extraName : extraNames) {
                names.remove(extraName);
            }
            String[] tags = names.toArray(EMPTY_STRINGS);
            if (TemplateUtils.hasAnyMatch(context, tags, TemplateUtils.openChars)
                    || TemplateUtils.hasAnyMatch(context, tags, TemplateUtils.closeChars)) {
                for (String tag : tags) {
                    TemplateUtils.replaceCount(context, tag, "");
                }
            } else {
                context.resize(tags, 0);
            }
            if (valueMatch.names.length > 0) {
                resolver.bindObject(name, context, TemplateUtils.toSet(valueMatch.names), value, null, false);
            }
            return true;
        }
        // Container names that are not also element names are bound to the container value itself.
        // Element values minus those names become the display names passed to the TagHandler.
        String[] remainingNamed = TemplateUtils.exclude(valueMatch.names, elementMatch.names);
        String[] values = elementMatch.values.toArray(EMPTY_STRINGS);
        String[] displayNames = TemplateUtils.exclude(values, remainingNamed);
        boolean hasTags = displayNames.length > 0;
        context.bind(value.getClass(), valueMatch.extras, NameCollector.collect(group.items));
        context.bind(group.elementType, elementMatch.extras);
        Injection[] injections = resolver.buildInjections(name, elementMatch.names);
        LinkedHashSet<String> guardedNames = remainingNamed.length > 0 ? TemplateUtils.toSet(remainingNamed) : null;
        // Key characters in the element tags mean each item needs its own scope, so the pending
        // remainder is read completely first. The do-while can call next once safely because
        // pending is only set when more elements remain. The scopes are the context plus
        // items.size()-1 clones: 3 items give the context and 2 clones. Each child scope is closed
        // by try-with-resources once its item is bound.
        if (!group.items.isEmpty() && TemplateUtils.hasAnyMatch(context, elementMatch.names, TemplateUtils.keyChars)) {
            if (group.pending != null) {
                Iterator<?> it = group.pending;
                do {
                    group.items.add(EmptyArrays.unwrap(it.next()));
                } while (it.hasNext());
            }
            ArrayList<Templater> scopes = new ArrayList<>(group.items.size());
            scopes.add(context);
            scopes.addAll(Arrays.asList(context.clone(group.items.size() - 1)));
            for (int i = 0; i < scopes.size(); i++) {
                try (TemplateContext scope = context.child(scopes.get(i))) {
                    Object expanded = group.items.get(i);
                    resolver.bindInjections(name, injections, scope, names, expanded, null);
                    if (hasTags) {
                        binder.process(name, scope, displayNames, expanded);
                    }
                    if (guardedNames != null) {
                        resolver.bindObject(name, scope, guardedNames, value, null, false);
                    }
                }
            }
            return true;
        }
        // Otherwise items are bound one after another into the same context. If the element tags
        // contain open or close characters, the count is never resized, and the tags are blanked
        // after all batches instead.
        boolean multiTag = TemplateUtils.hasAnyMatch(context, elementMatch.names, TemplateUtils.openChars)
                || TemplateUtils.hasAnyMatch(context, elementMatch.names, TemplateUtils.closeChars);
        int itemCount = group.items.size();
        int visibleCount = itemCount;
        boolean hasMore = group.pending != null;
        do {
            // Sizes the tags to this batch, plus one while the pending iterator still has
            // elements. For example, 100 unknown-size items with threshold 64 give a first batch
            // of 64 resized to 65, then a refill of 36 resized to 36, after which the loop ends.
            if (!multiTag) {
                context.resize(elementMatch.names, !hasMore ? itemCount : itemCount + 1);
            }
            // Only the first itemCount slots are bound, so slots left over from a larger earlier
            // batch are ignored.
            for (int i = 0; i < itemCount; i++) {
                context.reset();
                Object expanded = group.items.get(i);
                resolver.bindInjections(name, injections, context, names, expanded, Boolean.FALSE);
                if (hasTags) {
                    binder.process(name, context, displayNames, expanded);
                }
            }
            // refill the buffer with the next batch from the remaining iterator
            itemCount = 0;
            // Slots are overwritten from index 0, at most visibleCount (the first batch size) per
            // round. itemCount stays 0 when there is no pending iterator or it is exhausted, which
            // ends the loop.
            if (group.pending != null) {
                Iterator<?> pending = group.pending;
                while (hasMore && itemCount < visibleCount) {
                    group.items.set(itemCount, EmptyArrays.unwrap(pending.next()));
                    hasMore = pending.hasNext();
                    itemCount++;
                }
            }
        } while (itemCount > 0);
        if (multiTag) {
            for (String tag : elementMatch.names) {
                TemplateUtils.replaceCount(context, tag, "");
            }
        }
        // Container names are bound once after all batches, with the caller's partial flag; the
        // per-scope path passes null instead.
        if (guardedNames != null) {
            resolver.bindObject(name, context, guardedNames, value, partial, false);
        }
        return true;
    }

    /**
     * True for a Java or Scala map whose keys are all Strings, including an empty map; any other
     * object gives false.
     */
    private static boolean isStringKeyedMap(Object value) {
        if (value instanceof Map) {
            return hasStringKeys((Map<?, ?>) value);
        }
        if (value instanceof scala.collection.Map) {
            return hasStringKeys((scala.collection.Map<?, ?>) value);
        }
        return false;
    }

    /**
     * Stops at the first key that is not a String.
     */
    private static boolean hasStringKeys(Map<?, ?> map) {
        boolean stringKeys = true;
        Iterator<?> keys = map.keySet().iterator();
        while (stringKeys && keys.hasNext()) {
            stringKeys = keys.next() instanceof String;
        }
        return stringKeys;
    }

    private static boolean hasStringKeys(scala.collection.Map<?, ?> map) {
        boolean stringKeys = true;
        scala.collection.Iterator<?> keys = map.keysIterator();
        while (stringKeys && keys.hasNext()) {
            stringKeys = keys.next() instanceof String;
        }
        return stringKeys;
    }

    /**
     * Narrows the running common type with one more item. With no type yet, or Object, the item's
     * own class becomes the type; if the item fits the current type, that type stays. Otherwise
     * the superclass chain is walked until a class fits. Integer then Long yields Number, while
     * String then Integer reaches Object and keeps String.
     */
    private static Class<?> commonSuperclass(Object value, Class<?> common) {
        Class<?> actual = value.getClass();
        if (common != null && common != Object.class) {
            if (actual == common || common.isAssignableFrom(actual)) {
                return common;
            }
            Class<?> clazz = common;
            while (!clazz.isAssignableFrom(actual)) {
                clazz = clazz.getSuperclass();
            }
            return clazz == Object.class ? common : clazz;
        }
        return actual;
    }

    /**
     * Buffers elements into a list sized from knownSize, or 64 when the size is unknown. Only for
     * unknown size, and only while more elements remain, it counts items and checks for
     * cancellation. At threshold, if some item is not a String-keyed map, it returns early with
     * this same iterator as pending, positioned at the next unread element.
     */
    private static ValueGroup collectIterator(Iterator<?> iterator, int knownSize, int threshold,
            DocumentFactory.CancellationToken cancellation) {
        Class<?> elementType = null;
        ArrayList<Object> items = new ArrayList<>(knownSize == -1 ? 64 : knownSize);
        boolean stringKeyedMaps = true;
        int count = 0;
        while (iterator.hasNext()) {
            Object raw = iterator.next();
            Object row = EmptyArrays.unwrap(raw);
            items.add(row);
            if (row != null) {
                stringKeyedMaps = stringKeyedMaps && isStringKeyedMap(row);
                elementType = commonSuperclass(row, elementType);
            }
            if (knownSize == -1 && iterator.hasNext()) {
                if (++count >= threshold && !stringKeyedMaps) {
                    return new ValueGroup(elementType == null ? Object.class : elementType, items, iterator,
                            stringKeyedMaps);
                }
                cancellation.throwIfCancellationRequested();
            }
        }
        // Element type falls back to Object when no non-null item was seen.
        return new ValueGroup(elementType == null ? Object.class : elementType, items, null, stringKeyedMaps);
    }

    /**
     * An Enumeration has no size, so the threshold always applies. Once threshold items are read
     * and more remain, a map-only enumeration keeps reading with a cancellation check per further
     * item. Any other enumeration stops and wraps the rest in an EnumerationIterator.
     */
    private static ValueGroup collectEnumeration(Enumeration<?> enumeration, int threshold,
            DocumentFactory.CancellationToken cancellation) {
        Class<?> elementType = null;
        ArrayList<Object> items = new ArrayList<>(64);
        boolean stringKeyedMaps = true;
        int count = 0;
        while (enumeration.hasMoreElements()) {
            Object raw = enumeration.nextElement();
            Object row = EmptyArrays.unwrap(raw);
            items.add(row);
            if (row != null) {
                stringKeyedMaps = stringKeyedMaps && isStringKeyedMap(row);
                elementType = commonSuperclass(row, elementType);
            }
            if (++count >= threshold && enumeration.hasMoreElements()) {
                if (stringKeyedMaps) {
                    cancellation.throwIfCancellationRequested();
                } else {
                    return new ValueGroup(elementType == null ? Object.class : elementType, items,
                            new EnumerationIterator(enumeration), stringKeyedMaps);
                }
            }
        }
        return new ValueGroup(elementType == null ? Object.class : elementType, items, null, stringKeyedMaps);
    }

    /**
     * Scala counterpart of the Java collectIterator; the remainder is wrapped in
     * ScalaIteratorAdapter so ValueGroup can hold it as a Java iterator.
     */
    private static ValueGroup collectIterator(scala.collection.Iterator<?> iterator, int knownSize, int threshold,
            DocumentFactory.CancellationToken cancellation) {
        Class<?> elementType = null;
        ArrayList<Object> items = new ArrayList<>(knownSize == -1 ? 64 : knownSize);
        boolean stringKeyedMaps = true;
        int count = 0;
        while (iterator.hasNext()) {
            Object raw = iterator.next();
            Object row = EmptyArrays.unwrap(raw);
            items.add(row);
            if (row != null) {
                stringKeyedMaps = stringKeyedMaps && isStringKeyedMap(row);
                elementType = commonSuperclass(row, elementType);
            }
            if (knownSize == -1 && iterator.hasNext()) {
                if (++count >= threshold && !stringKeyedMaps) {
                    return new ValueGroup(elementType == null ? Object.class : elementType, items,
                            new ScalaIteratorAdapter(iterator), stringKeyedMaps);
                }
                cancellation.throwIfCancellationRequested();
            }
        }
        return new ValueGroup(elementType == null ? Object.class : elementType, items, null, stringKeyedMaps);
    }
}
