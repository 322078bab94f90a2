/*
 * Runs a RepeatAction once for each index from 0 up to the section's count. It passes itself to
 * the action so the action can reach the section and node held here.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

import scala.Function1;
import scala.Serializable;
import scala.collection.immutable.Range;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.RichInt$;

final class ElementRepeater extends AbstractFunction1$mcVI$sp implements Serializable {
  public final TemplateSheet.Placeholder section;
  public final Node node;

  public final void apply(int chunkRow) {
    apply$mcVI$sp(chunkRow);
  }

  @Override
  public final void apply$mcVI$sp(int chunkRow) {
    // The range is half-open: a count of 3 gives indices 0, 1 and 2, while a count of zero or less
    // gives an empty range and no calls.
    Range range = RichInt$.MODULE$.until$extension0(0, this.section.count);
    Function1 action = new RepeatAction(this);
    if (!range.isEmpty()) {
      int i = range.start();
      while (true) {
        action.apply(BoxesRunTime.boxToInteger(i));
        // The loop ends on reaching the range's last element rather than testing against its end,
        // so it never steps past the final index.
        if (i == range.lastElement()) {
          return;
        }
        i += range.step();
      }
    }
  }

  @Override
  public final BoxedUnit apply(Object v1) {
    apply(BoxesRunTime.unboxToInt(v1));
    return BoxedUnit.UNIT;
  }

  public ElementRepeater(TemplateSheet.Placeholder section, Node node) {
    this.section = section;
    this.node = node;
  }
}
