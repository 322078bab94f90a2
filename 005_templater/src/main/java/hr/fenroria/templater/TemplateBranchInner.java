/*
 * For a key, reads that key's entries from the context of the TemplateSheet held in some and hands
 * each one to SegmentAppender. The list, builder and element fields are state that the appender
 * reads through this instance.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TemplateBranchInner extends AbstractFunction1<String, BoxedUnit> implements Serializable {
  public final ArrayList list;
  public final StringBuilder builder;
  public final Element element;
  public final Some some;

  @Override
  public final Object apply(final Object v1) {
    final String k = (String) v1;
    // The entries are visited in the order that toArray returns them, one SegmentAppender call
    // each.
    Predef$.MODULE$.refArrayOps((Object[]) ((TemplateSheet) this.some.x())
                                                 .context.get(k)
                                                 .toArray()).foreach(new SegmentAppender(this));
    return BoxedUnit.UNIT;
  }
  TemplateBranchInner(final ArrayList list, final StringBuilder builder, final Element element, final Some some) {
    this.list = list;
    this.builder = builder;
    this.element = element;
    this.some = some;
}
}
