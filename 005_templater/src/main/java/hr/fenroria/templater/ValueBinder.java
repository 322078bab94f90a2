/*
 * Binds a data value to template tags by reflection. For a given path it finds the template tags
 * under that path and reads the matching public fields or no-argument methods of the value. Each
 * member value then goes to resolvePath, which runs it through the resolvers and matchers and asks
 * the templater to replace the tag. Nested objects recurse through applyWithFallback, which first
 * offers the value to the other FillHandlers from the source and falls back to reflection only
 * when none of them handles it. Reflected members are indexed once per class in a shared
 * concurrent cache, and the handler list is loaded lazily, once.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import scala.Array$;
import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.collection.TraversableOnce;
import scala.collection.immutable.List;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ValueBinder implements FillHandler {

  /**
   * Supplier of all fill handlers; loadResolvers calls it at most once, and it is then set to
   * null.
   */
  private Function0<ItemList> source;
  /**
   * Applied in array order to each metadata tag, each resolver receiving the previous one's
   * result.
   */
  private final Resolver[] resolvers;
  /**
   * Tried in order until one returns true; after a true result no further matcher runs for any tag
   * and no replace is done.
   */
  private final Matcher2[] matchers;
  /**
   * Per-class index of public readable members, filled on first use by getMemberIndex.
   */
  private final ConcurrentHashMap<Class<?>, MemberIndex> memberCache;
  /**
   * Holds handlers other than ValueBinder instances and is valid once resolversLoaded is true;
   * that flag is volatile, so readers outside the lock see the list written before it.
   */
  private List<FillHandler> cachedResolvers;
  private volatile boolean resolversLoaded;

  // Loads the other handlers once; the source is released afterwards.
  private List loadResolvers() {
    // Checking the flag again under the lock keeps concurrent first callers from invoking the
    // source twice.
    synchronized (this) {
      if (!resolversLoaded) {
        cachedResolvers = ((TraversableOnce) ((ItemList) source.apply()).asTraversable()
            .filter(new NotValueBinderFilter()))
            .toList();
        resolversLoaded = true;
      }
    }
    source = null;
    return cachedResolvers;
  }

  /**
   * When the caller gives no complex flag, it becomes true only for the empty root path. Null or
   * None values can only fill the path's own tag, so they go to applyNamed; anything else is
   * matched member by member.
   */
  @Override
  public final boolean handle(String path, ITemplater templater, Object value,
      Option<Object> isComplex) {
    LinkedHashSet<String> expressions = PlaceholderScanner.findTags(path, templater);
    Option resolvedComplex = isComplex.isEmpty() ? new Some(BoxesRunTime.boxToBoolean(path.length() == 0)) : isComplex;
    if (None$.MODULE$.equals(value) || value == null) {
      return applyNamed(path, templater, expressions, value, resolvedComplex);
    }

    return applyByClass(path, templater, expressions, value, resolvedComplex);
  }

  /**
   * Check-then-put: concurrent first calls for one class may each build an index, and the map
   * keeps whichever is put last.
   */
  private MemberIndex getMemberIndex(Class<?> targetClass) {
    MemberIndex existing;
    if ((existing = memberCache.get(targetClass)) == null) {
      Field[] fields = (Field[]) Predef$.MODULE$.refArrayOps(targetClass.getFields())
          .filter(new PublicFieldFilter());
      Method[] methods = (Method[]) Predef$.MODULE$.refArrayOps(targetClass.getMethods())
          .filter(new PublicNoArgMethodFilter());
      MemberIndex created = new MemberIndex(fields, methods);
      memberCache.put(targetClass, created);
      return created;
    }
    return existing;
  }

  /**
   * Keeps, in the set's order, the keys under prefix whose next segment names a field or
   * no-argument method of the class. E.g. prefix "a." and key "a.b.c" give segment "b"; with no
   * further '.', as in "a.b", the segment is the rest of the key.
   */
  public final String[] findMatchingKeys(String prefix, Class<?> targetClass,
      LinkedHashSet<String> keys) {
    MemberIndex index = getMemberIndex(targetClass);
    ArrayList result = new ArrayList(4);
    for (String key : keys) {
      String current;
      if ((current = key).startsWith(prefix)) {
        int dot = current.indexOf(46, prefix.length());
        String field = dot < 0 ? current.substring(prefix.length())
            : current.substring(prefix.length(), dot);
        if (index.fieldsByName.containsKey(field) || index.methodsByName.containsKey(field)) {
          result.add(current);
        }
      }
    }
    return (String[]) result.toArray(TextUtils.instance.emptyStrings);
  }

  /**
   * Fills the tag that matches path exactly, if the template has one; returns true whenever it
   * calls resolvePath, whether or not a matcher handled the tag.
   */
  public final boolean applyNamed(String path, ITemplater templater,
      LinkedHashSet<String> expressions, Object value, Option<Object> isComplex) {
    // The empty path never names a tag here, so root values are bound only through their members.
    if (path.length() > 0 && expressions.contains(path)) {
      Object complex;
      complex = !isComplex.isEmpty() ? isComplex.get() : BoxesRunTime.boxToBoolean(PlaceholderScanner.isComplex(templater, path));
      resolvePath(templater, path, value, BoxesRunTime.unboxToBoolean(complex));
      return true;
    } else {
      return false;
    }
  }

  /**
   * Used for nested members: binds the exact tag, then offers the value under the dotted name to
   * every other handler in turn, and reflects over its members only if none accepts it. For a
   * non-null value the exact-tag result is ignored.
   */
  public final boolean applyWithFallback(String name, ITemplater templater,
      LinkedHashSet<String> expressions, Object value, Option<Object> isComplex) {
    boolean handled = applyNamed(name, templater, expressions, value, isComplex);
    if (value == null || value.equals(None$.MODULE$)) {
      return handled;
    }

    String fallbackName = TextUtils.instance.appendDot(name);
    // Reading the volatile flag first avoids taking the lock once the list is loaded.
    List resolvers = resolversLoaded ? cachedResolvers : loadResolvers();
    // find stops at the first handler whose handle returns true.
    return ((Option) resolvers.find(new Invoker(templater, value, isComplex, fallbackName)) instanceof Some) ? true
        : applyByClass(fallbackName, templater, expressions, value, isComplex);
  }

  /**
   * A non-empty Some is unwrapped so members are looked up on its content; any other value,
   * including a Some holding null, is reflected on as it is.
   */
  public final boolean applyByClass(String prefix, ITemplater templater,
      LinkedHashSet<String> expressions, Object value, Option<Object> isComplex) {
    if (value instanceof Some) {
      Some wrapper;
      if ((wrapper = (Some) value).x() instanceof Object && wrapper.x() != null) {
        Object target = wrapper.x();
        String[] keys = findMatchingKeys(prefix, target.getClass(), expressions);
        PropertyAccessor[] accessors = PlaceholderScanner.instance.createAccessors(prefix, keys);
        return applyAccessors(prefix, accessors, templater, expressions, target,
            isComplex);
      }
    }

    String[] keys = findMatchingKeys(prefix, value.getClass(), expressions);
    PropertyAccessor[] accessors = PlaceholderScanner.instance.createAccessors(prefix, keys);
    return applyAccessors(prefix, accessors, templater, expressions, value, isComplex);
  }

  /**
   * Binds each accessor's member, then the prefix's own tag. Returns true whenever accessors is
   * non-empty, since the final false branch also requires an empty array.
   */
  public final boolean applyAccessors(String prefix, PropertyAccessor[] accessors,
      ITemplater templater, LinkedHashSet<String> expressions, Object value, Option<Object> isComplex) {
    if (None$.MODULE$.equals(value) || value == null) {
      return applyNamed(prefix, templater, expressions, value, isComplex);
    }

    // No matching members, so only the prefix's own tag can be filled.
    if (accessors.length == 0) {
      return applyNamed(prefix, templater, expressions, value, isComplex);
    } else {
      MemberIndex index = getMemberIndex(value.getClass());
      // heads of members that were already handled
      HashSet<String> seenHeads = null;
      int i = 0;

      while (i < accessors.length) {
        PropertyAccessor accessor = accessors[i];
        ++i;
        String head = accessor.head;
        String targetPath = accessor.path;
        boolean isLeaf = accessor.isLeaf;
        // A non-leaf accessor is skipped once its head is handled, because the first one for that
        // head recursed into the whole subtree. E.g. with prefix "a.", paths "a.b.c" and "a.b.d"
        // share head "b", so only the first reads b and recurses.
        if (!isLeaf && seenHeads != null && seenHeads.contains(head)) {
          continue;
        }
        Object raw;
        // Members returning an Option are unwrapped so the Some content is bound; a None stays as
        // it is.
        Object member = (raw = accessor.readValue(index, value)) instanceof Some ? ((Some) raw).get() : raw;
        // A present nested object is bound by recursion under prefix plus head instead of being
        // resolved here.
        if (!isLeaf && member != null && !member.equals(None$.MODULE$)) {
          if (seenHeads == null) {
            seenHeads = new HashSet<>(2);
          }

          seenHeads.add(head);
          applyWithFallback(TextUtils.instance.concat(prefix, head), templater, expressions, member, isComplex);
          continue;
        }
        // Leaf members, and non-leaf members that are null or None, are written to the full path
        // directly.
        Object complex = !isComplex.isEmpty() ? isComplex.get() : BoxesRunTime.boxToBoolean(PlaceholderScanner.isComplex(templater, targetPath));
        // The head is recorded only on a matcher hit, which makes later non-leaf accessors with
        // that head skip.
        if (resolvePath(templater, targetPath, member, BoxesRunTime.unboxToBoolean(complex))) {
          if (seenHeads == null) {
            seenHeads = new HashSet<>(2);
          }

          seenHeads.add(head);
        }
      }

      if (!applyNamed(prefix, templater, expressions, value, isComplex) && accessors.length == 0) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Each non-marker metadata tag passes the value through every resolver in order, and the result
   * carries over to the next tag; matchers then run until one reports the tag handled, otherwise
   * templater.replace writes the final value. Returns true only on a matcher hit. Leaf values keep
   * replacing until replace reports nothing written; other values stop at the first occurrence
   * whose marker differs.
   */
  public final boolean resolvePath(ITemplater templater, String path, Object value,
      boolean leafValue) {
    boolean resolved = false;
    String lastMarker = null;

    while (true) {
      String[] metadataPath = templater.getMetadata(path, false);
      boolean replaced = false;
      perOccurrence:
      {
        // Per-occurrence mode applies only to non-leaf values whose second-to-last metadata entry
        // is the perOccurrence marker.
        if (!leafValue && metadataPath.length > 1) {
          String marker = metadataPath[metadataPath.length - 2];
          String occurrenceMarker = MetadataKeys.instance.perOccurrence;
          if (marker == null ? occurrenceMarker == null : marker.equals(occurrenceMarker)) {
            // every occurrence is replaced using its own metadata
            String[] occurrenceMetadata = metadataPath;
            int offset = 0;
            resolved = false;

            do {
              Object currentValue = value;
              int m = 0;
              while (m < occurrenceMetadata.length) {
                String tag = occurrenceMetadata[m];
                ++m;
                if (!tag.startsWith(MetadataKeys.instance.markerPrefix)) {
                  for (int k = 0; k < resolvers.length; ++k) {
                    currentValue = resolvers[k].resolve(currentValue, tag);
                  }

                  for (int n = 0; !resolved && n < matchers.length; ++n) {
                    resolved = matchers[n].run(currentValue, tag, path, templater);
                  }
                }
              }

              if (!resolved) {
                // An offset of -1 yields null metadata, which ends the loop.
                occurrenceMetadata = (offset = templater.replace(path, offset, currentValue)) == -1 ? null
                    : templater.getMetadata(path, offset);
              }
            } while (!resolved && occurrenceMetadata != null);
            // Leaves replaced false, so the method returns right after this block.
            break perOccurrence;
          }
        }

        Object currentValue = value;
        lastMarker = null;
        for (int i = 0; i < metadataPath.length; ++i) {
          String tag = metadataPath[i];
          // Marker tags go to no resolver; the last one seen is kept to compare with the next
          // occurrence.
          if (tag.startsWith(MetadataKeys.instance.markerPrefix)) {
            lastMarker = tag;
            continue;
          }

          for (int k = 0; k < resolvers.length; ++k) {
            currentValue = resolvers[k].resolve(currentValue, tag);
          }

          for (int n = 0; !resolved && n < matchers.length; ++n) {
            resolved = matchers[n].run(currentValue, tag, path, templater);
          }
        }

        // A matcher hit skips replace entirely; replace returning false means nothing was written
        // and the method returns.
        replaced = resolved || templater.replace(path, currentValue);
      }

      if (resolved || !replaced) {
        return resolved;
      }

      // Leaf values repeat for every occurrence without any marker check.
      if (leafValue) {
        continue;
      }

      // continue only while the next occurrence carries the same marker
      String[] nextMetadata = templater.getMetadata(path, false);
      boolean sameMarker;
      // A single entry matches if it is the same marker, or if this occurrence had no marker and
      // the entry is not a marker either.
      if (nextMetadata.length == 1) {
        String only = nextMetadata[0];
        sameMarker = only.equals(lastMarker)
            || lastMarker == null && !only.startsWith(MetadataKeys.instance.markerPrefix);
      } else {
        String nextMarker = null;
        for (int i = 0; i < nextMetadata.length; ++i) {
          String tag;
          if ((tag = nextMetadata[i]).startsWith(MetadataKeys.instance.markerPrefix)) {
            // Setting i to the length stops the scan at the first marker found.
            i = nextMetadata.length;
            nextMarker = tag;
          }
        }

        // Otherwise the occurrences match when their first markers are equal, both absent counting
        // as equal, or when lastMarker appears anywhere in the next metadata.
        sameMarker = (lastMarker == null ? nextMarker == null : lastMarker.equals(nextMarker))
            || PlaceholderScanner.contains(nextMetadata, lastMarker);
      }

      if (!sameMarker) {
        break;
      }
    }

    return resolved;
  }

  /**
   * The resolver and matcher arrays are kept as given; the member cache starts empty.
   */
  public ValueBinder(Function0<ItemList> resolvers, Resolver[] resolverList, Matcher2[] matcherList) {
    this.source = resolvers;
    this.resolvers = resolverList;
    this.matchers = matcherList;
    this.memberCache = new ConcurrentHashMap<>();
  }

  /**
   * Predicate for find: offers the captured value under fallbackName to one handler and reports
   * whether that handler handled it.
   */
  public final class Invoker extends AbstractFunction1<FillHandler, Object> implements Serializable {

    private final ITemplater templater;
    private final Object value;
    private final Option isComplex;
    private final String fallbackName;

    @Override
    public final Object apply(FillHandler handler) {
      return BoxesRunTime.boxToBoolean(handler.handle(fallbackName, templater, value, isComplex));
    }

    public Invoker(ITemplater templater, Object value, Option isComplex,
        String fallbackName) {
      this.templater = templater;
      this.value = value;
      this.isComplex = isComplex;
      this.fallbackName = fallbackName;
    }
  }

  /**
   * Reads one member named by a template path relative to a prefix. E.g. prefix "a." and path
   * "a.b.c" give remainder "b.c", head "b" and isLeaf false; path "a.b" gives head "b" and isLeaf
   * true.
   */
  public static final class PropertyAccessor {

    final String path;
    private final String remainder;
    private final int dotIndex;
    final String head;
    final boolean isLeaf;
    private MemberIndex cachedIndex;
    private Field cachedField;
    private Method cachedMethod;

    /**
     * Fields win over methods sharing the head; a head matching neither gives null.
     */
    public final Object readValue(MemberIndex index, Object target) {
      try {
        // members are looked up again only when the index changes
        if (cachedIndex != index) {
          cachedIndex = index;
          cachedField = (Field) index.fieldsByName.get(head);
          cachedMethod = (Method) index.methodsByName.get(head);
        }

        if (cachedField != null) {
          try {
            return cachedField.get(target);
          } catch (IllegalAccessException e) {
            synchronized (cachedField) {
              // If the member is already accessible, setAccessible cannot help, so the exception
              // propagates.
              if (cachedField.isAccessible()) {
                throw e;
              }

              try {
                cachedField.setAccessible(true);
                return cachedField.get(target);
              } finally {
                // Accessibility is restored even when the retry throws.
                cachedField.setAccessible(false);
              }
            }
          }
        } else if (cachedMethod != null) {
          try {
            return cachedMethod.invoke(target);
          } catch (IllegalAccessException e) {
            synchronized (cachedMethod) {
              if (cachedMethod.isAccessible()) {
                throw e;
              }

              try {
                cachedMethod.setAccessible(true);
                return cachedMethod.invoke(target);
              } finally {
                cachedMethod.setAccessible(false);
              }
            }
          }
        } else {
          return null;
        }
      } catch (Throwable thrown) {
        // An exception thrown by a getter arrives wrapped in InvocationTargetException and
        // propagates in that form.
        throw rethrow(thrown);
      }
    }

    public PropertyAccessor(String path, String prefix) {
      this.path = path;
      this.remainder = path.substring(prefix.length());
      this.dotIndex = this.remainder.indexOf(46);
      this.head = this.dotIndex == -1 ? this.remainder : this.remainder.substring(0,
          this.dotIndex);
      this.isLeaf = this.head.equals(this.remainder);
      this.cachedIndex = null;
      this.cachedField = null;
      this.cachedMethod = null;
    }

    // Throws the given exception unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the compiler lets checked exceptions through;
      // the RuntimeException return type lets callers write throw rethrow(...).
      throw (T) thrown;
    }
  }

  /**
   * Maps names to one public field and one public no-argument method of a class; when two members
   * share a name, the one later in the array replaces the earlier one.
   */
  public static final class MemberIndex {

    final HashMap<String, Field> fieldsByName;
    final HashMap<String, Method> methodsByName;

    public MemberIndex(Field[] fields, Method[] methods) {

      class FieldNames extends AbstractFunction1<Field, String> implements Serializable {

        @Override
        public final String apply(Field field) {
          return field.getName();
        }
      }

      class MethodNames extends AbstractFunction1<Method, String> implements Serializable {

        @Override
        public final String apply(Method method) {
          return method.getName();
        }
      }

      // distinct names of all members; the result is not used
      Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps(fields)
          .map(new FieldNames(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))))
          .$plus$plus(Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps(methods)
              .map(new MethodNames(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))),
              Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))).distinct();
      this.fieldsByName = new HashMap<>(fields.length);
      this.methodsByName = new HashMap<>(fields.length);
      Predef$.MODULE$.refArrayOps(fields).foreach(new AbstractFunction1<Field, Field>() {

        @Override
        public final Field apply(Field field) {
          return (Field) MemberIndex.this.fieldsByName.put(field.getName(), field);
        }
      });
      Predef$.MODULE$.refArrayOps(methods).foreach(new AbstractFunction1<Method, Method>() {

        @Override
        public final Method apply(Method method) {
          return (Method) MemberIndex.this.methodsByName.put(method.getName(), method);
        }
      });
    }
  }
}
