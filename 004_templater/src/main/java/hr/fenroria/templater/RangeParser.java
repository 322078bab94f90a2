/*
 * Converts between A1-style text and CellRange, NamedCell and IndexedCell values, for columns A
 * through ZZ only. The static initializer creates one shared instance and publishes it through
 * MODULE$. That instance owns a 702-entry column-name table and the character set used for
 * sheet-name quoting, and CellRange calls back into it. Text becomes a NamedCell in parseNamedCell
 * and then a range in parseRange, parseCellRange or parseSheetRange, which differ in sheet
 * handling, absolute flags and error reporting.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class RangeParser {
	public static RangeParser MODULE$;
	/**
	 * A (-1, -1) sentinel that parseIndex returns for the headerFooter key.
	 */
	final CellRange.IndexedCell noIndex;

	static {
		new RangeParser();
	}

	public CellRange.IndexedCell parseIndex(String cellIndex) {
		// A second character from A to Z marks a two-letter column: AB12 gives column (1 * 26) + 1
		// = 27 with the row read from position 2, and C7 gives column 2 with the row read from
		// position 1.
		if(cellIndex == null || !cellIndex.equals("headerFooter")) {
			char secondChar;
			return (secondChar = cellIndex.charAt(1)) >= 'A' && secondChar <= 'Z' ? (new CellRange.IndexedCell( DomUtil.parseRow( 2, cellIndex ), ((cellIndex.charAt( 0 ) - 64) * 26) + secondChar - 65 )) : new CellRange.IndexedCell( DomUtil.parseRow( 1, cellIndex), cellIndex.charAt( 0 ) - 65 );
	  	} else return noIndex;
	}
	
	/**
	 * Takes a full cell name such as AB12 and checks its second character, whereas columnNumber
	 * takes a bare column name and checks its length.
	 */
	public static int columnIndex(String cellName) {
		char secondChar;
		return (secondChar = cellName.charAt(1)) >= 'A' && secondChar <= 'Z' ? ((cellName.charAt(0) - 64) * 26) + secondChar - 65 : cellName.charAt(0) - 65;
	}

	private final ValueSet<Object> specialChars;
	
	/**
	 * Absent when the name does not parse; otherwise the parsed row and the zero-based column,
	 * e.g. 27 for $AB$12.
	 */
	public final Optional<CellRange.IndexedCell> parseIndexes(String namedCell) {
		CellRange.NamedCell mayBeNamedCell = parseNamedCell(namedCell);
		return CellRange.NamedCellHelper.isPresent(mayBeNamedCell) ? new Box<CellRange.IndexedCell>(new CellRange.IndexedCell(CellRange.NamedCellHelper.unwrap(mayBeNamedCell).row, columnNumber(CellRange.NamedCellHelper.unwrap(mayBeNamedCell).column))) : (Optional<CellRange.IndexedCell>) (Optional) Absent.MODULE$;
	}
	
	// Names of all one- and two-letter columns, indexed by column number
	final String[] columnNames;

	/**
	 * Reads at most two letters: A is 0, Z is 25, AA is (1 * 26) + 0 = 26, ZZ is (26 * 26) + 25 =
	 * 701.
	 */
	public static int columnNumber(String cellName) {
		return cellName.length() > 1 ? (cellName.charAt(0) - 64) * 26 + cellName.charAt(1) - 65 : cellName.charAt(0) - 65;
	}
	
	public final String columnName(int number) {
		// Valid numbers run from 0 to 701; larger ones raise the message below, and negative ones
		// fail on the array access.
		if(number < columnNames.length)
			return columnNames[number];
		throw new ArrayIndexOutOfBoundsException(new StringAppender().append("Templater supports only up to two letters as columns. Detected too large column number: ").append(number).toString());
	}
	
	// Reads a reference such as A1, $A$1 or AB$12; returns null when no row number can be parsed
	public final CellRange.NamedCell parseNamedCell(String cellName) {
		boolean columnAbsolute = cellName.charAt(0) == '$';
		int columnOffset = columnAbsolute ? 1 : 0;
		// The row is absolute when a '$' lies beyond the column prefix, so A$1 and $A$1 are
		// row-absolute but $A1 is not.
		boolean rowAbsolute = cellName.lastIndexOf('$') != columnOffset - 1;
		int rowOffset = rowAbsolute ? 1 : 0;
		
		// A letter after the first letter means two letters, with any row '$' directly after them:
		// $AB$12 reads its row from position 1 + 1 + 2 = 4.
		if(cellName.length() > columnOffset + 1 && Character.isLetter(cellName.charAt(columnOffset + 1))) {
			int row = DomUtil.tryParseRow(columnOffset + rowOffset + 2, cellName);
			if(row >= 0) {
				String column = columnNames[(cellName.charAt(columnOffset) - 64) * 26 + cellName.charAt(columnOffset + 1) - 65];
				return CellRange.NamedCellHelper.asNamedCell(new CellRange.NamedCell(column, row, columnAbsolute, rowAbsolute));
			}
			return null;
		}
		
		int row = DomUtil.tryParseRow(columnOffset + rowOffset + 1, cellName);
		if(row >= 0) {
			String column = columnNames[cellName.charAt(columnOffset) - 65];
			return CellRange.NamedCellHelper.asNamedCell(new CellRange.NamedCell(column, row, columnAbsolute, rowAbsolute));
		}
		return null;
	}
	
	public final Optional<CellRange> parseRange(Transformer2<String, DocumentSource> sheets, DocumentSource defaultSheet, String defaultRange) {
		// Three or more colon-separated parts give Absent.
		String[] namedCellTokens = new TextSplitter(defaultRange).split(':');
		if(namedCellTokens.length < 3) {
			DocumentSource foundSheet = defaultSheet;
			String cellName = namedCellTokens[0];
			// Only the first part may carry a sheet prefix, split at its last '!'; the end part is
			// parsed as-is.
			int sheetPos = cellName.lastIndexOf('!');
			if(sheetPos != -1) {
				String sheetName = cellName.substring(0, sheetPos);
				// Quotes are removed by dropping the first and last characters, so 'My Sheet'
				// becomes My Sheet.
				if(sheetName.length() > 2 && sheetName.charAt(0) == '\'')
					sheetName = sheetName.substring(1, sheetName.length() - 1);
				foundSheet = sheets.apply(sheetName);
				cellName = namedCellTokens[0].substring(sheetPos + 1);
			}

			CellRange.NamedCell mayBeStartNamedCell = parseNamedCell(cellName);
			if(CellRange.NamedCellHelper.isPresent(mayBeStartNamedCell)) {
				CellRange.NamedCell start = CellRange.NamedCellHelper.unwrap(mayBeStartNamedCell);
				// A lone cell becomes a one-cell range with the start's flags on both ends.
				if(namedCellTokens.length == 1)
					return new Box<CellRange>(new CellRange(foundSheet, start.columnAbsolute, start.rowAbsolute, start.column, start.row, start.columnAbsolute, start.rowAbsolute, start.column, start.row));
				
				CellRange.NamedCell mayBeEndNamedCell = parseNamedCell(namedCellTokens[namedCellTokens.length - 1]);
				if(CellRange.NamedCellHelper.isPresent(mayBeEndNamedCell)) {
					CellRange.NamedCell end = CellRange.NamedCellHelper.unwrap(mayBeEndNamedCell);
					return new Box<CellRange>(new CellRange(foundSheet, start.columnAbsolute, start.rowAbsolute, start.column, start.row, end.columnAbsolute, end.rowAbsolute, end.column, end.row));
				}
			}
			return (Optional<CellRange>) (Optional) Absent.MODULE$;
		}
		else return (Optional<CellRange>) (Optional) Absent.MODULE$;
	}
	
	/**
	 * sheetName only measures the prefix; the result belongs to the sheet argument.
	 */
	public final CellRange parseSheetRange(DocumentSource sheet, String reference) {
		String sheetName = reference.substring(0, reference.lastIndexOf('!'));
		// Skips the '!' and the '$' that follows it
		String tail = reference.substring(sheetName.length() + 2);
		String[] tokens = new TextSplitter(tail).split(':');
		
		int startColumnDollarIndex = tokens[0].indexOf('$');
		// A part without '$' is a bare row: Sheet1!$1:$3 gives tail 1:$3, start column A and end
		// column ZZ, hence A1:ZZ3.
		String startColumnName = startColumnDollarIndex != -1 ? tokens[0].substring(0, startColumnDollarIndex) : "A";
		int startRow = DomUtil.parseRowNumber(startColumnDollarIndex != -1 ? tokens[0].substring(startColumnName.length() + 1) : tokens[0]);
		
		// The end part loses its leading '$'; with a single part, the start part also serves as
		// the end.
		int endColumDollarIndex = (tokens.length == 1 ? tokens[0] : tokens[1].substring(1)).indexOf('$');
		String endColumName = endColumDollarIndex != -1 ? (tokens.length == 1 ? tokens[0] : tokens[1].substring(1)).substring(0, endColumDollarIndex) : "ZZ";
		int endRow = DomUtil.parseRowNumber(endColumDollarIndex != -1 ? (tokens.length == 1 ? tokens[0] : tokens[1].substring(1)).substring(endColumName.length() + 1) : (tokens.length == 1 ? tokens[0] : tokens[1].substring(1)));
		
		// Rebuilding plain text and reparsing drops the absolute flags, so Sheet1!$B$2:$D$5
		// becomes B2:D5.
		return parseCellRange(sheet, new StringAppender().append(startColumnName).append(startRow).append(":").append(endColumName).append(endRow).toString());
	}
	
	/**
	 * Takes no sheet prefix, drops absolute flags, and throws IllegalArgumentException instead of
	 * returning Absent. One colon needs two parsable cells, more colons are an unknown range, and
	 * no colon gives a one-cell range.
	 */
	public final CellRange parseCellRange(DocumentSource sheet, String reference) {
		int colonIndex = reference.indexOf(':');
		if(colonIndex != -1)
		{
			if(colonIndex == reference.lastIndexOf(':'))
			{
				CellRange.NamedCell mayBeStart = parseNamedCell(reference.substring(0, colonIndex)); CellRange.NamedCell mayBeEnd = parseNamedCell(reference.substring(colonIndex + 1));
				if(CellRange.NamedCellHelper.isAbsent(mayBeStart) == false && CellRange.NamedCellHelper.isAbsent(mayBeEnd) == false)
				{
					CellRange.NamedCell start = CellRange.NamedCellHelper.unwrap(mayBeStart); CellRange.NamedCell end = CellRange.NamedCellHelper.unwrap(mayBeEnd);
					return new CellRange(sheet, start.column, start.row, end.column, end.row);
				}
				else
					throw new IllegalArgumentException(new StringTemplate(NumberChecks.wrapRefArray(new String[] { "Error parsing range ", "" })).interpolate(NumberChecks.wrapGenericArray(new Object[] { reference })));
			}
			else
				throw new IllegalArgumentException(new StringTemplate(NumberChecks.wrapRefArray(new String[] { "Unknown cell range ", "" })).interpolate(NumberChecks.wrapGenericArray(new Object[] { reference })));
		}
		else
		{
			CellRange.NamedCell namedCellMayBe = parseNamedCell(reference);
			if(CellRange.NamedCellHelper.isPresent(namedCellMayBe))
			{
				CellRange.NamedCell namedCell = CellRange.NamedCellHelper.unwrap(namedCellMayBe);
				return new CellRange(sheet, namedCell.column, namedCell.row, namedCell.column, namedCell.row);
			}
			else
				throw new IllegalArgumentException(new StringTemplate(NumberChecks.wrapRefArray(new String[] { "Error parsing range ", "" })).interpolate(NumberChecks.wrapGenericArray(new Object[] { reference })));
		}
	}
	
	/**
	 * Smallest range covering every input, on the first range's sheet and with no absolute flags;
	 * e.g. B2:C3 and A5:B6 give A2:C6. An empty list fails at get(0).
	 */
	public final CellRange boundingRange(ArrayList<CellRange> ranges)
	{
		CellRange first = ranges.get( 0 );
		int startColumn = first.startColumnIndex; int startRow = first.startRow; int endColumn = first.endColumnIndex; int endRow = first.endRow;
		for(int i = 1; i < ranges.size(); i++)
		{
			CellRange cr = ranges.get( i );
			startColumn = MathUtil.min(startColumn, cr.startColumnIndex);
			startRow = MathUtil.min(startRow, cr.startRow);
			endColumn = MathUtil.max(endColumn, cr.endColumnIndex);
			endRow = MathUtil.max(endRow, cr.endRow);
		}
		
		return new CellRange(ranges.get( 0 ).sheet, false, false, columnName(startColumn), startRow, false, false, columnName(endColumn), endRow);
	}
	
	/**
	 * When DomUtil.needsQuoting agrees, it wraps the text in single quotes and doubles inner
	 * quotes, so a'b becomes 'a''b'; quoteIfNeeded returns the same text as a String.
	 */
	public final void appendQuoted(StringBuilder builder, String text) {
		if(DomUtil.needsQuoting(text, specialChars))
		{
			builder.append('\'');
			builder.append(text.replace("'", "''"));
			builder.append('\'');
		}
		else
		{
			builder.append(text);
		}
	}
	
	public final String quoteIfNeeded(String text)
	{
		return DomUtil.needsQuoting(text, specialChars) ? new StringAppender().append("'").append(text.replace("'", "''")).append("'").toString() : text;
	}
	
	private RangeParser() {
		// This assignment must come first because the loop below writes the table through MODULE$.
		MODULE$ = this;
		noIndex = new CellRange.IndexedCell(-1, -1);
		this.columnNames = new String[26*26 + 26];
		IndexRange indices = new ArrayViews.OfObjects<>((Object[]) this.columnNames).indices();
		if(!indices.isEmpty) {
			int arrayIndex = indices.start;
			while(true) {
				// The remainder picks the last letter and the quotient an optional leading letter:
				// 26 gives AA, 27 gives AB, and 701 gives ZZ.
				int firstNumber = arrayIndex % 26;
				int secondNumber = arrayIndex / 26;
				MODULE$.columnNames[arrayIndex] = new StringAppender().append(secondNumber > 0 ? Character.valueOf((char)(secondNumber + 64)).toString() : "").append(Character.valueOf((char)(firstNumber + 65)).toString()).toString();
				if(arrayIndex == indices.last)
					break;
				arrayIndex += indices.step;
			}
		}
		specialChars = (ValueSet) NumberChecks.MODULE$.setFactory.create(NumberChecks.wrapCharArray(new char[] { ' ', '{', '}', '(', ')', '!', '\'', '$', '-' }));
	}
}
