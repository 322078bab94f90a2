/*
 * Scala predicate selecting template items whose target element, passed through
 * ElementUtil.passThrough, is the same object as the element this matcher was built with.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class OwnerElementMatcher extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(Object v1) {
        TemplateItem templateItem = (TemplateItem) v1;
        OwnerElementMatcher matcher = this;
        ElementUtil elementUtil = ElementUtil.instance;
        // This is an identity comparison, so a structurally equal copy of the element yields
        // false.
        return BoxesRunTime.boxToBoolean(ElementUtil.passThrough(templateItem.target.element) == matcher.element);
    }

    public OwnerElementMatcher(Element element) {
        super();
        this.element = element;
    }
}
