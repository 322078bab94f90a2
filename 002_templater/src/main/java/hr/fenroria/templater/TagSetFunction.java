/*
 * Predicate that asks whether any of the item's resolved node elements satisfies
 * ResolvedElementCheck; this wrapper only unwraps the item and boxes the answer.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TagSetFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        TemplateItem item = (TemplateItem) v1;
        ListUtil listUtil = ((ListUtil) null).INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        return BoxesRunTime.boxToBoolean(((ListUtil) null).exists(TextUtil.identityList(item.node.resolvedNames), new ResolvedElementCheck()));
    }

    public TagSetFunction() {}
}
