/*
 * Predicate over relationship elements that is true when the element's Type attribute equals the
 * typeUri of the HeaderFooterElement it was built with.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TypeUriMatcher extends AbstractFunction1<Element , Object >   implements Serializable {
  public   TypeUriMatcher (
    DocxTemplate.HeaderFooterElement                          entry                     
  )    {
    this.entry = entry;
  }  
   private final   DocxTemplate.HeaderFooterElement entry;
  @Override
  public final  Object apply (  Element         element                     )    {
    // The null branch makes the test null-safe, so a null attribute value matches only a null
    // typeUri.
    String typeUri = element.getAttribute( "Type" );
    return
      BoxesRunTime.boxToBoolean( typeUri == null
      ? entry.typeUri == null
      : typeUri.equals( entry.typeUri ) );
  }
  
}
