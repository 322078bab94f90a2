package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Some;
import scala.collection.Iterator;
import scala.collection.Map;

/**
 * Common ancestor detection and batching of collection values.
 */
final class ValueUtils {
    /**
     * Set by the private constructor when the class initializes.
     */
    public static ValueUtils instance;

    static {
        new ValueUtils();
    }

    /** Check whether all keys of a Scala map are Strings */
    static boolean hasStringKeys(Map<?, ?> map) {
        Iterator<?> it = map.keysIterator();
        boolean r = true;
        while (r && it.hasNext()) r = r && it.next() instanceof String;
        return r;
    }

    /** Check whether all keys of a Java map are Strings */
    static boolean hasStringKeys(java.util.Map<?, ?> map) {
        java.util.Iterator<?> it = map.keySet().iterator();
        boolean r = true;
        while (r && it.hasNext()) r = r && it.next() instanceof String;
        return r;
    }

    /**
     * Narrows the type seen so far to the closest superclass of provider that obj is an instance of,
     * keeping provider when that would only be Object. A provider of null or Object gives obj's class.
     */
    static Class<?> commonSuperclass(Object obj, Class<?> provider) {
        final Class<?> oc = obj.getClass();
        if (provider == null || provider == Object.class) {
            return oc;
        }
        // If oc equals provider or is a subtype of it, the provider is returned unchanged;
        // otherwise it widens to the closest superclass of provider that oc is an instance of.
        if (oc != provider && !provider.isAssignableFrom(oc)) {
            Class<?> r = provider;
            while (true) {
                if (r.isAssignableFrom(oc)) {
                    if (r != Object.class) {
                        return r;
                    }
                    return provider;
                }
                r = r.getSuperclass();
            }
        }
        return provider;
    }

    /** Create a single complete batch from an array */
    public static ListBinder.Batch batchArray(Object[] arr) {
        Class<?> componentType;
        Class<?> prov = componentType = arr.getClass().getComponentType();
        // An empty array is never complete, so it is not bound as a map collection.
        boolean allStr = arr.length > 0;
        ArrayList<Object> buf = new ArrayList<Object>(arr.length);
        for (int i = 0; i < arr.length; i++) {
            Object ac = arr[i];
            buf.add(ac);
            if (ac != null) {
                allStr = allStr && (
                    ac instanceof java.util.Map ? hasStringKeys((java.util.Map<?, ?>) ac) :
                    ac instanceof Map ? hasStringKeys((Map<?, ?>) ac) :
                    false);
                prov = commonSuperclass(ac, prov);
            }
        }
        // If the elements only share Object, the array's declared component type is used instead.
        return new ListBinder.Batch(prov == null || !prov.equals(Object.class) ? prov : componentType, buf, (Option) None$.MODULE$, allStr);
    }

    /** Create a batch from a Java iterator; with unknown size (-1) it is split after batchSize elements */
    public static ListBinder.Batch batchIterator(java.util.Iterator<Object> iter, int knownSize, int batchSize) {
        Class<?> prov = null;
        // A known size presizes the buffer; batching splits are only allowed when the size is
        // unknown (-1).
        ArrayList<Object> buf = new ArrayList<Object>(knownSize == -1 ? 64 : knownSize);
        ListBinder.Batch batch = null;
        // Unlike batchArray, an empty source here keeps allStr true, but bindBatch still skips
        // empty batches.
        boolean allStr = true;
        int cnt = 0;
        while (batch == null && iter.hasNext()) {
            Object ac = iter.next();
            buf.add(ac);
            if (ac != null) {
                allStr = allStr && (
                    ac instanceof java.util.Map ? hasStringKeys((java.util.Map<?, ?>) ac) :
                    ac instanceof Map ? hasStringKeys((Map<?, ?>) ac) :
                    false);
                prov = commonSuperclass(ac, prov);
            }
            cnt++;
            if (knownSize == -1 && cnt >= batchSize && iter.hasNext() && !allStr) {
                batch = new ListBinder.Batch(prov == null ? Object.class : prov, buf, new Some<java.util.Iterator<Object>>(iter), allStr);
            }
        }
        if (batch == null) {
            return new ListBinder.Batch(prov == null ? Object.class : prov, buf, (Option) None$.MODULE$, allStr);
        }
        return batch;
    }

    /** Create a batch from a Scala iterator; with unknown size (-1) it is split after batchSize elements */
    public static ListBinder.Batch batchIterator(Iterator<Object> iter, int knownSize, int batchSize) {
        Class<?> prov = null;
        ArrayList<Object> buf = new ArrayList<Object>(knownSize == -1 ? 64 : knownSize);
        ListBinder.Batch batch = null;
        boolean allStr = true;
        int cnt = 0;
        while (batch == null && iter.hasNext()) {
            Object ac = iter.next();
            buf.add(ac);
            if (ac != null) {
                allStr = allStr && (
                    ac instanceof java.util.Map ? hasStringKeys((java.util.Map<?, ?>) ac) :
                    ac instanceof Map ? hasStringKeys((Map<?, ?>) ac) :
                    false);
                prov = commonSuperclass(ac, prov);
            }
            cnt++;
            if (knownSize == -1 && cnt >= batchSize && iter.hasNext() && !allStr) {
                batch = new ListBinder.Batch(prov == null ? Object.class : prov, buf,
                    new Some<java.util.Iterator<Object>>(new ListBinder.ScalaIteratorAdapter(iter)), allStr);
            }
        }
        if (batch == null) {
            return new ListBinder.Batch(prov == null ? Object.class : prov, buf, (Option) None$.MODULE$, allStr);
        }
        return batch;
    }

    private ValueUtils() {
        instance = this;
    }
}
