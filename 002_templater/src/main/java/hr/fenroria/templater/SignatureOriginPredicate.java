/*
 * Tests a relationship element by its Type attribute and returns true only for the
 * digital-signature origin relationship type; openDocument uses it to refuse packages that are
 * already signed.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SignatureOriginPredicate extends AbstractFunction1<Element, Object> implements Serializable {
   @Override
   public final Object apply(Element v) {
      String t = v.getAttribute("Type");
      return BoxesRunTime.boxToBoolean(t != null && t.equals("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin"));
   }

   public SignatureOriginPredicate() {}
}
