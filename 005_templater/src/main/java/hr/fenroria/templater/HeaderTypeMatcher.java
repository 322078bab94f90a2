/*
 * Predicate that is true for relationship elements whose Type attribute equals the header
 * relationship type in DocxXmlUtils.INSTANCE.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HeaderTypeMatcher extends AbstractFunction1<Element , Object >   implements Serializable {
  public   HeaderTypeMatcher () {
  }  
  @Override
  public final  Object apply (  Element         rel                     )    {
    String typeUri = rel.getAttribute( "Type" );
    String type = DocxXmlUtils.INSTANCE.headerRelType;
    // The test is null-safe: a null Type matches only if the configured type is null too.
    return
      BoxesRunTime.boxToBoolean( typeUri == null
      ? type == null
      : typeUri.equals( type ) );
  }
  
}
