/*
 * Filter for relationship elements: it returns true when the Type attribute exactly equals the
 * drawing relationship type, which is how SheetCopier picks out a copied sheet's drawing links.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class DrawingTypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Type");
        String drawingRelType = DocxXmlUtils.instance.drawingRelType;
        return BoxesRunTime.boxToBoolean(attribute == null ? drawingRelType == null : attribute.equals(drawingRelType));
    }

    public DrawingTypeMatcher() {
    }
}
