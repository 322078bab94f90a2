/*
 * Binds map-like beans, either java.util.Map or scala.collection.Map, to template tags. bind picks
 * the map kind, and bindObject parses the key set through TagKeys into tag names, tag groups and
 * parameters. It then resolves class info and accessors through settings, registers the type and
 * keys on the context, and runs bindEntries. bindEntries walks each tag name, passes the value
 * through the converters, and recurses into nested maps through a nested context before handing
 * the result to settings. Names the map lacks go to the fallback ListBinder, and
 * settings.handleParts runs last unless a handler returns WHOLE_OBJECT.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class ObjectTemplateBinder implements TagHandler {
    /**
     * Supplies the delimiters, path splitting, tag resolution and the handle callbacks that act on
     * each bound value.
     */
    private final ReflectiveTagHandler settings;
    /**
     * Applied in array order for every tag part, so each converter receives the previous
     * converter's output.
     */
    private final ValueConverter[] handlers;
    /**
     * Receives the tags whose names the map lacks, and the found tags after a nested object is
     * bound.
     */
    private final ListBinder fallback;
    private final char openDelimiter;
    private final char closeDelimiter;

    public ObjectTemplateBinder(ReflectiveTagHandler settings, ValueConverter[] handlers, ListBinder fallback) {
        this.settings = settings;
        this.handlers = handlers;
        this.fallback = fallback;
        // Both chars are copied here, so later changes to these settings fields do not reach this
        // binder.
        openDelimiter = settings.terminator;
        closeDelimiter = settings.delimiter;
    }

    /**
     * Beans that are not maps return false and bind nothing. A null required becomes TRUE.
     * hasProperty is true only for a non-empty path, so a top-level map binds only when its keys
     * yield tag names.
     */
    @Override
    public final boolean bind(String path, BindingContext context, Object bean, Boolean required) {
        if (bean instanceof Map)
            return bindMap(path, context, (Map<?, ?>) bean, required == null ? Boolean.TRUE : required, !path.isEmpty());
        else if (bean instanceof scala.collection.Map)
            return bindScalaMap(path, context, (scala.collection.Map<?, ?>) bean, required == null ? Boolean.TRUE : required, !path.isEmpty());
        else
            return false;
    }

    /**
     * Every name in tagNames needs an entry in tagValues, because its group is read without a null
     * check. Any throwable, checked ones included, leaves unwrapped through sneakyThrow.
     */
    public final void bindEntries(final String path, LinkedHashMap<String, LinkedHashMap<String, TagGroup>> tagValues, LinkedHashSet<String> parameters, ArrayList<String> tagNames, PropertyAccessor[] accessors, BindingContext context, Object bean, Boolean required) {
        try {
            if (bean instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) bean;
                // Pushes the map onto the lookup stack so nested handlers can resolve values
                // against it.
                context.lookup.push(map);
                for (int i = 0; i < tagNames.size(); i++) {
                    String name = tagNames.get(i);
                    // The builder gets the combined length of path and name as its size.
                    String fullPath = Names.combine(path, name, context.pathBuilder(path.length() + name.length()));
                    if (map.containsKey(name)) {
                        Object tagValue = CharUtils.unwrap(map.get(name)); /* top level tag object */
                        LinkedHashMap<String, TagGroup> group = tagValues.get(name);
                        // Each entry is one tagged variant of the same name. An empty key means no
                        // tag parts, so the raw unwrapped value is used.
                        for (Map.Entry<String, TagGroup> en : group.entrySet()) {
                            Object tagObject = tagValue; /* value if no tags specified */
                            TagGroup tag = en.getValue();
                            if (!en.getKey().isEmpty()) {
                                for (String tagPart: tag.parts) {
                                    // Every converter runs for every part. With two parts and
                                    // three converters, the value passes through six conversions,
                                    // each seeing the last result.
                                    for (ValueConverter c: handlers) { /* multiple conversions */
                                        tagObject = c.convert(bean, tagObject, name, tagPart);
                                    }
                                }
                            }
                            // qualify is compared by reference below. When it returns the very
                            // same set, nest receives null instead of an array copy.
                            LinkedHashSet<String> qualifiedParameters = context.qualify(tag.parameters, tag.path);
                            Handled res;
                            // A missing or converted-away value still lets parameters under this
                            // path be handled, through resolveSet.
                            if (tagObject == null) {
                                res = resolveSet(context, required, fullPath, qualifiedParameters);
                            } else {
                                // try-with-resources closes the nested context once the handler
                                // returns, before the next group entry.
                                try (BindingContext ctx = context.nest(name, tagObject, tag.parts, qualifiedParameters != tag.parameters ? qualifiedParameters.toArray(CharUtils.emptyArray) : null)) {
                                    boolean res1;
                                    // A nested map is bound recursively with hasProperty true, so
                                    // it is processed even when its keys yield no tag names.
                                    if (tagObject instanceof Map) {
                                        res1 = bindMap(tag.path, ctx, (Map<?, ?>) tagObject, required, true);
                                    } else if (tagObject instanceof scala.collection.Map) {
                                        res1 = bindScalaMap(tag.path, ctx, (scala.collection.Map<?, ?>) tagObject, required, true);
                                    } else {
                                        res1 = false;
                                    }
                                    // False means the value is not a map or its keys did not
                                    // parse, so it is handled as a nested value. True means its
                                    // contents were already bound.
                                    if (!res1) {
                                        res = settings.handleNested(tag.name, ctx, parameters, tagObject, required);
                                    } else {
                                        res = settings.handleWithTemplater(tag.name, ctx, parameters, tagObject, required);
                                    }
                                }
                            }
                            // WHOLE_OBJECT ends the whole bind at once, skipping the remaining
                            // names, the remaining groups and handleParts.
                            if (res == Handled.WHOLE_OBJECT)
                                return;
                        }
                    } else {
                        /* check if parameters have this tag */
                        bindChildren(tagValues.get(name), context, fullPath, bean);
                    }
                }
            } else if (bean instanceof scala.collection.Map) {
                // Mirrors the java.util.Map branch, using contains and apply for the Scala map.
                scala.collection.Map<?, ?> map = (scala.collection.Map<?, ?>) bean;
                context.lookup.push(map);
                for (int i = 0; i < tagNames.size(); i++) {
                    String name = tagNames.get(i);
                    String fullPath = Names.combine(path, name, context.pathBuilder(path.length() + name.length()));
                    if (map.contains(name)) {
                        Object tagValue = CharUtils.unwrap(map.apply(name)); /* top level tag object */
                        LinkedHashMap<String, TagGroup> group = tagValues.get(name);
                        for (Map.Entry<String, TagGroup> en : group.entrySet()) {
                            Object tagObject = tagValue; /* value if no tags specified */
                            TagGroup tag = en.getValue();
                            if (!en.getKey().isEmpty()) {
                                for (String tagPart: tag.parts) {
                                    for (ValueConverter c: handlers) { /* multiple conversions */
                                        tagObject = c.convert(bean, tagObject, name, tagPart);
                                    }
                                }
                            }
                            LinkedHashSet<String> qualifiedParameters = context.qualify(tag.parameters, tag.path);
                            Handled res;
                            if (tagObject == null) {
                                res = resolveSet(context, required, fullPath, qualifiedParameters);
                            } else {
                                try (BindingContext ctx = context.nest(name, tagObject, tag.parts, qualifiedParameters != tag.parameters ? qualifiedParameters.toArray(CharUtils.emptyArray) : null)) {
                                    boolean res1;
                                    if (tagObject instanceof Map) {
                                        res1 = bindMap(tag.path, ctx, (Map<?, ?>) tagObject, required, true);
                                    } else if (tagObject instanceof scala.collection.Map) {
                                        res1 = bindScalaMap(tag.path, ctx, (scala.collection.Map<?, ?>) tagObject, required, true);
                                    } else {
                                        res1 = false;
                                    }
                                    if (!res1) {
                                        res = settings.handleNested(tag.name, ctx, parameters, tagObject, required);
                                    } else {
                                        res = settings.handleWithTemplater(tag.name, ctx, parameters, tagObject, required);
                                    }
                                }
                            }
                            if (res == Handled.WHOLE_OBJECT)
                                return;
                        }
                    } else {
                        /* check if parameters have this tag */
                        bindChildren(tagValues.get(name), context, fullPath, bean);
                    }
                }
            }
            // Runs after all tag names, unless an earlier handler returned WHOLE_OBJECT.
            settings.handleParts(path, accessors, context, parameters, bean, required);
        } catch (Throwable thrown) {
            // Rethrows the original throwable itself, so callers see checked exceptions this
            // method does not declare.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles a null tag value. If the path is itself a parameter, handleTag runs with a null
     * value, and required falls back to isRequired when null. With parameters {a, a.b} and path a,
     * a handleTag result of NOTHING leads to handleNested for a.b and a result of NESTED_TAGS.
     */
    private Handled resolveSet(BindingContext context, Boolean required, String path, LinkedHashSet<String> paramsDown) {
        Handled res = paramsDown.contains(path) ?
            settings.handleTag(context, path, null, required != null ? required : ReflectiveTagHandler.isRequired(context, path)) :
            Handled.NOTHING;
        // Stops early when handleTag already covered the object or its nested tags, or when there
        // are no parameters at all.
        if (res == Handled.WHOLE_OBJECT || res == Handled.NESTED_TAGS || paramsDown.isEmpty()) {
            return res;
        } else {
            for (String nested: paramsDown) {
                if (!nested.equals(path))
                    settings.handleNested(nested, context, paramsDown, null, required);
            }
            return Handled.NESTED_TAGS;
        }
    }

    /**
     * Collects the parameters of every group under this name, in group order and with duplicates
     * kept, and passes them to the fallback binder.
     */
    private void bindChildren(LinkedHashMap<String, TagGroup> tagValues, Templater ctx, String path, Object bean) {
        ArrayList<String> downTags = new ArrayList<String>();
        for (TagGroup tagGroup: tagValues.values())
            downTags.addAll(tagGroup.parameters);
        fallback.bind(path, ctx, downTags.toArray(Names.emptyArray), bean);
    }

    private boolean bindMap(String path, BindingContext context, Map<?, ?> bean, Boolean required, boolean hasProperty) {
        return bindObject(path, context, bean, bean.keySet(), required, hasProperty);
    }

    private boolean bindScalaMap(String path, BindingContext context, scala.collection.Map<?, ?> bean, Boolean required, boolean hasProperty) {
        // Copies the Scala keys into an insertion-ordered set so TagKeys sees them in iterator
        // order.
        LinkedHashSet<Object> keySet = new LinkedHashSet<Object>(bean.size());
        for (scala.collection.Iterator<?> it = bean.keysIterator(); it.hasNext(); ) {
            keySet.add(it.next());
        }
        return bindObject(path, context, bean, keySet, required, hasProperty);
    }

    private boolean bindObject(String path, BindingContext context, Object bean, Set<?> keySet, Boolean required, boolean hasProperty) {
        // An invalid parse returns false, which makes bindEntries fall back to handleNested for
        // this value.
        TagKeys processedKeys = TagKeys.parse(path, keySet, context, openDelimiter, closeDelimiter, this.settings::splitPath);
        if (!processedKeys.valid)
            return false;

        // Proceeds when tag names were found or the object was reached as a property. A top-level
        // map whose keys yield no names returns false.
        if (!processedKeys.names.isEmpty() || hasProperty) {
            Class<?> bCls = bean.getClass();
            ClassInfo2 cls = settings.resolveTag(path, bCls, processedKeys.tags, false);
            PropertyAccessor[] fields = settings.accessorsFor(path, cls.members);
            // Type metadata and keys are registered before bindEntries so the handlers it calls
            // can use them.
            context.registerType(bCls, cls.metadata);
            context.registerKeys(keySet);
            bindEntries(path, processedKeys.values, processedKeys.parameters, processedKeys.names, fields, context, bean, required);
            if (hasProperty && !processedKeys.tags.isEmpty()) { /* if this object was found as a property, but no tags, ignore it */
                String[] foundTagNames = processedKeys.foundTags(context);
                if (foundTagNames != null)
                    fallback.bind(path, context, foundTagNames, bean);
            }
            return true;
        }
        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a no-op, so the original throwable propagates and the
        // compiler accepts an undeclared checked type.
        throw (T) thrown;
    }
}
