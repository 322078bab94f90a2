/*
 * Predicate that matches only the one element captured at construction; two nodes with equal
 * content still differ, and a null capture matches only a null input.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

// Compares by reference, not by node equality.
final class SameElementFunction extends AbstractFunction1<Element, Object> implements Serializable {
    private final Element element;

    @Override
    public final Object apply(Element v1) {
        return BoxesRunTime.boxToBoolean(v1 == element);
    }

    public SameElementFunction(Element element) {
        this.element = element;
    }
}
