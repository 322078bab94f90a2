/*
 * Maps a template cell to an option holding its element as a NamedNode when the element is one and
 * its value is non-null; in every other case the option is empty.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementHeaderResolver extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      Element element = ((TemplateCell) o).element;
      ElementStream result;
      if (element instanceof NamedNode) {
         NamedNode node = (NamedNode) element;
         if (node.value != null) {
            result = OptionUtil$.toOption(new Some(node));
         } else {
            result = OptionUtil$.toOption(None$.MODULE$);
         }
      } else {
         result = OptionUtil$.toOption(None$.MODULE$);
      }

      return result;
   }
}
