/*
 * Renders a list-like value (a Java array, iterator, collection, iterable or enumeration, or a
 * Scala iterator, sequence or iterable) into the template section whose tags start with the field
 * name. handle turns the value into an ElementBatch: elements are unwrapped, a shared element type
 * is worked out, and a flag records whether every non-null element is a String-keyed map. Batches
 * of such maps go to MapListRenderer first; any other batch, or one it declines, is bound row by
 * row through ReflectiveBinder in renderBlock. Sources of unknown size are read batchSize elements
 * at a time, and the unread remainder travels in the batch as an iterator that renderBlock keeps
 * consuming.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

import lombok.SneakyThrows;
import scala.collection.Map;
import scala.collection.Seq;

final class SectionRenderer implements FieldHandler {
    private static final String[] EMPTY_STRINGS = new String[0];

    private final ReflectiveBinder resolver;
    private final MapListRenderer mapRenderer;
    private final TagAction valueWriter;
    /**
     * Number of elements read from a source of unknown size, or from an enumeration, before the
     * rest is left unread in the batch; a list made only of String-keyed maps is always read whole
     * regardless of this value.
     */
    private final int batchSize;

    public SectionRenderer(ReflectiveBinder resolver, MapListRenderer mapRenderer, TagAction valueWriter, int batchSize) {
        this.resolver = resolver;
        this.mapRenderer = mapRenderer;
        this.valueWriter = valueWriter;
        this.batchSize = batchSize;
    }

    @Override
    public boolean handle(String field, ScopedTemplater builder, Object value, Boolean first) {
        // A String is rejected before the list checks so it is never iterated as a sequence;
        // returning false leaves the value to other handlers.
        if (value instanceof String)
            return false;

        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Class<?> componentType = array.getClass().getComponentType();
            Class<?> elementType = componentType;
            // Starts false for an empty array, so an empty array never reaches the map renderer;
            // otherwise it stays true only while every non-null element is a String-keyed map.
            // Null elements stay in the list but affect neither the flag nor the type.
            boolean isListOfMaps = array.length > 0;
            ArrayList<Object> elements = new ArrayList<>(array.length);
            for (int i = 0; i < array.length; i++) {
                Object e = Utils.unwrap(array[i]);
                elements.add(e);
                if (e != null) {
                    isListOfMaps = isListOfMaps && isStringKeyedMap(e);
                    elementType = commonType(e, elementType);
                }
            }
            if (elementType == Object.class) elementType = componentType;
            // Arrays are read whole, so this batch never carries a rest iterator.
            return renderElements(field, new ElementBatch(elementType, elements, null, isListOfMaps), builder, value, first);
        } else if (value instanceof Iterator<?>) {
            // java.util.Iterator
            return renderElements(field, collectIterator((Iterator<?>) value, -1, batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof Collection<?>) {
            // Collection is tested before the plain Iterable case so its size is known; with a
            // known size collectIterator reads every element in one batch and never hands over a
            // remainder.
            return renderElements(field, collectIterator(((Collection<?>) value).iterator(), ((Collection<?>) value).size(), batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof Iterable<?>) {
            return renderElements(field, collectIterator(((Iterable<?>) value).iterator(), -1, batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof Enumeration) {
            // An Enumeration has no size, so collectEnumeration always applies batchSize.
            return renderElements(field, collectEnumeration((Enumeration<?>) value, batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof scala.collection.Iterator<?>) {
            return renderElements(field, collectIterator((scala.collection.Iterator<?>) value, -1, batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof Seq<?>) {
            // Seq precedes the Scala Iterable case for the same reason: its known size makes the
            // whole sequence a single batch.
            return renderElements(field, collectIterator(((Seq<?>) value).iterator(), ((Seq<?>) value).size(), batchSize, builder.cancellationToken), builder, value, first);
        } else if (value instanceof scala.collection.Iterable<?>) {
            return renderElements(field, collectIterator(((scala.collection.Iterable<?>) value).iterator(), -1, batchSize, builder.cancellationToken), builder, value, first);
        }

        // Anything else, including null, which fails every instanceof test, is declined.
        return false;
    }

    // when every element is a String-keyed map, the map list renderer gets
    // the first try; otherwise (or when it declines) the batch is rendered
    // as a block list.
    private boolean renderElements(String field, ElementBatch batch, ScopedTemplater builder, Object value, Boolean first) {
        if (batch.homogeneous && !batch.elements.isEmpty()) {
            if (mapRenderer.renderList(field, batch.elements, batch.elementType, builder, value))
                return true;
        }
        return renderBlock(field, batch, builder, value, first);
    }

    @SneakyThrows
    private boolean renderBlock(String field, ElementBatch batch, ScopedTemplater builder, Object value, Boolean first) {
        // All tags under the field name; in the empty-list case below, the container's own tags
        // are removed from this set.
        LinkedHashSet<String> matches = TagCompletion.tagsStartingWith(field, builder);
        // Tags resolvable on the element type; the names become the row tags, and the unmatched
        // ones become leftovers for valueWriter.
        ReflectiveBinder.TagSelection values = resolver.select(field, batch.elementType, matches, true);
        String[] parts = values.names;
        ArrayList<Object> elements = batch.elements;

        Class<?> type = value.getClass();
        // Tags resolvable on the class of the container value itself, which are bound once for the
        // whole list rather than once per row.
        ReflectiveBinder.TagSelection childValues = resolver.select(field, type, matches, false);
        if (parts.length == 0) {
            // no tags matched against the element type; an empty list still
            // has to clean up the tags of its section
            if (elements.isEmpty() && field.length() > 0 && !matches.isEmpty()) {
                String[] childNames = childValues.names;
                for (String name : childNames) {
                    matches.remove(name);
                }
                String[] remaining = matches.toArray(EMPTY_STRINGS);
                // With table or fixed metadata the remaining tags are cleared to empty text;
                // otherwise resizing to zero removes the section's rows.
                if (TemplaterUtil.hasAnyMetadata(builder, remaining, TemplaterUtil.TABLE_CHARS)
                        || TemplaterUtil.hasAnyMetadata(builder, remaining, TemplaterUtil.FIXED_CHARS)) {
                    for (String name : remaining) {
                        TemplaterUtil.repeatReplace(builder, name, "");
                    }
                } else {
                    builder.resize(remaining, 0);
                }
                if (childNames.length > 0) {
                    resolver.bindObject(field, builder, TemplaterUtil.toSet(childNames), value, null, false);
                }
                return true;
            }
            // A non-empty list with no element tags is declined.
            return false;
        }
        // Container tags that are not also element tags; they are bound against the whole value
        // after the rows.
        String[] containerParts = TemplaterUtil.exclude(childValues.names, parts);
        // Element leftovers minus the tags already bound as container tags, so valueWriter does
        // not write them again.
        String[] unmatched = TemplaterUtil.exclude(values.unmatched.toArray(EMPTY_STRINGS), containerParts);
        boolean hasLeftover = unmatched.length > 0;

        // push matching tags first
        builder.registerClassWith(type, childValues.types, TagCompletion.firstNonNull(elements));
        // if the element type is available -> register as first, but allow list and other matches override
        builder.registerClass(batch.elementType, values.types);

        // Bindings are parsed once and reused for every element of every batch.
        ReflectiveBinder.TagBinding[] tagsp = resolver.parseBindings(field, parts);
        LinkedHashSet<String> containerSet = containerParts.length > 0 ? TemplaterUtil.toSet(containerParts) : null;

        if (!elements.isEmpty() && TemplaterUtil.hasAnyMetadata(builder, parts, TemplaterUtil.CLONE_CHARS)) {
            // cloning needs every element up front, so the rest of the source is drained
            if (batch.rest != null) {
                // rest is only set while the source still had an element, so the do-while may call
                // next before the first hasNext.
                Iterator<?> it = batch.rest;
                do {
                    elements.add(Utils.unwrap(it.next()));
                } while (it.hasNext());
            }
            // The builder serves the first element and builder.clone supplies one copy for each
            // further element, so delegate i always pairs with element i; for example, 4 elements
            // give the builder plus 3 clones.
            ArrayList<Templater> delegates = new ArrayList<>(elements.size());
            delegates.add(builder);
            delegates.addAll(Arrays.asList(builder.clone(elements.size() - 1)));

            for (int i = 0; i < delegates.size(); i++) {
                try (ScopedTemplater cb = builder.withDelegate(delegates.get(i))) {
                    Object element = elements.get(i);
                    resolver.bindBindings(field, tagsp, cb, matches, element, null);
                    if (hasLeftover) {
                        valueWriter.accept(field, cb, unmatched, element);
                    }
                    // Container tags are bound inside every copy, so each cloned block carries the
                    // container values too.
                    if (containerSet != null) {
                        resolver.bindObject(field, cb, containerSet, value, null, false);
                    }
                }
            }
        } else {
            // Table or fixed metadata keeps the template's rows as laid out: no resize happens,
            // and the row tags are cleared after all batches.
            boolean keepTags = TemplaterUtil.hasAnyMetadata(builder, parts, TemplaterUtil.TABLE_CHARS)
                    || TemplaterUtil.hasAnyMetadata(builder, parts, TemplaterUtil.FIXED_CHARS);
            // size is the first batch's length and the most elements held at once; later batches
            // overwrite the same list slots.
            int size = elements.size();
            int count = size;
            boolean more = batch.rest != null;
            // The leftovers are resized with the row tags, so each copy gets its own leftover tag
            // for valueWriter; with an empty field name they stay out, as in MapListRenderer.
            String[] rowTags = hasLeftover && !field.isEmpty() ? XmlUtils.concatArrays(parts, unmatched) : parts;
            // render one batch at a time; while the source has more elements
            // the list keeps one extra row for the next batch
            do {
                if (!keepTags) {
                    // Example with batchSize 3 and 7 elements: the rows are sized to 4, 4 and then
                    // 1 while 3, 3 and 1 elements are bound, with the spare row receiving each
                    // following batch.
                    builder.resize(rowTags, !more ? count : size + 1);
                }
                for (int i = 0; i < count; i++) {
                    builder.reset();
                    Object element = elements.get(i);
                    resolver.bindBindings(field, tagsp, builder, matches, element, Boolean.FALSE);
                    if (hasLeftover) {
                        valueWriter.accept(field, builder, unmatched, element);
                    }
                }
                // Refill: up to size elements are pulled into slots 0 to size-1, and more turns
                // false once the source is exhausted. count is the number of fresh slots, so slots
                // past count hold elements already bound and are not bound again.
                count = 0;
                if (batch.rest != null) {
                    Iterator<?> it = batch.rest;
                    for (; more && count < size; more = it.hasNext(), count++) {
                        elements.set(count, Utils.unwrap(it.next()));
                    }
                }
            } while (count > 0);
            if (keepTags) {
                for (String name : parts) {
                    TemplaterUtil.repeatReplace(builder, name, "");
                }
            }
            if (containerSet != null) {
                // Container tags are bound once after all rows, passing first through unchanged.
                resolver.bindObject(field, builder, containerSet, value, first, false);
            }
        }

        return true;
    }

    // true when every key of the map is a String
    private static boolean allKeysAreStrings(Map<?, ?> map) {
        // Stops at the first non-String key; an empty map counts as String-keyed.
        scala.collection.Iterator<?> it = map.keysIterator();
        boolean ok = true;
        while (ok && it.hasNext()) {
            ok = it.next() instanceof String;
        }
        return ok;
    }
    private static boolean allKeysAreStrings(java.util.Map<?, ?> map) {
        java.util.Iterator<?> it = map.keySet().iterator();
        boolean ok = true;
        while (ok && it.hasNext()) {
            ok = it.next() instanceof String;
        }
        return ok;
    }

    // common class of the current element and the type seen so far; falls
    // back to the type seen so far when the only shared ancestor is Object
    private static Class<?> commonType(Object current, Class<?> previous) {
        Class<?> cur = current.getClass();
        if (previous != null && previous != Object.class) {
            // Example: previous Integer with a Long element walks Integer up to Number, which
            // accepts Long, giving Number; a String after Integer walks up to Object, so Integer
            // is kept. When cur is a subtype of previous, previous is kept as well.
            if (cur != previous && !previous.isAssignableFrom(cur)) {
                Class<?> common = previous;
                while (!common.isAssignableFrom(cur)) common = common.getSuperclass();
                if (common == Object.class) return previous;
                return common;
            }
            return previous;
        }
        // No narrower type is known yet (null or Object), so the element's own class becomes the
        // type.
        return cur;
    }

    // collects elements of a live source into a list.  the homogeneous flag
    // tracks whether every non-null element is a String-keyed Map.  once
    // batchSize elements are collected from a source of unknown size and the
    // elements are not all maps, the rest of the source is handed over.
    private static ElementBatch collectIterator(Iterator<?> it, int knownSize, int batchSize, DocumentFactory.CancellationToken cancellationToken) {
        Class<?> elementType = null;
        // With a known size the list is presized and the batching branch below never runs, so the
        // whole source is read.
        ArrayList<Object> elements = new ArrayList<>(knownSize == -1 ? 64 : knownSize);
        boolean allStringMaps = true;
        int count = 0;
        while (it.hasNext()) {
            Object e = Utils.unwrap(it.next());
            elements.add(e);
            if (e != null) {
                allStringMaps = allStringMaps && isStringKeyedMap(e);
                elementType = commonType(e, elementType);
            }
            // count only grows while more elements follow; for example, batchSize 3 over 5 non-map
            // elements returns after the third with the iterator at the fourth, so a handed-over
            // rest always has an element left.
            if (knownSize == -1 && it.hasNext()) {
                // A list of maps is never split, because the map renderer collects keys from every
                // element.
                if (++count >= batchSize && !allStringMaps)
                    return new ElementBatch(elementType == null ? Object.class : elementType, elements, it, allStringMaps);
                // Cancellation is checked once per element while reading a source of unknown size.
                cancellationToken.throwIfCancellationRequested();
            }
        }
        return new ElementBatch(elementType == null ? Object.class : elementType, elements, null, allStringMaps);
    }

    /**
     * Works like collectIterator for an unknown size, but cancellation is checked only after
     * batchSize elements when more remain, and the remainder is wrapped in EnumerationAdapter.
     */
    private static ElementBatch collectEnumeration(Enumeration<?> e, int batchSize, DocumentFactory.CancellationToken cancellationToken) {
        Class<?> elementType = null;
        ArrayList<Object> elements = new ArrayList<>(64);
        boolean allStringMaps = true;
        int count = 0;
        while (e.hasMoreElements()) {
            Object v = Utils.unwrap(e.nextElement());
            elements.add(v);
            if (v != null) {
                allStringMaps = allStringMaps && isStringKeyedMap(v);
                elementType = commonType(v, elementType);
            }
            count++;
            if (count >= batchSize && e.hasMoreElements()) {
                if (!allStringMaps)
                    return new ElementBatch(elementType == null ? Object.class : elementType, elements, new EnumerationAdapter(e), allStringMaps);
                cancellationToken.throwIfCancellationRequested();
            }
        }
        return new ElementBatch(elementType == null ? Object.class : elementType, elements, null, allStringMaps);
    }

    /**
     * Scala counterpart of collectIterator; the unread remainder is wrapped in
     * ScalaIteratorAdapter so renderBlock can consume it as a java.util.Iterator.
     */
    private static ElementBatch collectIterator(scala.collection.Iterator<?> it, int knownSize, int batchSize, DocumentFactory.CancellationToken cancellationToken) {
        Class<?> elementType = null;
        ArrayList<Object> elements = new ArrayList<>(knownSize == -1 ? 64 : knownSize);
        boolean allStringMaps = true;
        int count = 0;
        while (it.hasNext()) {
            Object e = it.next();
            e = Utils.unwrap(e);
            elements.add(e);
            if (e != null) {
                allStringMaps = allStringMaps && isStringKeyedMap(e);
                elementType = commonType(e, elementType);
            }
            if (knownSize == -1 && it.hasNext()) {
                if (++count >= batchSize && !allStringMaps)
                    return new ElementBatch(elementType == null ? Object.class : elementType, elements, new ScalaIteratorAdapter(it), allStringMaps);
                cancellationToken.throwIfCancellationRequested();
            }
        }
        return new ElementBatch(elementType == null ? Object.class : elementType, elements, null, allStringMaps);
    }

    // true for java or scala maps whose keys are all Strings
    private static boolean isStringKeyedMap(Object o) {
        if (o instanceof java.util.Map<?, ?>) return allKeysAreStrings((java.util.Map<?, ?>) o);
        if (o instanceof Map<?, ?>) return allKeysAreStrings((Map<?, ?>) o);
        return false;
    }

    // adapters expose the remaining part of a live source as a java.util.Iterator
    static final class ScalaIteratorAdapter
            implements Iterator<Object> {
        private final scala.collection.Iterator<?> src;
        public ScalaIteratorAdapter(scala.collection.Iterator<?> src) { this.src = src; }
        @Override public boolean hasNext() { return src.hasNext(); }
        @Override public Object next() { return src.next(); }
    }

    static final class EnumerationAdapter implements Iterator<Object> {
        private final Enumeration<?> src;
        public EnumerationAdapter(Enumeration<?> src) { this.src = src; }
        @Override public boolean hasNext() { return src.hasMoreElements(); }
        @Override public Object next() { return src.nextElement(); }
    }

    static final class ElementBatch {
        public final Class<?> elementType;
        public final ArrayList<Object> elements;
        /**
         * Null when the source was read whole; otherwise it holds the unread part and has at least
         * one element left.
         */
        public final Iterator<?> rest;
        /**
         * True when every non-null element is a String-keyed map; an empty batch from an iterator
         * or collection is also true, which is why renderElements checks for elements as well.
         */
        public final boolean homogeneous;

        ElementBatch(Class<?> elementType, ArrayList<Object> elements, Iterator<?> rest, boolean homogeneous) {
            this.elementType = elementType;
            this.elements = elements;
            this.rest = rest;
            this.homogeneous = homogeneous;
        }
    }
}
