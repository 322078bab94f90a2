/*
 * Visits elements and counts those whose val attribute is accent1. Results go into reference cells
 * the caller shares, so state builds up across every element passed in.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BooleanRef;
import scala.runtime.BoxedUnit;
import scala.runtime.IntRef;
import scala.runtime.ObjectRef;

final class AccentFinder extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
  private final IntRef accentCount;
  private final BooleanRef second;
  private final ObjectRef accent1;

  @Override
  public final BoxedUnit apply(Element x) {
    Attr attr;
    String value;
    if ((attr = x.getAttributeNode("val")) == null) {
      value = null;
    } else {
      value = attr.getValue();
    }
    // The constant comes first so that an element without a val attribute, where value is null,
    // simply does not match.
    if ("accent1".equals(value)) {
      // Each match overwrites the stored element, so after a pass it holds the last match. The
      // second flag is set once any match has children and is never reset here.
      this.accent1.elem = ElementUtil.identity(x);
      this.accentCount.elem = this.accentCount.elem + 1;
      if (x.hasChildNodes()) {
        this.second.elem = true;
      }
    }
    return BoxedUnit.UNIT;
  }

  public AccentFinder(IntRef accentCount, BooleanRef second, ObjectRef accent1) {
    this.accentCount = accentCount;
    this.second = second;
    this.accent1 = accent1;
  }
}
