/*
 * Predicate that is true for any element carrying a sheetId attribute, whatever its value, with
 * the result boxed as a Scala Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasSheetIdFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element elem) {
        return BoxesRunTime.boxToBoolean(elem.hasAttribute("sheetId"));
    }

    public HasSheetIdFilter() {
    }
}
