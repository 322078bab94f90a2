/*
 * Writes a value over a tag's opening text within a tracked reference's text nodes, then commits
 * the reference and marks its owner dirty. A null value is written as the empty string. The text
 * is replaced before the commit, and the dirty flag is set only after both.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class AttributeWriter extends AbstractFunction1<String, BoxedUnit> implements Serializable {
    private final TagInfo tag;
    private final RefTracker.TrackedRef trackedRef;

    @Override
    public final BoxedUnit apply(String v1) {
        String value = (String) v1;
        RefTracker.TrackedRef tracked = this.trackedRef;
        String key = this.tag.openTag;
        DocxXmlUtils.replaceText(tracked.textNodes, key, value == null ? "" : value.toString(), true, tracked.owner.context);
        tracked.commit();
        tracked.owner.dirty = true;
        return BoxedUnit.UNIT;
    }

    public AttributeWriter(TagInfo tag, RefTracker.TrackedRef trackedRef) {
        this.tag = tag;
        this.trackedRef = trackedRef;
    }
}
