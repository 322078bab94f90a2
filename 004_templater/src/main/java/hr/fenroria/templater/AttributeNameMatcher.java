/*
 * Keeps a DOM element when its relationship-id attribute matches the table's relationship id in
 * the outer templater's workbook.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class AttributeNameMatcher extends AbstractFunction implements Function1 {
   private final SheetTemplater $outer;
   private final TableTemplate table$1;

   @Override
   public final Object apply(final Object o) {
      Element element = (Element) o;
      String attribute = element.getAttribute(DomUtil$.MODULE$.relationshipIdAttr);
      String relationshipId = this.table$1.getRelationshipId(this.$outer.workbook);
      // Two nulls count as a match, while a null attribute against a non-null id, or unequal
      // strings, fall through to false.
      if (attribute == null) {
         if (relationshipId == null) {
            return true;
         }
      } else if (attribute.equals(relationshipId)) {
         return true;
      }

      return false;
   }

   public AttributeNameMatcher(final SheetTemplater $outer, final TableTemplate table$1) {
      // A null outer templater raises a NullPointerException before any field is set.
      if ($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.table$1 = table$1;
      }
   }
}
