/*
 * Scala predicate that passes a template item only when its target element, after
 * ElementUtil.passThrough, is the very element given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OwnerElementFilter extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(Object v1) {
        TemplateItem templateItem = (TemplateItem) v1;
        OwnerElementFilter filter = this;
        ElementUtil elementUtil = ElementUtil.instance;
        // The comparison is by reference with ==, so an equal but distinct DOM node does not
        // match.
        return BoxesRunTime.boxToBoolean(ElementUtil.passThrough(templateItem.target.element) == filter.element);
    }

    public OwnerElementFilter(Element element) {
        super();
        this.element = element;
    }
}
