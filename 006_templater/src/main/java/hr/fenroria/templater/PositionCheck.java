/*
 * Tells TagEntries.add whether an existing entry lies after the entry being registered, the
 * owner's currentEntry: entries on later sheets always do, entries on earlier sheets never do, and
 * on the same sheet the row and then the column decide.
 */
package hr.fenroria.templater;

final class PositionCheck implements TagEntries.Filter<TagEntry> {

    private SpreadsheetTemplater owner;

    PositionCheck(SpreadsheetTemplater owner) {
        this.owner = owner;
    }

    @Override
    public final boolean check(TagEntry candidate) {

        PositionCheck check = this;

        final int targetIndex = candidate.sheet == check.owner.currentSheet ? check.owner.currentSheetIndex : check.owner.book.sheetIndexes.get(candidate.sheet);
        if (targetIndex <= check.owner.currentSheetIndex) {

            if (targetIndex != check.owner.currentSheetIndex) {
                return false;
            }

            final TagEntry existing = check.owner.currentEntry;
            final XlsxWriter.Cell existingRef = existing.cell;
            final TagEntry candacy = candidate;
            // A candidate without a cell never lies after; any candidate with a cell lies after a
            // current entry that has none.
            boolean moreImportant = candacy.cell != null && (existingRef == null || candacy.cell.row.number > existingRef.row.number || (candacy.cell.row.number == existingRef.row.number && candacy.cell.column > existingRef.column));

            return moreImportant;
        }

        return true;
    }
}
