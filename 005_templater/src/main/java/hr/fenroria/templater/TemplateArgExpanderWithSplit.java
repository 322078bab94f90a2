/*
 * Expands collections whose elements are all maps with string keys into repeated template content.
 * handle accepts arrays, Java iterables, iterators and enumerations, and Scala traversables only
 * after MapKeyChecks confirms every element is such a map, and it unwraps Some and retries.
 * expandArray gathers the union of map keys and has Analyzer split them against the templater's
 * tags. It then either clones the templater per element or resizes the remaining tags, fills each
 * map through the TemplateFiller, and finally passes the whole source to the ReflectiveResolver.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

import scala.Array$;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.JavaConverters$;
import scala.collection.Map;
import scala.collection.Traversable;
import scala.collection.TraversableOnce;
import scala.collection.generic.CanBuildFrom;
import scala.reflect.ClassTag$;
import scala.runtime.IntRef;
import scala.runtime.ScalaRunTime$;

final class TemplateArgExpanderWithSplit implements FillHandler {

    
    /**
     * Resolver used for key matching against the element class, for the per-clone class pass and
     * for the final pass over the source.
     */
    private final ReflectiveResolver context;

    /**
     * Filler that writes one map element's values into a templater, given the analysed key sets.
     */
    private final TemplateFiller assigner;

    @Override
    public final boolean handle(String name, ITemplater templater, Object value0, Option<Object> context) {
        Object value = value0;
        while (true) {
            if (value instanceof String) {
                return false;
            } 
            else if (ScalaRunTime$.MODULE$.isArray(value, 1)) {
                // Expand only non-empty arrays whose elements are all string-keyed maps.
                boolean allStringKeyed = ScalaRunTime$.MODULE$.array_length(value) > 0;
                // Stops at the first element that is not a string-keyed Scala or Java map; an
                // empty array starts at false and is never expanded.
                for (int i = 0; allStringKeyed && i < ScalaRunTime$.MODULE$.array_length(value); i++) {
                    Object element = ScalaRunTime$.MODULE$.array_apply(value, i);
                    if (element instanceof Map && MapKeyChecks.isScalaStringKeyed(element) || element instanceof java.util.Map && MapKeyChecks.isJavaStringKeyed(element)) {
                        allStringKeyed = true;
                    } else {
                        allStringKeyed = false;
                    }
                }

                if (allStringKeyed) {
                    return expandArray(name, (Object[]) value, templater, value);
                }
            }
            if (value instanceof Iterable) {
                Iterable iterable = (Iterable) value;
                // The check walks its own iterator from the iterable, so the copy below starts
                // again from the first element.
                if (MapKeyChecks.allMapsStringKeyed(iterable.iterator())) {
                    Object array = ((TraversableOnce) JavaConverters$.MODULE$.iterableAsScalaIterableConverter(iterable).asScala()).toArray(ClassTag$.MODULE$.AnyRef());
                    return expandArray(name, (Object[])array, templater, value);
                }
            }

            if (value instanceof Iterator) {
                Iterator iterator = (Iterator) value;
                // The check reads the iterator itself, so the elements it reads are kept for the
                // expansion below.
                ArrayList elements = new ArrayList();
                boolean allStringKeyed = iterator.hasNext();
                while (allStringKeyed && iterator.hasNext()) {
                    Object element = iterator.next();
                    elements.add(element);
                    allStringKeyed = element instanceof Map && MapKeyChecks.isScalaStringKeyed(element) || element instanceof java.util.Map && MapKeyChecks.isJavaStringKeyed(element);
                }
                if (allStringKeyed) {
                    return expandArray(name, elements.toArray(), templater, value);
                }
            }

            if (value instanceof Enumeration) {
                Enumeration enumeration = (Enumeration) value;
                Enumeration clOne = enumeration;
                // The check reads the enumeration itself, so the elements it reads are kept for
                // the expansion below.
                ArrayList elements = new ArrayList();
                // An empty enumeration starts at false, and the flag stays false after the first
                // element that is not a string-keyed map.
                boolean hasMoreElements = enumeration.hasMoreElements();
                for (; hasMoreElements && clOne.hasMoreElements(); ) {
                    Object element = clOne.nextElement();
                    elements.add(element);
                    if (element instanceof Map && MapKeyChecks.isScalaStringKeyed(element) || element instanceof java.util.Map && MapKeyChecks.isJavaStringKeyed(element)) {
                        hasMoreElements = true;
                    } else {
                        hasMoreElements = false;
                    }
                }
                if (hasMoreElements) {
                    return expandArray(name, elements.toArray(), templater, value);
                }
            }
            if (value instanceof Traversable) {
                Traversable traversable = (Traversable) value;
                // Empty traversables fail this check, as empty arrays do.
                if (MapKeyChecks.allTraversableMapsStringKeyed(traversable) ) { 
                    Object array = traversable.toArray(ClassTag$.MODULE$.AnyRef());
                    return expandArray(name, (Object[])array, templater, value);
                }
            }
            if (value instanceof Some && ((Some)value).x() instanceof Object) {
                value = ((Some) value).x();
            } 
            else {
                return false;
            }
        }
    }

    /**
     * Returns false only when no tag matched a map key and there is nothing to clear. An empty
     * collection with consumed tags shrinks those tags to zero copies and returns the resize
     * result.
     */
    private boolean expandArray(String name, Object[] array, ITemplater templater, Object source) {
        
        // Keys are the union over all maps in first-seen order; every element is a map here
        // because handle checked them.
        LinkedHashSet<String> keys = MapKeyChecks.collectMapKeys(array);
        TemplateFiller.Analysis analysis = Analyzer.analyze(name, keys, templater);

        if (analysis.matchedNames.isEmpty()) {
            if ((array.length == 0) && !analysis.consumed.isEmpty()) { 
                String[] emptyKeys = (String[]) analysis.consumed.toArray(TextUtils.instance.emptyStrings);
                return templater.resize(emptyKeys, 0);
            } 
            return false;
        }

        Class<?> elementClass = ArrayElementClass.elementClass(array);
        // Only the consumed keys are matched against the element class, which for maps is the
        // concrete map type of the first non-null element.
        String[] knownKeys = context.findMatchingKeys(name, elementClass, analysis.consumed);

        IntRef count = new IntRef(0);
        Thread currentThread = Thread.currentThread();
        
        // Clone mode is chosen from the remaining tags. The original plus array.length - 1 clones
        // gives one templater per map: four maps give clone(3), and then [templater, c1, c2, c3].
        if (TemplaterHelper.anyMatchInSet(templater, analysis.remaining, TextUtils.instance.cloneChars)) {
            ITemplater[] clones0 = (ITemplater[]) templater.clone(array.length - 1);
            ITemplater[] clones1 = (ITemplater[]) Predef$.MODULE$.refArrayOps(clones0).$plus$colon(templater, (CanBuildFrom) Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(ITemplater.class)));
            for (int i = 0; i < clones1.length; i++) {
                checkInterrupt(count, currentThread);
                ITemplater cl = clones1[i];
                assigner.fillFields(name, analysis.remaining, analysis.matchedNames, knownKeys, cl, array[i], (Option)None$.MODULE$);
                // Each clone also gets the class-level pass over the whole source, using the
                // consumed keys.
                context.applyByClass(name, cl, analysis.consumed, source, (Option) None$.MODULE$);
            }
        } 
        else {
            boolean shouldExpandTable = TemplaterHelper.anyMatchInSet(templater, analysis.remaining, TextUtils.instance.tableChars)
                                        || TemplaterHelper.anyMatchInSet(templater, analysis.remaining, TextUtils.instance.fixedChars);
            // Only the remaining tags are resized to the map count; table and fixed tags keep
            // their layout and have leftovers cleared after the fills.
            if (!shouldExpandTable) {
                String[] remainingKeys = (String[]) analysis.remaining.toArray(TextUtils.instance.emptyStrings);
                templater.resize(remainingKeys, array.length);
            }
            for (int i = 0; i < array.length; i++) {
                checkInterrupt(count, currentThread);
                // Every map fills the same templater in array order, with falseOption.
                assigner.fillFields(name, analysis.remaining, analysis.matchedNames, knownKeys, templater, array[i], TextUtils.instance.falseOption);
            }
            if (shouldExpandTable) {
                Iterator iterator = analysis.remaining.iterator();
                while (iterator.hasNext()) {
                    TemplaterHelper.replaceAll(templater, (String) iterator.next(), "");
                }
            }

            // Final resolver pass over the whole source, always with falseOption rather than the
            // caller's option.
            context.handle(name, templater, source, TextUtils.instance.falseOption);
        }

        return true;
    }

    // Polls the thread's interrupt flag once every 8192 processed elements.
    private static void checkInterrupt(IntRef count, Thread currentThread) {
        // Counts elements across one expansion. At 8192 it reads the interrupt flag without
        // clearing it, and resets to 0 if the flag is not set, so 20000 elements mean two polls.
        count.elem = count.elem + 1;
        if (count.elem == 8192) {
            if (currentThread.isInterrupted()) {
                throw rethrow(new InterruptedException("Current thread has been interrupted"));
            } else {
                count.elem = 0;
            }
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the throw site, so the InterruptedException leaves
        // without a throws clause.
        throw (T) thrown;
    }

    public TemplateArgExpanderWithSplit(ReflectiveResolver context, TemplateFiller assigner) {
        this.context = context;
        this.assigner = assigner;
    }
}
