/*
 * Tests ColInfo entries against the CellInfo held in a shared ObjectRef, which is read on every
 * call so later reassignments are seen.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class ColInfoMatcher extends AbstractFunction1<ColInfo, Object> implements Serializable {
    private final ObjectRef ref;

    @Override
    public final Object apply(ColInfo c) {
        ColInfoMatcher outerMatcher = this;
        // With endCol 4 the target is 5, so the test passes only when min parses to at most 5 and
        // max is at least 5.
        return BoxesRunTime.boxToBoolean(DocxXmlUtils.parseDecimal(c.element.getAttribute("min"))
                <= ((CellInfo) outerMatcher.ref.elem).endCol + 1
                && c.max >= ((CellInfo) outerMatcher.ref.elem).endCol + 1);
    }

    public ColInfoMatcher(ObjectRef ref) {
        this.ref = ref;
    }
}
