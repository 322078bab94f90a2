/*
 * True for a row reference whose element is non-null and has at least one child named with the
 * formula tag.
 */
package hr.fenroria.templater;

final class TemplateMatchPredicate extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      SheetTemplater.RowRef row = (SheetTemplater.RowRef) o;
      return ElementOps$.isNotNull(row.element) && !DomUtil$.MODULE$.childrenNamed(ElementOps$.wrap(row.element), XmlNames$.MODULE$.formulaTag).isEmpty();
   }
}
