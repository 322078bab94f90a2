/*
 * Gives a renderer's scope paragraph, wrapped by toOption, only when the scope has no anchor.
 * Anchored scopes always yield None, whatever their paragraph.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ParagraphFooterFinder extends AbstractFunction1<ValueRenderer, Option<Element>> implements Serializable {
  @Override
  public final Option apply(final ValueRenderer v1) {
    final ValueRenderer item = v1;
    if (item.scope.anchor.isEmpty()) {
      return ElementUtil$.MODULE$.toOption(item.scope.paragraph);
    } else {
      return None$.MODULE$;
    }
  }
public ParagraphFooterFinder() {}
}
