/*
 * Index-based loops over ArrayList that stand in for Scala collection operations taking Function1
 * callbacks, unboxing Boolean and Int results through BoxesRunTime. Each method walks the list
 * once from index 0. Methods that build results return new lists or sets, except filterInto, which
 * appends to a list the caller provides. Methods that read element 0 first need a non-empty list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Function1;
import scala.Predef;
import scala.Tuple2;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class ListOps {
    public static <R, T> void forEachItem(final ArrayList<T> list, final Function1<T, R> callback) {
        int i = 0;
        while (i < list.size()) {
            callback.apply(list.get(i));
            i = i + 1;
        }
    }

    /**
     * Needs at least one element, since element 0 seeds both ends. Ties keep the earlier element;
     * for keys 3, 1 and 5 the pair is (1, 5). The else branch loses nothing, because a new minimum
     * cannot also exceed the maximum.
     */
    public static <B, T> Tuple2<T, T> minMax(final ArrayList<T> list, final Function1<T, B> by, final Ordering<B> order) {
        T min = list.get(0);
        B minBy = by.apply(min);
        T max = list.get(0);
        B maxBy = by.apply(max);
        int i = 1;
        while (i < list.size()) {
            final T next = list.get(i);
            final B nextBy = by.apply(next);
            if (order.compare(nextBy, minBy) < 0) {
                min = next;
                minBy = nextBy;
            } else if (order.compare(nextBy, maxBy) > 0) {
                max = next;
                maxBy = nextBy;
            }
            i = i + 1;
        }
        return Predef.ArrowAssoc$.MODULE$.$minus$greater$extension(scala.Predef$.MODULE$.ArrowAssoc(min), max);
    }

    /**
     * Builds a new list in reverse order; the input is untouched.
     */
    public static <T> ArrayList<T> reversed(final ArrayList<T> list) {
        final ArrayList<T> result = new ArrayList<T>(list.size());
        int i = 0;
        while (i < list.size()) {
            result.add(list.get(list.size() - (i + 1)));
            i = i + 1;
        }

        return result;
    }

    /**
     * The ClassTag creates an array of the element's runtime class, which may be primitive;
     * array_update stores into either kind.
     */
    public static <X, T> Object /* X[] */ toTypedArray(final ArrayList<T> list, final scala.reflect.ClassTag<X> ct) {
        final Object result /* X[] */ = ct.newArray(list.size());
        int i = 0;
        while (i < list.size()) {
            ScalaRunTime$.MODULE$.array_update(result, i, list.get(i));
            i = i + 1;
        }
        return result;
    }

    /**
     * Presized to the list length, then filled in order.
     */
    public static <T> ArrayBuffer<T> toArrayBuffer(final ArrayList<T> list) {
        final ArrayBuffer<T> newBuff = new ArrayBuffer(list.size());
        int i = 0;
        while (i < list.size()) {
            newBuff.$plus$eq(list.get(i));
            i = i + 1;
        }
        return newBuff;
    }

    public static <T> ArrayList<T> filterList(final ArrayList<T> list, final Function1<T, Object /* Boolean */> matcher) {
        final ArrayList<T> result = new ArrayList<T>(list.size());
        int i = 0;
        while (i < list.size()) {
            final T next = list.get(i);
            if (BoxesRunTime.unboxToBoolean(matcher.apply(next)))
                result.add(next);
            i = i + 1;
        }
        return result;
    }

    /**
     * Appends matches to result without clearing it, so its earlier contents stay in front.
     */
    public static <T> void filterInto(final ArrayList<T> list, final Function1<T, Object /* Boolean */> matcher, final ArrayList<T> result) {
        int i = 0;
        while (i < list.size()) {
            final T next = list.get(i);
            if (BoxesRunTime.unboxToBoolean(matcher.apply(next)))
                result.add(next);
            i = i + 1;
        }
    }

    public static <T> int countMatching(final ArrayList<T> list, final Function1<T, Object /* Boolean */> matcher) {
        int count = 0;
        int i = 0;
        while (i < list.size()) {
            if (BoxesRunTime.unboxToBoolean(matcher.apply(list.get(i))))
                count = count + 1;
            i = i + 1;
        }
        return count;
    }

    /**
     * Stops at the first match; an empty list gives false.
     */
    public static <T> boolean anyMatches(final ArrayList<T> list, final Function1<T, Object /* Boolean */> matcher) {
        boolean res = false;
        int i = 0;
        while (!res && i < list.size()) {
            res = BoxesRunTime.unboxToBoolean(matcher.apply(list.get(i)));
            i = i + 1;
        }
        return res;
    }

    /**
     * Stops at the first failure; an empty list gives true.
     */
    public static <T> boolean allMatch(final ArrayList<T> list, final Function1<T, Object /* Boolean */> matcher) {
        boolean res = true;
        int i = 0;
        while (res && i < list.size()) {
            res = BoxesRunTime.unboxToBoolean(matcher.apply(list.get(i)));
            i = i + 1;
        }
        return res;
    }
    /**
     * Defined values are kept in first-seen order, and duplicates collapse into one entry; None
     * results are dropped.
     */
    public static <S, T> LinkedHashSet<S> flatMapToSet(final ArrayList<T> list, final Function1<T, scala.Option<S>> expr) {
        final LinkedHashSet<S> result = new LinkedHashSet<S>();
        int i = 0;
        while (i < list.size()) {
            final scala.Option<S> next = expr.apply(list.get(i));
            if (next.isDefined())
                result.add(next.get());
            i = i + 1;
        }
        return result;
    }

    public static <T> scala.Option<T> firstOption(final ArrayList<T> list) {
        if (list.isEmpty()) return (scala.Option) scala.None$.MODULE$;
        else {
            return new scala.Some(list.get(0));
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list; firstOption is the non-throwing form.
     */
    public static <T> T first(final ArrayList<T> list) {
        return list.get(0);
    }

    public static <T> scala.Option<T> lastOption(final ArrayList<T> list) {
        if (list.isEmpty()) return (scala.Option) scala.None$.MODULE$;
        else return new scala.Some(list.get(list.size() - 1));
    }

    /**
     * Throws on an empty list, because index -1 is out of range; lastOption is the non-throwing
     * form.
     */
    public static <T> T last(final ArrayList<T> list) {
        return list.get(list.size() - 1);
    }

    public static <R, T> ArrayList<R> mapList(final ArrayList<T> list, final Function1<T, R> expr) {
        final ArrayList<R> result = new ArrayList<R>(list.size());
        int i = 0;
        while (i < list.size()) {
            final T next = list.get(i);
            final R converted = expr.apply(next);
            result.add(converted);
            i = i + 1;
        }
        return result;
    }

    /**
     * Keeps only the unwrapped Some results, in order; the result is presized to the input but may
     * end up shorter.
     */
    public static <R, T> ArrayList<R> flatMapList(final ArrayList<T> list, final Function1<T, scala.Option<R>> expr) {
        final ArrayList<R> result = new ArrayList<R>(list.size());
        int i = 0;
        while (i < list.size()) {
            final T next = list.get(i);
            final scala.Option<R> converted = expr.apply(next);
            if (converted instanceof scala.Some<?>)
                result.add(((scala.Some<R>) converted).x());
            i = i + 1;
        }
        return result;
    }

    /**
     * Needs a non-empty list, because the first element's value seeds the maximum; for values 4, 9
     * and 2 the result is 9.
     */
    public static <T> int maxInt(final ArrayList<T> list, final Function1<T, Object> expr) {
        int max = BoxesRunTime.unboxToInt(expr.apply(list.get(0)));
        int i = 1;
        while (i < list.size()) {
            final int next = BoxesRunTime.unboxToInt(expr.apply(list.get(i)));
            if (next > max)
                max = next;
            i = i + 1;
        }
        return max;
    }

    /**
     * Appends src in index order after dst's existing elements.
     */
    public static <T> void addAllFrom(final ArrayList<T> dst, final scala.collection.IndexedSeq<T> src) {
        int i = 0;
        while (i < src.size()) {
            dst.add(src.apply(i));
            i = i + 1;
        }
    }

    /**
     * Runs once from the static initializer to set instance.
     */
    public ListOps() {
        instance = this;
    }

    public static ListOps instance;

    static {
        new ListOps();
    }
}
