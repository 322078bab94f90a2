/*
 * Predicate that is true for an element carrying a w:storeItemID attribute, matched by qualified
 * name through hasAttribute, with the result boxed for use as a Scala function.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasStoreItemIdFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element d) {
        boolean has = d.hasAttribute(XmlNames2.instance.storeItemID);
        return BoxesRunTime.boxToBoolean(has);
    }

    public HasStoreItemIdFilter() {
    }
}
