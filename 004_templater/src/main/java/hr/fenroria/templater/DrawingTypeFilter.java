/*
 * Returns true for a relationship element whose Type attribute equals the drawing relationship
 * type, for filtering relationship lists.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class DrawingTypeFilter extends AbstractFunction implements Mapper {
  @Override
  public final Object apply(Object value) {
    String type = ((Element) value).getAttribute("Type");
    String drawingRelType = DomUtil.MODULE$.drawingRelType;
    return type == null ? drawingRelType == null : type.equals(drawingRelType);
  }
}
