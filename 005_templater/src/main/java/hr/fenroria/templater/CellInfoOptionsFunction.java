/*
 * Parses a cell's row reference into an indexed cell and returns it as an Iterable of zero or one
 * element. Under flatMap, references that do not parse simply vanish.
 */
package hr.fenroria.templater;

import scala.Option$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class CellInfoOptionsFunction extends AbstractFunction1<TemplateCell, scala.collection.Iterable<CellRange2.IndexedCell>> implements Serializable {
   @Override
   public final scala.collection.Iterable<CellRange2.IndexedCell> apply(TemplateCell v1) {
      Option$ var10000 = Option$.MODULE$;
      return var10000.option2Iterable(CellRefs$.MODULE$.parseCellIndex(v1.getRowReference()));
   }

   public CellInfoOptionsFunction() {}
}
