/*
 * True when a template cell's element node name equals the hyperlink tag name; a null node name
 * yields false.
 */
package hr.fenroria.templater;

final class ElementNameMatcher extends AbstractFunction implements Function1 {
   @Override
   public final Object apply(final Object o) {
      String nodeName = ((TemplateCell) o).element.getNodeName();
      String hyperlinkTag = XmlNames$.MODULE$.hyperlinkTag;
      return nodeName != null && nodeName.equals(hyperlinkTag);
   }
}
