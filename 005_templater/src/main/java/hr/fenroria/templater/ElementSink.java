/*
 * Callback that passes each value it receives to the captured TemplateCell's setValue and returns
 * unit, so it fits foreach-style iteration.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ElementSink extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
  private final TemplateCell cell;

  @Override
  public final BoxedUnit apply(final Object value) {
    this.cell.setValue(value);
    return BoxedUnit.UNIT;
  }
  ElementSink(final TemplateCell cell) {
    this.cell = cell;
}
}
