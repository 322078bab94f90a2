/*
 * Adds each item's close tag to the captured hash set and returns whether it was new, so a
 * duplicate close tag gives false while the set still holds one copy.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class AddTagFunction extends AbstractFunction1<TemplateItem, Object> implements Serializable {
    private final HashSet tagSet;

    @Override
    public final Object apply(Object v1) {
        TemplateItem item = (TemplateItem) v1;
        return BoxesRunTime.boxToBoolean(tagSet.add(item.info.closeTag));
    }

    public AddTagFunction(HashSet set) {
        super();
        tagSet = set;
    }
}
