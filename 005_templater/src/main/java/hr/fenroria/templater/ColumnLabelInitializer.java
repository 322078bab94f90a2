/*
 * Fills one slot of CellInfoCache.columnLabels from its index, run once per index by that cache's
 * constructor.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ColumnLabelInitializer extends AbstractFunction1$mcVI$sp implements Serializable {
    public final void apply(int i) {
        apply$mcVI$sp(i);
    }

    @Override
    public final void apply$mcVI$sp(int i) {
        // Index 27 gives first letter 1 (A) and last letter 1 (B), so AB; indices below 26 get one
        // letter.
        int lastLetter = i % 26;
        int firstLetter = i / 26;
        CellInfoCache.instance.columnLabels[i] = (firstLetter > 0 ? String.valueOf((char) (firstLetter + 'A' - 1)) : "") + String.valueOf((char) (lastLetter + 'A'));
    }

    @Override
    public final Object apply(Object v1) {
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public ColumnLabelInitializer() {
    }
}
