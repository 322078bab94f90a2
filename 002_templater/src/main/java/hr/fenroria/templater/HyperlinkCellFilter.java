/*
 * Predicate over a CellTemplate that is true only when its element's node name equals XmlNames'
 * hyperlinkTag. The null check comes first, so a null node name gives false.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HyperlinkCellFilter extends AbstractFunction1<CellTemplate, Object> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        String nodeName = ((CellTemplate)v1).element.getNodeName();
        String hyperlinkTag = XmlNames.INSTANCE.hyperlinkTag;
        return BoxesRunTime.boxToBoolean(nodeName != null && nodeName.equals(hyperlinkTag));
    }

    public HyperlinkCellFilter() {
    }
}
