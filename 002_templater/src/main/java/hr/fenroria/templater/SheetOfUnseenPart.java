package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;

/**
 * Yields the part's sheet unless its node is already in the set; a part with no node keeps its
 * sheet.
 */
final class SheetOfUnseenPart extends AbstractFunction1<TemplatePart, Option<TemplateSheet>> implements Serializable {
    private final LinkedHashSet set;

    public SheetOfUnseenPart(LinkedHashSet linkedHashSet) {
        this.set = linkedHashSet;
    }

    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // The set holds elements as ElementUtil.same returns them, so membership is tested the
        // same way.
        if (e.info.sheet.isDefined() && (ElementUtil.isAbsent(e.info.node) || !this.set.contains(ElementUtil.same(e.info.node)))) {
            return e.info.sheet;
        }
        return None$.MODULE$;
    }
}
