/*
 * For one sheet, gets the TableWriter list stored in tablesBySheet and passes it to
 * ListUtil.forEach with a TableWriterResolver built on this resolver. The list is the one
 * RelationshipLoader registers, so loading must run first for the sheet to have an entry.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RelationshipResolver extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable
{
    public final RangeTextBuilder $outer;

    @Override
    public final BoxedUnit apply(TemplateSource v1) {
        TemplateSource sheet = (TemplateSource)v1;
        RelationshipResolver self = this;
        CollectionHelpers.ListUtil listUtil = CollectionHelpers.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        listUtil.forEach(textUtil.identity(self.$outer.tablesBySheet.get(sheet)), new TableWriterResolver(self));
        return BoxedUnit.UNIT;
    }

    public RelationshipResolver(RangeTextBuilder $outer) {
        this.$outer = $outer;
    }
}
