/*
 * Predicate that is true for the package part whose name equals RelationshipPaths.forPart of
 * xl/workbook.xml. findWorkbook searches the parts with it, and the path is recomputed on every
 * call.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class WorkbookPartMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
  @Override
  public final Object apply(Object v1) {
    String partName = ((DocumentSource)v1).name;
    String expected = RelationshipPaths.forPart("xl/workbook.xml");
    return BoxesRunTime.boxToBoolean(partName == null ? expected == null : partName.equals(expected));
  }

  public WorkbookPartMatcher() {}
}
