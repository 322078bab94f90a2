/*
 * Prunes, in place, the formula list that getSheetFlags returns for each sheet part. It keeps only
 * cells with at least one reference in the allowed set.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

final class SheetFlagPruner extends AbstractFunction implements Mapper
{
    private final WorkbookProcessor table;
    private final HashSet allowed;

    @Override
    public final Object apply(Object value)
    {
        DocumentSource source1 = (DocumentSource) value;
        ArrayList arraylist = table.getSheetFlags(source1);
        int i = 0;
        // The index advances only when a cell is kept, because a removal shifts the next cell into
        // slot i. For [a, b, c] with b dropped, i stays at 1 and then tests c.
        while (i < arraylist.size())
        {
            FormulaCell formulacell1 = (FormulaCell) arraylist.get(i);
            if (ArrayWrappers.arrayOps((Object[]) formulacell1.references).exists(new ReferenceSetFilter(allowed)))
            {
                i++;
                continue;
            }
            arraylist.remove(i);
        }

        return UnitValue.UNIT;
    }

    public SheetFlagPruner(WorkbookProcessor workbookprocessor, HashSet hashset)
    {
        super();
        table = workbookprocessor;
        allowed = hashset;
    }
}
