/*
 * Formats an integer as "Columns" followed directly by the number, with no separator, so 3 yields
 * "Columns3".
 */
package hr.fenroria.templater;

final class ColumnCountFormatter extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object n) {
      int count = Statics.unboxToInt(n);
      return (new StringContext(NumberChecks$.wrapArray((Object[]) new String[]{"Columns", ""}))).s(NumberChecks$.wrapGenericArray((Object) new Object[]{Integer.valueOf(count)}));
   }
}
