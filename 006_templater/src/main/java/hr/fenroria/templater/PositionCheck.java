/*
 * Tells TagEntries.add whether an existing entry lies after the entry being registered, the
 * owner's currentEntry: entries on later sheets always do, entries on earlier sheets never do, and
 * on the same sheet the row and then the column decide.
 */
package hr.fenroria.templater;

final class PositionCheck implements TagQueue.ElementCheck<TagBinding> {

    private SpreadsheetTemplater owner;

    PositionCheck(SpreadsheetTemplater owner) {
        this.owner = owner;
    }

    @Override
    public final boolean check(TagBinding candidate) {

        PositionCheck check = this;

        final int targetIndex = candidate.sheetPart == check.owner.currentSheet ? check.owner.currentSheetIndex : check.owner.book.sheetIndices.get(candidate.sheetPart);
        if (targetIndex <= check.owner.currentSheetIndex) {

            if (targetIndex != check.owner.currentSheetIndex) {
                return false;
            }

            final TagBinding existing = check.owner.currentEntry;
            final SheetWriter.Cell existingRef = existing.cell;
            final TagBinding candacy = candidate;
            // A candidate without a cell never lies after; any candidate with a cell lies after a
            // current entry that has none.
            boolean moreImportant = candacy.cell != null && (existingRef == null || candacy.cell.row.index > existingRef.row.index || (candacy.cell.row.index == existingRef.row.index && candacy.cell.column > existingRef.column));

            return moreImportant;
        }

        return true;
    }
}
