/*
 * Predicate over relationship elements that is true when the element's Id attribute equals the
 * relId of the HeaderFooterElement it was built with.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelIdEntryMatcher extends AbstractFunction1<Element , Object >   implements Serializable {
  public   RelIdEntryMatcher (
    DocxTemplate.HeaderFooterElement                          entry                     
  )    {
    this.entry = entry;
  }  
   private final   DocxTemplate.HeaderFooterElement entry;
  @Override
  public final  Object apply (  Element         x                     )    {
    // Compared null-safely: a null id matches only when the entry's relId is also null.
    String id = x.getAttribute( "Id" );
    return
      BoxesRunTime.boxToBoolean( id == null
      ? entry.relId == null
      : id.equals( entry.relId ) );
  }
  
}
