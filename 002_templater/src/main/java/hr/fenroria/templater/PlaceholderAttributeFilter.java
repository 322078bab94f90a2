/*
 * Answers true when an attribute's value contains the template's placeholder anywhere, not only
 * when the value equals it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PlaceholderAttributeFilter extends AbstractFunction1<Attr, Object> implements Serializable {
    private final CellTemplate template;

    public final Object apply(Attr attr) {
        return BoxesRunTime.boxToBoolean(attr.getValue().contains(this.template.context.placeholder));
    }

    public PlaceholderAttributeFilter(CellTemplate template) {
        this.template = template;
    }
}
