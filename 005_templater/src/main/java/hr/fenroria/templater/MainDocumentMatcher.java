/*
 * Predicate that is true only for a DocumentSource whose name is exactly "word/document.xml".
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MainDocumentMatcher extends AbstractFunction1<DocumentSource , Object >   implements Serializable {
  public   MainDocumentMatcher () {
  }  
  @Override
  public final  Object apply (  DocumentSource source                     )    {
    boolean isMainDocument;
    String name = source.name;
    // A null name gives false instead of throwing.
    if ( name != null ) {
      String temp = "word/document.xml";
      // The match is exact and case-sensitive, so "/word/document.xml" or "Word/document.xml"
      // gives false.
      if ( name.equals( temp ) ) {
        isMainDocument = true;
      }
      else {
        isMainDocument = false;
      }
          
    }
    else {
      isMainDocument = false;
    }
        
    return
      BoxesRunTime.boxToBoolean( isMainDocument );
  }
  
}
