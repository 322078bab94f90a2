/*
 * Predicate true when a renderer's scope requires a row, has a non-null paragraph, or has an
 * anchor defined; it is false only when all three are absent.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowBreakChecker extends AbstractFunction1<ValueRenderer, Object> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final ValueRenderer item = (ValueRenderer) v1;
    boolean result;
    label: {
      // The checks short-circuit in order, so paragraph and anchor are never consulted once
      // rowRequired is true.
      final boolean condition = (
                                    item.scope.rowRequired || 
                                     ElementUtil$.MODULE$.isNotNull(item.scope.paragraph) || 
                                     item.scope.anchor.isDefined()
                            );
      if (condition) {
        result = true;
        break label;
      }
      result = false;
    }
    return BoxesRunTime.boxToBoolean(result);
  }
public RowBreakChecker() {}
}
