/*
 * Supplier whose get returns null every time, serving as a null default.
 */
package hr.fenroria.templater;

final class NullDefaultSupplier extends Supplier<NoResult> implements Mapper {
   @Override
   public final Object get() {
      return null;
   }

   public NullDefaultSupplier() {
   }
}
