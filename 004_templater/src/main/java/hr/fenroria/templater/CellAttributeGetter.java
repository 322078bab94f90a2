/*
 * Asks each table template whether it covers the captured sheet and attribute, and returns the
 * boolean that covers gives.
 */
package hr.fenroria.templater;

final class CellAttributeGetter extends AbstractFunction implements Function1 {
   private final DocumentSource sheet$1;
   private final String attribute$1;

   @Override
   public final Object apply(final Object o) {
      TableTemplate tbl = (TableTemplate) o;
      return tbl.covers(this.sheet$1, this.attribute$1);
   }

   public CellAttributeGetter(final DocumentSource sheet$1, final String attribute$1) {
      this.sheet$1 = sheet$1;
      this.attribute$1 = attribute$1;
   }
}
