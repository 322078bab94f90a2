/*
 * Numbers footer references in the same way as headers, but uses findFooterPage, footerCount and
 * footerPages. Each reference with a known page gets the next footerCount value as the id of a
 * cloned PageRef. That id is stored in footerPages and written onto the element. References
 * without a page are left unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class FooterNumberer extends AbstractFunction1<Element , scala.runtime.BoxedUnit >   implements Serializable {
  public   FooterNumberer (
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
    Option pageOption = template.findFooterPage( reference );
    if ( pageOption instanceof Some ) {
      Some pageSome = (Some)( pageOption );
      // The counter is increased before cloning, so ids keep rising across calls and a skipped
      // reference uses up no number.
      template.footerCount = template.footerCount + 1;
      DocxTemplate.PageRef withId = ( (DocxTemplate.PageRef)( pageSome.x() ) ).cloneWithId( template.footerCount );
      template.footerPages.put( withId.id ,  withId );
      // The element's id attribute and the footerPages key are the same value, so the page can be
      // found again from the element.
      reference.setAttribute( XmlNames2.INSTANCE.idAttr , withId.id );
    }
    
    return
      BoxedUnit.UNIT;
  }
  
}
