/*
 * Appends each visited element's text content to one shared builder and returns that builder, so
 * successive calls accumulate text in visit order.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TextAppender extends AbstractFunction1<Element , scala.collection.mutable.StringBuilder >   implements Serializable {
  public   TextAppender (
    scala.collection.mutable.StringBuilder         builder                     
  )    {
    this.builder = builder;
  }  
   private final   scala.collection.mutable.StringBuilder builder;
  @Override
  public final  scala.collection.mutable.StringBuilder apply (  Element         element                     )    {
    // getTextContent joins the text of all descendants, so nested runs are appended as one string.
    return
      builder.append( element.getTextContent() );
  }
  
}
