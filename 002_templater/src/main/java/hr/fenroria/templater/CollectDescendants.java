/*
 * Passes each element, together with the captured list, to DocxXmlUtils.collectDescendants.
 * Repeated calls therefore accumulate into one list owned by the caller.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class CollectDescendants extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final ArrayList list;

    @Override
    public final BoxedUnit apply(Element el) {
        DocxXmlUtils.INSTANCE.collectDescendants(el, this.list);
        return BoxedUnit.UNIT;
    }

    public CollectDescendants(ArrayList list) {
        this.list = list;
    }
}
