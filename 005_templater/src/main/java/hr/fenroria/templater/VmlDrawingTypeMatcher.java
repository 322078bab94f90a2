/*
 * Filter for relationship elements: it returns true when the Type attribute exactly equals the VML
 * drawing relationship type, which is how SheetCopier picks out the links VmlDrawingRelinker
 * copies.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class VmlDrawingTypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Type");
        String vmlDrawingRelType = DocxXmlUtils.instance.vmlDrawingRelType;
        return BoxesRunTime.boxToBoolean(attribute == null ? vmlDrawingRelType == null : attribute.equals(vmlDrawingRelType));
    }

    public VmlDrawingTypeMatcher() {
    }
}
