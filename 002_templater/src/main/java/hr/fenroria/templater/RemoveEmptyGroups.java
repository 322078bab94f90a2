/*
 * Removes one TemplateItem from the queue of its tag-map entry. Once that queue is empty, it also
 * removes the entry's key from the owner's tagMap, so this path never leaves an empty group
 * behind.
 */
package hr.fenroria.templater;

import java.util.Map;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RemoveEmptyGroups extends AbstractFunction1<Tuple2<Map.Entry<String, IndexedQueue<TemplateItem>>, TemplateItem>, Object>
        implements Serializable {
    private final TemplateBuilder owner;

    @Override
    public final Object apply(Tuple2<Map.Entry<String, IndexedQueue<TemplateItem>>, TemplateItem> dynResult) {
        if (dynResult == null) {
            // A null pair fails with MatchError, as a Scala pattern match would.
            throw new MatchError(dynResult);
        }
        Map.Entry ent = (Map.Entry) dynResult._1();
        IndexedQueue queue = (IndexedQueue) ent.getValue();
        queue.remove((QueueItem) dynResult._2());
        if (queue.isEmpty()) {
            // Returns the removed map value when the key is dropped; otherwise it returns Unit.
            return this.owner.tagMap.remove(ent.getKey());
        }
        return BoxedUnit.UNIT;
    }

    public RemoveEmptyGroups(TemplateBuilder owner) {
        this.owner = owner;
    }
}
