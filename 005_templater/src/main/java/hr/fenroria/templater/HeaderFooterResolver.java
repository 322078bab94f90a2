/*
 * Maps each renderer to a triple: the renderer, whether it belongs to the main document part, and
 * the element its content ties to. For the main part this is the renderer's own scope element.
 * Otherwise it looks for a relationship whose target matches the part's file name, among header
 * relationships first and then footer ones. It then finds the headerReference or footerReference
 * in the main document matched by that relationship's Id; when none matches, the fallback function
 * supplies the element.
 */
package hr.fenroria.templater;

import java.util.Collection;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple3;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HeaderFooterResolver extends AbstractFunction1<ValueRenderer, Tuple3<ValueRenderer, Object, Element>> implements Serializable {
  private final DocxTemplater outer;

  @Override
  public final Object apply(final Object v1) {
    final ValueRenderer h = (ValueRenderer) v1;
    final String path = h.path;
    final String mainPath = outer.document.getMainDocument().name;
    // The path comparison is null-safe: a null path counts as main only when the main document's
    // name is null too.
    final boolean isMain = (path == null) ? (mainPath == null) : path.equals(mainPath);
    final Element template;
    if (isMain) {
      template = h.scope.element;
    } else {
      final String path2 = h.path;
      final DocxTemplate item = outer.document;
      final Seq relationships = item.opcPackage.getRelationships(item.getMainDocument().name);
      final String fileName = DocxXmlUtils$.MODULE$.fileName(path2);
      // Headers are searched before footers, so a file name found among header relationships never
      // reaches the footer lookup.
      final Option headerMatch = ((Seq) relationships.filter(new RelationshipTypeFilter())).find(new DocxTemplate.TargetEquals(fileName));
      if (headerMatch instanceof Some) {
        final String refId = ((Element) ((Some) headerMatch).x()).getAttribute("Id");
        final Option reference = CollectionOps$.MODULE$.findFirst(
            TextUtils$.MODULE$.asCollection((Collection) DocxXmlUtils$.MODULE$.findElementsByName(
                item.getMainDocument().getRootElement(),
                XmlNames2$.MODULE$.headerReference)),
            new HeaderIdMatcher(refId));
        final Function0 fallback = new HeaderFallback(refId);
        // The matched reference element wins; the fallback built from refId is called only when
        // findFirst found nothing.
        template = (Element) (!reference.isEmpty() ? reference.get() : fallback.apply());
      } else {
        final Option footerMatch = ((Seq) relationships.filter(new FooterTypeFilter())).find(new DocxTemplate.TargetMatches(fileName));
        // A part that is neither main, header nor footer stops the whole mapping with
        // IllegalArgumentException naming its path.
        if (!(footerMatch instanceof Some)) {
          throw new IllegalArgumentException(new scala.collection.mutable.StringBuilder()
                                                 .append("Can't find header or footer ")
                                                 .append(path2)
                                                 .toString());
        }
        final String refId = ((Element) ((Some) footerMatch).x()).getAttribute("Id");
        final Option reference = CollectionOps$.MODULE$.findFirst(
            TextUtils$.MODULE$.asCollection((Collection) DocxXmlUtils$.MODULE$.findElementsByName(
                item.getMainDocument().getRootElement(),
                XmlNames2$.MODULE$.footerReference)),
            new FooterIdMatcher(refId));
        final Function0 fallback = new FooterFallback(refId);
        template = (Element) (!reference.isEmpty() ? reference.get() : fallback.apply());
      }
    }
    // isMain is boxed into the triple so later steps such as ElementList can branch on it.
    return new Tuple3(h, BoxesRunTime.boxToBoolean(isMain), template);
  }

  HeaderFooterResolver(final DocxTemplater $outer) {
    if ($outer == null) {
      throw new NullPointerException();
    }
    this.outer = $outer;
  }
}
