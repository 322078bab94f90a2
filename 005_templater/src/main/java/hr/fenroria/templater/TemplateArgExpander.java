/*
 * Expands a collection-like value into repeated template content for one tag prefix. handle
 * recognises arrays, Java iterables, iterators and enumerations, enum classes, and Scala
 * traversables and enumerations, unwraps Some, and copies each into an Object array for
 * expandArray. expandArray asks the shared ReflectiveResolver which placeholders match the element
 * type. It then either clones the templater once per element, or resizes the matching tags to the
 * element count and fills them in order, and finally lets the resolver process the whole source.
 * Long loops poll the thread's interrupt flag through checkInterrupt.
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

import scala.Array$;
import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.collection.JavaConverters$;
import scala.collection.Traversable;
import scala.collection.TraversableOnce;
import scala.collection.generic.CanBuildFrom;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractPartialFunction;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.ScalaRunTime$;

final class TemplateArgExpander implements FillHandler {

  
    /**
     * Resolver shared across the fill: it matches placeholder keys against the element class,
     * builds property accessors, fills each element and gets the final pass over the whole source.
     */
    private final ReflectiveResolver context;

    /**
     * The loop only serves to unwrap Some: each collection branch returns at once, while a Some
     * replaces value with its content and the checks run again, so Some(Some(list)) ends in the
     * Iterable branch. Strings are rejected first and never expanded. Anything unmatched returns
     * false, meaning nothing was filled here.
     */
    @Override
    public final boolean handle(String name, ITemplater templater, Object value0, Option<Object> context2) {
        Object value = value0;
        while (true) {
            if (value instanceof String) {
                return false;
            } 
            else if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
                return expandArray(name, (Object[]) value, templater, value, context2);
            } 
            else if (value instanceof Iterable) {
                Iterable iterable = (Iterable) value;
                // Java collections are copied into a new Object array through the Scala
                // converters, so later steps can index elements by position and know the count up
                // front.
                return expandArray(name, (Object[]) ((TraversableOnce) JavaConverters$.MODULE$.iterableAsScalaIterableConverter(iterable).asScala()).toArray(ClassTag$.MODULE$.AnyRef()), templater, value, context2);
            } 
            else if (value instanceof Iterator) {
                Iterator list       = (Iterator) value;
                // Copying drains the iterator; the iterator object itself is still passed on as
                // source afterwards.
                Object array        = ((TraversableOnce) JavaConverters$.MODULE$.asScalaIteratorConverter(list).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                return expandArray(name, (Object[]) array, templater, value, context2);
            } 
            else if (value instanceof Enumeration) {
                Enumeration enm     = (Enumeration) value;
                Object array        = ((TraversableOnce) JavaConverters$.MODULE$.enumerationAsScalaIteratorConverter(enm).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                return expandArray(name, (Object[]) array, templater, value, context2);
            } 
            else if (value instanceof Class && ((Class)value).getSuperclass() == Enum.class) {
                Class enm = (Class)value;
                Object array;
                try {
                    array = enm.getMethod("values").invoke(null);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures leave as the original checked exception, undeclared,
                    // through rethrow.
                    throw rethrow(e);
                }
                return expandArray(name, (Object[]) array, templater, value, context2);                    
            } 
            else if (value instanceof Traversable) {
                Object array = ((Traversable) value).toArray(ClassTag$.MODULE$.AnyRef());
                return expandArray(name, (Object[]) array, templater, value, context2);
            } 
            else if (value instanceof scala.Enumeration) {
                scala.Enumeration enm = (scala.Enumeration) value;
                Object array    = enm.values().toArray(ClassTag$.MODULE$.AnyRef());
                return expandArray(name, (Object[]) array, templater, value, context2);
            }
            else if (value instanceof Some && ((Some)value).x() instanceof Object) {
                value = ((Some)value).x();
            } 
            else {
                return false;
            }
        }
    }

    /**
     * Takes the element array, the original source object and its option. Returns true whenever
     * this tag prefix was dealt with here, even if only by emptying its section.
     */
    private boolean expandArray(String name, Object[] array, ITemplater templater, Object source, Option<Object> sourceOption) {

        // Resolve placeholder keys for this array field.
        Class<?> elementClass = ArrayElementClass.elementClass(array);
        LinkedHashSet<String> keys = PlaceholderScanner.collectPlaceholders(name, templater); // ordered, fast contains

        // Only keys the resolver can map onto the element class take part; elementClass is refined
        // from the contents, so an Object[] holding strings is matched as String.
        String[] knownKeys = context.findMatchingKeys(name, elementClass, keys);

        // With no matching keys, an empty collection still clears its section when the prefix is
        // non-empty and placeholders were found, so an empty list leaves no unfilled tags; every
        // other case returns false.
        if (knownKeys.length == 0) {
            if (array.length == 0 && name.length() > 0 && !keys.isEmpty()) {
                String[] emptyKeys = keys.toArray(TextUtils.instance.emptyStrings);
                boolean isTableOrFixed = TemplaterHelper.anyMetadataMatch(templater, emptyKeys, TextUtils.instance.tableChars)
                                      || TemplaterHelper.anyMetadataMatch(templater, emptyKeys, TextUtils.instance.fixedChars);
                // Table or fixed tags have each placeholder replaced by an empty string; other
                // tags have their repeated region shrunk to zero copies.
                if (isTableOrFixed) {

                    Predef$.MODULE$.refArrayOps(emptyKeys).foreach(new AbstractFunction1<String, Object>() {

                        @Override
                        public final Object apply(String field) {
                            return BoxesRunTime.boxToInteger(TemplaterHelper.replaceAll(templater, field, ""));
                        }

                    });
                    return true;
                } else {
                    templater.resize(emptyKeys, 0); 
                    return true;
                }
            }
            return false;
        }
        
        // Counter and thread for checkInterrupt, created once so the polling count runs across
        // every element of this expansion.
        IntRef count = new IntRef(0);
        Thread currentThread = Thread.currentThread();

        // Accessors are built once for the matched keys and reused for every element.
        ReflectiveResolver.PropertyAccessor[] accessors = PlaceholderScanner.instance.accessorsFor(name, knownKeys);

        // Clone mode gives one templater per element: the templater plus array.length - 1 clones.
        // For three elements, clone(2) yields two copies, and prepending the original makes
        // [templater, c1, c2], which are filled with elements 0, 1 and 2.
        if (array.length > 0 && TemplaterHelper.anyMetadataMatch(templater, knownKeys, TextUtils.instance.cloneChars)) {
    
            ITemplater[] clones0 = (ITemplater[]) templater.clone(array.length - 1);
            ITemplater[] clones1 = (ITemplater[]) Predef$.MODULE$.refArrayOps(clones0).$plus$colon(templater, (CanBuildFrom) Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(ITemplater.class)));
            for (int i = 0; i < clones1.length; i++) {
                checkInterrupt(count, currentThread);
               context.applyAccessors(name, accessors, clones1[i], keys, array[i], (Option)None$.MODULE$);
               // Each clone also gets the class-level values of the whole source, with no option.
               context.applyByClass(name, clones1[i], keys, source, (Option) None$.MODULE$);
            }
        } else {
            // Table and fixed tags are not resized up front; elements are filled in order and
            // leftover placeholders are cleared afterwards.
            boolean shouldExpandTable = TemplaterHelper.anyMetadataMatch(templater, knownKeys, TextUtils.instance.tableChars)
                                      || TemplaterHelper.anyMetadataMatch(templater, knownKeys, TextUtils.instance.fixedChars);
            if (!shouldExpandTable) {
                // Sizes the matching tags to the element count before the loop, which then fills
                // the same templater once per element in array order.
                templater.resize(knownKeys, array.length);
            }

            for (int i = 0; i < array.length; i++) {
                checkInterrupt(count, currentThread);
                context.applyAccessors(name, accessors, templater, keys, array[i], TextUtils.instance.falseOption);
            }
            // After the fills, any placeholder of a known key that is still present is replaced
            // with an empty string, so unused table or fixed rows show nothing.
            if (shouldExpandTable) {
                Predef$.MODULE$.refArrayOps(knownKeys).foreach(new AbstractFunction1<String, Object>() {

                    @Override
                    public final Object apply(String field) {
                        return BoxesRunTime.boxToInteger(TemplaterHelper.replaceAll(templater, field, ""));
                    }

                });
            }

            // The whole source gets a final pass through the resolver with the caller's option,
            // after all elements are written.
            context.handle(name, templater, source, sourceOption);
        }

        return true;
    }

    // Polls the thread's interrupt flag once every 8192 processed elements.
    private static void checkInterrupt(IntRef count, Thread currentThread) {
        // The counter reaches 8192 on the 8192nd element. If the thread is not interrupted it
        // resets to 0, and the next check comes 8192 elements later. isInterrupted reads the flag
        // without clearing it.
        count.elem = count.elem + 1;
        if (count.elem == 8192) {
            if (currentThread.isInterrupted()) {
                // The InterruptedException propagates unchecked through rethrow and stops the fill
                // partway.
                throw rethrow(new InterruptedException("Current thread has been interrupted"));
            } else {
                count.elem = 0;
            }
        }
    }

    public TemplateArgExpander(ReflectiveResolver context) {
        this.context = context;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as an unchecked type at each call site, so a
        // checked exception escapes without a throws clause. The RuntimeException return type lets
        // callers write throw rethrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }

    /**
     * Partial function that maps the same collection-like kinds as handle to an Object array,
     * without the String check or Some unwrapping; isDefinedAt lists exactly the kinds applyOrElse
     * converts.
     */
    public static final class ToArrayFunction extends AbstractPartialFunction<Object, Object[]> implements Serializable {

        public final <A1, B1> B1 applyOrElse(A1 x1, Function1<A1,B1> default0) {
            Object value = x1;

            while (true) {
                if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
                    return (B1)(Object[])value;
                } 
                else if (value instanceof Iterable) {
                    Iterable iterable = (Iterable) value;
                    return (B1)((TraversableOnce) JavaConverters$.MODULE$.iterableAsScalaIterableConverter(iterable).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                } else if (value instanceof Iterator) {
                    Iterator elements = (Iterator) value;
                    return (B1)((TraversableOnce) JavaConverters$.MODULE$.asScalaIteratorConverter(elements).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                } 
                else if (value instanceof Enumeration) {
                    Enumeration e = (Enumeration) value;
                    return (B1) ((TraversableOnce) JavaConverters$.MODULE$.enumerationAsScalaIteratorConverter(e).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                } 
                else if (value instanceof Class && ((Class)value).getSuperclass() == Enum.class) {
                        Class enm = (Class)value;
                        Object array;
                        try {
                            array = enm.getMethod("values").invoke(null);
                        } catch (ReflectiveOperationException e) {
                            throw rethrow(e);
                        }
                        return (B1)(Object[]) array;
                } 
                else if (value instanceof Traversable) {
                    Object array = ((Traversable)value).toArray(ClassTag$.MODULE$.AnyRef());
                    return (B1)(Object[]) array;
                } 
                else if (value instanceof scala.Enumeration) {
                    scala.Enumeration e = (scala.Enumeration) value;
                    Object array = e.values().toArray(ClassTag$.MODULE$.AnyRef());
                    return (B1)(Object[]) array;
                }
                else {
                    // Values outside the supported kinds go, untouched, to the supplied default
                    // function.
                    return default0.apply(x1);
                }
            }
        }

        public final boolean isDefinedAt(Object x1) {
            return 
                ScalaRunTime$.MODULE$.isArray(x1, 1) 
                || x1 instanceof Iterable
                || x1 instanceof Iterator
                || x1 instanceof Enumeration
                || (x1 instanceof Class && ((Class<?>)x1).getSuperclass() == Enum.class)
                || x1 instanceof Traversable
                || x1 instanceof scala.Enumeration;
        }
    }

    /**
     * Predicate returning a boxed Boolean that is true for non-null elements; ArrayElementClass
     * passes it to find.
     */
    public static final class NonNullFunction extends AbstractFunction1<Object, Object> implements Serializable {

        @Override
        public final Object apply(Object element) {
            return BoxesRunTime.boxToBoolean(element != (Object)null);
        }
    }
}
