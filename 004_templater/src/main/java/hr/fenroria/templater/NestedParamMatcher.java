/*
 * Binds template parameter paths against nested values, descending through maps, Properties
 * objects and Box wrappers. matches unwraps the incoming value and hands it to resolveMap or
 * resolveBean, which gather the value's keys and pass them to resolveWith. resolveWith asks
 * ParamAnalyzer which template paths those keys claim, then resolveNames walks each claiming key,
 * recursing into nested containers and telling the PropertyBinder to bind single or delegated
 * values. Paths under a prefix that no key claims go to the OutputSink, both from handleMissing
 * and after a successful resolveWith when unbinding is requested.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class NestedParamMatcher implements ParamMatcher {
   /**
    * Receives every bind call: bindSingle or bindDelegated per name, bindChain once per level, and
    * select to choose fields for the unclaimed paths.
    */
   private final PropertyBinder renderer;
   /**
    * Gets the names that stayed unbound under a prefix, together with the value they were looked
    * up on.
    */
   private final OutputSink writer;

   /**
    * Returns false for anything that is not a Map, Properties or Box, and for a Box whose value is
    * null; a Box wrapping another Box is unwrapped again on the next pass. When rendered is empty,
    * a Box holding true is passed instead, and unbinding of leftover paths is enabled only for a
    * non-empty prefix, so a top-level call writes nothing for unclaimed paths.
    */
   @Override
   public final boolean matches(String prefix, ITemplater itemplater, Object vObj, Optional<Object> rendered) {
      // unwrap boxed values until a map or a property source is reached
      while(true) {
         if (vObj instanceof Map) {
            return this.resolveMap(prefix, itemplater, (Map)vObj, rendered.isEmpty() ? new Box(Boolean.valueOf(true)) : rendered, !prefix.isEmpty());
         } else if (vObj instanceof Properties) {
            return this.resolveBean(prefix, itemplater, (Properties)vObj, rendered.isEmpty() ? new Box(Boolean.valueOf(true)) : rendered, !prefix.isEmpty());
         } else if (!(vObj instanceof Box)) {
            return false;
         } else {
            Box box;
            // instanceof Object is false only for null, so this tests that the box holds some
            // value.
            if ((box = (Box)vObj).value instanceof Object) {
               vObj = box.value;
               continue;
            }

            return false;
         }
      }
   }

   /**
    * Handles the claimed keys in the order given by names, treating value as either a Properties
    * or a Map with the same steps for both; result holds the template paths bound at this level. A
    * present key whose value is a container, directly or inside one Box, is resolved one level
    * deeper; bindSingle is used only if that deeper step claimed something, otherwise the raw
    * value goes to bindDelegated. An absent key goes to handleMissing, and any other value type
    * skips the loop so only bindChain runs.
    */
   public final void resolveNames(
      String prefix, LinkedHashSet<String> result, ArrayList<String> names, String[] fields, ITemplater itemplater, Object value, Optional<Object> rendered
   ) {
      if (value instanceof Properties) {
         Properties properties = (Properties)value;
         int i = 0;
         while (i < names.size()) {
            String name = names.get(i);
            i++;
            boolean valBinded = false;
            // pref is the full path of this key; toPrefix(pref) turns it into the prefix of the
            // level below.
            String pref = Names.MODULE$.join(prefix, name);
            if (properties.hasProperty(name)) {
               Object nested = properties.get(name, new NullDefaultSupplier());
               if (nested instanceof Map) {
                  // The recursion passes unbind as true, so paths under this key that none of its
                  // children claim are written to the sink.
                  valBinded = this.resolveMap(Names.MODULE$.toPrefix(pref), itemplater, (Map)nested, rendered, true);
               } else if (nested instanceof Properties) {
                  valBinded = this.resolveBean(Names.MODULE$.toPrefix(pref), itemplater, (Properties)nested, rendered, true);
               } else if (nested instanceof Box && ((Box)nested).value instanceof Map) {
                  valBinded = this.resolveMap(Names.MODULE$.toPrefix(pref), itemplater, (Map)((Box)nested).value, rendered, true);
               } else if (nested instanceof Box && ((Box)nested).value instanceof Properties) {
                  valBinded = this.resolveBean(Names.MODULE$.toPrefix(pref), itemplater, (Properties)((Box)nested).value, rendered, true);
               } else if (nested == null || None.MODULE$.equals(nested)) {
                  // no value: every bound path below this name is rendered empty
                  for (String bound : result) {
                     // Only bound paths that isPathOf relates to this name get the null binding;
                     // the other paths in result are left for their own keys.
                     if (Names.isPathOf(bound, prefix, name)) {
                        this.renderer.bindDelegated(bound, itemplater, result, null, rendered);
                     }
                  }
               }

               // valBinded stays false for leaf values, for null, and for nested containers that
               // claimed nothing, so all of those reach bindDelegated with the raw value.
               if (valBinded) {
                  this.renderer.bindSingle(pref, itemplater, result, nested, rendered);
               } else {
                  this.renderer.bindDelegated(pref, itemplater, result, nested, rendered);
               }
               continue;
            }

            // The key is absent, so any bound path starting with pref is reported as unbound for
            // this value.
            this.handleMissing(result, itemplater, pref, value);
         }
      } else if (value instanceof Map) {
         Map map = (Map)value;
         int i = 0;
         while (i < names.size()) {
            String name = names.get(i);
            i++;
            boolean valBinded = false;
            String pref = Names.MODULE$.join(prefix, name);
            // containsKey separates a missing key from one mapped to null: the null case is bound
            // as empty below, while the missing case goes to handleMissing.
            if (map.containsKey(name)) {
               Object m = map.get(name);
               if (m instanceof Map) {
                  valBinded = this.resolveMap(Names.MODULE$.toPrefix(pref), itemplater, (Map)m, rendered, true);
               } else if (m instanceof Properties) {
                  valBinded = this.resolveBean(Names.MODULE$.toPrefix(pref), itemplater, (Properties)m, rendered, true);
               } else if (m instanceof Box && ((Box)m).value instanceof Map) {
                  valBinded = this.resolveMap(Names.MODULE$.toPrefix(pref), itemplater, (Map)((Box)m).value, rendered, true);
               } else if (m instanceof Box && ((Box)m).value instanceof Properties) {
                  valBinded = this.resolveBean(Names.MODULE$.toPrefix(pref), itemplater, (Properties)((Box)m).value, rendered, true);
               } else if (m == null || None.MODULE$.equals(m)) {
                  // no value: every bound path below this name is rendered empty
                  for (String bound : result) {
                     if (Names.isPathOf(bound, prefix, name)) {
                        this.renderer.bindDelegated(bound, itemplater, result, null, rendered);
                     }
                  }
               }

               if (valBinded) {
                  this.renderer.bindSingle(pref, itemplater, result, m, rendered);
               } else {
                  this.renderer.bindDelegated(pref, itemplater, result, m, rendered);
               }
               continue;
            }

            this.handleMissing(result, itemplater, pref, value);
         }
      }

      // Runs once per call, after every name has been handled; fields are the names that select
      // picked in resolveWith.
      PropertyBinder.Segment[] segments = NameSource.MODULE$.pathsFor(prefix, fields);
      this.renderer.bindChain(prefix, segments, itemplater, result, value, rendered);
   }

   /**
    * Filters a copy of result made by Names.copyOf rather than the set itself, and writes only
    * when at least one path starts with prefix, so no match means no write.
    */
   private void handleMissing(LinkedHashSet<String> result, ITemplater itemplater, String prefix, Object value) {
      LinkedHashSet unb;
      if (!(unb = LinkedHashSetFilter.filter(Names.copyOf(result), new StartsWithPrefixFilter(prefix))).isEmpty()) {
         this.writer.write(prefix, itemplater, (String[])unb.toArray(Names.MODULE$.emptyNames), value);
      }
   }

   /**
    * The map's own key set is the list of candidate keys.
    */
   private boolean resolveMap(String prefix, ITemplater itemplater, Map<?, ?> tree, Optional<Object> rendered, boolean unbind) {
      return this.resolveWith(prefix, itemplater, tree, tree.keySet(), rendered, unbind);
   }

   /**
    * Keys are b.names() in their order, followed by whatever LinkedSetAdder adds from b.entries();
    * the LinkedHashSet drops duplicates and keeps first-seen order.
    */
   private boolean resolveBean(String prefix, ITemplater itemplater, Properties<?, ?> b, Optional<Object> rendered, boolean unbind) {
      LinkedHashSet bn = new LinkedHashSet<>(b.names());
      b.entries().foreach(new LinkedSetAdder(bn));
      return this.resolveWith(prefix, itemplater, b, bn, rendered, unbind);
   }

   /**
    * Returns true only if every key was a string and at least one key claimed a template path. In
    * that case select picks fields for the remaining unclaimed paths, the claiming names are
    * resolved with consumed as their bound paths, and, if unbind is set, the remaining paths are
    * then written to the sink.
    */
   private boolean resolveWith(String prefix, ITemplater itemplater, Object value, Set<?> tree, Optional<Object> rendered, boolean unbind) {
      NestedParamMatcher.Analysis analysis;
      if ((analysis = ParamAnalyzer.analyze(prefix, tree, itemplater)).matched && !analysis.names.isEmpty()) {
         String[] selected = this.renderer.select(prefix, value.getClass(), analysis.remaining, false).fields;
         this.resolveNames(prefix, analysis.consumed, analysis.names, selected, itemplater, value, rendered);
         if (unbind && !analysis.remaining.isEmpty()) {
            this.writer.write(prefix, itemplater, (String[])analysis.remaining.toArray(Names.MODULE$.emptyNames), value);
         }

         return true;
      } else {
         return false;
      }
   }

   public NestedParamMatcher(PropertyBinder renderer, OutputSink writer) {
      super();
      this.renderer = renderer;
      this.writer = writer;
   }

   /**
    * Result of ParamAnalyzer.analyze: matched is false once a non-string key was seen, remaining
    * holds the template paths no key claimed, names lists the claiming keys in tree order, and
    * consumed holds the claimed paths.
    */
   public static final class Analysis implements Tuple, Mapper {
      final boolean matched;
      final LinkedHashSet<String> remaining;
      final ArrayList<String> names;
      final LinkedHashSet<String> consumed;

      @Override
      public final String name() {
         return "Analysis";
      }

      @Override
      public final int fieldCount() {
         return 4;
      }

      @Override
      public final Object getField(int idx) {
         // Indexes follow constructor order; any index outside 0 to 3 throws
         // IndexOutOfBoundsException.
         switch(idx) {
            case 0:
               return this.matched;
            case 1:
               return this.remaining;
            case 2:
               return this.names;
            case 3:
               return this.consumed;
            default:
               throw new IndexOutOfBoundsException(String.valueOf(idx));
         }
      }

      @Override
      public final ValueIterator<Object> iterator() {
         return RuntimeSupport.productIterator(this);
      }

      @Override
      public final boolean canEqual(Object obj) {
         return obj instanceof NestedParamMatcher.Analysis;
      }

      @Override
      public final int hashCode() {
         // Mixes the four fields in constructor order into a fixed seed, encoding matched with the
         // same 1231/1237 values that Boolean.hashCode uses, and finishes with the field count 4.
         return Hashing.finish(
            Hashing.mix(
               Hashing.mix(
                  Hashing.mix(Hashing.mix(-889275714, this.matched ? 1231 : 1237), Hashing.hashOf(this.remaining)),
                  Hashing.hashOf(this.names)
               ),
               Hashing.hashOf(this.consumed)
            ),
            4
         );
      }

      @Override
      public final String toString() {
         return RuntimeSupport.productToString(this);
      }

      @Override
      public final boolean equals(Object obj) {
         // The same reference is equal at once; otherwise all four fields must match, null fields
         // equal only null, and the other object's canEqual must accept this one.
         if (this != obj) {
            if (obj instanceof NestedParamMatcher.Analysis) {
               NestedParamMatcher.Analysis other = (NestedParamMatcher.Analysis)obj;
               if (this.matched == other.matched
                  && (this.remaining == null ? other.remaining == null : this.remaining.equals(other.remaining))
                  && (this.names == null ? other.names == null : this.names.equals(other.names))
                  && (this.consumed == null ? other.consumed == null : this.consumed.equals(other.consumed))
                  && other.canEqual(this)) {
                  return true;
               }
            }

            return false;
         }

         return true;
      }

      public Analysis(boolean matched, LinkedHashSet<String> remaining, ArrayList<String> names, LinkedHashSet<String> consumed) {
         super();
         this.matched = matched;
         this.remaining = remaining;
         this.names = names;
         this.consumed = consumed;
      }
   }
}
