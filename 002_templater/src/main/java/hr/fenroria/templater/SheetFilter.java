/*
 * Predicate that keeps templates whose part equals the given sheet. A null part matches only a
 * null sheet, and the Boolean is boxed for the Scala function interface.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable {
  private final TemplateSource sheet;
  
  @Override
  public final Object apply(CellTemplate template) {
    TemplateSource templateSheet = template.part;
    return BoxesRunTime.boxToBoolean(templateSheet == null ? this.sheet == null : templateSheet.equals(this.sheet));
  }
  
  public SheetFilter(final TemplateSource sheet) {
    super();
    this.sheet = sheet;
  }
}
