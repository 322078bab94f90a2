/*
 * Models a rectangular block of spreadsheet cells on one sheet. It holds column letters together
 * with zero-based column indices derived from them through RangeParser, plus row numbers and
 * per-end absolute ("$") flags. Geometry queries compare indices and rows inclusively and require
 * the same sheet, and formatReference and toSheetReference turn the range back into A1-style text.
 * Some operations return shifted copies and others mutate in place; expandOverMerges widens the
 * columns using merged regions found below. The nested IndexedCell and NamedCell carry single
 * cells in numeric and lettered form, and NamedCellHelper treats null as the absent NamedCell.
 */
package hr.fenroria.templater;

final class CellRange {
	final DocumentSource sheet;
	/**
	 * Absolute flags only affect formatted output and copies; equals, hashCode and sameRange
	 * ignore them.
	 */
	final boolean columnAbsolute; final boolean rowAbsolute;
	public String startColumn; public int startRow; 
	final boolean endColumnAbsolute; final boolean endRowAbsolute;
	public String endColumn; int endRow;
	
	/**
	 * Zero-based column indices, e.g. A is 0, AA is 26, ZZ is 701. They are computed in the
	 * constructor, so assigning startColumn or endColumn directly leaves them stale, whereas
	 * moveColumns and resize update both.
	 */
	int startColumnIndex; int endColumnIndex;
	
	public CellRange(DocumentSource sheet, String startColumn, int startRow, String endColumn, int endRow) {
		this(sheet, false, false, startColumn, startRow, false, false, endColumn, endRow);
	}
	public CellRange(DocumentSource sheet, boolean columnAbsolute, boolean rowAbsolute, String startColumn, int startRow, boolean endColumnAbsolute, boolean endRowAbsolute, String endColumn, int endRow) {
		this.sheet = sheet;
		this.columnAbsolute = columnAbsolute; this.rowAbsolute = rowAbsolute; this.startColumn = startColumn; this.startRow = startRow; 
		this.endColumnAbsolute = endColumnAbsolute; this.endRowAbsolute = endRowAbsolute; this.endColumn = endColumn; this.endRow = endRow;
		this.startColumnIndex = RangeParser.columnNumber(this.startColumn);
		this.endColumnIndex = RangeParser.columnNumber(this.endColumn);
	}
	
	/**
	 * XORs the four coordinates that equals also compares. Because extendRows, resize, moveRows
	 * and moveColumns change these fields, a range must not be mutated while it is a key in a
	 * hash-based collection.
	 */
	@Override public final int hashCode() {
		return startColumnIndex ^ endColumnIndex ^ startRow ^ endRow;
	}
	@Override public final boolean equals(Object other) {
		return other instanceof CellRange ? ((CellRange)other).sameRange(this) : false;
	}
	
	/**
	 * Inclusive span, e.g. B to D gives 3 - 1 + 1 = 3 columns.
	 */
	public final int columnCount() {
		return endColumnIndex - startColumnIndex + 1;
	}
	public final int rowCount() {
		return endRow - startRow + 1;
	}
	
	/**
	 * Returns a shifted copy and keeps the column names; moveRows does the same shift in place.
	 */
	public final CellRange offsetRows(int offset) {
		return new CellRange(sheet, columnAbsolute, rowAbsolute, startColumn, startRow + offset, endColumnAbsolute, endRowAbsolute, endColumn, endRow + offset);
	}
	public final CellRange offsetColumns(int offset) {
		// Names are recomputed from the shifted indices, so a result left of A or past ZZ throws
		// ArrayIndexOutOfBoundsException from columnName.
		return new CellRange(sheet, columnAbsolute, rowAbsolute, RangeParser.MODULE$.columnName(startColumnIndex + offset), startRow, endColumnAbsolute, endRowAbsolute, RangeParser.MODULE$.columnName(endColumnIndex + offset), endRow);
	}
	
	public final String formatReference() {
		// Prints one cell only when both ends share column, row and both flags; e.g. start $B3 and
		// end D5 with no end flags gives $B3:D5.
		if((startColumn == null ? endColumn == null : startColumn.equals(endColumn)) && startRow == endRow && columnAbsolute == endColumnAbsolute && rowAbsolute == endRowAbsolute)
			return new StringAppender().append(columnAbsolute ? "$" : "").append(startColumn).append(rowAbsolute ? "$" : "")
					.append(startRow).toString();
			
		return new StringAppender().append(columnAbsolute ? "$" : "").append(startColumn).append(rowAbsolute ? "$" : "")
				.append(startRow).append(":")
				.append(endColumnAbsolute ? "$" : "").append(endColumn).append(endRowAbsolute ? "$" : "").append(endRow).toString();
	}
	
	public final String toSheetReference() {
		// Always fully absolute and starting with '!' with no sheet name, e.g. !$B$2:$D$5, or
		// !$A$1 for one cell; parseSheetRange reads this shape back once a sheet name precedes it.
		return new StringAppender().append("!$").append(startColumn).append("$").append(startRow).append(
			(startColumn == null ? endColumn == null : startColumn.equals(endColumn)) && startRow == endRow ? "" : new StringAppender().append(":$").append(endColumn).append("$").append(endRow).toString()
		).toString();
	}
	
	public final void extendRows(int count) {
		// Treats count as the total height of a one-row range: rows 5..5 with count 3 become 5..7,
		// and count 1 changes nothing.
		endRow += count - 1;
	}
	public final void resize(int count, int colCount) {
		// Unlike extendRows, adds the counts directly to the end corner and leaves the start
		// corner fixed.
		endRow += count;
		endColumnIndex += colCount;
		endColumn = RangeParser.MODULE$.columnName(endColumnIndex);
	}
	public final void moveRows(int count) {
		startRow += count;
		endRow += count;
	}
	public final void moveColumns(int count) {
		startColumnIndex += count; 
		endColumnIndex += count;
		startColumn = RangeParser.MODULE$.columnName(startColumnIndex); 
		endColumn = RangeParser.MODULE$.columnName(endColumnIndex);
	}
	
	public final boolean containsCellName(String cellName) {
		// An unparsable name gives null and counts as outside; bounds are inclusive, so B2:D4
		// contains C3 and D4 but not E4.
		NamedCell cell = RangeParser.MODULE$.parseNamedCell(cellName);
		return NamedCellHelper.isPresent(cell) ? (NamedCellHelper.unwrap(cell).row >= startRow && NamedCellHelper.unwrap(cell).row <= endRow && RangeParser.columnNumber(NamedCellHelper.unwrap(cell).column) >= startColumnIndex && RangeParser.columnNumber(NamedCellHelper.unwrap(cell).column) <= endColumnIndex) : false;
	}
	
	public final boolean containsIndexedCell(IndexedCell cell) {
		return cell.row >= startRow && cell.row <= endRow && cell.column >= startColumnIndex && cell.column <= endColumnIndex;
	}
	
	public final boolean isWithin(CellRange other) {
		// True when the sheets are equal (or both null) and this range lies entirely inside other,
		// edges included.
		return (sheet == null ? other.sheet == null : sheet.equals(other.sheet)) && endRow <= other.endRow && startRow >= other.startRow && startColumnIndex >= other.startColumnIndex && endColumnIndex <= other.endColumnIndex;
	}
	
	public final boolean overlaps(CellRange other) {
		// Ranges touching at a single shared cell already overlap.
		return (sheet == null ? other.sheet == null : sheet.equals(other.sheet)) && endRow >= other.startRow && startRow <= other.endRow && startColumnIndex <= other.endColumnIndex && endColumnIndex >= other.startColumnIndex; 
	}
	
	public final boolean isBelow(CellRange other) {
		// Strictly below other's last row while sharing at least one column with it.
		return (sheet == null ? other.sheet == null : sheet.equals(other.sheet)) && startRow > other.endRow && startColumnIndex <= other.endColumnIndex && endColumnIndex >= other.startColumnIndex;
	}
	
	public final boolean isRightOf(CellRange other) {
		// Strictly right of other's last column while sharing at least one row with it.
		return (sheet == null ? other.sheet == null : sheet.equals(other.sheet)) && startColumnIndex > other.endColumnIndex && startRow <= other.endRow && endRow >= other.startRow;
	}
	
	
	public final boolean sameRange(CellRange other) {
		// Compares the sheet and the numeric bounds only, so A1 and $A$1 are the same range.
		return (sheet == null ? other.sheet == null : sheet.equals(other.sheet)) && startRow == other.startRow && endRow == other.endRow && startColumnIndex == other.startColumnIndex && endColumnIndex == other.endColumnIndex;
	}
	
	/**
	 * Returns this only when there is nothing to merge against; otherwise it returns a fresh range
	 * with no absolute flags, spanning this range's rows.
	 */
	public final CellRange expandOverMerges(GrowableSeq<CellRange> mergedCells, NodeIndex xmlIndex) {
		if(Sequences.isEmpty((Sequence) mergedCells) && xmlIndex.hasMergedCells() == false)
			return this;
		
		// The caller's sequence gains this range, which keeps it in mergedCells afterwards and
		// includes it in the starting column span.
		mergedCells.add(this);

		ElementIterator iterator = Sequences.iterator(mergedCells);
		CellRange first = (CellRange) iterator.next();
		int startColumn = first.startColumnIndex; int endColumn = first.endColumnIndex;
		while(iterator.hasNext())
		{
			CellRange mci = (CellRange) iterator.next();
			startColumn = MathUtil.min(startColumn, mci.startColumnIndex);
			endColumn = MathUtil.max(endColumn, mci.endColumnIndex);
		}
		
		// Repeat until no merge below the range widens its columns any further
		boolean hasMerge;
		do {
			hasMerge = false;
			for(int k = 0, count = xmlIndex.merges.size(); k < count; k++) {
				// The test below compares sheets by reference, unlike the equals-based checks
				// elsewhere in the class.
				CellRange mergeRange;
				// Consider only merges below the current region which share columns with it
				if((mergeRange = xmlIndex.merges.get(k).range).sheet == sheet && mergeRange.startRow > endRow && mergeRange.startColumnIndex <= endColumn && mergeRange.endColumnIndex >= startColumn)
				{
					int originalStartColumn = startColumn;
					int originalEndColumn = endColumn;
					
					startColumn = Math.min(startColumn, mergeRange.startColumnIndex);
					endColumn = Math.max(endColumn, mergeRange.endColumnIndex);
					
					// Once any merge in a pass widens the span, this stays true and forces another
					// pass. E.g. span B..C and a merge A8:B8 below give A..C; the next pass widens
					// nothing and the loop ends.
					hasMerge = hasMerge != true && originalStartColumn == startColumn && originalEndColumn == endColumn ? false : true;
				}
			}
		} while(hasMerge);
		
		return new CellRange(sheet, false, false, RangeParser.MODULE$.columnName(startColumn), startRow, false, false, RangeParser.MODULE$.columnName(endColumn), endRow);
	}
	
	public final String[] columnNames() {
		// E.g. B2:D4 gives B, C, D.
		String[] names = new String[columnCount()];
		for(int i = 0, count = names.length; i < count; i++)
			names[i] = RangeParser.MODULE$.columnName(startColumnIndex + i);
		return names;
	}
	
	@Override public final String toString() {
		return formatReference();
	}
	

	/**
	 * A cell given by row number and zero-based column index, matching CellRange's index fields.
	 */
	public static class IndexedCell implements CaseProduct, Mapper {
		final int row; final int column;
		public IndexedCell(int row, int column) {
			this.row = row;
			this.column = column;
		}
		
		public final boolean containsCellIn(CellRange inRange) {
			return column >= inRange.startColumnIndex && column <= inRange.endColumnIndex && row >= inRange.startRow && row <= inRange.endRow;
		}
		
		@Override public final String prefix() {
			return "IndexedCell";
		}
		
		@Override public final int arity() {
			return 2;
		}
		
		@Override public final Object element(int index) {
			switch(index) {
				case 0:
					return row;
				case 1:
					return column;
				default:
					throw new IndexOutOfBoundsException(Integer.valueOf(index).toString());
			}
		}
		
		@Override public final ElementIterator<Object> elements() {
			return Products.elementsOf(this);
		}
		
		@Override public final boolean canEqual(Object other) {
			return other instanceof IndexedCell;
		}
		
		@Override public int hashCode() {
			// Mixes row, then column, into a fixed seed and finishes with the arity 2, so swapping
			// row and column changes the hash.
			return HashMixer.finish(HashMixer.mix(HashMixer.mix(-889275714, row), column), 2);
		}
		
		@Override public String toString() {
			return Products.describe(this);
		}
		
		@Override public boolean equals(Object other) {
			if(this != other) {
				if(other instanceof IndexedCell) {
					IndexedCell cell = (IndexedCell) other;
					if(row == cell.row && column == cell.column && cell.canEqual(this))
						return true;
				}
				return false;
			}
			return true;
		}
	}
	
	/**
	 * A lettered cell reference as parsed. Unlike CellRange, its equality includes both absolute
	 * flags, so A1 and $A$1 differ.
	 */
	public static final class NamedCell implements CaseProduct, Mapper {
		final String column; final int row; final boolean columnAbsolute; final boolean rowAbsolute;
		public NamedCell(String column, int row, boolean columnAbsolute, boolean rowAbsolute) {
			this.column = column;
			this.row = row;
			this.columnAbsolute = columnAbsolute;
			this.rowAbsolute = rowAbsolute;
		}
		
		@Override public final String prefix() {
			return "NamedCell";
		}
		
		@Override public final int arity() {
			return 4;
		}
		
		@Override public final Object element(int index) {
			switch(index) {
				case 0:
					return column;
				case 1:
					return row;
				case 2:
					return columnAbsolute;
				case 3:
					return rowAbsolute;
				default:
					throw new IndexOutOfBoundsException(Integer.valueOf(index).toString());
			}
		}
		
		@Override public final ElementIterator<Object> elements() {
			return Products.elementsOf(this);
		}
		
		@Override public final boolean canEqual(Object other) {
			return other instanceof NamedCell;
		}
		
		@Override public final int hashCode() {
			// Each boolean contributes 1231 or 1237, the same values Boolean.hashCode uses.
			return HashMixer.finish(HashMixer.mix(HashMixer.mix(HashMixer.mix(HashMixer.mix(-889275714, HashMixer.hashOf(column)), row), columnAbsolute ? 1231 : 1237), rowAbsolute ? 1231 : 1237), 4);
		}
		
		@Override public final String toString() {
			return Products.describe(this);
		}
		
		@Override public final boolean equals(Object other) {
			if(this != other) {
				if(other instanceof NamedCell) {
					NamedCell cell = (NamedCell) other;
					if((column == null ? cell.column == null : column.equals(cell.column)) && row == cell.row && columnAbsolute == cell.columnAbsolute && rowAbsolute == cell.rowAbsolute && cell.canEqual(this))
						return true;
				}
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Null stands for an absent NamedCell: isPresent and isAbsent test for null, and asNamedCell
	 * and unwrap return their argument unchanged.
	 */
	public static final class NamedCellHelper {
		public static NamedCellHelper MODULE$;

		static {
			// The constructor stores itself in MODULE$, so loading the class publishes the shared
			// instance.
			new NamedCellHelper();
		}

		public static NamedCell asNamedCell(NamedCell mayBeNamedCell)
	  	{
	  		return mayBeNamedCell;
	  	}

	  	public static boolean isPresent(NamedCell maybeNamedCell)
	  	{
	  		return maybeNamedCell != null;
	  	}

	  	public static boolean isAbsent(NamedCell maybeNamedCell)
	  	{
	  		return maybeNamedCell == null;
	  	}

	  	public static NamedCell unwrap(NamedCell currentNamedCell)
	  	{
	  		return currentNamedCell;
	  	}

		public NamedCellHelper() {
			MODULE$ = this;
		}
	}
}
