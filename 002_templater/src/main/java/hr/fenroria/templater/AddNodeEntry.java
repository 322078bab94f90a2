/*
 * Records an (entry, node) pair in the owning ElementSet when the node carries a matching tag. The
 * entry is fixed at construction and each call supplies one node.
 */
package hr.fenroria.templater;

import java.util.HashSet;
import java.util.Map;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class AddNodeEntry extends AbstractFunction1<NodeInfo,Object> implements Serializable {
    private final ElementSet owner;
    private final Map.Entry entry;

    @Override
    public final Object apply(NodeInfo node) {
        AddNodeEntry adder = this;
        HashSet names = adder.owner.names;
        // Checks node.tags with a predicate built from the owner's names set. On a match the pair
        // goes into owner.matches and the boxed result of add is returned; otherwise Unit is
        // returned.
        return ListUtil.exists(TextUtil.identityList(node.tags), new IbClosure3(names))
            ? BoxesRunTime.boxToBoolean(adder.owner.matches.add(new Tuple2(adder.entry, node)))
            : BoxedUnit.UNIT;
    }

    public AddNodeEntry(ElementSet owner, Map.Entry entry) {
        this.owner = owner;
        this.entry = entry;
    }
}
