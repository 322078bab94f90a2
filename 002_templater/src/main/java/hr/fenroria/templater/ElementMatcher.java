/*
 * Scala predicate over an XPathBinding that returns a boxed Boolean. It is true when the binding's
 * element equals the held element, with two nulls counting as equal, or when the binding's
 * elements contain it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class ElementMatcher extends AbstractFunction1<DocxTemplate.XPathBinding,Object> implements Serializable {
    private final ObjectRef element;

    @Override
    public final Object apply(DocxTemplate.XPathBinding tb) {
        ElementMatcher self = this;
        Element element = tb.element;
        // The element is read from the shared ObjectRef on every call, so later changes to elem
        // affect later matches.
        Element target = (Element) self.element.elem;
        return BoxesRunTime.boxToBoolean((element == null ? target == null : element.equals(target))
                || tb.elements.contains((Element) self.element.elem));
    }

    public ElementMatcher(ObjectRef element) { this.element = element; }
}
