/*
 * Parses a cell's row reference into an indexed cell and pairs it with the cell's sheet. It
 * returns zero or one pair as an Iterable, so the function fits a flatMap over cells.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class CellIndexFunction extends AbstractFunction1<TemplateCell, scala.collection.Iterable<Tuple2<DocumentSource, CellRange2.IndexedCell>>> implements Serializable {
   @Override
   public final scala.collection.Iterable<Tuple2<DocumentSource, CellRange2.IndexedCell>> apply(TemplateCell v1) {
      Option$ var10000 = Option$.MODULE$;
      Option parsed = CellRefs$.MODULE$.parseCellIndex(v1.getRowReference());
      Option var1;
      // A reference that does not parse gives None, which becomes an empty Iterable and so drops
      // that cell.
      if(!parsed.isEmpty()) {
         CellRange2.IndexedCell cell = (CellRange2.IndexedCell)parsed.get();
         Tuple2 var4 = new Tuple2(v1.sheet, cell);
         var1 = new Some(var4);
      } else {
         var1 = (Option)None$.MODULE$;
      }

      return var10000.option2Iterable(var1);
   }

   public CellIndexFunction() {}
}
