/*
 * Creates an empty aliases element in the part's document, appends it as the last child of
 * mainRels and returns it. Every apply call appends another such element, so a single call yields
 * exactly one.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class AliasesElementFactory extends AbstractFunction0<Element> implements Serializable {
   private final TemplateSource part;
   private final Element mainRels;

   @Override
   public final Element apply() {
      Document document = this.part.getDocument();
      Element ex = document.createElement("aliases");
      this.mainRels.appendChild(ex);
      return ex;
   }

   public AliasesElementFactory(TemplateSource part, Element mainRels) {
      this.part = part;
      this.mainRels = mainRels;
   }
}
