/*
 * Gives each element that maps to a header repeat block its own numbered copy of that block. The
 * template's header counter is raised by one, the found block is cloned with the new count, and
 * the clone is stored in headerBlocks under its key. The element's R attribute is then rewritten
 * to that key. Elements with no matching block are left unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class HeaderBlockNumberer extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
   private final DocxTemplate template;

   @Override
   public final BoxedUnit apply(Element e) {
      Option found = this.template.findHeaderBlock(e);
      if (found instanceof Some) {
         // Renumber the matched header block and point the element at its new key
         Some some = (Some)found;
         DocxTemplate target = this.template;
         // The counter is incremented before cloning, so a counter at 2 yields a clone with index
         // 3. Each match therefore gets a distinct index.
         target.headerCount = target.headerCount + 1;
         DocxTemplate.RepeatBlock clone = ((DocxTemplate.RepeatBlock)some.x()).cloneWithIndex(this.template.headerCount);
         // put replaces any block already stored under the same key.
         this.template.headerBlocks.put(clone.key, clone);
         e.setAttribute(WordXmlNames$.MODULE$.R, clone.key);
         BoxedUnit unit = BoxedUnit.UNIT;
      } else {
         BoxedUnit unit = BoxedUnit.UNIT;
      }

      return BoxedUnit.UNIT;
   }

   public HeaderBlockNumberer(DocxTemplate template) {
      this.template = template;
   }
}
