/*
 * Calls updateSqref on each cell of a list, in list order. The list must hold only SqrefCell
 * entries, or the cast fails.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class SqrefListUpdater extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object flags) {
        ArrayList drawings = (ArrayList) flags;
        for(int i = 0; i < drawings.size(); i++) {
            ((SqrefCell)drawings.get(i)).updateSqref();
        }
        return UnitValue.UNIT;
    }

    public SqrefListUpdater() {
        super();
    }
}
