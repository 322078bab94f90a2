/*
 * Visits one tag-map entry. It turns the entry's IndexedQueue into an array and runs an
 * EntryCollector over every queued item in array order. The collector is built from this instance
 * and the entry.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import scala.Predef$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class TagEntryIterator extends AbstractFunction1<Map.Entry<String, IndexedQueue<TemplateItem>>, BoxedUnit> implements Serializable {
    /**
     * Both collections come from the caller and are public; EntryCollector is handed this
     * instance.
     */
    public final HashSet parents;
    public final ArrayList elements;

    @Override
    public final BoxedUnit apply(Map.Entry<String, IndexedQueue<TemplateItem>> ent) {
        Predef$.MODULE$.refArrayOps((Object[]) ((IndexedQueue) ent.getValue()).toArray())
                .foreach(new EntryCollector(this, ent));
        return BoxedUnit.UNIT;
    }

    public TagEntryIterator(HashSet parents, ArrayList elements) {
        this.parents = parents;
        this.elements = elements;
    }
}
