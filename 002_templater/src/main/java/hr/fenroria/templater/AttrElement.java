/*
 * Element wrapper that adds an optional attribute, a typed value and a factory for the cell
 * position. The update and reset actions pass straight to WrappedElement.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.runtime.BoxedUnit;

final class AttrElement<T> extends WrappedElement {
    private final Attr attribute;

    final Function0<CellRange.CellPosition> rangeFactory;
    
    final T value;    
    
    /**
     * With an attribute, its value is the name. Without one (null), the element's own tag name is
     * used.
     */
    public final String readName() {
        if(attribute == null) {
            return super.element.getNodeName();
        } else {
            return attribute.getValue();
        }
    }

    public AttrElement(Element el, Attr attr, String key,
                       String originalValue, Function1<String, BoxedUnit> updateAction,
                       Function0<BoxedUnit> resetAction, T value2, Function0<CellRange.CellPosition> rangeFactory2) {

        super(el, key, originalValue, updateAction, resetAction);
        attribute = attr;
        value = value2;
        rangeFactory = rangeFactory2;
    }
}
