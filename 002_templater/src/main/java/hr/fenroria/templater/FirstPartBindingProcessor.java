/*
 * For one template source, looks up the part bindings registered under the source's name, takes
 * the first one that satisfies ElementPredicate, and hands it to a PartProcessor built from this
 * object and the source. The template, the relationships map and the two ObjectRef cells are
 * public fields, so that processor can reach them through this object.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class FirstPartBindingProcessor extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
   public final DocxTemplate template;
   public final HashMap relationships;
   /**
    * ObjectRef cells are mutable holders, so a value written to match or result stays visible to
    * whoever holds the same cell after this call returns.
    */
   public final ObjectRef match;
   public final ObjectRef result;

   @Override
   public final BoxedUnit apply(TemplateSource src) {
      Option r = this.template.docxPackage.partBindingsByName(src.name).find(new ElementPredicate());
      // The processor is built before the emptiness check, so it exists even when no binding
      // matches; in that case process is never called.
      PartProcessor processor = new PartProcessor(this, src);
      // Only the first matching binding, if any, is processed
      if (!r.isEmpty()) {
         processor.process((Element) r.get());
      }
      return BoxedUnit.UNIT;
   }

   public FirstPartBindingProcessor(DocxTemplate template, HashMap relationships, ObjectRef match, ObjectRef result) {
      this.template = template;
      this.relationships = relationships;
      this.match = match;
      this.result = result;
   }
}
