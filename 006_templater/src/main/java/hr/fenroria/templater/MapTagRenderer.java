/*
 * Renders tags whose source object is a java.util.Map or a scala.collection.Map, treating the
 * map's keys as the members a template may name. render picks the map flavour and calls renderMap,
 * which gathers the keys and passes them to renderObject. renderObject asks NameCollector which
 * keys the template uses, binds class and key names on the context, then calls renderTag.
 * renderTag walks each used key, runs its value through the ValueResolver chain, and either
 * recurses into nested maps or passes the value to the ReflectiveTagResolver, merging child
 * contexts back when a handler reports CURRENT_CONTEXT.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class MapTagRenderer implements TagRenderer {
  private final ReflectiveTagResolver engine;
  private final ValueResolver[] processors;
  private final TagHandler tagWriter;
  private final char openDelimiter;
  private final char closeDelimiter;

  public MapTagRenderer(ReflectiveTagResolver engine, ValueResolver[] processors, TagHandler tagWriter) {
    this.engine = engine;
    this.processors = processors;
    this.tagWriter = tagWriter;
    this.openDelimiter = engine.openChar;
    // Both delimiters are copied once from the engine and given to NameCollector.collect as its
    // open and close characters; the close one is the engine's separatorChar.
    this.closeDelimiter = engine.separatorChar;
  }
  
  /**
   * Returns false for anything that is neither map type. A null ifDefined becomes TRUE, and a
   * non-empty tagName sets shouldHandle, so excluded names are reported after rendering.
   */
  @Override
  public final boolean render(String tagName, TemplateContext context, Object object, Boolean ifDefined) {
    if (object instanceof Map) {
      return renderMap(tagName, context, (Map<?, ?>) object, ifDefined == null ? Boolean.TRUE : ifDefined, !tagName.isEmpty());
    } else if (object instanceof scala.collection.Map) {
      return renderMap(tagName, context, (scala.collection.Map<?, ?>) object, ifDefined == null ? Boolean.TRUE : ifDefined, !tagName.isEmpty());
    }
    return false;
  }
  
  /**
   * Renders every key the collector matched, then applies injections. Returns early, skipping
   * injections, as soon as any handler reports WHOLE_OBJECT.
   */
  public final void renderTag(NameCollector collector, LinkedHashSet<String> parentTags, Injection[] injections, TemplateContext context, Object object, Boolean ifDefined) {
    try {
      final String tagName = collector.prefix;
      final ArrayList<String> nameList = collector.names;
      if (object instanceof Map) {
        Map<?, ?> map = (Map<?, ?>)object;
        context.metadata.register(map);
        for (int i = 0; i < nameList.size(); ++i) {
          String path = nameList.get(i);
          String key = TagPaths.concat(tagName, path, context.lookAhead(tagName.length() + path.length()));
          // Keys already rendered in this context are skipped, so a path reached twice is written
          // only once.
          if (context.isVisited(key)) continue;
          LinkedHashMap<String, TagDefinition> tagd = collector.definitions.get(path);
          // containsKey separates an absent key from one mapped to null: absent keys send all
          // their definitions' nested tag names to tagWriter, while a present null value reaches
          // handleTagValue below.
          if (!map.containsKey(path)) {
            sendTagNames(tagd, context, key, object);
            continue;
          }
          Object value = Objects.unwrap(map.get(path));
          for (Map.Entry<String, TagDefinition> entry : tagd.entrySet()) {
            TagDefinition def = entry.getValue();
            Object valueProcessed = value;
            // Only definitions with a non-empty key run the resolvers, and the calls chain: with
            // tags {a, b} and resolvers R1, R2 the value passes R1(a), R2(a), R1(b), R2(b), each
            // seeing the previous output.
            if (!entry.getKey().isEmpty()) {
              for (String tag : def.tags) {
                for (ValueResolver processor : processors) {
                  valueProcessed = processor.resolve(object, valueProcessed, path, tag);
                }
              }
            }
            // The narrowed set is compared by identity below; only when narrow returns a different
            // set is it handed to the child context as an array.
            LinkedHashSet<String> mcTags = context.narrow(def.tagSet, def.path);
            Handled handled;
            // A resolver may turn a present value into null, so this check follows the resolver
            // chain, not the raw lookup.
            if (valueProcessed == null) {
              handled = handleTagValue(context, ifDefined, key, mcTags);
              if (handled == Handled.WHOLE_OBJECT)
                return;
              continue;
            }
            try (TemplateContext childContext = context.child(path, valueProcessed, def.tags, mcTags != def.tagSet ? mcTags.toArray(Objects.EMPTY_NAMES) : null)) {
              boolean renderMap = false;
              // A nested map is first rendered as its own object; only when that fails to match is
              // the value treated as a plain tag value via resolveTag.
              if (valueProcessed instanceof Map) {
                Map<?, ?> processedMap = (Map<?, ?>) valueProcessed;
                renderMap = renderMap(def.path, childContext, processedMap, ifDefined, true);
              } else if (valueProcessed instanceof scala.collection.Map) {
                scala.collection.Map<?, ?> processedMap = (scala.collection.Map<?, ?>) valueProcessed;
                renderMap = renderMap(def.path, childContext, processedMap, ifDefined, true);
              }
              if (!renderMap) {
                handled = engine.resolveTag(def.name, childContext, parentTags, valueProcessed, ifDefined);
              } else {
                handled = engine.handleTemplater(def.name, childContext, parentTags, valueProcessed, ifDefined);
              }
              // Merging must happen inside the try block, before the child context is closed.
              if (handled == Handled.CURRENT_CONTEXT)
                context.merge(childContext);
            }
            
            if (handled == Handled.WHOLE_OBJECT)
              return;
          }
        }
      } else if (object instanceof scala.collection.Map) {
        scala.collection.Map<?, ?> map = (scala.collection.Map<?, ?>)object;
        context.metadata.register(map);
        for (int i = 0; i < nameList.size(); ++i) {
          String path = nameList.get(i);
          String key = TagPaths.concat(tagName, path, context.lookAhead(tagName.length() + path.length()));
          if (context.isVisited(key)) continue;
          LinkedHashMap<String, TagDefinition> tagd = collector.definitions.get(path);
          if (!map.contains(path)) {
            sendTagNames(tagd, context, key, object);
            continue;
          }
          Object value = Objects.unwrap(map.apply(path));
          for (Map.Entry<String, TagDefinition> entry : tagd.entrySet()) {
            TagDefinition def = entry.getValue();
            Object valueProcessed = value;
            if (!entry.getKey().isEmpty()) {
              for (String tag : def.tags) {
                for (ValueResolver processor : processors) {
                  valueProcessed = processor.resolve(object, valueProcessed, path, tag);
                }
              }
            }
            LinkedHashSet<String> mcTags = context.narrow(def.tagSet, def.path);
            Handled handled;
            if (valueProcessed == null) {
              handled = handleTagValue(context, ifDefined, key, mcTags);
              if (handled == Handled.WHOLE_OBJECT)
                return;
              continue;
            }
            try (TemplateContext childContext = context.child(path, valueProcessed, def.tags, mcTags != def.tagSet ? mcTags.toArray(Objects.EMPTY_NAMES) : null)) {
              boolean renderMap = false;
              if (valueProcessed instanceof Map) {
                Map<?, ?> processedMap = (Map<?, ?>) valueProcessed;
                renderMap = renderMap(def.path, childContext, processedMap, ifDefined, true);
              } else if (valueProcessed instanceof scala.collection.Map) {
                scala.collection.Map<?, ?> processedMap = (scala.collection.Map<?, ?>) valueProcessed;
                renderMap = renderMap(def.path, childContext, processedMap, ifDefined, true);
              }
              if (!renderMap) {
                handled = engine.resolveTag(def.name, childContext, parentTags, valueProcessed, ifDefined);
              } else {
                handled = engine.handleTemplater(def.name, childContext, parentTags, valueProcessed, ifDefined);
              }
              if (handled == Handled.CURRENT_CONTEXT)
                context.merge(childContext);
            }
            
            if (handled == Handled.WHOLE_OBJECT)
              return;
          }
        }
      }
      // Runs only when no handler reported WHOLE_OBJECT for any key or definition.
      engine.applyInjections(tagName, injections, context, parentTags, object, ifDefined);
    } catch (Throwable t) {
      // Any Throwable, checked ones included, leaves this method unchanged and undeclared.
      throw sneakyThrow(t);
    }
  }
  
  /**
   * Handles a tag whose value is null. The tag itself goes to engine.handle only if it is in the
   * collected set; ifDefined falls back to the tag's metadata when null. Other collected tags are
   * then resolved with a null value unless handling already covered them. For set {a, b} and tag a
   * returning NOTHING, b is resolved and the result becomes NESTED_TAGS; an empty set leaves
   * NOTHING.
   */
  private Handled handleTagValue(TemplateContext context, Boolean ifDefined, String tagName, LinkedHashSet<String> collectedTags) {
    Handled handled = Handled.NOTHING;
    if (collectedTags.contains(tagName)) {
      handled = engine.handle(context, tagName, null, ifDefined != null ? ifDefined : ReflectiveTagResolver.hasTagMetadata(context, tagName));
    }
    if (handled != Handled.WHOLE_OBJECT && handled != Handled.NESTED_TAGS && handled != Handled.CURRENT_CONTEXT && !collectedTags.isEmpty()) {
      for (String t : collectedTags) {
        if (!t.equals(tagName)) {
          engine.resolveTag(t, context, collectedTags, null, ifDefined);
        }
      }
      handled = Handled.NESTED_TAGS;
    }
    return handled;
  }
  
  /**
   * Flattens the tag sets of every definition for a missing key into one array, duplicates kept,
   * so tagWriter sees each nested name the template expected there.
   */
  private void sendTagNames(LinkedHashMap<String, TagDefinition> tagd, Templater context, String key, Object object) {
    ArrayList<String> nestedTags = new ArrayList<>();
    for (TagDefinition def : tagd.values()) {
      nestedTags.addAll(def.tagSet);
    }
    tagWriter.process(key, context, nestedTags.toArray(TagPaths.EMPTY_ARRAY), object);
  }
  
  private boolean renderMap(String path, TemplateContext context, Map<?, ?> map, Boolean ifDefined, boolean shouldHandle) {
    return renderObject(path, context, map, map.keySet(), ifDefined, shouldHandle);
  }
  
  /**
   * A LinkedHashSet keeps the Scala map's key iteration order for NameCollector.
   */
  private boolean renderMap(String path, TemplateContext context, scala.collection.Map<?, ?> map, Boolean ifDefined, boolean shouldHandle) {
    LinkedHashSet<Object> names = new LinkedHashSet<>(map.size());
    for (scala.collection.Iterator<?> i = map.keysIterator(); i.hasNext();) {
      names.add(i.next());
    }
    return renderObject(path, context, map, names, ifDefined, shouldHandle);
  }
  
  /**
   * Returns false when the template references none of the given members, letting callers fall
   * back to plain tag resolution; true once the object has been rendered.
   */
  private boolean renderObject(String path, TemplateContext context, Object object, Set<?> accessibleMembers, Boolean ifDefined, boolean shouldHandle) {
    final NameCollector collector;
    if (!(collector = NameCollector.collect(path, accessibleMembers, context, openDelimiter, closeDelimiter, (p) -> engine.splitPath(p))).matched)
      return false;
    // With no matched names and shouldHandle false there is nothing to render or report, so the
    // object is declined.
    if (collector.names.isEmpty() && !shouldHandle)
      return false;
    final Class<?> targetClass;
    final MatchResult match;
    final Injection[] injections;
    // Matches are collected against the runtime class of the map itself, with the collector's
    // excluded names passed along.
    match = engine.collectMatches(path, targetClass = object.getClass(), collector.excluded, false);
    injections = engine.buildInjections(path, match.names);
    context.bindClass(targetClass, match.info);
    context.bindNames(accessibleMembers);
    renderTag(collector, collector.bindings, injections, context, object, ifDefined);
    String[] names;
    // Excluded names are reported to tagWriter only for handled paths, and only when collectNames
    // yields a non-null array.
    if (shouldHandle && !collector.excluded.isEmpty() && (names = collector.collectNames(context)) != null) {
      tagWriter.process(path, context, names, object);
    }
    return true;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
