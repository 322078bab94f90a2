/*
 * Decides which template paths under a prefix are claimed by the keys of a nested value. Each
 * claimed path moves from the open set into a bound set, so it is claimed at most once, by the
 * first key in iteration order that matches it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class ParamAnalyzer {
   /**
    * Set by the private constructor when the static initializer runs.
    */
   public static ParamAnalyzer MODULE$;

   static {
      new ParamAnalyzer();
   }

   public static NestedParamMatcher.Analysis analyze(String prefix, Set<?> tree, ITemplater itemplater) {
      LinkedHashSet<String> pathSet = NameSource.collect(prefix, itemplater);
      ArrayList<String> names = new ArrayList<>(pathSet.size());
      LinkedHashSet<String> boundPaths = new LinkedHashSet<>();
      ArrayList<String> matched = new ArrayList<>(pathSet.size());
      boolean valid = true;
      Iterator<?> treeIterator = tree.iterator();

      // stops at the first key that is not a string
      while(valid && treeIterator.hasNext()) {
         Object b;
         if (!((b = treeIterator.next()) instanceof String)) {
            valid = false;
         } else {
            String key = (String)b;
            Iterator<String> pathIterator = pathSet.iterator();
            // A path that Names.matchesPath accepts and that has exactly this length qualifies at
            // once: prefix "a." (2) and key "b" (1) give 3, so "a.b" qualifies. A longer path such
            // as "a.b.c" qualifies only if the tree does not itself contain it as a key.
            int prefixLength = key.length() + prefix.length();

            while(pathIterator.hasNext()) {
               String path = pathIterator.next();
               if (Names.matchesPath(path, prefix, key) && (prefixLength == path.length() || !tree.contains(path))) {
                  matched.add(path);
               }
            }

            if (!matched.isEmpty()) {
               names.add(key);

               // Removing claimed paths from pathSet keeps later keys from claiming them again;
               // what is left is returned as the unclaimed remainder.
               for(int i = 0; i < matched.size(); ++i) {
                  String path = matched.get(i);
                  boundPaths.add(path);
                  pathSet.remove(path);
               }

               matched.clear();
            }
         }
      }

      // After a non-string key, valid is false, but the names and paths gathered before it are
      // still returned.
      return new NestedParamMatcher.Analysis(valid, pathSet, names, boundPaths);
   }

   private ParamAnalyzer() {
      MODULE$ = this;
   }
}
