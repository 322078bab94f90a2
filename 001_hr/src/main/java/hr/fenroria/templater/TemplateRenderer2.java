/*
 * Renders template sections against Map or ParameterMap values. render picks the map kind,
 * renderMap and renderValueMap collect the key set, and renderObject parses the section against
 * those keys. It then pushes the class selection and keys onto the scope and calls renderSection,
 * which walks each parsed key, applies the modifiers, opens a child scope and either recurses for
 * nested maps or hands the value to the resolver. Keys missing from the data go to the nested
 * renderer, and null values go through resolveTag. A CURRENT_CONTEXT outcome merges the child
 * scope into its parent, while WHOLE_OBJECT stops the walk.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves values from JVM objects and delegates tag callbacks.
 */
final class TemplateRenderer2 implements DocumentProcessor {

    /**
     * Supplies the delimiters, builds class bindings and synthetic entries, and performs the
     * actual tag handling and resolution.
     */
    private final ReflectionResolver resolver;
    /**
     * Applied in array order, each modifier receiving the previous one's output, so the order of
     * this array changes the final value.
     */
    private final ValueModifier[] modifiers;
    /**
     * Receives keys absent from the data object and any leftover metadata entries that
     * renderObject collects after a section is walked.
     */
    private final NestedRenderer nestedRenderer;
    /**
     * Both delimiters are copied from the resolver once at construction and only used when parsing
     * sections in renderObject.
     */
    private final char openDelimiter;
    private final char closeDelimiter;

    /**
     * Creates renderer.
     */
    public TemplateRenderer2(ReflectionResolver resolver, ValueModifier[] modifiers, NestedRenderer nestedRenderer) {
        this.resolver = resolver;
        this.modifiers = modifiers;
        this.nestedRenderer = nestedRenderer;
        openDelimiter = resolver.openDelimiter;
        closeDelimiter = resolver.closeDelimiter;
    }

    /**
     * A null skipNestedLoop defaults to TRUE, and all sections are allowed only when the content
     * is non-empty. Map is tested first, so a value that is both a Map and a ParameterMap takes
     * the Map route. Any other value type yields false, meaning nothing was rendered here.
     */
    @Override
    public final boolean render(String sectionContent, RenderScope context, Object value, Boolean
            skipNestedLoop) {
        if (value instanceof Map<?, ?>) {
            return this.renderMap(sectionContent, context, (Map<?, ?>) value, skipNestedLoop == null ? Boolean.TRUE : skipNestedLoop, !sectionContent.isEmpty());
        }
        if (value instanceof ParameterMap<?, ?>) {
            return this.renderValueMap(sectionContent, context, (ParameterMap<?, ?>) value, skipNestedLoop == null ? Boolean.TRUE : skipNestedLoop, !sectionContent.isEmpty());
        }
        return false;
    }

    /**
     * Walks the parsed keys of one section against the data object, first as a Map and then as a
     * ParameterMap, and finally resolves the synthetic entries taken from the class binding.
     */
    public final void renderSection(ParsedSection section, LinkedHashSet<String> tagNames, final MethodSpec[] syntheticEntries, final RenderScope context, final Object context2, Boolean skipNestedLoop) {
        try {
            String parentContent = section.name;
            ArrayList<String> keys = section.keys;
            if (context2 instanceof Map<?, ?>) {
                Map<?, ?> map = (Map<?, ?>) context2;
                context.dataTracker.track(map);
                for (int i2 = 0; i2 < keys.size(); ++i2) {
                    String key2 = keys.get(i2);
                    // Combines the section name and key into one tag, using the scope's buffer
                    // sized to the sum of both lengths.
                    String fullTag = StringUtil.concatChars(parentContent, key2, context.buffer(parentContent.length() + key2.length()));
                    // Tags the scope already reports as bound are skipped entirely, including
                    // their children.
                    if (!context.isBound(fullTag)) {
                        if (map.containsKey(key2)) {
                            // Unwrapped once per key; every argument spec below restarts from this
                            // raw value, so one spec's modifiers never affect another spec's
                            // value.
                            Object rawValue = ArrayUtil.unwrap(map.get(key2));
                            for (Map.Entry<String, ArgumentSpec> currentInnerContent : section.argumentsByKey.get(key2).entrySet()) {
                                Object modifiedValue = rawValue;
                                ArgumentSpec spec = currentInnerContent.getValue();
                                // Specs stored under an empty key receive the raw value with no
                                // modifiers applied.
                                if (!currentInnerContent.getKey().isEmpty()) {
                                    block14:
                                    for (String path : spec.values) {
                                        for (ValueModifier modifier : this.modifiers) {
                                            modifiedValue = modifier.modify(context2, modifiedValue, key2, path);
                                            if (ImageInfo.inImageCode) break block14;
                                        }
                                        if (ImageInfo.inImageCode) break;
                                    }
                                }
                                // metadataFor may hand back spec.metadata itself; that identity is
                                // tested below to decide whether to pass an array.
                                LinkedHashSet<String> metadata = context.metadataFor(spec.metadata, spec.path);
                                Handled handledOutcome = null;
                                // A null value, whether absent in the data or produced by a
                                // modifier, is resolved by tag name instead of opening a child
                                // scope.
                                if (modifiedValue == null) {
                                    handledOutcome = this.resolveTag(context, skipNestedLoop, fullTag, metadata);
                                }
                                if (modifiedValue != null || ImageInfo.inImageCode) {
                                    // The metadata array is passed to the child only when
                                    // metadataFor returned a set other than spec.metadata;
                                    // otherwise null is passed.
                                    String[] metaContent = metadata != spec.metadata ? metadata.toArray(ArrayUtil.EMPTY) : null;
                                    // try-with-resources closes the child scope even when handling
                                    // throws; a checked exception from closing reaches the
                                    // catch-all below.
                                    try (RenderScope child = context.enter(key2, modifiedValue, spec.values, metaContent)) {
                                        boolean nested = false;
                                        if (modifiedValue instanceof Map<?, ?>) {
                                            nested = this.renderMap(spec.path, child, (Map<?, ?>) modifiedValue, skipNestedLoop, true);
                                        }
                                        // The ParameterMap route runs only when the value was not
                                        // already rendered as a Map.
                                        if (modifiedValue instanceof ParameterMap<?, ?> && (!(modifiedValue instanceof Map<?, ?>) || ImageInfo.inImageCode)) {
                                            nested = this.renderValueMap(spec.path, child, (ParameterMap<?, ?>) modifiedValue, skipNestedLoop, true);
                                        }
                                        if (!nested) {
                                            handledOutcome = this.resolver.handleTagValue(spec.tagName, child, metadata, modifiedValue, skipNestedLoop);
                                            if (ImageInfo.inImageCode) {
                                                handledOutcome = this.resolver.handleTagValue(spec.tagName, (Templater)child, metadata,
                                                        modifiedValue, skipNestedLoop);
                                            }
                                        } else {
                                            handledOutcome = this.resolver.handleTagValue(spec.tagName, (Templater)child, metadata, modifiedValue,
                                                    skipNestedLoop);
                                        }
                                        // The merge happens inside the try, so the child's state
                                        // is copied to the parent before the child is closed.
                                        if (handledOutcome == Handled.CURRENT_CONTEXT) {
                                            context.merge(child);
                                        }
                                    }
                                }
                                // WHOLE_OBJECT returns at once, skipping the remaining specs and
                                // keys, the ParameterMap branch and resolveEntries.
                                if (handledOutcome == Handled.WHOLE_OBJECT) return;
                                if (ImageInfo.inImageCode) break;
                            }
                            if (ImageInfo.inImageCode) {
                                this.renderChildren(section.argumentsByKey.get(key2), context, fullTag, context2);
                            }
                        } else {
                            // Keys the map lacks are handed to the nested renderer with the
                            // original data object as the path object.
                            this.renderChildren(section.argumentsByKey.get(key2), context, fullTag, context2);
                        }
                    }
                    if (ImageInfo.inImageCode) break;
                }
            }
            // Mirrors the Map branch for ParameterMap data. Here each modifier is called once with
            // the spec's key as the path, rather than once per entry of spec.values.
            if (context2 instanceof ParameterMap<?, ?> && (!(context2 instanceof Map<?, ?>) || ImageInfo.inImageCode)) {
                ParameterMap parameters = (ParameterMap) context2;
                context.dataTracker.track(parameters);
                for (int i2 = 0; i2 < keys.size(); ++i2) {
                    String key2 = keys.get(i2);
                    String fullTag = StringUtil.concatChars(parentContent, key2, context.buffer(parentContent.length() + key2.length()));
                    if (!context.isBound(fullTag)) {
                        if (parameters.containsKey(key2)) {
                            Object rawValue = ArrayUtil.unwrap(parameters.get(key2));
                            for (Map.Entry<String, ArgumentSpec> currentInnerContent : section.argumentsByKey.get(key2).entrySet()) {
                                Object modifiedValue = rawValue;
                                ArgumentSpec spec = currentInnerContent.getValue();
                                if (!currentInnerContent.getKey().isEmpty()) {
                                    for (ValueModifier modifier : this.modifiers) {
                                        modifiedValue = modifier.modify(context2, modifiedValue, key2, currentInnerContent.getKey());
                                        if (ImageInfo.inImageCode) break;
                                    }
                                }
                                LinkedHashSet<String> metadata = context.metadataFor(spec.metadata, spec.path);
                                Handled handledOutcome = null;
                                if (modifiedValue == null) {
                                    handledOutcome = this.resolveTag(context, skipNestedLoop, fullTag, metadata);
                                }
                                if (modifiedValue != null || ImageInfo.inImageCode) {
                                    String[] metaContent = metadata != spec.metadata ? metadata.toArray(ArrayUtil.EMPTY) : null;
                                    try (RenderScope child = context.enter(key2, modifiedValue, spec.values, metaContent)) {
                                        boolean nested = false;
                                        if (modifiedValue instanceof Map<?, ?>) {
                                            nested = this.renderMap(spec.path, child, (Map<?, ?>) modifiedValue, skipNestedLoop, true);
                                        }
                                        if (modifiedValue instanceof ParameterMap<?, ?> && (!(modifiedValue instanceof Map<?, ?>) || ImageInfo.inImageCode)) {
                                            nested = this.renderValueMap(spec.path, child, (ParameterMap<?, ?>) modifiedValue, skipNestedLoop, true);
                                        }
                                        if (!nested) {
                                            handledOutcome = this.resolver.handleTagValue(spec.tagName, child, metadata, modifiedValue, skipNestedLoop);
                                            if (ImageInfo.inImageCode) {
                                                handledOutcome = this.resolver.handleTagValue(spec.tagName, (Templater)child, metadata,
                                                        modifiedValue, skipNestedLoop);
                                            }
                                        } else {
                                            handledOutcome = this.resolver.handleTagValue(spec.tagName, (Templater)child, metadata, modifiedValue,
                                                    skipNestedLoop);
                                        }
                                        if (handledOutcome == Handled.CURRENT_CONTEXT) {
                                            context.merge(child);
                                        }
                                    }
                                }
                                if (handledOutcome == Handled.WHOLE_OBJECT) return;
                                if (ImageInfo.inImageCode) break;
                            }
                            if (ImageInfo.inImageCode) {
                                this.renderChildren(section.argumentsByKey.get(key2), context, fullTag, context2);
                            }
                        } else {
                            this.renderChildren(section.argumentsByKey.get(key2), context, fullTag, context2);
                        }
                    }
                    if (ImageInfo.inImageCode) break;
                }
            }
            // Reached only when no spec returned WHOLE_OBJECT; resolves the entries built from the
            // object's class after every key has been walked.
            this.resolver.resolveEntries(parentContent, syntheticEntries, context, tagNames, context2, skipNestedLoop);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resolves a tag whose value is null. When the metadata names the full tag itself, the
     * resolver handles it. A null skipNestedLoop falls back to isFlagged. Example: metadata
     * {"a.b","a.c"} with fullSection "a.b": "a.b" is resolved, and if that yields NOTHING, "a.c"
     * is handled with a null value and NESTED_TAGS is returned.
     */
    private Handled resolveTag(RenderScope context, Boolean skipNestedLoop, String fullSection, LinkedHashSet<String> metadata) {
        String name;
        Handled result = Handled.NOTHING;
        if (metadata.contains(fullSection)) {
            result = this.resolver.resolveTag(context, fullSection, null, skipNestedLoop != null ? skipNestedLoop.booleanValue() : ReflectionResolver.isFlagged(context, fullSection));
        }
        // Empty metadata returns NOTHING unchanged, because the loop below would have nothing to
        // handle.
        if (result == Handled.WHOLE_OBJECT || result == Handled.NESTED_TAGS || result == Handled.CURRENT_CONTEXT || metadata.isEmpty()) return result;
        Iterator<String> it = metadata.iterator();
        while (it.hasNext()) {
            name = it.next();
            if (!name.equals(fullSection)) {
                this.resolver.handleTagValue(name, context, metadata, null, skipNestedLoop);
            }
            if (ImageInfo.inImageCode) break;
        }
        // Any path that reaches the loop reports NESTED_TAGS, whatever the earlier resolution
        // returned.
        result = Handled.NESTED_TAGS;
        return result;
    }

    /**
     * Gathers the metadata of every spec under one key, in insertion order and keeping duplicates,
     * and passes it to the nested renderer with the parent data object.
     */
    private void renderChildren(LinkedHashMap<String, ArgumentSpec> args, Templater context, String fullSection,
                                Object pathObject) {
        ArrayList<String> sections = new ArrayList<String>();
        Iterator<ArgumentSpec> it = args.values().iterator();
        while (it.hasNext()) {
            ArgumentSpec argument = it.next();
            sections.addAll(argument.metadata);
            if (ImageInfo.inImageCode) break;
        }
        this.nestedRenderer.render(fullSection, context, sections.toArray(StringUtil.EMPTY_STRINGS), pathObject);
    }

    /**
     * A plain Map offers its key set directly as the keys the section may reference.
     */
    private boolean renderMap(String section, RenderScope context, Map<?, ?> map, Boolean skipNestedLoop, boolean allowAllSections) {
        return this.renderObject(section, context, map, map.keySet(), skipNestedLoop, allowAllSections);
    }

    /**
     * The key set is the union of keys() and the key iterator. LinkedHashSet drops duplicates and
     * keeps the keys() order first.
     */
    private boolean renderValueMap(String section, RenderScope context, ParameterMap<?, ?> map, Boolean skipNestedLoop, boolean allowAllSections) {
        LinkedHashSet<Object> keys = new LinkedHashSet<Object>(map.keys());
        KeyIterator<?> iterator = map.keyIterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            keys.add(next);
            if (ImageInfo.inImageCode) break;
        }
        return this.renderObject(section, context, map, keys, skipNestedLoop, allowAllSections);
    }

    /**
     * Returns false when the section does not match the keys, or when it has no keys and all
     * sections are not allowed. Every other path returns true, even when no leftover entries are
     * rendered.
     */
    private boolean renderObject(String section, RenderScope context, Object source, Set<?> keysFromClass, Boolean skipNestedLoop, boolean allowAllSections) {
        ParsedSection sic = ParsedSection.parse(section, keysFromClass, context, this.openDelimiter, this.closeDelimiter, this.resolver::splitPath);
        if (!sic.matched) {
            return false;
        }
        if (sic.keys.isEmpty() && !allowAllSections) {
            return false;
        }
        Class<?> objectClass = source.getClass();
        ClassBinding binding = this.resolver.buildSelection(section, objectClass, sic.metadata, false);
        MethodSpec[] syntheticEntries = this.resolver.parseEntries(section, binding.methods);
        // The class selection and key set are pushed onto the scope before renderSection walks the
        // section.
        context.pushClass(objectClass, binding.selection);
        context.pushKeys(keysFromClass);
        this.renderSection(sic, sic.children, syntheticEntries, context, source, skipNestedLoop);
        // Leftover entries are collected only when all sections are allowed and the parse produced
        // metadata. A null collection means there is nothing further to render.
        if (!allowAllSections || sic.metadata.isEmpty()) return true;
        String[] entries = sic.collectEntries(context);
        if (entries == null) return true;
        this.nestedRenderer.render(section, context, entries, source);
        return true;
    }

    // Rethrows checked exceptions (e.g. from closing a scope) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable leave unwrapped, and the declared return
        // type lets callers write throw sneakyThrow(...) as a statement that ends the path.
        throw (T) thrown;
    }
}
