/*
 * Predicate over relationship elements: true when the Type attribute equals the custom XML
 * properties relationship URI. For a missing attribute getAttribute returns an empty string, which
 * never matches.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementPredicate extends AbstractFunction1<Element, Object> implements Serializable
{
    @Override
    public final Object apply(Element elem) {
        String typ = elem.getAttribute("Type");
        return BoxesRunTime.boxToBoolean(typ != null
                && typ.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps"));
    }

    public ElementPredicate() {}
}
