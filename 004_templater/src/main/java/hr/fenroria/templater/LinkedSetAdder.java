/*
 * Adds each item to the caller's insertion-ordered set and returns whether it was absent. A
 * duplicate yields false and keeps its first position.
 */
package hr.fenroria.templater;

import java.util.LinkedHashSet;

final class LinkedSetAdder extends AbstractFunction<Object, Object> implements Mapper {
   private final LinkedHashSet bn;

   @Override
   public final Object apply(Object item) {
      return this.bn.add(item);
   }

   public LinkedSetAdder(LinkedHashSet bn) {
      super();
      this.bn = bn;
   }
}
