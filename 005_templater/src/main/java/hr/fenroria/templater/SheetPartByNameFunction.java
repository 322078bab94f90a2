/*
 * Resolves a sheet name to its document part through the outer templater's context state. It fails
 * with an IllegalArgumentException naming the sheet when findSheetPart gives no Some.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class SheetPartByNameFunction extends AbstractFunction1<String, DocumentSource> implements Serializable {
   private final XmlTemplater $outer;

   @Override
   public final DocumentSource apply(String name) {
      Option var2 = this.$outer.hr$ngs$templater$XmlTemplater$$context.state.findSheetPart(name);
      if(var2 instanceof Some) {
         Some var3 = (Some)var2;
         return (DocumentSource)var3.x();
      }

      // Any result that is not Some, None included, reaches this throw, so the function never
      // returns null.
      throw new IllegalArgumentException((new scala.collection.mutable.StringBuilder()).append("Unknown sheet name: ").append(name).toString());
   }

   public SheetPartByNameFunction(XmlTemplater $outer) {
      if($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
      }
   }
}
