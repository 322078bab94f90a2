/*
 * Predicate over package parts that is true when a part's full name equals the given path.
 * findSheetPart builds that path as xl/worksheets/ plus the relationship target's file name.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
  private final String sheetPath;

  @Override
  public final Object apply(Object v1) {
    DocumentSource part = (DocumentSource)v1;
    String partName = part.name;
    String expected = this.sheetPath;
    return BoxesRunTime.boxToBoolean(partName == null ? expected == null : partName.equals(expected));
  }

  public PartNameMatcher(String sheetPath) {
    this.sheetPath = sheetPath;
  }
}
