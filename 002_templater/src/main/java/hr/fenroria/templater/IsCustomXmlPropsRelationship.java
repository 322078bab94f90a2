/*
 * Predicate on relationship elements that is true only when the Type attribute equals the OpenXML
 * customXmlProps relationship type URI. A null Type counts as no match.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsCustomXmlPropsRelationship extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element x) {
        String tpe = x.getAttribute("Type");
        return BoxesRunTime.boxToBoolean(tpe != null && tpe.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps"));
    }

    public IsCustomXmlPropsRelationship() {
    }
}
