/*
 * For each key it receives, builds a RelAttrWriter bound to this handler and that key, and lets it
 * write to the held element; with an empty Option the call does nothing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class NameElementHandler extends AbstractFunction1<String, BoxedUnit> implements Serializable {
   final ImageContext context;
   public final TemplateSource source;
   public final TemplateSource target;
   private Option element;

   public NameElementHandler(ImageContext context, TemplateSource source, TemplateSource target, Option element) {
      this.context = context;
      this.source = source;
      this.target = target;
      this.element = element;
   }

   @Override
   public final BoxedUnit apply(String key) {
      RelAttrWriter writer = new RelAttrWriter(this, key);
      // The writer is created even when no element is held, but only writes when one is present;
      // it is handed this handler, so it can reach context, source and target.
      if(!this.element.isEmpty()) {
         writer.write((Element)this.element.get());
      }
      return BoxedUnit.UNIT;
   }
}
