/*
 * Predicate that accepts an element whose node name equals the pict name or the drawing name held
 * by WordXmlNames.instance; any other name, or a null node name, gives false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsSectionElement extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        Element element;
        String nodeName = (element = (Element) v1).getNodeName();
        String s = WordXmlNames.instance.pict;
        boolean matches;
        // The pict test runs first and the drawing name is read only when it fails; the null
        // checks cover getNodeName returning null.
        if (nodeName != null && nodeName.equals(s)) {
            matches = true;
        }
        else {
            String nodeName1 = element.getNodeName();
            String s1 = WordXmlNames.instance.drawing;
            if (nodeName1 != null && nodeName1.equals(s1)) {
                matches = true;
            }
            else {
                matches = false;
            }
        }
        return BoxesRunTime.boxToBoolean(matches);
    }

    public IsSectionElement() {}
}
