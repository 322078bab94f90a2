/*
 * For each TemplateCell, appends the cell's sheetName to the parent ParagraphWriter's text buffer
 * and registers a NamedValue whose action writes values back into that same cell.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SegmentAppender extends AbstractFunction1<TemplateCell, Object> implements Serializable {
   private final ParagraphWriter parent;

   @Override
   public final Object apply(final TemplateCell item) {
      this.parent.textBuffer.append(item.sheetName);
      // Text and item list grow in step; the boxed result is whatever items.add returns.
      return BoxesRunTime.boxToBoolean(this.parent.items.add(new NamedValue(this.parent.element, this.parent.element.getTagName(), item.sheetName, new ActionInvoker(item), NoOpHolder.MODULE$.noOp, this.parent.context.x())));
   }

   public SegmentAppender(final ParagraphWriter parent) {
      if (parent == null) {
         // `throw null` raises NullPointerException, so a null parent fails at construction.
         throw null;
      } else {
         this.parent = parent;
      }
   }
}
