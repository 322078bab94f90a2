/*
 * Provides static checks that decide whether Records, Maps and collections of them use only String
 * keys. It also collects the union of those keys. ObjectBinder.matches uses the predicates to
 * accept a collection, and bindArray then calls collectStringKeys on the accepted elements.
 */
package hr.fenroria.templater;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

final class StringKeyChecker {
   public static StringKeyChecker MODULE$;

   static {
      new StringKeyChecker();
   }

   /**
    * Walks the record cursor and stops at the first item that is not a String; an empty record
    * counts as string-keyed.
    */
   public  static boolean isStringRecord(Object obj) {
      Record r = (Record) obj;
      Cursor cur = r.cursor();
      boolean success = true;
      while (success && cur.hasNextItem()) {
         success = success && (cur.nextItem() instanceof String);
      }
      return success;
   }

   /**
    * Checks only the map's keys, never its values; an empty map passes.
    */
   public static boolean isStringMap(Object obj) {
      Map<?,?> m = (Map<?,?>) obj;
      Iterator<?> it = m.keySet().iterator();
      boolean success = true;
      while (success && it.hasNext()) {
         success = success && (it.next() instanceof String);
      }
      return success;
   }
      
   /**
    * An empty iterator returns false, so empty collections never match. For example, [{"a":1},
    * {2:"b"}] fails on the second element. The iterator is consumed as far as the check got.
    */
   public static boolean hasOnlyStringEntries(Iterator<?> iterator) {
      boolean success = iterator.hasNext();
      Object next;
      while (success && iterator.hasNext()) {
         next = iterator.next();
         success = success && (((next instanceof Record) && isStringRecord(next)) ||
                               ((next instanceof Map) && isStringMap(next)));
      }
      return success;
   }
  
   public static boolean isStringTraversable(Traversable<?> trav) {
      final BoolRef flag = BoolRef.of(trav.underlying());
      final class StringEntryCheck extends AbstractFunction<Object, Object> implements Mapper {
         @Override
         public Object apply(Object item) {
            // foreach visits every item even after the flag turns false; later items cannot turn
            // it back to true.
            flag.value = flag.value && ((( item instanceof Record) && isStringRecord(item)) ||
                                        (( item instanceof Map) && isStringMap(item)));
            return UnitValue.VALUE;
         }
      }
      trav.foreach(new StringEntryCheck());
      return flag.value;
   }
  
   @SuppressWarnings("unchecked")
   public static LinkedHashSet<String> collectStringKeys(Object[] obj) {
      final LinkedHashSet<String> set = new LinkedHashSet<String>();
      Object obj2;
      for (int aindex = 0; aindex < obj.length; ++aindex) {
         obj2 = obj[aindex];
         if (obj2 instanceof Record) {
            final class KeyAdder extends AbstractFunction<Object, Object> implements Mapper {
               @Override
               public Object apply(Object key) {
                  // Record keys are cast to String, so a non-String key fails here with a
                  // ClassCastException.
                  String name = (String) key;
                  return set.add(name);
               }
            }
            ((Record) obj2).entries().foreach(new KeyAdder());
         } else if (obj2 instanceof Map) {
            set.addAll(((Map<String,?>) obj2).keySet());
         } else {
            throw new MatchFailure(obj2);
         }
      }
      return set;
   }

   private StringKeyChecker() {
      MODULE$ = this;
   }

}
