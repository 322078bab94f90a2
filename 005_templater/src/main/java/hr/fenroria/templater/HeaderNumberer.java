/*
 * Numbers header references. For a reference with a known page, the code advances the template's
 * shared headerCount, stores a copy of the PageRef carrying that count as its id in headerPages,
 * and writes the id onto the element. References without a page are left unchanged and do not use
 * up a number.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class HeaderNumberer extends AbstractFunction1<Element , scala.runtime.BoxedUnit >   implements Serializable {
  public   HeaderNumberer (
    DocxTemplate                          $outer                     
  )    {
    // A null outer template is rejected at construction.
    if ( $outer == null ) {
      throw new NullPointerException();
    }
    this.template = $outer;
  }  
   private final   DocxTemplate template
  ;
  @Override
  public final  BoxedUnit apply (  Element         reference                     )    {
    Option pageOption = template.findPage( reference );
    if ( pageOption instanceof Some ) {
      Some pageSome = (Some)( pageOption );
      // The counter is increased before cloning, so each page receives a value one higher than the
      // previous one across all calls on this template.
      template.headerCount = template.headerCount + 1;
      DocxTemplate.PageRef withId = ( (DocxTemplate.PageRef)( pageSome.x() ) ).cloneWithId( template.headerCount );
      template.headerPages.put( withId.id ,  withId );
      // The element gets the same id under which the page was stored, linking the reference to its
      // headerPages entry.
      reference.setAttribute( XmlNames2.INSTANCE.idAttr , withId.id );
    }
    
    return
      BoxedUnit.UNIT;
  }
  
}
