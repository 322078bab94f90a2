/*
 * Turns a binding element into an optional XPath binding. It reads the element's store-item-id and
 * xpath attributes and passes both values, each wrapped in Some, to DocxTemplate.bindXPath.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class XPathBindingMapper extends AbstractFunction1<Element, Option<DocxTemplate.XPathBinding>> implements Serializable {
   private final DocxTemplate template;

   @Override
   public final Option<DocxTemplate.XPathBinding> apply(Element b) {
      Attr storeId = b.getAttributeNode(WordXmlNames$.MODULE$.storeItemId);
      Attr xpath = b.getAttributeNode(WordXmlNames$.MODULE$.xpath);
      // getAttributeNode gives null for an absent attribute. If either attribute is missing, the
      // result is None and bindXPath is not called; otherwise the result is whatever bindXPath
      // returns.
      return (Option)(storeId != null && xpath != null ? this.template.bindXPath(new Some(storeId.getValue()), new Some(xpath.getValue())) : None$.MODULE$);
   }

   public XPathBindingMapper(DocxTemplate template) {
      this.template = template;
   }
}
