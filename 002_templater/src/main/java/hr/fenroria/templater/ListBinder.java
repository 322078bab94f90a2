/*
 * Binds a list-like value to the tags under a template path. Accepted values are Java arrays,
 * iterators, collections, iterables, enumerations and enum classes, and Scala iterators,
 * enumerations, seqs and iterables; a Some is unwrapped and checked again. bind turns the value
 * into a Batch, which holds buffered elements plus an optional iterator over the rest. bindBatch
 * first offers a batch whose non-null elements are all String-keyed maps to the TemplateBinder;
 * otherwise bindElements resolves element tags once per element. Long inputs of unknown size
 * stream through a fixed buffer refilled in place, unless a clone tag gives each element its own
 * template copy. The list value's own tags are resolved lazily at most once per call and bound
 * after the elements.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.Seq;
import scala.reflect.ClassTag$;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

/**
 * Holds only the injected collaborators and the batch size; all per-call state is kept in locals.
 */
final class ListBinder implements Binder {
    private final TagResolver resolver;
    private final TemplateBinder matcher;
    private final Renderer renderer;
    /**
     * Element count after which an input of unknown size is split into a first batch and a
     * remainder iterator; inputs of known size are never split.
     */
    private final int batchSize;
    private final Class<?> iterableType;

    /**
     * Buffered prefix of a list value. elementType is the narrowest shared class found by
     * ValueUtils.commonSuperclass, and remainder is an iterator over unread elements. complete is
     * true when every non-null element is a map with only String keys. The batches built in bind
     * and ValueUtils get a remainder only when that flag is false, so a complete batch holds the
     * whole list.
     */
    public static final class Batch {
        final Class<?> elementType;
        final ArrayList<Object> elements;
        final Option<Iterator<Object>> remainder;
        final boolean complete;
        public Batch(Class<?> elementType, ArrayList<Object> elements, Option<Iterator<Object>> remainder, boolean isComplete) {
            this.elementType = elementType;
            this.elements = elements;
            this.remainder = remainder;
            this.complete = isComplete;
        }
    }

    /**
     * Lets the rest of an Enumeration be stored in Batch.remainder, which expects a
     * java.util.Iterator.
     */
    public static final class EnumerationAdapter implements Iterator<Object> {
        private final Enumeration<Object> source;
        public EnumerationAdapter(Enumeration<Object> source) {
            this.source = source;
        }
        @Override
        public final boolean hasNext() {
            return source.hasMoreElements();
        }
        @Override
        public final Object next() {
            return source.nextElement();
        }
    }

    /**
     * Lets the rest of a Scala iterator be stored in Batch.remainder as a java.util.Iterator.
     */
    public static final class ScalaIteratorAdapter implements Iterator<Object> {
        private final scala.collection.Iterator<Object> source;
        public ScalaIteratorAdapter(scala.collection.Iterator<Object> source) {
            this.source = source;
        }
        @Override
        public final boolean hasNext() {
            return source.hasNext();
        }
        @Override
        public final Object next() {
            return source.next();
        }
    }

    @Override
    public final boolean bind(String path, ITemplater templater, Object value, Option<Object> nextValue, RenderContext ctx) {
        try {
            // Strings are treated as scalars; Some(x) is unwrapped and checked again
            while (!(value instanceof String)) {
                if (value instanceof Object[]) {
                    return bindBatch(path, ValueUtils.batchArray((Object[]) value), templater, value, nextValue, ctx);
                }
                if (value instanceof Iterator) {
                    // Size -1 means unknown, so ValueUtils may split the iterator after batchSize
                    // elements.
                    return bindBatch(path, ValueUtils.batchIterator((Iterator<Object>) value, -1, batchSize), templater, value, nextValue, ctx);
                }
                // Tested before Iterable so the known size is passed and the batch is never split;
                // Seq is likewise tested before Scala Iterable.
                if (value instanceof Collection) {
                    final Collection<Object> coll = (Collection<Object>) value;
                    return bindBatch(path, ValueUtils.batchIterator(coll.iterator(), coll.size(), batchSize), templater, value, nextValue, ctx);
                }
                if (value instanceof Iterable) {
                    return bindBatch(path, ValueUtils.batchIterator(((Iterable<Object>) value).iterator(), -1, batchSize), templater, value, nextValue, ctx);
                }
                if (value instanceof Enumeration) {
                    final Enumeration<Object> en = (Enumeration<Object>) value;
                    // Enumeration batching is done inline; the size is never known up front
                    final ArrayList<Object> buf = new ArrayList<Object>(64);
                    // cls stays null until a non-null element is seen; an empty or all-null
                    // enumeration falls back to Object.
                    Class<?> cls = null;
                    boolean allStr = true;
                    int cnt = 0;
                    Batch enumBatch = null;
                    while (enumBatch == null && en.hasMoreElements()) {
                        final Object obj = en.nextElement();
                        buf.add(obj);
                        if (obj != null) {
                            // allStr stays true only while each non-null element is a Java or
                            // Scala map whose keys are all Strings; any other element turns it
                            // false for good.
                            allStr = allStr && (
                                obj instanceof Map ? ValueUtils.hasStringKeys((Map<?, ?>) obj) :
                                obj instanceof scala.collection.Map ? ValueUtils.hasStringKeys((scala.collection.Map<?, ?>) obj) :
                                false);
                            // Narrows the element type; e.g. Integer then Long gives Number, the
                            // closest superclass of Integer that Long extends.
                            cls = ValueUtils.commonSuperclass(obj, cls);
                        }
                        cnt += 1;
                        // Splits only after batchSize elements, when more remain and the maps are
                        // not all String-keyed. E.g. batchSize 100 and 250 elements give a
                        // 100-element buffer and an adapter over the other 150. String-keyed maps
                        // are read to the end, which keeps complete batches whole.
                        if (cnt >= batchSize && en.hasMoreElements() && !allStr) {
                            enumBatch = new Batch(
                                cls != null ? cls : Object.class,
                                buf, new Some<Iterator<Object>>(new EnumerationAdapter(en)), allStr);
                        }
                    }
                    // Without a split the enumeration is exhausted and the buffer holds
                    // everything.
                    return bindBatch(path, enumBatch != null ? enumBatch : new Batch(
                        cls != null ? cls : Object.class,
                        buf, (Option) None$.MODULE$, allStr), templater, value, nextValue, ctx);
                }
                // Only classes whose direct superclass is Enum pass; values() is static, so invoke
                // takes a null receiver.
                if (value instanceof Class && ((Class<?>) value).getSuperclass() == Enum.class) {
                    // Java enum class - bind its constants
                    final Class<?> enumClass = (Class<?>) value;
                    return bindBatch(path, ValueUtils.batchArray((Object[]) enumClass.getMethod("values").invoke(null)),
                        templater, value, nextValue, ctx);
                }
                if (value instanceof scala.collection.Iterator) {
                    return bindBatch(path, ValueUtils.batchIterator(
                        (scala.collection.Iterator<Object>) value, -1, batchSize), templater, value, nextValue, ctx);
                }
                if (value instanceof scala.Enumeration) {
                    // values() gives a ValueSet; converting it with an AnyRef ClassTag yields an
                    // Object[] so batchArray can be reused.
                    final Object[] arr = (Object[]) ((scala.Enumeration) value).values().toArray(ClassTag$.MODULE$.AnyRef());
                    return bindBatch(path, ValueUtils.batchArray(arr), templater, value, nextValue, ctx);
                }
                if (value instanceof Seq) {
                    final Seq<Object> seq = (Seq<Object>) value;
                    return bindBatch(path, ValueUtils.batchIterator(seq.iterator(), seq.size(), batchSize), templater, value, nextValue, ctx);
                }
                if (value instanceof scala.collection.Iterable) {
                    return bindBatch(path, ValueUtils.batchIterator(
                        ((scala.collection.Iterable<Object>) value).iterator(), -1, batchSize), templater, value, nextValue, ctx);
                }
                // Leaves the loop for anything else, including Some(null); e.g. Some(Some(list))
                // is unwrapped twice and then batched.
                if (!(value instanceof Some) || !(((Some<?>) value).x() instanceof Object)) {
                    break;
                }
                value = ((Some<?>) value).x();
            }
            // Strings, unmatched types and Some(null) are reported as not bound.
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private boolean bindBatch(String path, Batch batch, ITemplater templater, Object value, Option<Object> nextValue, RenderContext ctx) {
        // Whole-list binding is tried only for non-empty complete batches; if
        // TemplateBinder.bindValues declines, the elements are bound one by one.
        if (batch.complete && !batch.elements.isEmpty() && matcher.bindValues(
            path, batch.elements, batch.elementType, templater, value, ctx)) {
            return true;
        }
        return bindElements(path, batch, templater, value, nextValue, ctx);
    }

    private boolean bindElements(String path, Batch batch, ITemplater templater, Object value, Option<Object> nextValue, RenderContext ctx) {
        try {
            // Tags resolved against the value's own class, computed at most once per call
            ObjectRef cachedTS = ObjectRef.zero();
            // Bit 0 of resolved marks cachedTS as filled, so the several cachedResolve calls below
            // share one collectTags call.
            VolatileByteRef resolved = VolatileByteRef.create((byte) 0);
            // Collect sub-paths from template to know which interior tags to resolve per element
            LinkedHashSet keys = KeyCollector.collect(path, templater);
            // Element tags are collected with flag true, whereas resolveOnce collects the value's
            // own tags with false.
            TagResolver.TagSet initialTS = resolver.collectTags(path, batch.elementType, keys, true);
            String[] tags = initialTS.names;
            ArrayList<Object> elements = batch.elements;
            // The class of the list value itself, e.g. ArrayList, not of its elements.
            Class<?> valCls = value.getClass();

            if (tags.length == 0) {
                // No element tags: only remaining sub-paths of an empty list are handled here
                if (elements.isEmpty() && path.length() > 0 && !keys.isEmpty()) {
                    // Removing the value's own tags from keys first means only the remaining names
                    // are cleared or sized to zero below.
                    String[] residual = cachedResolve(path, keys, valCls, cachedTS, resolved).names;
                    Predef$.MODULE$.refArrayOps(residual).foreach(new RemoveFromKeysFunction(keys));
                    String[] allNames = (String[]) keys.toArray((Object[]) TextUtil.instance.emptyNames);
                    boolean tblHdr = FlagChecker.hasAny(templater, allNames, TextUtil.instance.tableChars)
                        || FlagChecker.hasAny(templater, allNames, TextUtil.instance.fixedChars);
                    // Table or fixed tags are not resized; each remaining name goes through
                    // TagMarkerClearer2 instead.
                    if (tblHdr) {
                        Predef$.MODULE$.refArrayOps(allNames).foreach(new TagMarkerClearer2(templater));
                    } else {
                        templater.resize(allNames, 0);
                    }
                    if (residual.length > 0) {
                        resolver.resolveObject(path, templater,
                            Conversions.ToSet.toLinkedHashSet(TextUtil.wrapNames(residual)), value,
                            (Option) None$.MODULE$, false, ctx);
                    }
                    return true;
                }
                // Returns false when there are no element tags and the empty-list cleanup does not
                // apply.
                return false;
            }
            // Sub-paths of the value itself that are not element tags
            String[] initialResolved = cachedResolve(path, keys, valCls, cachedTS, resolved).names.length != 0 && tags.length != 0
                ? (String[]) Predef$.MODULE$.refArrayOps(cachedResolve(path, keys, valCls, cachedTS, resolved).names)
                    .diff(Predef$.MODULE$.wrapRefArray(tags))
                : cachedResolve(path, keys, valCls, cachedTS, resolved).names;
            // Pending tags not covered by the value's sub-paths are cleared per element
            String[] allPending = (String[]) initialTS.pendingTags.toArray((Object[]) TextUtil.instance.emptyNames);
            // E.g. pending {a,b,c} and initialResolved {b} leave {a,c}; the diff is skipped when
            // either side is empty.
            String[] pending = initialResolved.length > 0 && allPending.length > 0
                ? (String[]) Predef$.MODULE$.refArrayOps(allPending).diff(Predef$.MODULE$.wrapRefArray(initialResolved))
                : allPending;
            boolean clearPending = pending.length > 0;
            Thread renderT = Thread.currentThread();
            // The value's class and its tag classes are pushed onto ctx before the element type
            // and its tag classes.
            ctx.pushValue(valCls, cachedResolve(path, keys, valCls, cachedTS, resolved).classes);
            ctx.pushElement(batch.elementType, initialTS.classes);
            // Pre-parse per-element bindings
            TagResolver.TagBinding[] bindings = resolver.parseBindings(path, tags);
            Option subPaths;
            // Value sub-paths are bound after the elements; None skips that step.
            if (initialResolved.length > 0) {
                subPaths = new Some(Conversions.ToSet.toLinkedHashSet(TextUtil.wrapNames(initialResolved)));
            } else {
                subPaths = (Option) None$.MODULE$;
            }
            if (!elements.isEmpty() && FlagChecker.hasAny(templater, tags, TextUtil.instance.cloneChars)) {
                // Clone mode - materialize the entire remainder, then bind each element into its own copy
                if (batch.remainder.isDefined()) {
                    // A remainder exists only when its iterator reported another element at split
                    // time, so the first next() before any hasNext() is valid.
                    Iterator<Object> rest = batch.remainder.get();
                    do {
                        elements.add(rest.next());
                    } while (rest.hasNext());
                }
                // The original templater plus elements.size()-1 clones gives one template per
                // element. E.g. 3 elements yield clone(2) and repeats of length 3, with index i
                // bound to element i.
                ITemplater[] repeats = (ITemplater[]) Predef$.MODULE$.refArrayOps(templater.clone(elements.size() - 1))
                    .$plus$colon(templater, ClassTag$.MODULE$.apply(ITemplater.class));
                for (int i = 0; i < repeats.length; i++) {
                    // In clone mode interruption is checked before every element.
                    if (renderT.isInterrupted()) {
                        throw new InterruptedException("Current thread has been interrupted");
                    }
                    ITemplater currentTemplate = repeats[i];
                    Object elem = elements.get(i);
                    // Clone mode passes None as the flag; the streaming branch passes
                    // TextUtil.instance.defaultFlag.
                    resolver.resolveBindings(path, bindings, currentTemplate, keys, elem, (Option) None$.MODULE$, ctx);
                    if (clearPending) {
                        renderer.process(path, currentTemplate, pending, elem);
                    }
                    if (subPaths.isDefined()) {
                        // Each copy receives the value's sub-paths, with nextValue replaced by
                        // None.
                        resolver.resolveObject(path, currentTemplate, (LinkedHashSet) subPaths.get(), value,
                            (Option) None$.MODULE$, false, ctx);
                    }
                }
            } else {
                // Table and fixed tags are not resized; they are cleared after the loop
                boolean tblHdr = FlagChecker.hasAny(templater, tags, TextUtil.instance.tableChars)
                    || FlagChecker.hasAny(templater, tags, TextUtil.instance.fixedChars);
                // Interruption is checked every 2048 elements
                int throttle = 0;
                // end is the buffer capacity reused for every refill; ptr counts the filled slots
                // in the current pass.
                int end = elements.size();
                int ptr = end;
                // hasRemainder stays true only while the remainder iterator still has elements.
                boolean hasRemainder = batch.remainder.isDefined();
                // A do-while, so even an empty list with no remainder makes one pass; that pass
                // only sizes the tags to 0, unless they are table or fixed tags.
                do {
                    if (!tblHdr) {
                        // end+1 is passed while more elements may follow, and the exact fill count
                        // on the last pass. E.g. end 100 and 250 elements give sizes 101, 101 and
                        // 50.
                        templater.resize(tags, hasRemainder ? end + 1 : ptr);
                    }
                    for (int i = 0; i < ptr; i++) {
                        // throttle is not reset between passes, so the count spans the whole list.
                        if (++throttle == 2048) {
                            if (renderT.isInterrupted()) {
                                throw new InterruptedException("Current thread has been interrupted");
                            }
                            throttle = 0;
                        }
                        Object elem = elements.get(i);
                        resolver.resolveBindings(path, bindings, templater, keys, elem, TextUtil.instance.defaultFlag, ctx);
                        if (clearPending) {
                            renderer.process(path, templater, pending, elem);
                        }
                    }
                    // Refill the buffer from the remainder, reusing its slots
                    ptr = 0;
                    if (batch.remainder.isDefined()) {
                        Iterator<Object> rest = batch.remainder.get();
                        // Slots are overwritten from index 0; slots past ptr keep stale elements,
                        // but the next pass reads only the first ptr. The loop stops when the
                        // buffer is full or the iterator is drained.
                        for (; hasRemainder && ptr < end; hasRemainder = rest.hasNext(), ptr++) {
                            elements.set(ptr, rest.next());
                        }
                    }
                } while (ptr > 0);
                if (tblHdr) {
                    // Table and fixed tags skipped by resize are passed to TagMarkerClearer once
                    // all elements are bound.
                    Predef$.MODULE$.refArrayOps(tags).foreach(new TagMarkerClearer(templater));
                }
                if (subPaths.isDefined()) {
                    // Unlike clone mode, sub-paths are bound once on the single templater and
                    // receive the caller's nextValue.
                    resolver.resolveObject(path, templater, (LinkedHashSet) subPaths.get(), value, nextValue, false, ctx);
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private final TagResolver.TagSet resolveOnce(String path, LinkedHashSet keys, Class<?> valCls, ObjectRef cachedTS, VolatileByteRef resolved) {
        synchronized (this) {
            // Checked again under the lock, so collectTags runs once even if two callers saw the
            // flag unset.
            if ((byte) (resolved.elem & 1) == 0) {
                cachedTS.elem = resolver.collectTags(path, valCls, keys, false);
                resolved.elem |= 1;
            }
        }
        return (TagResolver.TagSet) cachedTS.elem;
    }

    private final TagResolver.TagSet cachedResolve(String path, LinkedHashSet keys, Class<?> valCls, ObjectRef cachedTS, VolatileByteRef resolved) {
        // Skips the lock once bit 0 is set.
        if ((byte) (resolved.elem & 1) == 0) {
            return resolveOnce(path, keys, valCls, cachedTS, resolved);
        }
        return (TagResolver.TagSet) cachedTS.elem;
    }

    public ListBinder(TagResolver resolver, TemplateBinder matcher, Renderer renderer, int batchSize) {
        this.resolver = resolver;
        this.matcher = matcher;
        this.renderer = renderer;
        this.batchSize = batchSize;
        this.iterableType = scala.collection.Iterable.class;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable propagates unchanged.
        // The return type only lets callers write throw rethrow(x) as a terminating statement.
        throw (T) thrown;
    }
}
