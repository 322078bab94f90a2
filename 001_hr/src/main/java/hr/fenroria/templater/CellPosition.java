/*
 * Immutable column and line coordinate that can test itself against the start and end bounds of a
 * CellRange.
 */
package hr.fenroria.templater;

final class CellPosition
{
	public final int column, line;

	public CellPosition(int column, int line)
	{
		this.column = column;
		this.line = line;
	}

	public final boolean contains(CellRange range)
	{
		return line >= CellRange.getStartColumn(range) && line <= range.endColumn && column >= range.startRow && column <= range.endRow;
	}
}
