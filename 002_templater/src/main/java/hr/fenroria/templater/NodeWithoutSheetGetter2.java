/*
 * Works as a flatMap-style filter and mapper in one step: a part with a sheet yields None, and any
 * other part has its node wrapped by ElementUtil.toOption.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Gives the part's node only when the part has no sheet.
 */
final class NodeWithoutSheetGetter2 extends AbstractFunction1<TemplatePart, Option<Element>> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // A defined sheet wins even when a node is present.
        if (!e.info.sheet.isEmpty()) {
            return None$.MODULE$;
        }
        return ElementUtil.toOption(e.info.node);
    }

    public NodeWithoutSheetGetter2() {
    }
}
