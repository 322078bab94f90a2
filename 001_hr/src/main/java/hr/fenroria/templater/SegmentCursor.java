/*
 * Finds which entries of a Segment fall within a cell range's columns, held as the inclusive index
 * span startIndex to endIndex that advanceTo recomputes; a null or empty segment leaves both
 * indexes unchanged.
 */
package hr.fenroria.templater;

final class SegmentCursor
{
	public final Segment range;
	public final int offset;
	int startIndex = 0, endIndex = 0;

	public SegmentCursor(Segment range, int offset)
	{
		this.range = range;
		this.offset = offset;
	}

	public final void advanceTo(CellRange cellRange)
	{
		if (range == null || range.entries == null)
			return;
		if (range.entries.size() > 0)
		{
			startIndex = range.indexOfColumn(cellRange.startColumn);
			endIndex = startIndex;
			for (;;)
			{
				if (endIndex + 1 >= range.entries.size())
					break;
				if(range.entries.get(endIndex + 1).column > cellRange.endColumn)
					break;
				endIndex++;
			}
		}
	}
}
