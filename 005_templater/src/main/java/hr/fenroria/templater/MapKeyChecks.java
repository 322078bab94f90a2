/*
 * Checks and gathers the string keys of Scala and Java maps for the split expander. The single-map
 * tests scan keys until one is not a String. The collection tests require a non-empty sequence of
 * such maps, and collectMapKeys merges the keys of every map into one ordered set.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

import scala.MatchError;
import scala.Serializable;
import scala.collection.Iterator;
import scala.collection.Map;
import scala.collection.Traversable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class MapKeyChecks {

    public static MapKeyChecks instance;

    static {
        new MapKeyChecks();
    }

    /**
     * An empty map counts as string-keyed; a null key fails because null is not an instance of
     * String.
     */
    public static boolean isScalaStringKeyed(Object map) {
        Map scalaMap = (Map) map;

        Iterator keys = scalaMap.keysIterator();

        boolean result = true;

        while (result && keys.hasNext()) {
            Object next = keys.next();
            if (next instanceof String) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Same rule as the Scala version, applied over keySet.
     */
    public static boolean isJavaStringKeyed(Object map) {
        java.util.Map javaMap = (java.util.Map)map;
        java.util.Set keys = javaMap.keySet();
        java.util.Iterator keysIterator = keys.iterator();
        boolean result = true;
        while (result && keysIterator.hasNext()) {
            Object next = keysIterator.next();
            if (next instanceof String) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    
    /**
     * Empty input gives false. Otherwise elements are read until the first one that is not a
     * string-keyed Scala or Java map, so the iterator is left advanced past every element checked.
     */
    public static boolean allMapsStringKeyed(java.util.Iterator<?> iterator) {
        boolean allStringKeyed = iterator.hasNext();
        while (allStringKeyed && iterator.hasNext()) {
            Object element = iterator.next();
            if (element instanceof Map && isScalaStringKeyed(element) || element instanceof java.util.Map && isJavaStringKeyed(element)) {
                allStringKeyed = true;
            } else {
                allStringKeyed = false;
            }
        }
        return allStringKeyed;
    }
    
    public static boolean allTraversableMapsStringKeyed(Traversable<Object> traversable) {
        // Starts from nonEmpty, so an empty traversable gives false. foreach still visits every
        // element, but StringKeyChecker stops testing maps once the flag is false.
        BooleanRef allStringKeyed = new BooleanRef(traversable.nonEmpty());

        traversable.foreach(new StringKeyChecker(allStringKeyed));

        return allStringKeyed.elem;
    }


    /**
     * Carries the result across foreach calls in a BooleanRef, because the callback cannot return
     * a value that stops the walk.
     */
    private static final class StringKeyChecker extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
        private final BooleanRef allStringKeyed;

        @Override
        public final BoxedUnit apply(Object element) {
            boolean b;
            if (allStringKeyed.elem) {
                if (element instanceof Map && isScalaStringKeyed(element)) {
                    b = true;
                } else if (element instanceof java.util.Map && isJavaStringKeyed(element)) {
                    b = true;
                } else {
                    b = false;
                }
            } else {
                b = false;
            }
            allStringKeyed.elem = b;
            return BoxedUnit.UNIT;
        }

        public StringKeyChecker(BooleanRef allStringKeyed) {
            this.allStringKeyed = allStringKeyed;
        }

    }


    /**
     * [{a,b},{b,c}] gives a, b, c in first-seen order, with duplicates dropped by the set. A
     * non-map element throws MatchError, and Scala map keys reach SetAdder as Strings, so callers
     * check for string keys first.
     */
    public static LinkedHashSet<String> collectMapKeys(Object[] array) {
        int i = 0;

        LinkedHashSet<String> keys = new LinkedHashSet<String>();

        while (i < array.length) {
            Object o = array[i];
            if (o instanceof Map) {
                Map m = (Map) o;
                m.keys().foreach(new SetAdder(keys));
            }
            else if (o instanceof java.util.Map) {
                java.util.Map m = (java.util.Map) o;
                keys.addAll(m.keySet());
            } else {
                throw new MatchError(o);
            }
            i += 1;
        }

        return keys;
    }


    /**
     * Adds each key to the shared set; foreach ignores the boxed result of add.
     */
    private static final class SetAdder extends AbstractFunction1<String, Object> implements Serializable {
        private final LinkedHashSet keys;


        @Override
        public final Object apply(String name) {
            return BoxesRunTime.boxToBoolean(keys.add(name));
        }

        public SetAdder(LinkedHashSet keys) {
            this.keys = keys;
        }
    }

    private MapKeyChecks() {
        instance = this;
    }
}
