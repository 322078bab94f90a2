/*
 * Creates a SheetRenderer for a sheet and appends it to the enclosing RangeTextBuilder's renderers
 * list, returning the boxed result of add. Each renderer gets an ArrayBuffer that
 * ListUtil.toArrayBuffer makes from the builder's current cellList, a RendererCallback built on
 * this adder, and the builder's tableNamePrefix.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RowCollectionAdder extends AbstractFunction1<TemplateSource, Object> implements Serializable
{
    public final RangeTextBuilder $outer;

    @Override
    public final Object apply(Object v1) {
        TemplateSource sheet = (TemplateSource)v1;
        RowCollectionAdder self = this;
        ArrayList renderers = $outer.renderers;
        CollectionHelpers.ListUtil listUtil = CollectionHelpers.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        return BoxesRunTime.boxToBoolean(renderers.add(new SheetRenderer(sheet, listUtil.toArrayBuffer(textUtil.identity(self.$outer.cellList)), new RendererCallback(self), self.$outer.tableNamePrefix)));
    }

    public RowCollectionAdder(RangeTextBuilder $outer) {
        this.$outer = $outer;
    }
}
