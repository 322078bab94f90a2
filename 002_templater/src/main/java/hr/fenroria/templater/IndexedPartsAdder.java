package hr.fenroria.templater;

import java.util.ArrayList;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * For each pair of processor and index, adds the matching parts from the list at that index to the
 * processor.
 */
final class IndexedPartsAdder extends AbstractFunction1<Tuple2<TemplateProcessor, Object>, BoxedUnit> implements Serializable {
    private final ArrayList list;

    public IndexedPartsAdder(ArrayList arrayList) {
        this.list = arrayList;
    }

    @Override
    public final Object apply(Object v1) {
        Tuple2 tuple2 = (Tuple2) v1;
        // A null pair gets a MatchError, just as Scala pattern matching would raise.
        if (tuple2 != null) {
            ((TemplateProcessor) tuple2._1()).addParts(CollectionUtil.ListUtil.map(
                    CollectionWrappers.identityList(CollectionUtil.ListUtil.filter(
                            CollectionWrappers.identityList((ArrayList) this.list.get(tuple2._2$mcI$sp())),
                            new SameKindPredicate())),
                    new PartSelector()));
            return BoxedUnit.UNIT;
        }
        throw new MatchError(tuple2);
    }
}
