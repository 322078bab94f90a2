/*
 * Turns a collection-like tag value (arrays, iterators, collections, iterables, enumerations and
 * key cursors) into a list of unwrapped items plus a shared element type, then renders the tag
 * against those items. render picks a collector by the value's runtime type. renderCollection
 * first offers items that are all string-keyed maps to the evaluator. Otherwise renderItems
 * resolves the element's tags once per item, either in separate scope clones or by advancing one
 * scope. Unknown-size sources may be read only partly; the Collected value then keeps the live
 * iterator in rest, and renderItems drains it in batches.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

final class SectionRenderer implements DocumentProcessor {
  private final ReflectionResolver engine;
  private final ExpressionEvaluator evaluator;
  private final NestedRenderer renderer;
  /**
   * Number of items an unknown-size source may yield before collection can stop early and leave
   * the remainder to be read during rendering.
   */
  private final int threshold;

  public SectionRenderer(ReflectionResolver engine,
                         ExpressionEvaluator evaluator,
                         NestedRenderer renderer, int threshold) {
    this.engine = engine;
    this.evaluator = evaluator;
    this.renderer = renderer;
    this.threshold = threshold;
  }

  @Override
  public final boolean render(String tag, RenderScope scope, Object value, Boolean flush) {
    if (value instanceof String) {
      return false;
    }
    else
    if (value instanceof Object[]) {
      Object[] array = (Object[]) value;
      Class hint = array.getClass().getComponentType();
      Class elementType = hint;
      // Only a non-empty array can be string-keyed, and only if every non-null element is a map
      // whose keys are all Strings; null elements are skipped.
      boolean stringMode = array.length > 0;
      ArrayList<Object> items = new ArrayList<>(array.length);
      for (int i = 0; i < array.length; ++i) {
        Object item = ObjectUtils.unwrap(array[i]);
        items.add(item);
        if (item != null) {
          stringMode = stringMode && isStringKeyed(item);
          // The type starts as the array's component type and is adjusted per non-null item
          // through commonSuperclass.
          elementType = commonSuperclass(item, elementType);
        }
      }
      // Falls back to the declared component type when the computed type ended up as Object.
      Class resolvedType = elementType != Object.class ? elementType : hint;
      return renderCollection(tag, new Collected(resolvedType, items, null, stringMode), scope, value, flush);
    }
    else
    if (value instanceof Iterator) {
      return renderCollection(
        tag, collectIterator((Iterator<?>) value, -1, threshold, scope.token), scope, value, flush);
    }
    else
    if (value instanceof Collection) {
      Collection<?> collection = (Collection<?>) value;
      return renderCollection(
        tag, collectIterator(collection.iterator(), collection.size(), threshold, scope.token),
        scope, value, flush);
    }
    else
    if (value instanceof Iterable) {
      return renderCollection(
        tag, collectIterator(((Iterable<?>) value).iterator(), -1, threshold, scope.token), scope, value, flush);
    }
    else
    if (value instanceof Enumeration) {
      return renderCollection(
        tag, collectEnumeration((Enumeration<?>) value, threshold, scope.token), scope, value, flush);
    }
    else
    if (value instanceof KeyIterator) {
      return renderCollection(
        tag, collectCursor((KeyIterator<?>) value, -1, threshold, scope.token), scope, value, flush);
    }
    else
    if (value instanceof SizedCursorSource) {
      SizedCursorSource sized = (SizedCursorSource) value;
      return renderCollection(
        tag, collectCursor(sized.cursor(), sized.size(), threshold, scope.token), scope, value, flush);
    }
    else
    if (value instanceof CursorSource) {
      return renderCollection(
        tag, collectCursor(((CursorSource<?>) value).cursor(), -1, threshold, scope.token),
        scope, value, flush);
    }
    return false;
  }

  private static final String[] EMPTY_STRINGS = new String[0];

  /**
   * Collectors only stop early once items are no longer string-keyed, so the evaluator always
   * receives a fully read list; when it declines, or the list is empty, generic per-item rendering
   * runs.
   */
  private boolean renderCollection(String tag, Collected collected, RenderScope scope, Object tagValue, Boolean flush) {
    if (collected.stringKeyed && !collected.items.isEmpty()
        && evaluator.evaluate(tag, collected.items, collected.elementType, scope, tagValue)) {
      return true;
    }
    return renderItems(tag, collected, scope, tagValue, flush);
  }

  /**
   * Resolves tags owned by the element type once per item, tags owned by the tag value's own class
   * once afterwards, and nested tags per item through the renderer.
   */
  private boolean renderItems(String tag, Collected collected,
                              RenderScope scope, Object tagValue, Boolean defaultFlush) {
    try {
      LinkedHashSet<String> visited = ScopeUtils.scopeNames(tag, scope);
      Object targetValue = tagValue;
      Class<?> elementType = collected.elementType;
      // Tags that belong to the element type; an empty result means no per-item section exists for
      // this tag.
      ClassBinding parentSelection = engine.buildSelection(tag, elementType, visited, true);
      String[] severalItems = parentSelection.tags;
      Class tagHint = targetValue.getClass();
      ClassBinding targetSelection = engine.buildSelection(tag, tagHint, visited, false);
      if (severalItems.length == 0) {
        // Without element tags, only an empty collection under a non-empty tag with scoped names
        // is handled; every other case declines.
        if (!collected.items.isEmpty() || tag.length() <= 0 || visited.isEmpty()) {
          return false;
        }
        // empty collection: the value's own tags are resolved, the remaining tags are cleared
        String[] targetTags = targetSelection.tags;
        for (String name : targetTags) {
          visited.remove(name);
        }
        // The leftover names are not resolved by the tag value's own class, so they are blanked,
        // either by replacing their text or by resizing the section to zero.
        String[] remaining = visited.toArray(EMPTY_STRINGS);
        if (StringUtil.anyMetadataMatch(scope, remaining, StringUtil.secondChars)
            || StringUtil.anyMetadataMatch(scope, remaining, StringUtil.thirdChars)) {
          for (String metaName : remaining)
            StringUtil.replaceTag(scope, metaName, "");
        }
        else {
          scope.resize(remaining, 0);
        }
        if (targetTags.length > 0) {
          engine.resolveObject(tag, scope, StringUtil.toSet(targetTags), tagValue, null, false);
        }
        return true;
      }
      // r holds the tag value's own tags that the element type does not cover; ownedList holds
      // nested tags outside r, rendered per item when present.
      String[] r = StringUtil.without(targetSelection.tags, severalItems);
      String[] ownedList = StringUtil.without(
        targetSelection.nestedTags.toArray(EMPTY_STRINGS), r);
      boolean isOpenable = ownedList.length > 0;
      scope.bind(tagHint, targetSelection.members, ScopeUtils.valuesOf(collected.items));
      scope.bind(elementType, parentSelection.members);
      MethodSpec[] parentSpec = engine.parseEntries(tag, severalItems);
      LinkedHashSet<String> targetMethods = r.length > 0 ? StringUtil.toSet(r) : null;
      if (!collected.items.isEmpty() && StringUtil.anyMetadataMatch(scope, severalItems, StringUtil.firstChars)) {
        // every item is rendered into its own copy of the scope
        if (collected.rest != null) {
          Iterator iterator = collected.rest;
          do {
            collected.items.add(ObjectUtils.unwrap(iterator.next()));
          } while (iterator.hasNext());
        }
        ArrayList<Object> scopeClones = new ArrayList<>(collected.items.size());
        scopeClones.add(scope);
        // The original scope serves the first item and size-1 clones serve the rest, so three
        // items use the original plus two clones.
        scopeClones.addAll(Arrays.asList(scope.clone(collected.items.size() - 1)));
        for (int i = 0; i < scopeClones.size(); ++i) {
          // This cast requires the scope and its clones to be Templater instances.
          Templater templaterClone = (Templater) scopeClones.get(i);
          try (RenderScope currentScoped = scope.child(templaterClone)) {
            Object item = collected.items.get(i);
            engine.handleTagValue(tag, parentSpec, currentScoped, visited, item, null);
            if (isOpenable) {
              renderer.render(tag, currentScoped, ownedList, item);
            }
            if (targetMethods != null) {
              engine.resolveObject(tag, currentScoped, targetMethods, tagValue, null, false);
            }
          }
        }
        return true;
      }
      // Second- or third-kind metadata means the element tags are blanked at the end instead of
      // being resized per batch.
      boolean isParentMap = StringUtil.anyMetadataMatch(scope, severalItems, StringUtil.secondChars)
          || StringUtil.anyMetadataMatch(scope, severalItems, StringUtil.thirdChars);
      int previousSize = collected.items.size();
      int itemSize = previousSize;
      boolean canAdvance = collected.rest != null;
      // items not yet read are processed in batches of the already collected size
      for (;;) {
        if (!isParentMap) {
          // With 3 collected items and 5 left in rest, the batches are 3, 3 and 2; the first two
          // resize to 4 because more may follow, and the last resizes to exactly 2.
          scope.resize(severalItems, !canAdvance ? itemSize : previousSize + 1);
        }
        for (int i = 0; i < itemSize; ++i) {
          scope.advance();
          Object itemValue = collected.items.get(i);
          engine.handleTagValue(tag, parentSpec, scope, visited, itemValue, Boolean.FALSE);
          if (isOpenable) {
            renderer.render(tag, scope, ownedList, itemValue);
          }
        }
        itemSize = 0;
        if (collected.rest != null) {
          Iterator iterator = collected.rest;
          // The first previousSize slots are reused as a buffer; in a short final batch, slots
          // past itemSize keep stale items but are never read.
          for (int i = 0; canAdvance && i < previousSize; ++i) {
            collected.items.set(i, ObjectUtils.unwrap(iterator.next()));
            canAdvance = iterator.hasNext();
            ++itemSize;
          }
        }
        if (itemSize > 0) {
          continue;
        }
        if (isParentMap) {
          for (String metaName : severalItems)
            StringUtil.replaceTag(scope, metaName, "");
        }
        if (targetMethods != null) {
          // The tag value's own tags are resolved once, after every item, using the caller's flush
          // setting.
          engine.resolveObject(tag, scope, targetMethods, tagValue, defaultFlush, false);
        }
        break;
      }
      return true;
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns true for an empty map and stops at the first key that is not a String.
   */
  private static boolean hasStringKeys(ParameterMap<?, ?> map) {
    boolean result = true;
    KeyIterator<?> iter = map.keyIterator();
    while (result && iter.hasMore()) {
      result = (iter.nextKey() instanceof String);
    }
    return result;
  }

  private static boolean hasStringKeysInMap(Map<?, ?> map) {
    boolean result = true;
    Iterator<?> iter = map.keySet().iterator();
    while (result && iter.hasNext()) {
      result = (iter.next() instanceof String);
    }
    return result;
  }

  /**
   * Keeps current when it already covers the item; otherwise it climbs current's superclasses.
   * Integer and then Long give Number, but Integer and then String reach only Object, so Integer
   * is kept.
   */
  private static Class<?> commonSuperclass(Object item, Class<?> current) {
    Class<?> itemClass = item.getClass();
    if (current == null || current == Object.class) {
      return itemClass;
    }
    if (itemClass == current || current.isAssignableFrom(itemClass)) {
      return current;
    }
    Class<?> superclass = current;
    while (!superclass.isAssignableFrom(itemClass)) {
      superclass = superclass.getSuperclass();
    }
    if (superclass == Object.class) {
      return current;
    }
    return superclass;
  }

  /**
   * Reads eagerly; when size is -1, the token is checked for cancellation between items. Once
   * threshold items are read with more remaining and the items are not all string-keyed, it
   * returns early and leaves source as rest; with threshold 3, that happens after the third item.
   */
  private static Collected collectIterator(Iterator<?> source, int size, 
                                           int threshold, DocumentFactory.CancellationToken token) {
    ArrayList<Object> items = new ArrayList<>(size == -1 ? 64 : size);
    Class<?> elementType = null;
    boolean stringKeyed = true;
    int spins = 0;
    while (source.hasNext()) {
      Object raw = source.next();
      Object item = ObjectUtils.unwrap(raw);
      items.add(item);
      if (item != null) {
        stringKeyed = stringKeyed && isStringKeyed(item);
        elementType = commonSuperclass(item, elementType);
      }
      if (size == -1 && source.hasNext()) {
        if (++spins >= threshold && !stringKeyed) {
          return new Collected(elementType == null ? Object.class : elementType, items, source, stringKeyed);
        }
        token.throwIfCancellationRequested();
      }
    }
    return new Collected(elementType == null ? Object.class : elementType, items, null, stringKeyed);
  }

  /**
   * Unlike collectIterator, spins count regardless of size, and cancellation is checked only after
   * the threshold is reached while items are still string-keyed; the remainder is wrapped in
   * EnumerationCursor.
   */
  private static Collected collectEnumeration(Enumeration<?> source, int threshold, DocumentFactory.CancellationToken token) {
    Class<?> elementType = null;
    ArrayList<Object> items = new ArrayList<>(64);
    boolean stringKeyed = true;
    int spins = 0;
    while (source.hasMoreElements()) {
      Object raw = source.nextElement();
      Object item = ObjectUtils.unwrap(raw);
      items.add(item);
      if (item != null) {
        stringKeyed = stringKeyed && isStringKeyed(item);
        elementType = commonSuperclass(item, elementType);
      }
      if (++spins >= threshold && source.hasMoreElements()) {
        if (stringKeyed == false)
          return new Collected(elementType == null ? Object.class : elementType, items, new EnumerationCursor(source), stringKeyed);
        else
          token.throwIfCancellationRequested();
      }
    }
    return new Collected(elementType == null ? Object.class : elementType, items, null, stringKeyed);
  }

  /**
   * Mirrors collectIterator for key cursors, wrapping any remainder in TemplateIteratorAdapter so
   * renderItems can read it as an Iterator.
   */
  private static Collected collectCursor(KeyIterator<?> cursor, int size, int threshold, DocumentFactory.CancellationToken token) {
    ArrayList<Object> items = new ArrayList<>(size == -1 ? 64 : size);
    Class<?> elementType = null;
    boolean stringKeyed = true;
    int spins = 0;
    while (cursor.hasMore()) {
      Object raw = cursor.nextKey();
      Object item = ObjectUtils.unwrap(raw);
      items.add(item);
      if (item != null) {
        stringKeyed = stringKeyed && isStringKeyed(item);
        elementType = commonSuperclass(item, elementType);
      }
      if (size == -1 && cursor.hasMore()) {
        if (++spins >= threshold && !stringKeyed) {
          return new Collected(elementType == null ? Object.class : elementType, items, new TemplateIteratorAdapter(cursor), stringKeyed);
        }
        token.throwIfCancellationRequested();
      }
    }
    return new Collected(elementType == null ? Object.class : elementType, items, null, stringKeyed);
  }

  /**
   * Only a Map or ParameterMap whose keys are all Strings counts as string-keyed; every other item
   * is not.
   */
  private static boolean isStringKeyed(Object item) {
    if (item instanceof Map) {
      return hasStringKeysInMap((Map<?, ?>) item);
    }
    if (item instanceof ParameterMap) {
      return hasStringKeys((ParameterMap<?, ?>) item);
    }
    return false;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
