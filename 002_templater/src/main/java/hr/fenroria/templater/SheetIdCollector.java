/*
 * Registers the tables of each cloned sheet into a shared map, using one TableRegistrar per sheet;
 * the registrar is handed this collector and so reaches idMap.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetIdCollector extends AbstractFunction1<ImageContext.SheetPartInfo, BoxedUnit> implements Serializable {
   public final HashMap idMap;

   public SheetIdCollector(HashMap idMap) {
      this.idMap = idMap;
   }

   @Override
   public final BoxedUnit apply(ImageContext.SheetPartInfo info) {
      Traversals.Sequence.INSTANCE.foreach(JavaCollections.asScala(info.tables), new TableRegistrar(this));
      return BoxedUnit.UNIT;
   }
}
