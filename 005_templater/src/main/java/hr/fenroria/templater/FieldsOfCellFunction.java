/*
 * Exposes the fields array in a cell's state as ArrayOps. A collection of cells can then be
 * flatMapped into all of their template fields.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.runtime.AbstractFunction1;

final class FieldsOfCellFunction extends AbstractFunction1<TemplateCell, ArrayOps<TemplateField>> implements Serializable {
   @Override
   public final ArrayOps<TemplateField> apply(TemplateCell c) {
      return Predef$.MODULE$.refArrayOps(c.cellState.fields);
   }

   public FieldsOfCellFunction() {}
}
