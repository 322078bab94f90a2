/*
 * Fills the tags of a template from the entries of Java maps and Scala maps, including maps
 * wrapped in Some and maps nested inside other maps. handle unwraps the value and passes each map
 * to processMap, which turns the keys into a Java set for processKeys. processKeys asks Analyzer
 * which keys take which tags under the current prefix. fillFields then binds each matched key
 * through the shared ValueBinder, recursing into nested maps with a dotted prefix, and finally
 * binds the leftover tags through property accessors. Tags whose key is missing from the map are
 * removed from the template or blanked.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Some;
import scala.collection.Iterator;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

/**
 * Fills template tags from the values of Java and Scala maps, descending into
 * nested maps and binding the rest through the value binder.
 */
final class TemplateFiller implements ResultFiller {

    /**
     * Every bind, fallback and accessor lookup goes through this binder, including the ones made
     * by ProcessKey.
     */
    public final ValueBinder binder;

    public TemplateFiller(ValueBinder binder) {
        this.binder = binder;
    }

    // unwraps Some values until a map is found
    @Override
    public final boolean handle(String lastName, ITemplater template, Object value, Option<Object> permissions) {
        // Stays false when the value is not a map, even after unwrapping, so the caller can try
        // another filler.
        boolean found = false;
        for (;;) {
            // An empty permissions option is replaced by Some(true) for top-level maps; nested
            // calls from fillFields pass permissions on unchanged.
            if (value instanceof Map<?, ?>) {
                Map<?, ?> map = (Map<?, ?>)value;
                found = processMap(lastName, template, map, permissions.isEmpty() ? new Some<Object>(true) : permissions, false);
            } else if (value instanceof scala.collection.Map<?, ?>) {
                scala.collection.Map<?, ?> map = (scala.collection.Map<?, ?>)value;
                found = processMap(lastName, template, map, permissions.isEmpty() ? new Some<Object>(true) : permissions, false);
            } else if (value instanceof Some<?> && ((Some)value).x() instanceof Object) {
                // Any Some holding a non-null value is unwrapped and the loop tests the inner
                // value again, so Some(Some(map)) reaches a map branch after two passes;
                // Some(null) and None end the loop with false.
                value = ((Some)value).x();
                continue;
            }
            break;
        }
        return found;
    }

    /**
     * Processes each matched key in matchedKeys order, using the prefixed name concat(lastName,
     * key). `remaining` holds the tags those keys took, and `matchingFields` holds the tags no key
     * took, which are bound through accessors after the loop. The Scala and Java map branches
     * differ only in how they test for and read the key.
     */
    public final void fillFields(
            String lastName,
            LinkedHashSet<String> remaining,
            ArrayList<String> matchedKeys,
            String[] matchingFields,
            ITemplater template,
            Object instance,
            Option<Object> permissions) {

        if (instance instanceof scala.collection.Map<?, ?>) {
            //noinspection unchecked
            scala.collection.Map<Object, Object> map = (scala.collection.Map<Object, Object>)instance;
            for (String key : matchedKeys) {
                String fieldName = TextUtils.instance.concat(lastName, key);
                boolean processed = false;
                // contains is tested separately because getOrElse yields null both for a missing
                // key and for a key mapped to null, and the two cases are handled differently.
                if (map.contains(key)) {
                    Object valueOfSubElement = map.getOrElse(key, new AbstractFunction0<Object>() {
                        @Override
                        public final Object apply() {
                            return null;
                        }
                    });
                    // A nested map, bare or inside Some, is filled recursively under the prefix
                    // appendDot(fieldName); a true result marks the key as processed.
                    if (valueOfSubElement instanceof Map<?, ?>) {
                        //noinspection unchecked
                        Map<Object, Object> mapSub = (Map<Object, Object>) valueOfSubElement;
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof scala.collection.Map<?, ?>) {
                        //noinspection unchecked
                        scala.collection.Map<Object, Object> mapSub = (scala.collection.Map<Object, Object>) valueOfSubElement;
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof Some<?> && ((Some<?>)valueOfSubElement).x() instanceof Map<?, ?>) {
                        //noinspection unchecked
                        Map<Object, Object> mapSub = (Map<Object, Object>) ((Some<?>)valueOfSubElement).x();
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof Some<?> && ((Some<?>)valueOfSubElement).x() instanceof scala.collection.Map<?, ?>) {
                        //noinspection unchecked
                        scala.collection.Map<Object, Object> mapSub = (scala.collection.Map<Object, Object>) ((Some<?>)valueOfSubElement).x();
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement == null || None$.MODULE$.equals(valueOfSubElement)) {
                        for(String fieldOrig : remaining) {
                            if (TextUtils.hasQualifiedChild(fieldOrig, lastName, key)) {
                                binder.applyWithFallback(fieldOrig, template, remaining, null, permissions);
                            }
                        }
                    }
                    // A processed key already had its children filled, so only the exact name is
                    // bound through applyNamed; otherwise applyWithFallback takes the raw value,
                    // including an unprocessed Some or null.
                    if (processed) {
                        binder.applyNamed(fieldName, template, remaining, valueOfSubElement, permissions);
                    } else {
                        binder.applyWithFallback(fieldName, template, remaining, valueOfSubElement, permissions);
                    }
                } else {
                    // A key that matched tags but is absent from this map has its tags removed
                    // rather than bound.
                    removeUnmatched(remaining, template, fieldName);
                }
            }
        } else if (instance instanceof Map<?, ?>) {
            //noinspection unchecked
            Map<Object, Object> map = (Map<Object, Object>)instance;
            for (String property: matchedKeys) {
                String fieldName = TextUtils.instance.concat(lastName, property);
                boolean processed = false;
                // Follows the same steps as the Scala branch; containsKey keeps a key mapped to
                // null apart from a missing key.
                if (map.containsKey(property)) {
                    Object valueOfSubElement = map.get(property);
                    if (valueOfSubElement instanceof Map<?, ?>) {
                        //noinspection unchecked
                        Map<Object, Object> mapSub = (Map<Object, Object>) valueOfSubElement;
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof scala.collection.Map<?, ?>) {
                        //noinspection unchecked
                        scala.collection.Map<Object, Object> mapSub = (scala.collection.Map<Object, Object>) valueOfSubElement;
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof Some<?> && ((Some<?>)valueOfSubElement).x() instanceof Map<?, ?>) {
                        //noinspection unchecked
                        Map<Object, Object> mapSub = (Map<Object, Object>) ((Some<?>)valueOfSubElement).x();
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement instanceof Some<?> && ((Some<?>)valueOfSubElement).x() instanceof scala.collection.Map<?, ?>) {
                        //noinspection unchecked
                        scala.collection.Map<Object, Object> mapSub = (scala.collection.Map<Object, Object>) ((Some<?>)valueOfSubElement).x();
                        processed = processMap(TextUtils.instance.appendDot(fieldName), template, mapSub, permissions, true);
                    } else if (valueOfSubElement == null || None$.MODULE$.equals(valueOfSubElement)) {
                        for (String fieldOrig : remaining) {
                            if (TextUtils.hasQualifiedChild(fieldOrig, lastName, property)) {
                                binder.applyWithFallback(fieldOrig, template, remaining, null, permissions);
                            }
                        }
                    }
                    if (processed) {
                        binder.applyNamed(fieldName, template, remaining, valueOfSubElement, permissions);
                    } else {
                        binder.applyWithFallback(fieldName, template, remaining, valueOfSubElement, permissions);
                    }
                } else {
                    removeUnmatched(remaining, template, fieldName);
                }
            }
        }
        // bind the remaining tags through the object's property accessors
        ValueBinder.PropertyAccessor[] propertyAccessors = TemplateFields.instance.accessors(lastName, matchingFields);
        binder.applyAccessors(lastName, propertyAccessors, template, remaining, instance, permissions);
    }

    /**
     * `lastName` here is the full prefixed field name of one key, not the parent prefix.
     */
    private static void removeUnmatched(LinkedHashSet<String> remaining, ITemplater template, String lastName) {
        // Only tags still present in `remaining` that start with the prefix are affected.
        String[] matchingFields = (String[]) Predef$.MODULE$.refArrayOps(remaining.toArray(TextUtils.instance.emptyStrings)).filter(new PrefixMatcher(lastName));
        // tags nested below the prefix are removed as a whole, otherwise the tags are blanked out
        boolean arrayMatch = Predef$.MODULE$.refArrayOps(matchingFields).exists(new DotAfterPrefix(lastName));
        // For prefix "a.b", a tag "a.b.c" has a dot at or after index 3, so the matching tags are
        // resized to zero; if only "a.b" matched, there is no such dot and the tag is replaced
        // with an empty string.
        if (arrayMatch) {
            template.resize(matchingFields, 0);
        } else {
            for (int i = 0; i < matchingFields.length; i++) {
                template.replace(matchingFields[i], "");
            }
        }
    }

    /**
     * A Java map already exposes its keys as a Set, so they are passed on as they are.
     */
    private boolean processMap(String qualified, ITemplater template, Map<?, ?> map, Option<Object> permissions, boolean hasParent) {
        return processKeys(qualified, template, map, map.keySet(), permissions, hasParent);
    }

    /**
     * The Scala map itself, not the key set, is passed on as the instance, so the binder resolves
     * matching keys and accessors against the map's class.
     */
    private boolean processMap(String qualified, ITemplater template, scala.collection.Map<?, ?> map, Option<Object> permissions, boolean hasParent) {
        // collect the keys of the scala map into a Java set
        final LinkedHashSet<Object> keys = new LinkedHashSet<Object>(map.size());
        ((scala.collection.Iterable) map.keys()).foreach(new AbstractFunction1<Object, Object>() {
            // The LinkedHashSet keeps the map's iteration order, which sets the order in which
            // Analyzer tries the keys.
            @Override
            public final Object apply(Object arg1) {
                return keys.add(arg1);
            }
        });
        return processKeys(qualified, template, map, keys, permissions, hasParent);
    }

    private boolean processKeys(
            String qualified,
            ITemplater template,
            Object instance,
            Set<?> keys,
            Option<Object> permissions,
            boolean hasParent) {

        Analysis analysis;
        // Succeeds only when every key is a String and at least one key took a tag; a map with a
        // non-String key or no matching key returns false and leaves the template untouched.
        if ((analysis = Analyzer.instance.analyze(qualified, keys, template)).found && !analysis.matchedNames.isEmpty()) {
            // analysis.consumed holds the tags that no key took, so only these are matched against
            // the instance's class for accessor binding.
            String[] matchingFields = binder.findMatchingKeys(qualified, instance.getClass(), analysis.consumed);
            fillFields(qualified, analysis.remaining, analysis.matchedNames, matchingFields, template, instance, permissions);
            // For a nested map, each leftover tag is bound with a null value through ProcessKey,
            // so tags below the parent that this map cannot supply are resolved by the binder's
            // fallback.
            if (hasParent) {
                SetUtil.instance.forEach(TextUtils.asSet(analysis.consumed), new ProcessKey(template, permissions, analysis));
            }
            return true;
        }

        return false;
    }

    /** Accepts tags that start with the given prefix. */
    private static final class PrefixMatcher extends AbstractFunction1<String, Object> implements Serializable {
        /**
         * Compared with String.startsWith, so "a.b" also accepts "a.bc".
         */
        private final String prefix;

        PrefixMatcher(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public final Object apply(String tag) {
            return BoxesRunTime.boxToBoolean(tag.startsWith(prefix));
        }
    }

    /** Accepts tags that have a dot after the given prefix. */
    private static final class DotAfterPrefix extends AbstractFunction1<String, Object> implements Serializable {
        /**
         * Only the prefix length is used; the search for a dot begins at that index of the tag.
         */
        private final String prefix;

        DotAfterPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public final Object apply(String tag) {
            // For prefix "a.b" and tag "a.b.c", indexOf('.', 3) returns 3, so the tag is accepted.
            return BoxesRunTime.boxToBoolean(tag.indexOf('.', prefix.length()) != -1);
        }
    }

    /**
     * Result of matching the template tags against the keys of an object.
     * found: all keys were strings; consumed: tags not taken by any key;
     * matchedNames: keys which took tags; remaining: the tags taken by those keys.
     */
    public static final class Analysis implements Product, Serializable {
        /**
         * False when the key scan stopped at a non-String key; the other fields then hold only the
         * work done before that key.
         */
        final boolean found;
        final LinkedHashSet<String> consumed;
        final ArrayList<String> matchedNames;
        final LinkedHashSet<String> remaining;

        /**
         * Analyzer passes its leftover tags as `consumed` and the tags taken by keys as
         * `remaining`, so the field names run opposite to their plain meaning.
         */
        public Analysis(boolean found, LinkedHashSet<String> consumed, ArrayList<String> matchedNames, LinkedHashSet<String> remaining) {
            this.found = found;
            this.consumed = consumed;
            this.matchedNames = matchedNames;
            this.remaining = remaining;
            Product$class.$init$(this);
        }

        @Override
        public final String productPrefix() {
            return "Analysis";
        }

        /**
         * The product methods expose the four fields in constructor order, which toString and
         * productIterator rely on.
         */
        public final int productArity() {
            return 4;
        }

        /**
         * Indices 0 to 3 map to found, consumed, matchedNames and remaining; any other index
         * throws.
         */
        public final Object productElement(int i) {
            switch(i) {
                case 0:
                    return BoxesRunTime.boxToBoolean(this.found);
                case 1:
                    return this.consumed;
                case 2:
                    return this.matchedNames;
                case 3:
                    return this.remaining;
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(i).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object x$1) {
            return x$1 instanceof TemplateFiller.Analysis;
        }

        /**
         * Mixes the four fields into a running hash in constructor order; found contributes 1231
         * or 1237, the same values as Boolean.hashCode.
         */
        public final int hashCode() {
            return Statics.finalizeHash(Statics.mix(Statics.mix(Statics.mix(Statics.mix(-889275714, this.found ? 1231 : 1237), Statics.anyHash(this.consumed)), Statics.anyHash(this.matchedNames)), Statics.anyHash(this.remaining)), 4);
        }

        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        /**
         * Equal only when found matches, the three collections are null-safe equal in pairs, and
         * the other object's canEqual accepts this one.
         */
        public final boolean equals(Object x$1) {
            if (this != x$1) {
                if (x$1 instanceof TemplateFiller.Analysis) {
                    boolean flag;
                    label62: {
                        TemplateFiller.Analysis analysis = (TemplateFiller.Analysis)x$1;
                        if (this.found == analysis.found) {
                            Object obj = this.consumed;
                            Object obj1 = analysis.consumed;
                            if (obj == null ? obj1 == null : obj.equals(obj1)) {
                                Object obj2 = this.matchedNames;
                                Object obj3 = analysis.matchedNames;
                                if (obj2 == null ? obj3 == null : obj2.equals(obj3)) {
                                    Object obj4 = this.remaining;
                                    Object obj5 = analysis.remaining;
                                    if (obj4 == null ? obj5 == null : obj4.equals(obj5)) {
                                        if (analysis.canEqual(this)) {
                                            flag = true;
                                            break label62;
                                        }
                                    }
                                }
                            }
                        }
                        flag = false;
                    }
                    if (flag) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * An inner class so that apply can reach the outer filler's binder.
     */
    private final class ProcessKey extends AbstractFunction1<String, Object> implements Serializable {
        private final ITemplater template;

        private final Option<Object> permissions;

        private final Analysis analysis;

        public ProcessKey(ITemplater template, Option<Object> permissions, Analysis analysis) {
            this.template = template;
            this.permissions = permissions;
            this.analysis = analysis;
        }

        /**
         * Binds a leftover tag with a null value and checks it against analysis.consumed, the set
         * of tags no key took; the boxed result is ignored by the caller.
         */
        @Override
        public final Object apply(String key) {
            return BoxesRunTime.boxToBoolean(binder.applyWithFallback(key, this.template, this.analysis.consumed, null, this.permissions));
        }
    }

}
