/*
 * Binds sequences whose elements are all Records or Maps with String keys. matches checks every
 * element's keys. bindArray then collects the union of keys and asks the Analyzer which of them
 * the template uses. Those names are bound from each element through
 * TemplateResolver.resolveNames. Names left over go to TemplaterUpdater, and names the container's
 * class can resolve go to PropertyBinder.bindAll. As in IterableBinder, a per-element flag clones
 * the templater for each element; otherwise one templater is resized to the element count.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/*
 * Binds collections of map or record data with string keys.
 */
final class ObjectBinder implements ParamMatcher {

	@Override
	public boolean matches(String prefix, ITemplater tpl, Object value, Optional<Object> fallback) {
		Object cvalue = value;
		while (true) {
			// Strings are rejected before any shape test, even when found inside a Box.
			if (cvalue instanceof String) return false;
			if (ArrayOps2.isArray(cvalue, 1)) {
				Object arr = cvalue;
				int index = 0;
				// An empty array never matches. Records and Maps may be mixed, but every one must
				// have only String keys.
				boolean records = ArrayOps2.lengthOf(arr) > 0;
				while (records && index < ArrayOps2.lengthOf(arr)) {
					Object item = ArrayOps2.elementAt(arr, index);
					records = records && (((item instanceof Record) && StringKeyChecker.isStringRecord(item)) ||
					                      ((item instanceof Map) && StringKeyChecker.isStringMap(item)));
					index++;
				}
				if (records) return this.bindArray(prefix, (Object[]) cvalue, tpl, cvalue);
			}
			// An Iterable is scanned once for key checks and iterated again to build the array; an
			// empty Iterable fails hasOnlyStringEntries.
			if (cvalue instanceof Iterable) {
				Iterable iter = (Iterable) cvalue;
				if (StringKeyChecker.hasOnlyStringEntries(iter.iterator())) return this.bindArray(prefix, (Object[]) ((SeqView) IterableOps.wrap(iter).view()).toArray(ClassTags.MODULE$.OBJECT), tpl, cvalue);
			}
			if (cvalue instanceof Iterator) {
				Iterator iter2 = (Iterator) cvalue;
				Object[] items2 = (Object[]) ((SeqView) IterableOps.wrap(iter2).view()).toArray(ClassTags.MODULE$.OBJECT);
				if (StringKeyChecker.hasOnlyStringEntries(Arrays.asList(items2).iterator())) return this.bindArray(prefix, items2, tpl, cvalue);
			}
			if (cvalue instanceof Enumeration) {
				Enumeration iter3 = (Enumeration) cvalue;
				Object[] items3 = (Object[]) ((SeqView) IterableOps.wrap(iter3).view()).toArray(ClassTags.MODULE$.OBJECT);
				boolean hasMore = items3.length > 0;
				int index3 = 0;
				while (hasMore && index3 < items3.length) {
					Object item = items3[index3++];
					hasMore = hasMore && (((item instanceof Record) && StringKeyChecker.isStringRecord(item)) ||
					                      ((item instanceof Map) && StringKeyChecker.isStringMap(item)));
				}
				if (hasMore) return this.bindArray(prefix, items3, tpl, cvalue);
			}
			if (cvalue instanceof Traversable) {
				Traversable<?> trav = (Traversable<?>) cvalue;
				if (StringKeyChecker.isStringTraversable(trav)) return this.bindArray(prefix, (Object[]) trav.toArray(ClassTags.MODULE$.OBJECT), tpl, cvalue);
			}
			// Box layers are unwrapped and the shape tests run again on the inner value.
			if (cvalue instanceof Box) {
				Box obj = (Box) cvalue;
				if (obj.value instanceof Object) {
					cvalue = obj.value;
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return false;
	}

   private boolean bindArray(String prefix, final Object[] arr, final ITemplater tpl, Object obj) {
      try {
         // The Analyzer splits the collected keys into names the template uses (names/consumed)
         // and names it still needs (remaining).
         TemplateResolver.Analysis nrs = Analyzer.analyze(
             prefix, StringKeyChecker.collectStringKeys(arr), tpl);
         if (nrs.names.isEmpty()) {
            // An empty collection with remaining template names resizes those tags to 0, and the
            // resize result is returned as the match result.
            if (arr.length == 0 && !nrs.remaining.isEmpty()) {
               String[] nameSet = (String[]) nrs.remaining.toArray(Names.MODULE$.EMPTY_NAMES);
               return tpl.resize(nameSet, 0);
            }
            return false;
         }
         Class<?> componentClass = ArgClassResolver.componentClass(arr);
         String[] allNames = this.resolver.setupNames(prefix, componentClass, nrs.remaining, false).names;
         PropertyBinder.NameSelection allNames2 = this.resolver.setupNames(prefix, obj.getClass(), nrs.remaining, false);

         // rset is None when nothing remains or every remaining name resolves on the element
         // class. It holds the raw remaining names when neither the element nor the container
         // class resolves any. Otherwise it holds them after both lookups.
         Optional rset = (nrs.remaining.isEmpty() || (allNames.length == nrs.remaining.size())) ? None.MODULE$ :
                                   (allNames.length == 0 && allNames2.names.length == 0) ?
                                   new Box<String[]>((String[]) nrs.remaining.toArray(Names.MODULE$.EMPTY_NAMES)) :
                                   new Box<String[]>((String[]) ArrayOps.wrap(ArrayOps.wrap(nrs.remaining.toArray(Names.MODULE$.EMPTY_NAMES)).map(ArrayOps.lookup(allNames))).map(ArrayOps.lookup(allNames2.names)));
         String[] matching;
         // Container-level names go through the element-level lookup when the element class
         // resolves names.
         if (allNames.length > 0) matching = (String[]) ArrayOps.wrap(allNames2.names).map(ArrayOps.lookup(allNames));
                                   else matching = allNames2.names;

         final Optional remainingMatching;
         // The matching names are copied into an ordered set because bindAll takes a
         // LinkedHashSet; an empty result becomes None, which skips bindAll.
         if (matching.length > 0) {
            LinkedHashSet<String> set = new LinkedHashSet<String>(matching.length);
            ArrayOps.wrap(matching).foreach(new SetAdder(set));
            remainingMatching = new Box<LinkedHashSet<String>>(set);
         } else {
            remainingMatching = None.MODULE$;
         }
         // The updater runs only when rset holds at least one name.
         final boolean extraRequired = rset.isDefined() && (((String[]) rset.get()).length > 0);
         final Thread thread = Thread.currentThread();
         if (TemplaterOps.hasFlag(tpl, nrs.consumed, Names.MODULE$.PER_ELEMENT)) {
            // tpl plus arr.length - 1 clones gives one templater per element, paired by index.
            ITemplater[] tlist2 = (ITemplater[]) ArrayOps.wrap(tpl.clone(arr.length - 1)).withItem(tpl, ClassTags.MODULE$.apply(ITemplater.class));
            for (int ntlist = 0; ntlist < tlist2.length; ++ntlist) {
               if (thread.isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
               final ITemplater itpl = tlist2[ntlist];
               final Object item = arr[ntlist];
               this.names.resolveNames(prefix, nrs.consumed, nrs.names, allNames, itpl, item, (Optional) None.MODULE$);
               if (extraRequired) this.updater.handle(prefix, itpl, (String[]) rset.get(), item);
               if (remainingMatching.isDefined()) this.resolver.bindAll(prefix, itpl, (LinkedHashSet) remainingMatching.get(), obj, (Optional) None.MODULE$, false);
            }
         } else {
            final boolean usesKeyCount = TemplaterOps.hasFlag(tpl, nrs.consumed, Names.MODULE$.COUNT_A) || TemplaterOps.hasFlag(tpl, nrs.consumed, Names.MODULE$.COUNT_B);
            // Tags are resized to the element count before the elements are bound. With a count
            // flag they are cleared after the loop instead.
            if (!usesKeyCount) tpl.resize((String[]) nrs.consumed.toArray(Names.MODULE$.EMPTY_NAMES), arr.length);
            int count = 0;
            for (int ntlist2 = 0; ntlist2 < arr.length; ++ntlist2) {
               // The interrupt check runs once every 2048 elements, then the counter resets.
               if (++count == 2048) {
                  if (thread.isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
                  count = 0;
               }
               final Object item2 = arr[ntlist2];
               this.names.resolveNames(prefix, nrs.consumed, nrs.names, allNames, tpl, item2, Names.MODULE$.FALLBACK);
               if (extraRequired) this.updater.handle(prefix, tpl, (String[]) rset.get(), item2);
            }
            if (usesKeyCount) {
               Iterator it = nrs.consumed.iterator();
               while (it.hasNext()) {
                  TemplaterOps.clear(tpl, (String) it.next(), "");
               }
            }
            if (remainingMatching.isDefined()) this.resolver.bindAll(prefix, tpl, (LinkedHashSet) remainingMatching.get(), obj, Names.MODULE$.FALLBACK, false);
         }
         return true;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

	private final TemplateResolver names;
	private final TemplaterUpdater updater;
	private final PropertyBinder resolver;

	public ObjectBinder(PropertyBinder resolver, TemplateResolver names, TemplaterUpdater updater) {
		this.resolver = resolver;
		this.names = names;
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
