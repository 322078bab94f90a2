/*
 * Adds every part of a sheet group into three caller-supplied sets: elements go to one set,
 * references to the second and attributes to the third. Because the targets are hash sets, items
 * shared by several parts or groups are kept once, and the sets keep growing across calls.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SetMerger extends AbstractFunction1<Processor.SheetGroup, BoxedUnit> implements Serializable {
    private final HashSet nodeSet;
    private final HashSet refSet;
    private final HashSet childSet;

    public SetMerger(HashSet hashSet, HashSet hashSet2, HashSet hashSet3) {
        this.nodeSet = hashSet;
        this.refSet = hashSet2;
        this.childSet = hashSet3;
    }

    @Override
    public final Object apply(Object v1) {
        Processor.SheetGroup partition = (Processor.SheetGroup) v1;
        for (int index = 0; index < partition.parts.length; index++) {
            RangeTextBuilder.Part part = partition.parts[index];
            this.nodeSet.addAll(part.elements);
            this.refSet.addAll(part.references);
            this.childSet.addAll(part.attributes);
        }
        return BoxedUnit.UNIT;
    }
}
