/*
 * Pairs a fixed map entry with each node whose copied part kind is one of the owning
 * KeyCollector's keys, and collects those pairs in the owner's results.
 */
package hr.fenroria.templater;

import java.util.Map;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ConditionalEntryAdder extends AbstractFunction1<NodeInfo,Object> implements Serializable {
    private final KeyCollector owner;
    private final Map.Entry entry;

    @Override
    public final Object apply(NodeInfo node) {
        ConditionalEntryAdder adder = this;
        // The return is either the boxed result of results.add or Unit when the kind is not a key,
        // so callers cannot count on getting a Boolean.
        return owner.keys.contains(node.copied.kind)
            ? BoxesRunTime.boxToBoolean(adder.owner.results.add(new Tuple2(adder.entry, node)))
            : BoxedUnit.UNIT;
    }

    public ConditionalEntryAdder(KeyCollector owner, Map.Entry entry) {
        this.owner = owner;
        this.entry = entry;
    }
}
