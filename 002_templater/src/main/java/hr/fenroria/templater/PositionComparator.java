/*
 * Orders parts by the workbook position of the sheet each belongs to: it finds each part's sheet
 * name, then that sheet's index in the sheet template.
 */
package hr.fenroria.templater;

import java.util.Comparator;

final class PositionComparator implements Comparator {
   private final ImageContext context;

   public PositionComparator(ImageContext context) {
      this.context = context;
   }

   @Override
   public final int compare(Object first, Object second) {
      TemplateSource a = (TemplateSource)first;
      TemplateSource b = (TemplateSource)second;
      // Indexes 3 and 1 give 2, a positive result, so the first part sorts after the second.
      return this.context.sheetTemplate.getSheetIndex(this.context.sheetTemplate.getSheetNameOf(a.name)) - this.context.sheetTemplate.getSheetIndex(this.context.sheetTemplate.getSheetNameOf(b.name));
   }
}
