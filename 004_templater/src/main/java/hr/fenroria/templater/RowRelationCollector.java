/*
 * Adds a SheetTemplate for one workbook part to the outer templater's listeners and returns the
 * result of add. The template is built from the book, a stream over the templater's sheets, and a
 * function that maps sheet ids to sheet names.
 */
package hr.fenroria.templater;

final class RowRelationCollector extends AbstractFunction implements Function1 {
   public final SheetTemplater $outer;

   @Override
   public final Object apply(final Object o) {
      DocumentSource book = (DocumentSource) o;

      // resolves a sheet id to its "name" attribute
      final class SheetNameGetter extends AbstractFunction implements Function1 {
         private final RowRelationCollector collector;

         @Override
         public final Object apply(final Object value) {
            String id = (String) value;
            // The cache is reached through the collector on each call, so each lookup uses the
            // sheet index the cache holds at that moment.
            return this.collector.$outer.cache.sheetById(id).getAttribute("name");
         }

         public SheetNameGetter(final RowRelationCollector collector) {
            if (collector == null) {
               throw null;
            }
            this.collector = collector;
         }
      }

      return this.$outer.listeners.add(new SheetTemplate(book, Names$.toStream(JavaCollections.wrap(this.$outer.sheets)), new SheetNameGetter(this)));
   }

   public RowRelationCollector(final SheetTemplater $outer) {
      if ($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
      }
   }
}
