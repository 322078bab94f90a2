/*
 * Replaces the tag's open marker across the range's text nodes with the supplied value, then sets
 * modified, calls flushIfDirty and marks the owner dirty.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TextValueSetter2 extends AbstractFunction1<String, BoxedUnit>
  implements Serializable
{
  private final TagInfo tag;
  private final RangeProcessor.RangeRef state;

  /**
   * A null value becomes an empty string; the true flag and the owner's textBuffer go straight to
   * DocxUtils.replaceTextAcrossNodes.
   */
  public final void setValue(String value)
  {
    DocxUtils.replaceTextAcrossNodes(this.state.textNodes, this.tag.openTag, value != null ? value.toString() : "", true, this.state.owner.textBuffer);
    this.state.modified = true;
    this.state.flushIfDirty();
    this.state.owner.dirty = true; } 
  @Override
  public final Object apply(Object v1) { setValue((String)v1); return BoxedUnit.UNIT; }

  public TextValueSetter2(TagInfo tag, RangeProcessor.RangeRef state)
  {
    this.tag = tag;
    this.state = state;
  }
}
