/*
 * Callback that forwards each value it receives to one TemplateCell's setValue and returns Unit;
 * SegmentAppender gives one to each NamedValue it builds.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ActionInvoker extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
   private final TemplateCell item;

   @Override
   public final BoxedUnit apply(final Object value) {
      this.item.setValue(value);
      return BoxedUnit.UNIT;
   }

   public ActionInvoker(final TemplateCell item) {
      this.item = item;
   }
}
