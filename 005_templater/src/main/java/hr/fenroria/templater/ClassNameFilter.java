/*
 * Selects renderers whose context closeTag equals the expected tag captured at construction. The
 * comparison is null-safe: a null closeTag matches only a null expected tag, and expected "x"
 * accepts closeTag "x" alone.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ClassNameFilter extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
  private final String expectedTag;

  @Override
  public final Object apply(final ValueRenderer v1) {
    final ValueRenderer item = (ValueRenderer) v1;
    final String closeTag = item.context.closeTag;
    return BoxesRunTime.boxToBoolean((closeTag == null ? this.expectedTag == null
                                                        : closeTag.equals(this.expectedTag)));
  }
  ClassNameFilter(final String expectedTag) {
    this.expectedTag = expectedTag;
}
}
