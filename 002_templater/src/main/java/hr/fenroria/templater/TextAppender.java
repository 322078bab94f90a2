/*
 * Appends each element's text content to one shared Scala StringBuilder and returns that builder.
 * Under DOM rules the text content includes the text of all descendants. Successive calls
 * therefore concatenate texts with no separator.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TextAppender extends AbstractFunction1<Element, scala.collection.mutable.StringBuilder> implements Serializable {
   private final scala.collection.mutable.StringBuilder builder;

   @Override
   public final scala.collection.mutable.StringBuilder apply(Element element) {
      return this.builder.append(element.getTextContent());
   }

   public TextAppender(scala.collection.mutable.StringBuilder builder) {
      this.builder = builder;
   }
}
