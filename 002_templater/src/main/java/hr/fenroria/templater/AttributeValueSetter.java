/*
 * A one-argument function that rewrites the range's description attribute value with
 * DocxUtils.replaceFirst on the tag's open marker, then sets modified, flushes the range and marks
 * its owner dirty.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class AttributeValueSetter extends AbstractFunction1<String, BoxedUnit>
  implements Serializable
{
  private final TagInfo tag;
  private final RangeProcessor.RangeRef state;

  /**
   * A null value becomes an empty string, and descrAttr must be a defined Option holding an Attr
   * for both casts to succeed.
   */
  public final void setValue(String value)
  {
    ((Attr)this.state.descrAttr.get()).setValue(DocxUtils.replaceFirst(((Attr)this.state.descrAttr.get()).getValue(), this.tag.openTag, value != null ? value.toString() : "", this.state.owner.textBuffer));
    this.state.modified = true;
    this.state.flushIfDirty();
    this.state.owner.dirty = true; } 
  @Override
  public final BoxedUnit apply(String v1) { setValue(v1); return BoxedUnit.UNIT; }

  public AttributeValueSetter(TagInfo tag, RangeProcessor.RangeRef state)
  {
    this.tag = tag;
    this.state = state;
  }
}
