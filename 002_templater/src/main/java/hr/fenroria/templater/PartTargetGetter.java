/*
 * The result is whatever ElementUtil.same returns for info.target.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a part to its target element through ElementUtil.same.
 */
final class PartTargetGetter extends AbstractFunction1<TemplatePart, Element> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        // The unchecked cast means an argument that is not a TemplatePart fails with
        // ClassCastException.
        TemplatePart part = (TemplatePart) v1;
        return ElementUtil.same(part.info.target);
    }

    public PartTargetGetter() {
    }
}
