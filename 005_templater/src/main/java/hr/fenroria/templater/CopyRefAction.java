/*
 * Deferred action that, when run, copies the attribute named by XmlNames refAttr from the source
 * element into the target's "ref" attribute. The source is read at run time, not at construction.
 * apply delegates to apply$mcV$sp and returns BoxedUnit.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxedUnit;

final class CopyRefAction extends AbstractFunction0$mcV$sp implements Serializable {
   private final Element source$2;
   private final Element target$2;

   @Override
   public final void apply$mcV$sp() {
      this.target$2.setAttribute("ref", ElementUtil$.toElement(this.source$2).getAttribute(XmlNames$.MODULE$.refAttr));
   }

   @Override
   public final BoxedUnit apply() {
      this.apply$mcV$sp();
      return BoxedUnit.UNIT;
   }

   public CopyRefAction(Element source$2, Element target$2) {
      this.source$2 = source$2;
      this.target$2 = target$2;
   }
}
