/*
 * Never returns: each call throws IllegalArgumentException reporting that the row could not be
 * found.
 */
package hr.fenroria.templater;

final class RowNotFoundProvider extends Supplier<Nothing> implements Function1 {
   @Override
   public final Nothing get() {
      throw new IllegalArgumentException("Unable to find row");
   }
}
