/*
 * Predicate that is true when an element carries the relationship-id attribute named in
 * DocxXmlUtils.INSTANCE, whatever its value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasRelIdMatcher extends AbstractFunction1<Element , Object >   implements Serializable {
  public   HasRelIdMatcher () {
  }  
  @Override
  public final  Object apply (  Element         x                     )    {
    // A present but empty attribute still counts as a match.
    return
      BoxesRunTime.boxToBoolean( x.hasAttribute( DocxXmlUtils.INSTANCE.relIdAttribute ) );
  }
  
}
