/*
 * Maps a column index to its name, read from the captured JDBC result set metadata.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;

final class ColumnNameResolver extends AbstractFunction implements Function1 {
   private final ResultSetMetaData metadata$1;

   @Override
   public final Object apply(final Object idx) {
      // JDBC columns are numbered from 1; the checked SQLException from getColumnName leaves
      // unchanged through rethrow$, since apply declares no checked exceptions.
      try {
         return this.metadata$1.getColumnName(Statics.unboxToInt(idx));
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   public ColumnNameResolver(final ResultSetMetaData metadata$1) {
      this.metadata$1 = metadata$1;
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
