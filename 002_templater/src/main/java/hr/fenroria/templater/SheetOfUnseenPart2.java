package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;

/**
 * Same rule as SheetOfUnseenPart: the sheet is kept unless the part's node is already in the set.
 */
final class SheetOfUnseenPart2 extends AbstractFunction1<TemplatePart, Option<TemplateSheet>> implements Serializable {
    private final LinkedHashSet set;

    public SheetOfUnseenPart2(LinkedHashSet linkedHashSet) {
        this.set = linkedHashSet;
    }

    @Override
    public final Object apply(Object v1) {
        TemplatePart e = (TemplatePart) v1;
        // A part with no node keeps its sheet whatever the set holds.
        if (e.info.sheet.isDefined() && (ElementUtil.isAbsent(e.info.node) || !this.set.contains(ElementUtil.same(e.info.node)))) {
            return e.info.sheet;
        }
        return None$.MODULE$;
    }
}
