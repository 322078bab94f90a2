/*
 * Predicate over elements that is true when the relationship-id attribute named in
 * DocxXmlUtils.INSTANCE equals the value given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelIdMatcher extends AbstractFunction1<Element , Object >   implements Serializable {
  public   RelIdMatcher (
    String         value                     
  )    {
    this.value = value;
  }  
   private final   String value;
  @Override
  public final  Object apply (  Element         e                     )    {
    // The comparison is null-safe, so a null attribute value matches only a null value.
    String a = e.getAttribute( DocxXmlUtils.INSTANCE.relIdAttribute );
    return
      BoxesRunTime.boxToBoolean( a == null
      ? value == null
      : a.equals( value ) );
  }
  
}
