/*
 * Predicate over relationship elements that returns true only when the Type attribute equals the
 * table relationship type. A missing Type reads as an empty string in DOM, so the result is false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelationTypeFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        String attribute = ((Element)v1).getAttribute("Type");
        String tableType = DocxUtils.TABLE_REL_TYPE;
        return BoxesRunTime.boxToBoolean(attribute != null && attribute.equals(tableType));
    }
}
