/*
 * Scala predicate that keeps a DOM element when its qualified node name is exactly w:pict or
 * w:drawing, the VML and DrawingML containers for graphics.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PictOrDrawingFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        Element element;
        String nodeName = (element = (Element) v1).getNodeName();
        String pict = WordXmlNames.instance.pict;
        boolean matches;
        // Matching is case-sensitive on the prefixed name, so the same elements under another
        // namespace prefix are not matched; a null node name gives false.
        if (nodeName == null || !nodeName.equals(pict)) {
            String nodeName1 = element.getNodeName();
            String drawing = WordXmlNames.instance.drawing;
            if (nodeName1 == null || !nodeName1.equals(drawing)) {
                matches = false;
            } else {
                matches = true;
            }
        } else {
            matches = true;
        }
        return BoxesRunTime.boxToBoolean(matches);
    }

    public PictOrDrawingFilter() {}
}
