/*
 * Holds one template element together with its optional table scope, its column parts, a cell
 * binding that can be replaced and the names it resolves to. It also bundles static collection
 * helpers that work on java.util collections with Scala Function and Option arguments, unboxing
 * predicate results through BoxesRunTime. The constructor settles the names once. Explicit names
 * win; with no names and no scope an empty default applies; otherwise a single name is derived
 * from the enclosing row. Each nested helper keeps a singleton in INSTANCE, which its constructor
 * sets during static initialization.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.Tuple2;
import scala.math.Ordering;
import scala.reflect.ClassTag;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class TemplateNode {
    public final Element element;
    public final Option<TableWriter> scope;
    public final ColumnInfo[] parts;
    /**
     * Not final, so the binding can be swapped after construction; every other field is fixed once
     * the constructor returns.
     */
    public Option<CellRef> binding;
    /**
     * True when the caller passed no names, even if argNames later holds a default or the name
     * comes from the row.
     */
    public final boolean namesEmpty;
    private final Option<String[]> argNames;
    /**
     * Never null: it is either the array held in argNames or a one-element array keyed from the
     * enclosing row.
     */
    public final String[] resolvedNames;

    /**
     * Recomputed on every call from element via DocxXmlUtils.findAncestorByName with the row tag
     * name; nothing is cached, so each call repeats the lookup.
     */
    public final Element getElement(){
        return DocxXmlUtils.findAncestorByName(this.element, XmlNames.INSTANCE.rowTag);
    }

    public TemplateNode(Element element, Option<TableWriter> scope, ColumnInfo[] parts, Option<String[]> argNames0, Option<CellRef> binding) {
        this.element = element;
        this.scope = scope;
        this.parts = parts;
        this.binding = binding;
        // Captured before argNames0 is replaced by a default below, so it reflects only what the
        // caller passed.
        this.namesEmpty = argNames0.isEmpty();
        // With no names and no scope, ColumnResolver.INSTANCE.emptyNames is used; with no names
        // but a scope, argNames stays None so the row branch below supplies the name.
        this.argNames = (argNames0.isDefined()
                ? argNames0
                : scope.isEmpty() ? ColumnResolver.INSTANCE.emptyNames
                : (Option<String[]>) (Option) None$.MODULE$);
        Option<String[]> names;
        // A Some, whether from the caller or the no-scope default, has its array stored directly.
        // The else branch calls getElement, which reads this.element, so element must already be
        // assigned.
        if ((names = this.argNames) instanceof Some) {
            resolvedNames = (String[]) ((Some<?>) names).x();
        }
        else {
            // no explicit names: derive a single name from the enclosing row
            resolvedNames = new String[]{DocxXmlUtils.elementKey(ElementUtil.INSTANCE.same(getElement()))};
        }
    }
    /**
     * The static block creates the one instance and its constructor publishes it in INSTANCE; the
     * helper methods are static and need no instance.
     */
    public static final class MapUtil$ {
        public static MapUtil$ INSTANCE;
        static {
            new MapUtil$();
        }

        /**
         * Builds a new HashMap with the same keys and f applied once to each value, in m's
         * iteration order; m is left unchanged.
         */
        public static <S, K, V> Map<K, S> mapValues(HashMap<K, V> m, Function1<V, S> f) {
            final Iterator<Map.Entry<K, V>> iter = m.entrySet().iterator();
            final HashMap<K, S> r = new HashMap<>(m.size());
            while(iter.hasNext()){
                final Map.Entry<K, V> kv = iter.next();
                r.put(kv.getKey(), f.apply(kv.getValue()));
            }
            return r;
        }

        /**
         * A key mapped to null counts as absent, so create runs and its result replaces the null;
         * if create returns null, the next call runs create again.
         */
        public static <K, V> V getOrPut(HashMap<K, V> m, K k, Function0<V> create) {
            V r;
            if ((r = m.get(k)) == null) {
                r = create.apply();
                m.put(k, r);
            }
            return r;
        }

        public MapUtil$() {
            INSTANCE = this;

        }
    }
    public static final class SetUtil$ {
        public static SetUtil$ INSTANCE;
        static {
            new SetUtil$();
        }

        public static <R, T> void forEach(final Set<T> s, final Function1<T, R> f){
            if(!s.isEmpty()) {
                for (T x : s)
                    f.apply(x);
            }
        }

        /**
         * Stops at the first element whose predicate unboxes to true; an empty set gives false
         * without calling p.
         */
        public static <T> boolean exists(final Set<T> s, Function1<T, Object> p){
            if(s.isEmpty()) return false;
            final Iterator<T> iter = s.iterator();
            boolean result = false;
            while(!result && iter.hasNext()){
                result = BoxesRunTime.unboxToBoolean(p.apply(iter.next()));
            }

            return result;
        }

        public SetUtil$() {
            INSTANCE = this;

        }
    }
    public static final class CollectionUtil$ {
        public static CollectionUtil$ INSTANCE;
        static {
            new CollectionUtil$();
        }

        public static <R, T> void forEach(final java.util.Collection<T> s, final Function1<T, R> f){
            if(!s.isEmpty()) {
                for (T x : s) {
                    f.apply(x);
                }
            }
        }

        /**
         * Returns the first match in iteration order as Some, or None when nothing matches or the
         * collection is empty; p is not called after a match.
         */
        public static <T> Option<T> find(final java.util.Collection<T> s, Function1<T, Object> p){
            if(s.isEmpty()) return (Option<T>) (Option) None$.MODULE$;
            final Iterator<T> iter = s.iterator();
            Option<T> result = (Option<T>) (Option) None$.MODULE$;
            while(result.isEmpty() && iter.hasNext()){
                final T v = iter.next();
                if(BoxesRunTime.unboxToBoolean(p.apply(v))) result = new Some<>(v);
            }

            return result;
        }

        public CollectionUtil$() {
            INSTANCE = this;

        }
    }
    public static final class ArrayUtil$ {
        public static ArrayUtil$ INSTANCE;
        static {
            new ArrayUtil$();
        }

        /**
         * Accepts any array, primitive or reference, through ScalaRunTime, which boxes primitive
         * elements. Duplicates collapse to their first position, so [3, 1, 3] becomes {3, 1}.
         */
        public static <T> LinkedHashSet<T> toLinkedHashSet(final Object a) {
            final LinkedHashSet<T> r = new LinkedHashSet<>(ScalaRunTime$.MODULE$.array_length(a));
            for(int i=0;i<ScalaRunTime$.MODULE$.array_length(a);i++) {
                r.add((T) ScalaRunTime$.MODULE$.array_apply(a, i));
            }
            return r;
        }

        public ArrayUtil$() {
            INSTANCE = this;

        }
    }
    public static final class ListUtil$ {
        public static ListUtil$ INSTANCE;
        static {
            new ListUtil$();
        }

        /**
         * size() is read on every pass, so elements that f appends to s are visited too.
         */
        public static <R, T> void forEach(final ArrayList<T> s, final Function1<T, R> f){
            for(int i=0;i<s.size();i++) {
                f.apply(s.get(i));
            }
        }

        /**
         * Requires a non-empty list, because s.get(0) throws otherwise. Strict comparisons keep
         * the first of equal keys: for keys [3, 1, 3, 5, 1], min is the element with the first 1
         * and max the one with 5. A new minimum cannot also exceed the current maximum, so the
         * else branch misses nothing.
         */
        public static <B, T> Tuple2<T, T> minMaxPair(final ArrayList<T> s, Function1<T, B> f, Ordering<B> orderer){
            T min = s.get(0);
            B minKey = f.apply(min);
            T max = s.get(0);
            B maxKey = f.apply(max);
            for(int i=1;i<s.size();i++) {
                final T v = s.get(i);
                final B k = f.apply(v);
                if(orderer.compare(k, minKey) < 0){
                    min = v;
                    minKey = k;
                }
                else if(orderer.compare(k, maxKey) > 0){
                    max = v;
                    maxKey = k;
                }
            }
            return new Tuple2<>(Predef$.MODULE$.ArrowAssoc(min), max);
        }

        /**
         * Scans from the end and returns the last match as Some, or None; p is never called for
         * elements before that match.
         */
        public static <T> Option<T> findLast(final ArrayList<T> s, Function1<T, Object> p){
            if(s.isEmpty()) return (Option<T>) (Option) None$.MODULE$;
            int i=s.size()-1;
            Option<T> result = (Option<T>) (Option) None$.MODULE$;
            while(result.isEmpty() && i >= 0){
                final T v = s.get(i--);
                if(BoxesRunTime.unboxToBoolean(p.apply(v))) result = new Some<>(v);
            }

            return result;
        }

        /**
         * Returns a new list and leaves s unchanged; for [a, b, c], i = 0 reads index 2, giving
         * [c, b, a].
         */
        public static<T> ArrayList<T> reversed(final ArrayList<T> s){
            final ArrayList<T> r = new ArrayList<>(s.size());
            for(int i=0;i<s.size();i++){
                r.add(s.get(s.size()-i-1));
            }
            return r;
        }

        /**
         * The ClassTag fixes the runtime element type of the new array, and array_update unboxes
         * into it when that type is primitive; the result is typed Object because its array type
         * varies.
         */
        @SuppressWarnings("unchecked")
        public static <X, T> Object toArray(ArrayList<T> list, ClassTag<X> mt) {
            final Object a = mt.newArray(list.size());
            for (int i = 0; i < list.size(); i++) {
                ScalaRunTime$.MODULE$.array_update(a, i, list.get(i));
            }
            return a;
        }

        public static <T> scala.collection.mutable.ArrayBuffer<T> toArrayBuffer(ArrayList<T> list) {
            final scala.collection.mutable.ArrayBuffer<T> a = new scala.collection.mutable.ArrayBuffer<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                a.$plus$eq(list.get(i));
            }
            return a;
        }

        public static <T> ArrayList<T> filter(ArrayList<T> a, Function1<T, Object> p) {
            final ArrayList<T> r = new ArrayList<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                final T x = a.get(i);
                if (BoxesRunTime.unboxToBoolean(p.apply(x))) r.add(x);
            }
            return r;
        }

        /**
         * Appends matches to r without clearing it, so r can collect results across several calls.
         */
        public static <T> void filterInto(ArrayList<T> a, Function1<T, Object> p, ArrayList<T> r) {
            for (int i = 0; i < a.size(); i++) {
                final T x = a.get(i);
                if (BoxesRunTime.unboxToBoolean(p.apply(x))) r.add(x);
            }
        }

        public static <T> int count(ArrayList<T> a, Function1<T, Object> p) {
            int r = 0;
            for (int i = 0; i < a.size(); i++) {
                final T x = a.get(i);
                if (BoxesRunTime.unboxToBoolean(p.apply(x))) r++;
            }
            return r;
        }

        /**
         * Short-circuits on the first true; an empty list gives false.
         */
        public static <T> boolean exists(ArrayList<T> a, Function1<T, Object> p) {
            int i = 0;
            boolean r = false;
            while (!r && i < a.size()) {
                r = BoxesRunTime.unboxToBoolean(p.apply(a.get(i)));
                i++;
            }
            return r;
        }

        /**
         * i is incremented after each test, so a match sits at i - 1: a match at index 2 leaves i
         * at 3 and returns 2. Without a match the result is -1.
         */
        public static <T> int indexWhere(ArrayList<T> a, Function1<T, Object> p) {
            int i = 0;
            boolean r = false;
            while (!r && i < a.size()) {
                r = BoxesRunTime.unboxToBoolean(p.apply(a.get(i)));
                i++;
            }
            if(r) return i - 1;
            return -1;
        }

        /**
         * Stops at the first false; an empty list gives true.
         */
        public static <T> boolean forall(ArrayList<T> a, Function1<T, Object> p) {
            int i = 0;
            boolean r = true;
            while (r && i < a.size()) {
                r = BoxesRunTime.unboxToBoolean(p.apply(a.get(i)));
                i++;
            }
            return r;
        }

        /**
         * Keeps only defined results, without duplicates, in first-seen order.
         */
        public static <S, T> scala.collection.mutable.LinkedHashSet<S> collectToSet(ArrayList<T> a, Function1<T, Option<S>> p) {
            final scala.collection.mutable.LinkedHashSet<S> r = new scala.collection.mutable.LinkedHashSet<>();
            for (int i = 0; i < a.size(); i++) {
                final Option<S> s = p.apply(a.get(i));
                if(s.isDefined()) r.add(s.get());
            }
            return r;
        }

        public static <T> Option<T> headOption(ArrayList<T> a) {
            if(a.isEmpty()) return (Option<T>) (Option) None$.MODULE$;
            return new Some<>(a.get(0));
        }

        /**
         * Throws on an empty list, unlike headOption.
         */
        public static <T> T head(ArrayList<T> a) {
            return a.get(0);
        }

        public static <T> Option<T> lastOption(ArrayList<T> a) {
            if(a.isEmpty()) return (Option<T>) (Option) None$.MODULE$;
            return new Some<>(a.get(a.size() - 1));
        }

        /**
         * Throws on an empty list, unlike lastOption.
         */
        public static <T> T last(ArrayList<T> a) {
            return a.get(a.size() - 1);
        }

        public static <R, T> ArrayList<R> map(ArrayList<T> a, Function1<T, R> f) {
            final ArrayList<R> r = new ArrayList<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                r.add(f.apply(a.get(i)));
            }
            return r;
        }

        /**
         * Later elements with an equal key overwrite earlier ones, so the map can hold fewer
         * entries than a.
         */
        public static <K, V, T>  HashMap<K, V> toMap(ArrayList<T> a, Function1<T, K> f, Function1<T, V> f2) {
            final HashMap<K, V> r = new HashMap<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                final T x = a.get(i);
                r.put(f.apply(x), f2.apply(x));
            }
            return r;
        }

        public static <R, T> ArrayList<R> collectDefined(ArrayList<T> a, Function1<T, Option<R>> f) {
            final ArrayList<R> r = new ArrayList<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                final Option<R> o = f.apply(a.get(i));
                if(o.isDefined()) r.add(o.get());
            }
            return r;
        }

        public static <R, T> ArrayList<R> flatMap(ArrayList<T> a, Function1<T, java.util.Collection<R>> f) {
            final ArrayList<R> r = new ArrayList<>(a.size());
            for (int i = 0; i < a.size(); i++) {
                final java.util.Collection<R> rs = f.apply(a.get(i));
                r.addAll(rs);
            }
            return r;
        }

        /**
         * Requires a non-empty list; the first element seeds the maximum, and each result is
         * unboxed as an int.
         */
        public static <T> int maxInt(ArrayList<T> a, Function1<T, Object> p) {
            int r = BoxesRunTime.unboxToInt(p.apply(a.get(0)));
            for (int i = 1; i < a.size(); i++) {
                int o = BoxesRunTime.unboxToInt(p.apply(a.get(i)));
                if(o > r) r = o;
            }
            return r;
        }

        public ListUtil$() {
            INSTANCE = this;

        }
    }

    public static final class LinkedSetUtil$ {
        public static LinkedSetUtil$ INSTANCE;
        static {
            new LinkedSetUtil$();
        }

        /**
         * Builds a new set of the matches in a's iteration order; a is not modified.
         */
        public static <T> LinkedHashSet<T> filter(LinkedHashSet<T> a, Function1<T, Object> p) {
            final LinkedHashSet<T> r = new LinkedHashSet<>();
            Iterator<T> i = a.iterator();
            while(i.hasNext()) {
                final T x = i.next();
                if (BoxesRunTime.unboxToBoolean(p.apply(x))) r.add(x);
            }
            return r;
        }

        public LinkedSetUtil$() {
            INSTANCE = this;

        }
    }
}
