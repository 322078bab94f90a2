/*
 * Never returns: each call throws IllegalArgumentException stating that the element is not in a
 * row.
 */
package hr.fenroria.templater;

final class ElementNotInRowProvider extends Supplier<Nothing> implements Function1 {
   @Override
   public final Nothing get() {
      throw new IllegalArgumentException("Element is not in row!");
   }
}
