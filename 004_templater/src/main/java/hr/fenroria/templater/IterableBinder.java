/*
 * Binds any sequence-like value (array, Iterable, Iterator, Enumeration, enum class, Traversable,
 * or Mappable keys) to a template. It unwraps Box layers, turns the value into an Object[], and
 * hands that to bindArray. bindArray asks the PropertyBinder which template names the element
 * class can supply. It then binds every element, either into its own cloned templater or into one
 * templater resized to the element count. After that, the TemplaterUpdater handles names left over
 * by the elements, and PropertyBinder.bindAll binds names that the container object itself
 * resolves. Strings never match, and a value of no recognised shape returns false.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;

final class IterableBinder implements ParamMatcher {

   @Override
   public boolean matches(String prefix, ITemplater tpl, Object value, Optional<Object> fallback) {
      // Any checked exception thrown by reflection or by bindArray (IOException,
      // InterruptedException) is rethrown unchanged through sneakyThrow, so matches needs no
      // throws clause.
      try {
         Object obj = value;
         // The loop only repeats to unwrap a Box; each recognised shape returns at once. A String,
         // at the top or inside a Box, ends the loop with false.
         while (!(obj instanceof String)) {
            if (ArrayOps2.isArray(obj, 1)) return this.bindArray(prefix, (Object[]) obj, tpl, obj, fallback);
            if (obj instanceof Iterable) {
               Iterable iter = (Iterable) obj;
               return this.bindArray(prefix, (Object[]) ((SeqView) IterableOps.wrap(iter).view()).toArray(ClassTags.MODULE$.OBJECT), tpl, obj, fallback);
            }
            if (obj instanceof Iterator) {
               Iterator iter = (Iterator) obj;
               return this.bindArray(prefix, (Object[]) ((SeqView) IterableOps.wrap(iter).view()).toArray(ClassTags.MODULE$.OBJECT), tpl, obj, fallback);
            }
            if (obj instanceof Enumeration) {
               Enumeration iter = (Enumeration) obj;
               return this.bindArray(prefix, (Object[]) ((SeqView) IterableOps.wrap(iter).view()).toArray(ClassTags.MODULE$.OBJECT), tpl, obj, fallback);
            }
            if (obj instanceof Class) {
               Class clazz = (Class) obj;
               // Only classes whose direct superclass is Enum count; their constants come from the
               // static values() method, called reflectively with a null receiver.
               if (clazz.getSuperclass() == Enum.class) {
                  return this.bindArray(prefix, (Object[]) clazz.getMethod("values").invoke(null), tpl, obj, fallback);
               }
            }
            if (obj instanceof Traversable) {
               return this.bindArray(prefix, (Object[]) ((Traversable) obj).toArray(ClassTags.MODULE$.OBJECT), tpl, obj, fallback);
            }
            // For a Mappable, the keys are bound as the elements, not the values.
            if (obj instanceof Mappable) return this.bindArray(prefix, (Object[]) ((Mappable) obj).keys().toArray(ClassTags.MODULE$.OBJECT), tpl, obj, fallback);
            if (obj instanceof Box) {
               Box obj1 = (Box) obj;
               // A Box holding a value loops again on the inner value, so nested Boxes are
               // unwrapped layer by layer; any other case stops matching.
               if (obj1.value instanceof Object) {
                  obj = obj1.value;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
         return false;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private boolean bindArray(String prefix, Object[] array, ITemplater tpl, Object value, Optional<Object> fallback) throws IOException,
         InterruptedException {
      // The element class is found from the array contents, so an Object[] of strings resolves
      // names against String.
      Class<? extends Object> componentClass = ArgClassResolver.componentClass(array);
      LinkedHashSet<String> names = NameSource.names(prefix, tpl);
      PropertyBinder.NameSelection sel = this.resolver.setupNames(prefix, componentClass, names, true);
      // No element-level names matched. Only an empty collection under a non-empty prefix, with
      // template names present, still counts as bound: its tags are blanked or resized away. Every
      // other case reports no match.
      if (sel.names.length == 0) {
         if (array.length == 0 && prefix.length() > 0 && !names.isEmpty()) {
            // With either count flag the keys are cleared to empty text instead; otherwise
            // resizing them to 0 removes the repeated region. Either way the method returns true.
            String[] keys = (String[]) names.toArray(Names.MODULE$.EMPTY_NAMES);
            boolean keyCount = TemplaterOps.hasFlag(tpl, keys, Names.MODULE$.COUNT_A) || TemplaterOps.hasFlag(tpl, keys, Names.MODULE$.COUNT_B);
            if (keyCount) {
               ArrayOps.wrap(keys).foreach(new KeyBlanker(tpl));
            } else {
               tpl.resize(keys, 0);
            }
            return true;
         }
         return false;
      }
      // A second lookup against the container's own class finds names to bind from the collection
      // object itself, after the elements.
      PropertyBinder.NameSelection allNames = this.resolver.setupNames(prefix, value.getClass(), names, false);
      String[] rest = (String[]) sel.remaining.toArray(Names.MODULE$.EMPTY_NAMES);
      // Leftover names are passed through a lookup built from the container-level names before the
      // updater sees them, and only when both sets are non-empty.
      if (allNames.names.length > 0 && rest.length > 0) rest = (String[]) ArrayOps.wrap(rest).map(ArrayOps.lookup(allNames.names));
      boolean hasRest = rest.length > 0;
      Thread thread = Thread.currentThread();
      PropertyBinder.PropertyAccessor[] pall = NameSource.MODULE$.chains(prefix, sel.names);
      // Per-element mode: tpl.clone(n - 1) together with tpl gives n templaters. For example, 3
      // elements give 2 clones plus the original. Element i is bound into tlist[i].
      if (array.length > 0 && TemplaterOps.hasFlag(tpl, sel.names, Names.MODULE$.PER_ELEMENT)) {
         ITemplater[] tlist = (ITemplater[]) ArrayOps.wrap(tpl.clone(array.length - 1)).withItem(tpl, ClassTags.MODULE$.apply(ITemplater.class));
         int ntlist = 0;
         while (ntlist < tlist.length) {
            // Interruption is checked before every element here, since each element does a full
            // bind of its own templater.
            if (thread.isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
            final ITemplater itpl = tlist[ntlist];
            final Object item = array[ntlist];
            // Each element is bound without a fallback. Leftover and container-level names are
            // bound into that element's templater too.
            this.resolver.bindChain(prefix, pall, itpl, names, item, (Optional) None.MODULE$);
            if (hasRest) this.updater.handle(prefix, itpl, rest, item);
            if (allNames.names.length > 0) this.resolver.bindAll(prefix, itpl, names, value, (Optional) None.MODULE$, false);
            ntlist++;
         }
      } else {
         // Shared mode: unless a count flag is set, the matched tags are resized to the element
         // count first, and each element is then bound into the same templater.
         boolean keyCount2 = TemplaterOps.hasFlag(tpl, sel.names, Names.MODULE$.COUNT_A) || TemplaterOps.hasFlag(tpl, sel.names, Names.MODULE$.COUNT_B);
         if (!keyCount2) tpl.resize(sel.names, array.length);
         int count = 0;
         int ntlist2 = 0;
         while (ntlist2 < array.length) {
            count++;
            // The interrupt check runs only once every 2048 elements to keep the loop cheap. For
            // example, 5000 elements are checked after the 2048th and the 4096th.
            if (count == 2048) {
               if (thread.isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
               count = 0;
            }
            final Object obj2 = array[ntlist2];
            this.resolver.bindChain(prefix, pall, tpl, names, obj2, Names.MODULE$.FALLBACK);
            if (hasRest) this.updater.handle(prefix, tpl, rest, obj2);
            ntlist2++;
         }
         // When a count flag is set, the tags were never resized, so they are cleared after
         // binding.
         if (keyCount2) ArrayOps.wrap(sel.names).foreach(new KeyBlanker2(tpl));
         // Container-level names get the caller's fallback here, unlike in per-element mode, where
         // None is passed.
         if (allNames.names.length > 0) this.resolver.bindAll(prefix, tpl, names, value, fallback, false);
      }
      return true;
   }

   private final TemplaterUpdater updater;
   private final PropertyBinder resolver;

   public IterableBinder(PropertyBinder resolver, TemplaterUpdater updater) {
      this.resolver = resolver;
      this.updater = updater;
   }

   /*
    * Rethrows any throwable without having to declare checked exceptions.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
