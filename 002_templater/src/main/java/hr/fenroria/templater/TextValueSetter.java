/*
 * A one-argument function that replaces the tag's open marker across the element's text nodes with
 * the given value, then marks the state dirty, refreshes it and sets the owner's sheetPart flag.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TextValueSetter extends AbstractFunction1<String, BoxedUnit>
  implements Serializable
{
  private final TagInfo tag;
  private final ElementProcessor.ElementState state;

  /**
   * A null value is written as an empty string.
   */
  public final void setValue(String value)
  {
    DocxUtils.replaceTextAcrossNodes(this.state.textNodes, this.tag.openTag, value != null ? value.toString() : "", true, this.state.owner.textBuffer);
    this.state.dirty = true;
    this.state.refresh();
    this.state.owner.sheetPart = true; } 
  @Override
  public final Object apply(Object v1) { setValue((String)v1); return BoxedUnit.UNIT; }

  public TextValueSetter(TagInfo tag, ElementProcessor.ElementState state)
  {
    this.tag = tag;
    this.state = state;
  }
}
