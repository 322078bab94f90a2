/*
 * Adds each member's tag name to the caller's set and returns the boxed result of add. Duplicates
 * are stored once, so the set ends up with each distinct tag name.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CollectOwnerNames extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final HashSet names;

    @Override
    public final Object apply(TemplateItem member) {
        return BoxesRunTime.boxToBoolean(this.names.add(member.tag.name));
    }

    public CollectOwnerNames(HashSet names) {
        this.names = names;
    }
}
