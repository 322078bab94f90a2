/*
 * Builds, for each integer index, a new XmlTemplater over one slice of a sequence of groups. Each
 * new templater reuses the outer templater's context, filters, pattern, limit and writer. Every
 * remaining constructor collection is derived from that slice through the helper functions passed
 * to map and flatten.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.collection.TraversableLike;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ResizedPartFunction extends AbstractFunction1<Object, XmlTemplater> implements Serializable {
   private final XmlTemplater $outer;
   private final int size$4;
   private final Seq groups$1;

   @Override
   public final XmlTemplater apply(Object v1) {
      // With size$4 of 2 and index 3, the slice covers groups 6 and 7. An index past the end gives
      // a shorter or empty slice instead of failing.
      int i = BoxesRunTime.unboxToInt(v1);
      // the i-th slice of size$4 groups becomes a templater of its own
      Seq group = (Seq)this.groups$1.slice(i * this.size$4, i * this.size$4 + this.size$4);
      // The false flag and the values read from $outer are identical for every index; only the
      // seven group-derived collections differ between the templaters built here.
      return new XmlTemplater(this.$outer.hr$ngs$templater$XmlTemplater$$context, this.$outer.hr$ngs$templater$XmlTemplater$$filters, this.$outer.hr$ngs$templater$XmlTemplater$$pattern, this.$outer.hr$ngs$templater$XmlTemplater$$limit, false, this.$outer.hr$ngs$templater$XmlTemplater$$writer, (scala.collection.Iterable)group.map(new ExtractFirstFunction(), Seq$.MODULE$.canBuildFrom()), (scala.collection.Iterable)((TraversableLike)group.flatten(new ConvertFirstFunction())).map(new ExtractRowKeyFunction(), Seq$.MODULE$.canBuildFrom()), (scala.collection.Iterable)((TraversableLike)group.flatten(new ConvertSecondFunction())).map(new NormalizeValueFunction(), Seq$.MODULE$.canBuildFrom()), (scala.collection.Iterable)((TraversableLike)group.flatten(new ConvertThirdFunction())).map(new NormalizeKeyFunction(), Seq$.MODULE$.canBuildFrom()), (scala.collection.Iterable)group.flatten(new ExtractSetBFunction()), (scala.collection.Iterable)group.flatten(new ExtractSetCFunction()), (scala.collection.Iterable)group.flatten(new ExtractSetDFunction()));
   }

   public ResizedPartFunction(XmlTemplater $outer, int size$4, Seq groups$1) {
      if($outer == null) {
         throw null;
      } else {
         this.$outer = $outer;
         this.size$4 = size$4;
         this.groups$1 = groups$1;
      }
   }
}
