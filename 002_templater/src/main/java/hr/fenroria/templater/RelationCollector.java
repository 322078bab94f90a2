/*
 * For each part, appends what the finder function returns to a buffer owned by the caller, then
 * walks the part's dependent and referenced parts in the sheet template and passes each to its own
 * handler. The buffer grows across calls and nothing is removed from it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Function1;
import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RelationCollector extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
   private final ImageContext context;
   private final Function1 finder;
   private final ArrayBuffer buffer;

   public RelationCollector(ImageContext context, Function1 finder, ArrayBuffer buffer) {
      this.context = context;
      this.finder = finder;
      this.buffer = buffer;
   }

   @Override
   public final BoxedUnit apply(TemplateSource source) {
      // The finder's result must be a java.util.ArrayList because it is cast before copying; the
      // copy is appended, so earlier entries stay in place.
      this.buffer.$plus$plus$eq(Traversals.Sequence.INSTANCE.toBuffer(JavaCollections.asScala((ArrayList)this.finder.apply(source))));
      Traversals.Sequence.INSTANCE.foreach(JavaCollections.asScala(this.context.sheetTemplate.dependentParts(source)), new DependentPartHandler());
      Traversals.Sequence.INSTANCE.foreach(JavaCollections.asScala(this.context.sheetTemplate.referencedParts(source)), new ReferencedPartHandler());
      return BoxedUnit.UNIT;
   }
}
