/*
 * Boxed predicate that is true only when the XML element carries both a min and a max attribute.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class MinMaxAttrCheck extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element v1) {
        return BoxesRunTime.boxToBoolean(v1.hasAttribute("min") && v1.hasAttribute("max"));
    }

    public MinMaxAttrCheck() {
    }
}
