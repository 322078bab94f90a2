/*
 * Registers one workbook part's table templates and row reference set in the outer templater's
 * shared maps. When the workbook has a relationships part for the book's system id, a
 * TableTemplate is built for each matching entry and its name is added to the cache's name set. A
 * RowRefSet goes into dimensionsBySheet only when both relation streams hold a sheet for the book.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RowRelationBuilder extends AbstractFunction implements Function1 {
   private final SheetTemplater $outer;
   private final ElementStream targets$1;
   private final ElementStream sheetRelations$1;
   private final ElementStream workbookRelations$1;

   @Override
   public final Object apply(final Object o) {
      try {
         DocumentSource book = (DocumentSource) o;
         ArrayList bookRows = new ArrayList<>();
         // The list is stored before it is filled, so every processed book gets a rowsBySheet
         // entry, left empty when there is no relationships part.
         this.$outer.rowsBySheet.put(book, bookRows);
         Option relStream = this.$outer.workbook.findPart(book.systemId);
         if (relStream.isDefined()) {
            ArrayList sheets = ElementSearch.childElementsMatching(DomUtil$.asNode((Node) ((DocumentSource)relStream.get()).getRootElement()), new PartTypeFilter());
            int i = 0;

            while (i < sheets.size()) {
               Element e = (Element)sheets.get(i);
               i++;
               // Each entry's Target is normalized first, then matched against the target parts
               // through ContentTypeFilter.
               String name = DomUtil$.normalizeTarget(e.getAttribute("Target"));
               Option sheetPart = this.targets$1.find(new ContentTypeFilter(name));
               MissingTableSupplier missing = new MissingTableSupplier(name);
               // A target with no matching part aborts the call with the exception from
               // throwMissing, and any tables already added stay in the list.
               if (sheetPart.isEmpty()) {
                  throw missing.throwMissing();
               }

               DocumentSource sheet = (DocumentSource)sheetPart.get();
               TableTemplate table = new TableTemplate(sheet, book);
               bookRows.add(table);
               this.$outer.cache.nameSet.names.add(table.name);
            }

            Option relsByWbKey = this.$outer.findSheets(this.sheetRelations$1, book);
            Option relsById = this.$outer.findSheets(this.workbookRelations$1, book);
            // When either lookup is empty, nothing is stored and unit is returned.
            return relsByWbKey.isDefined() && relsById.isDefined() ? this.$outer.dimensionsBySheet.put(book, new RowRefSet((DocumentSource)relsByWbKey.get(), (DocumentSource)relsById.get())) : UnitValue.value;
         } else {
            return UnitValue.value;
         }
      } catch (Throwable undeclared$) {
         throw rethrow$(undeclared$);
      }
   }

   public RowRelationBuilder(final SheetTemplater $outer, final ElementStream targets$1, final ElementStream sheetRelations$1, final ElementStream workbookRelations$1) {
      if ($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.targets$1 = targets$1;
         this.sheetRelations$1 = sheetRelations$1;
         this.workbookRelations$1 = workbookRelations$1;
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
