/*
 * Supplies the Element held in the shared ObjectRef, reading it when apply runs rather than at
 * construction, so later updates to the reference are seen.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.ObjectRef;

final class SharedElementSupplier extends AbstractFunction0<Element> implements Serializable {
   private final ObjectRef elemRef;

   @Override
   public final Element apply() {
      return (Element)this.elemRef.elem;
   }

   public SharedElementSupplier(ObjectRef elemRef) {
      this.elemRef = elemRef;
   }
}
