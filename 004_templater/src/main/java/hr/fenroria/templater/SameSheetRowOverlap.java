/*
 * Used as a Mapper over CellRange candidates: each one is compared with the target fixed at
 * construction, and the result is a Boolean in which two null sheets count as the same sheet.
 */
package hr.fenroria.templater;

// True when both ranges belong to the same sheet and their row spans intersect
final class SameSheetRowOverlap extends AbstractFunction implements Mapper {
    private final CellRange target;

    @Override
    public final Object apply(Object o) {
        CellRange candidate = (CellRange) o;
        CellRange target = this.target;
        CellRange cell = candidate;
        DocumentSource sheet = candidate.sheet;
        DocumentSource otherSheet = target.sheet;
        // Example: rows 3 to 5 against target rows 5 to 9 give true, since 5 >= 5 and 3 <= 9.
        return (sheet == null ? otherSheet == null : sheet.equals(otherSheet))
                && (cell.endRow >= target.startRow && cell.startRow <= target.endRow || target.endRow >= cell.startRow && target.startRow <= cell.endRow);
    }

    public SameSheetRowOverlap(CellRange target) {
        super();
        this.target = target;
    }
}
