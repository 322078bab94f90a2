/*
 * Handles one (TemplateBuilder, value) pair. The shared names list is narrowed to the entries that
 * IndexedNamesFilter, built from this pair, accepts. Those entries go in list order to
 * NodeNameApplier, and the builder's groups are cleared last.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ApplyBindings extends AbstractFunction1<Tuple2<TemplateBuilder, Object>, BoxedUnit> implements Serializable {
    private final ArrayList names;

    @Override
    public final BoxedUnit apply(Tuple2<TemplateBuilder, Object> res) {
        // A null pair fails with MatchError, as a Scala pattern match would.
        if (res == null) {
            throw new MatchError(res);
        }
        TemplateNode.ListUtil listUtil = TemplateNode.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        TemplateNode.ListUtil listUtil2 = TemplateNode.ListUtil.INSTANCE;
        TextUtil textUtil2 = TextUtil.INSTANCE;
        ArrayList filter = TemplateNode.ListUtil.filter(TextUtil.identityList(this.names), new IndexedNamesFilter(res));
        TemplateNode.ListUtil.forEach(TextUtil.identityList(filter), new NodeNameApplier(res));
        ((TemplateBuilder) res._1()).clearGroups();
        BoxedUnit unit = BoxedUnit.UNIT;
        return BoxedUnit.UNIT;
    }

    public ApplyBindings(ArrayList names) {
        this.names = names;
    }
}
