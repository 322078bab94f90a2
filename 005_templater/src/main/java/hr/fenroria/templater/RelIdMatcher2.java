/*
 * Predicate over elements that is true when the relationship-id attribute named in
 * DocxXmlUtils.INSTANCE equals the value it was constructed with.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelIdMatcher2 extends AbstractFunction1<Element , Object >   implements Serializable {
  public   RelIdMatcher2 (
    String         value                     
  )    {
    this.value = value;
  }  
   private final   String value;
  @Override
  public final  Object apply (  Element         e                     )    {
    // The comparison is null-safe: a null attribute value matches only when value is also null.
    String a = e.getAttribute( DocxXmlUtils.INSTANCE.relIdAttribute );
    return
      BoxesRunTime.boxToBoolean( a == null
      ? value == null
      : a.equals( value ) );
  }
  
}
