/*
 * Rewrites every val attribute equal to accent1 to accentN, cycling N from 1 to 6 based on a
 * shared count. The count is bumped once when it equals the given position.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;

final class AccentRecolorer extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
  private final IntRef accentCount;
  private final int accentPos;

  @Override
  public final BoxedUnit apply(Element x) {
    Attr attr;
    if ((attr = x.getAttributeNode("val")) != null) {
      String value = attr.getValue();
      if ("accent1".equals(value)) {
        // Only an exact match bumps the count; in every other case the count is left unchanged
        // here.
        if (this.accentCount.elem == this.accentPos) {
          this.accentCount.elem = this.accentCount.elem + 1;
        }
        // N is the count mod 6 plus 1. A count of 0 with accentPos 0 is bumped to 1 and gives
        // accent2; a count of 7 gives accent2; a count of 5 gives accent6.
        attr.setValue(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"accent", ""}))
            .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(this.accentCount.elem % 6 + 1)})));
      }
    }
    return BoxedUnit.UNIT;
  }

  public AccentRecolorer(IntRef accentCount, int accentPos) {
    this.accentCount = accentCount;
    this.accentPos = accentPos;
  }
}
