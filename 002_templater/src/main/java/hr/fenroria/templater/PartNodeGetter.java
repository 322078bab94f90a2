package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a part to its node as an Option, for flatMap-style collection.
 */
final class PartNodeGetter extends AbstractFunction1<TemplatePart, Option<Element>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart part = (TemplatePart) v1;
        return ElementUtil.toOption(part.info.node);
    }

    public PartNodeGetter() {
    }
}
