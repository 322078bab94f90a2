/*
 * Turns an element into an optional XPath binding. When both the storeItemID and xpath attributes
 * are present, their values go to the outer template's bindXPath, whose Option is returned
 * unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class XPathBindingFactory extends AbstractFunction1<Element , Option<DocxTemplate.XPathBinding >>   implements Serializable {
  public   XPathBindingFactory (
    DocxTemplate                          $outer                     
  )    {
    // A null outer template is rejected at construction.
    if ( $outer == null ) {
      throw new NullPointerException();
    }
    this.template = $outer;
  }  
   private final   DocxTemplate template;
  @Override
  public final  Option<DocxTemplate.XPathBinding > apply (  Element         e                     )    {
    Attr storeId = e.getAttributeNode( XmlNames2.INSTANCE.storeItemID );
    Attr xPath = e.getAttributeNode( XmlNames2.INSTANCE.xpath );
    // getAttributeNode returns null for an absent attribute, so this tests presence rather than
    // value; a present but empty attribute still goes on to bindXPath.
    if ( storeId == null || xPath == null ) {
      return (Option) None$.MODULE$;
    }
    
    return
      template.bindXPath( new Some( storeId.getValue() ) , new Some( xPath.getValue() ) );
  }
  
}
