/*
 * Scala function that checks a template item's names against the seen set held in a shared
 * EntryMatchState. When they match, it records the item in that state's results list, paired with
 * the one map entry this instance was built for. The shared state is changed by every call that
 * matches.
 */
package hr.fenroria.templater;

import java.util.HashSet;
import java.util.Map;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class EntryCollector extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final EntryMatchState collector;
    private final Map.Entry entry;

    @Override
    public final Object apply(Object v1) {
        TemplateItem tagValue = (TemplateItem) v1;
        EntryCollector entryCollector = this;
        HashSet seen = entryCollector.collector.seen;
        TemplateItem copy = tagValue;
        TemplateNode.ListUtil listUtil = TemplateNode.ListUtil.instance;
        TextUtil textUtil = TextUtil.instance;
        // A match adds one (entry, item) pair and returns the boxed result of add; no match
        // returns Unit and leaves results untouched.
        if (TemplateNode.ListUtil.exists(TextUtil.identity(copy.names), new AcwClosure10(seen))) {
            return BoxesRunTime.boxToBoolean(entryCollector.collector.results.add(new Tuple2(entryCollector.entry, tagValue)));
        }
        return BoxedUnit.UNIT;
    }

    public EntryCollector(EntryMatchState collector, Map.Entry entry) {
        super();
        this.collector = collector;
        this.entry = entry;
    }
}
