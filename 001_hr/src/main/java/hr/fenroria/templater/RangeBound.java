/*
 * Parses one spreadsheet-style reference bound (a cell, a column or a row) from the span start to
 * end of a string into a zero-based column, a row and two absolute flags. A leading '$' marks the
 * column absolute, or the row when no letter follows. One to three letters set the column, and
 * CollectionUtil.scanDigits reads the row digits.
 */
package hr.fenroria.templater;

final class RangeBound
{
	public final int row, column;
	public final boolean valid, columnAbsolute, rowAbsolute;

	RangeBound(final String refString, int start, final int end, final boolean throwOnInvalid)
	{
		int row = -1, column = -1;
		int rowOffset = 0, dollarIndex = 0;
		boolean columnAbsolute = false;
		boolean rowAbsolute = false;
		boolean valid = false;
		final boolean leadingDollar = end > start && refString.charAt(start) == '$';
		int localStart = leadingDollar ? start + 1 : start;
		if (end > localStart && Character.isLetter(refString.charAt(localStart)))
		{
			columnAbsolute = leadingDollar;
			// a second '$' before the row digits marks the row as absolute
			dollarIndex = refString.indexOf('$', localStart + 1);
			rowAbsolute = dollarIndex != -1 && dollarIndex < end;
			rowOffset = rowAbsolute ? 1 : 0;
			// Three letters: 'AAA' gives (65-64)*676 + 26*(65-64) + 0 = 702, right after
			// two-letter 'ZZ' = 26*26 + 25 = 701, so numbering stays zero-based.
			if (end > localStart + rowOffset + 2 && Character.isLetter(refString.charAt(localStart + 2)))
			{
				column = (refString.charAt(localStart) - 64) * 26 * 26 + 26 * (refString.charAt(localStart + 1) - 64) + (refString.charAt(localStart + 2) - 65);
				row = CollectionUtil.scanDigits(localStart + rowOffset + 3, refString, end);
				// Row digits make the bound valid; otherwise a column-only bound counts only if it
				// ends right after the letters and no row '$' was found.
				if (row >= 0)
				{
					valid = true;
				}
				else
					valid = end == localStart + 3 && rowOffset == 0;
			}
			else if (end > localStart + rowOffset + 1 && Character.isLetter(refString.charAt(localStart + 1)))
			{
				column = (refString.charAt(localStart) - 64) * 26 + (refString.charAt(localStart + 1) - 65);
				row = CollectionUtil.scanDigits(localStart + rowOffset + 2, refString, end);
				valid = row >= 0 || end == localStart + 2 && rowOffset == 0;
			}
			else
			{
				// One letter: for "$B$7" over 0 to 4, column is 66-65 = 1, and the '$' at index 2
				// sets rowOffset to 1, so digits are scanned from index 3.
				column = refString.charAt(localStart) - 65;
				row = CollectionUtil.scanDigits(localStart + rowOffset + 1, refString, end);
				valid = row >= 0 || end == localStart + 1 && rowOffset == 0;
			}
		}
		else if (end > localStart)
		{
			rowAbsolute = leadingDollar;
			// No letter at the start makes this a row-only bound, where a leading '$' marks the
			// row rather than the column absolute.
			row = CollectionUtil.scanDigits(localStart, refString, end);
			valid = row >= 0;
		}
		this.row = row;
		this.column = column;
		this.valid = valid;
		this.columnAbsolute = columnAbsolute;
		this.rowAbsolute = rowAbsolute;
		// When throwOnInvalid is false, callers must check valid; row and column stay -1 where
		// nothing was parsed.
		if (throwOnInvalid && !valid)
			throw new IllegalArgumentException(ERROR_PREFIX.concat(String.valueOf(refString)));
	}

	public final String getColumnName()
	{
		// Row-only bounds keep column at -1 and so have an empty name.
		return column == -1 ? "" : CellRange.columnLabel(column);
	}

	private static final String ERROR_PREFIX;

	/**
	 * Builds ERROR_PREFIX by XORing each character with a key that cycles every seven positions,
	 * then interns it.
	 */
	static
	{
		char[] data = "".toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			int key;
			switch (i % 7)
			{
				case 0:
					key = 1;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 116;
					break;
				case 4:
					key = 34;
					break;
				case 5:
					key = 120;
					break;
				default:
					key = 8;
					break;
			}
			data[i] = (char) (data[i] ^ key);
		}
		ERROR_PREFIX = new String(data).intern();
	}
}
