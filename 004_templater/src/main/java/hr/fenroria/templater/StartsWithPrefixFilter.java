/*
 * Predicate over strings that tests for the prefix given at construction. By String.startsWith, an
 * empty prefix matches every string.
 */
package hr.fenroria.templater;

final class StartsWithPrefixFilter extends AbstractFunction implements Mapper {
   private final String prefix;

   @Override
   public final Object apply(Object unbound) {
      return ((String)unbound).startsWith(this.prefix);
   }

   public StartsWithPrefixFilter(String prefix) {
      super();
      this.prefix = prefix;
   }
}
