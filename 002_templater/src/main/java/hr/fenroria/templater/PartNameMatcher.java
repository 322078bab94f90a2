/*
 * Scala predicate testing whether a DOM element's PartName attribute equals the string stored at
 * construction, with a boxed Boolean as result.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private final String value;

    @Override
    public final Object apply(Element element) {
        PartNameMatcher partNameMatcher = this;
        String partName = element.getAttribute("PartName");
        String expected = partNameMatcher.value;
        // A null PartName matches only a null value; otherwise equals decides, so the leading
        // slash and case must match exactly.
        if(partName == null) {
            if(expected == null) {
                return BoxesRunTime.boxToBoolean(true);
            }
        } else if(partName.equals(expected)) {
            return BoxesRunTime.boxToBoolean(true);
        }

        return BoxesRunTime.boxToBoolean(false);
    }

    public PartNameMatcher(String value) {
        super();
        this.value = value;
    }
}
