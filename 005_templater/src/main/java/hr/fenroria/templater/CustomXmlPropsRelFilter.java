/*
 * Predicate over relationship elements that is true when the unprefixed Type attribute equals
 * ContentTypes2's custom XML properties relationship type; a missing Type reads as an empty string
 * and never matches.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CustomXmlPropsRelFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element r) {
        String type = r.getAttribute("Type");
        String custom = ContentTypes2.instance.customXmlPropsRelType;
        boolean matchesType = type != null && type.equals(custom);
        return BoxesRunTime.boxToBoolean(matchesType);
    }

    public CustomXmlPropsRelFilter() {
    }
}
