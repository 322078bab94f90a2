/*
 * Predicate over relationship elements that is true only when the Type attribute equals
 * DocxUtils.CSV_REL_TYPE; NameResolver's constructor uses it to select CSV relationships.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CsvTypeFilter extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String type = element.getAttribute("Type");
        return BoxesRunTime.boxToBoolean(type != null && type.equals(DocxUtils.CSV_REL_TYPE));
    }

    public CsvTypeFilter() {
    }
}
