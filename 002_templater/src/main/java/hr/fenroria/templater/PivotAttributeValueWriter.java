/*
 * Writes a value into a pivot attribute in place of the template's placeholder, using the
 * binding's shared builder. Null, None and values whose text is empty leave the attribute
 * unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PivotAttributeValueWriter extends AbstractFunction1<Object, BoxedUnit> implements Serializable {
    private final PageBinding outer;
    private final CellTemplate template;
    private final Attr attr;

    // replaces the placeholder in the attribute with a non-empty value
    @Override
    public final BoxedUnit apply(Object v1) {
        Object value = v1;
        String s;
        Object obj = value;
        PivotAttributeValueWriter self = this;

        if (obj != null) {
            Option option = None$.MODULE$;
            if (obj != option) {
                // Skipping empty text leaves the placeholder in place rather than replacing it
                // with nothing.
                if (!(s = obj.toString()).isEmpty()) {
                    self.attr.setValue(DocxUtils.replaceFirst(self.attr.getValue(), self.template.context.placeholder, s, self.outer.builder));
                }
            }
        }
        return BoxedUnit.UNIT;
    }

    public PivotAttributeValueWriter(PageBinding binding, CellTemplate template, Attr attr) {
        outer = binding;
        this.template = template;
        this.attr = attr;
    }
}
