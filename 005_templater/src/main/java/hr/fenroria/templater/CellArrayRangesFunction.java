/*
 * Maps each entry of a template cell's cellArray through ComponentGetter into a new CellInfo array
 * and wraps it as ArrayOps for flat-mapping. The ClassTag makes the built array a typed CellInfo
 * array, which the cast relies on; an empty cellArray gives an empty result.
 */
package hr.fenroria.templater;

import scala.Array$;
import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;

final class CellArrayRangesFunction extends AbstractFunction1<TemplateCell, ArrayOps<CellInfo>> implements Serializable {
   @Override
   public final ArrayOps<CellInfo> apply(TemplateCell templateCell) {
      return Predef$.MODULE$.refArrayOps((CellInfo[])Predef$.MODULE$.refArrayOps((Object[])templateCell.cellState.cellArray).map(new ComponentGetter(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(CellInfo.class))));
   }

   public CellArrayRangesFunction() {
   }
}
