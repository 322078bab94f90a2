/*
 * Clears a template cell by setting its value to an empty string, then returns unit.
 */
package hr.fenroria.templater;

final class RowInitializer extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      ((TemplateCell) o).setValue((Object) "");
      return UnitValue.value;
   }
}
