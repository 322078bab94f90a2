/*
 * Renders a list whose elements are Java or Scala maps, using the union of all map keys to find
 * the tags of the section named by field. renderList groups those keys into a TagCompletion and
 * returns false when there are no keys, the grouping is incomplete or nothing is ordered.
 * Otherwise it registers the container class, the key set and the element type with the builder.
 * It then binds each map either into its own cloned copy of the block or into one row of a resized
 * list, and finally binds the container's own tags.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import lombok.SneakyThrows;
import scala.collection.Iterator;

// renders a list of maps (java.util.Map or scala.collection.Map elements)
final class MapListRenderer {
    private final ReflectiveBinder resolver;
    private final ValueBinder blockRenderer;
    private final TagAction valueWriter;

    // stands in for null elements so the bindings see an empty map
    private static final LinkedHashMap<String, Object> NULL_PLACEHOLDER =
            new LinkedHashMap<>(0);

    public MapListRenderer(ReflectiveBinder resolver, ValueBinder blockRenderer, TagAction valueWriter) {
        this.resolver = resolver;
        this.blockRenderer = blockRenderer;
        this.valueWriter = valueWriter;
    }

    @SneakyThrows
    public boolean renderList(String field, ArrayList<Object> maps, Class<?> elementType, ScopedTemplater builder, Object value) {
        // keys from every map
        LinkedHashSet<Object> keys = new LinkedHashSet<>();
        for (int i = 0; i < maps.size(); i++) {
            Object o = maps.get(i);
            if (o == null) continue;
            // Keys are gathered in first-seen order across all maps, so a key present in only some
            // maps still takes part; a repeated key is kept once.
            if (o instanceof Map<?, ?>) keys.addAll(((Map<?, ?>) o).keySet());
            else if (o instanceof scala.collection.Map<?, ?>) {
                Iterator<?> it = ((scala.collection.Map<?, ?>) o).keys().iterator();
                while (it.hasNext()) keys.add(it.next());
            }
        }
        // A list whose maps are all null or empty yields no keys and is declined.
        if (keys.isEmpty() && !maps.isEmpty()) return false;
        TagCompletion completion = TagCompletion.groupTags(field, keys, builder, resolver.tagTerminator, resolver.pathSeparator, s -> resolver.splitPath(s));
        if (!completion.complete) return false;
        if (completion.ordered.isEmpty()) {
            // an empty list still removes its rows
            if (maps.isEmpty() && !completion.matches.isEmpty()) {
                String[] orphanFields = completion.matches.toArray(TemplaterUtil.EMPTY_STRINGS);
                builder.resize(orphanFields, 0);
            }
            return false;
        }

        Class<?> type = value.getClass();
        ReflectiveBinder.TagSelection containerSelection = resolver.select(field, type, completion.matches, false);
        ReflectiveBinder.TagSelection elementSelection = resolver.select(field, elementType, completion.matches, false);
        // Element tags that the container does not also claim; these are the per-row bindings.
        String[] ownParts = TemplaterUtil.exclude(elementSelection.names, containerSelection.names);
        // Null when nothing matched or every match is an own part; otherwise it holds the matches
        // left after both own and container tags are removed.
        String[] leftovers = completion.matches.isEmpty() || ownParts.length == completion.matches.size()
                ? null : TemplaterUtil.excludeAll(completion.matches, ownParts, containerSelection.names);
        LinkedHashSet<String> containerSet = containerSelection.names.length > 0 ? TemplaterUtil.toSet(containerSelection.names) : null;
        boolean hasLeftoverParam = leftovers != null && leftovers.length > 0;

        completion.consumed.addAll(Arrays.asList(ownParts));
        // With an empty field name the leftovers stay out of consumed, so they are neither resized
        // nor cleared.
        if ((leftovers != null) && leftovers.length > 0 && !field.isEmpty()) {
            completion.consumed.addAll(Arrays.asList(leftovers));
        }

        // push matching tags first
        builder.registerClassWith(type, containerSelection.types, TagCompletion.firstNonNull(maps));
        builder.registerSet(keys);
        // if the element type is available -> register as first, but allow list and other matches override
        builder.registerClass(elementType, elementSelection.types);

        ReflectiveBinder.TagBinding[] bindings = resolver.parseBindings(field, ownParts);
        // if clone metadata is present -> process whole list
        if (TemplaterUtil.hasAnyMetadataSet(builder, completion.consumed, TemplaterUtil.CLONE_CHARS)) {
            ArrayList<Templater> delegates = new ArrayList<>(maps.size());
            delegates.add(builder);
            // One delegate per map: the builder plus maps.size()-1 clones, with delegate i bound
            // to map i.
            delegates.addAll(Arrays.asList(builder.clone(maps.size() - 1)));

            for (int i = 0; i < delegates.size(); i++) {
                try (ScopedTemplater cb = builder.withDelegate(delegates.get(i))) {
                    Object raw = maps.get(i);
                    // A null element binds as an empty map, but valueWriter still receives the
                    // original null.
                    Object fValue = raw != null ? raw : NULL_PLACEHOLDER;
                    blockRenderer.bindFields(completion, completion.consumed, bindings, cb, fValue, null);
                    if (hasLeftoverParam) {
                        valueWriter.accept(field, cb, leftovers, raw);
                    }
                    // keep the container data saved as well
                    if (containerSet != null)
                        resolver.bindObject(field, cb, containerSet, value, null, false);
                }
            }
        } else {
            // table and fixed metadata keep the tags in place
            boolean forceTable = TemplaterUtil.hasAnyMetadataSet(builder, completion.consumed, TemplaterUtil.TABLE_CHARS)
                    || TemplaterUtil.hasAnyMetadataSet(builder, completion.consumed, TemplaterUtil.FIXED_CHARS);

            if (!forceTable) {
                // expand the list to maps' length
                builder.resize(completion.consumed.toArray(TemplaterUtil.EMPTY_STRINGS), maps.size());
            }

            // fill the table
            for (int vi = 0; vi < maps.size(); vi++) {
                builder.reset();
                Object raw = maps.get(vi);
                Object fValue = raw != null ? raw : NULL_PLACEHOLDER;

                blockRenderer.bindFields(completion, completion.consumed, bindings, builder, fValue, Boolean.FALSE);
                if (hasLeftoverParam) valueWriter.accept(field, builder, leftovers, raw);
            }
            if (forceTable) {
                // remove the remaining tags
                for (String f : completion.consumed) {
                    TemplaterUtil.repeatReplace(builder, f, "");
                }
            }
            // keep the container data saved as well
            if (containerSet != null)
                resolver.bindObject(field, builder, containerSet, value, Boolean.FALSE, false);
        }

        return true;
    }
}
