/*
 * Function that adds each element's Id attribute to a HashSet held in a shared ObjectRef. The
 * boxed result is false when that Id was already in the set, which makes a repeated Id visible to
 * the caller.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class CollectIds extends AbstractFunction1<Element, Object> implements Serializable {
    private final ObjectRef seenIds;

    @Override
    public final Object apply(Element e) {
        return BoxesRunTime.boxToBoolean(((HashSet)this.seenIds.elem).add(e.getAttribute("Id")));
    }

    public CollectIds(ObjectRef seenIds) {
        this.seenIds = seenIds;
    }
}
