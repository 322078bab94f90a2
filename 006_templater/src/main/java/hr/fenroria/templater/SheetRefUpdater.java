/*
 * Tracks the references that point into worksheets and rewrites them when sheets are renamed or
 * ranges are inserted. Construction collects the series through the inherited template. createRef
 * and createRefByName add every parsed FormulaRef to the shared references list. The shift and
 * rename methods change ranges and sheet names only in memory and set dirty. flush must run
 * afterwards to strip cached values and write the references back into the XML.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Keeps the formula references of one part (and, for charts, the references
 * of each series) in sync with sheet renames and with ranges inserted into
 * the referenced sheets.
 */
final class SheetRefUpdater extends ChartSeriesTemplate {
	private final TableNameRegistry sheetLookup;
	private final Function<String, DocumentEntry> sheetByName;
	private final Function<String, String> nameFormatter;
	private final Function<DocumentEntry, NamedList<NamedRange>> controlsBySheet;
	private boolean dirty = false;
	/**
	 * Stays null with fewer than two series. It is true when the first two series start their
	 * categories, or both their names, in different columns. applyShift grows by rows alongside
	 * inserted columns only when it is FALSE.
	 */
	private Boolean differentSheets;

	public SheetRefUpdater(DocumentEntry part, Function<String, DocumentEntry> sheet3DToSheet, Function<String, String> pathToSheetName, TableNameRegistry sheetNameIndex, Function<DocumentEntry, NamedList<NamedRange>> controlsByEntry, StringBuilder subjectBuilder) {
		super(part, subjectBuilder);
		this.sheetLookup = sheetNameIndex;
		this.sheetByName = sheet3DToSheet;
		this.nameFormatter = pathToSheetName;
		this.controlsBySheet = controlsByEntry;
		if (isChartEx) collectData(part.getTree(), part.getTree());
		else collectSeries(part.getTree());
		if (seriesInfos.size() > 1) {
			SeriesInfo series0 = seriesInfos.get(0);
			SeriesInfo series1 = seriesInfos.get(1);
			differentSheets = series0.catRef != null && series1.catRef != null && series0.catRef.range.startColumn != series1.catRef.range.startColumn
					|| (series0.nameRef != null && series1.nameRef != null && series0.nameRef.range.startColumn != series1.nameRef.range.startColumn);
		}
	}

	/**
	 * Resolves a sheet token, unquoting it first when it is wrapped in single quotes.
	 */
	private DocumentEntry resolveSheet(String token) {
		// Example: the token 'A ''b''' is looked up as A 'b'. The length check keeps a lone quote
		// from being unquoted.
		if (token == null) return null;
		if (token.length() > 1 && token.charAt(0) == '\'' && token.charAt(token.length() - 1) == '\'') {
			return sheetByName.apply(token.substring(1, token.length() - 1).replace("''", "'"));
		}
		return sheetByName.apply(token);
	}


	/**
	 * Registers the reference so later shifts and renames reach it. Text without '!' is treated as
	 * a defined name: its owning sheet comes from sheetLookup, the range from that sheet's
	 * controls, and the prefix from the range's sheet path, quoted as needed. Returns null without
	 * registering when refField is null or when the name or its sheet is unknown. The element
	 * after refField becomes the value node whose cache unlinkBinding clears.
	 */
	@Override
	public final FormulaRef createRef(boolean makeAbsolute, XmlElement refField, boolean makePlaceholder) {
		if (refField == null) return null;
		XmlElement valNode = refField.getNextSibling();
		FormulaRef bindRef;
		String refValue = refField.text;
		if (refValue.indexOf('!') == -1) { //no sheet prefix: resolve as a defined name
			DocumentEntry sheet = sheetLookup.getPart(refValue);
			if (sheet == null) return null;
			NamedRange range = controlsBySheet.apply(sheet).get(refValue);
			if (range == null) return null;
			String nameInWorkbook = CellRange.quoteSheetName(nameFormatter.apply(range.range.sheet.path));
			bindRef = new FormulaRef(makeAbsolute, refField, valNode, nameInWorkbook, range.range.offsetRows(0), makePlaceholder, null);
		} else {
			bindRef = FormulaRef.parse(refValue, sn -> resolveSheet(sn), makeAbsolute, refField, valNode, makePlaceholder, null);
		}
		references.add(bindRef);
		return bindRef;
	}

	/**
	 * Resolves like createRef, but picks the first formula descendant whose parent's type
	 * attribute equals tagName. It never makes the reference absolute and passes make23DRelative
	 * as the placeholder flag.
	 */
	@Override
	public final FormulaRef createRefByName(XmlElement parent, String tagName, boolean make23DRelative) {
		XmlElement refField = XmlUtils.findFirst(parent.findDescendants(formulaTag), (Predicate<XmlElement>) x -> tagName.equals(x.parent.getAttributeValue(SpreadsheetTags.type)));
		if (refField == null) return null;
		XmlElement valNode = refField.getNextSibling();
		FormulaRef bindRef;
		String refValue = refField.text;
		if (refValue.indexOf('!') == -1) { //no sheet prefix: resolve as a defined name
			DocumentEntry sheet = sheetLookup.getPart(refValue);
			if (sheet == null) return null;
			NamedRange range = controlsBySheet.apply(sheet).get(refValue);
			if (range == null) return null;
			String nameInWorkbook = CellRange.quoteSheetName(nameFormatter.apply(range.range.sheet.path));
			bindRef = new FormulaRef(false, refField, valNode, nameInWorkbook, range.range.offsetRows(0), make23DRelative, null);
		} else {
			bindRef = FormulaRef.parse(refValue, sn -> resolveSheet(sn), false, refField, valNode, make23DRelative, null);
		}
		references.add(bindRef);
		return bindRef;
	}

	/*
	 * Expands the rows of references on the given sheet which start between the
	 * range's first row (or fromRow, whichever is later) and toRow, and whose
	 * start column lies inside the range's columns.
	 */
	public final void shiftReferences(DocumentEntry part, CellRange range, int fromRow, int toRow, int rows) {
		// Example: range rows 5-20 columns 2-4, fromRow 8, toRow 12, rows 3. A reference starting
		// at row 10 column 3 expands by 3; one starting at row 6 or column 5 stays. Only the start
		// cell is tested.
		int firstRow = Math.max(range.startRow, fromRow);
		for (FormulaRef ref : this.references) {
			CellRange refRange = ref.range;
			if (refRange.sheet == part && refRange.startRow >= firstRow && refRange.startRow <= toRow
					&& refRange.startColumn <= range.endColumn && refRange.startColumn >= range.startColumn) {
				refRange.expandRows(rows);
				dirty = true;
			}
		}
	}

	/*
	 * Applies an inserted area to the references which overlap it.
	 */
	public final void applyShift(DocumentEntry part, CellRange addedShadowRange, int cols, int rows) {
		// Charts with series are handled per series, selected when the inserted area overlaps
		// their category or name range; the sheet is not compared in this branch. Other parts grow
		// each overlapping reference on the given sheet.
		if (seriesInfos.size() > 0) {
			ArrayList<SeriesInfo> overlappingSeries = XmlUtils.filterList(seriesInfos, s -> (s.catRef != null && addedShadowRange.overlaps(s.catRef.range)) || (s.nameRef != null && addedShadowRange.overlaps(s.nameRef.range)));
			StringBuilder bd = buffer;
			dirty = dirty || overlappingSeries.size() > 0;
			for (SeriesInfo series : overlappingSeries) {
				if (series.catRef != null) unlinkBinding(series.catRef);
				if (series.nameRef != null) unlinkBinding(series.nameRef);
				if (series.valRef != null) unlinkBinding(series.valRef);
				// If the categories are hit, the whole series moves: rows alone move it down,
				// columns alone move it right, and with both the name range's shape decides.
				boolean overlap = series.catRef != null && addedShadowRange.overlaps(series.catRef.range);
				if (overlap) {
					if (rows > 0 && cols == 0) shiftSeriesDown(series, rows);
					else if (cols > 0 && rows == 0) shiftSeriesRight(series, cols);
					else if (rows > 0 && series.nameRef != null && series.nameRef.range.rowCount() > 1) shiftSeriesDown(series, rows);
					else if (cols > 0 && series.nameRef != null && series.nameRef.range.columnCount() > 1) shiftSeriesRight(series, cols);
				} else {
					// Only the name was hit, so name and values widen and are formatted at once.
					// They widen by rows when no columns were added or the first two series share
					// start columns, else by columns. Example: rows 2, cols 1, differentSheets
					// FALSE widens them by 2 rows.
					if (rows > 0 && (cols == 0 || Boolean.FALSE.equals(differentSheets))) {
						if (series.nameRef != null) {
							series.nameRef.range.grow(0, rows); //extend the series name range
							series.nameRef.formatTo(bd);
						}
						series.valRef.range.grow(0, rows); //extend the series value range
						series.valRef.formatTo(bd);
					} else if (cols > 0) {
						if (series.nameRef != null) {
							series.nameRef.range.grow(cols, 0); //extend the series name range
							series.nameRef.formatTo(bd);
						}
						series.valRef.range.grow(cols, 0); //extend the series value range
						series.valRef.formatTo(bd);
					}
				}
			}
		} else {
			for (FormulaRef bindRef : references) {
				if (bindRef.range.sheet == part && addedShadowRange.overlaps(bindRef.range)) {
					bindRef.range.growBounded(cols, rows);
					dirty = true;
				}
			}
		}
	}

	/**
	 * Categories hit by inserted columns (their count arrives in applyShift's rows): the category
	 * and value ranges widen by that many columns; flush writes them back.
	 */
	private void shiftSeriesDown(SeriesInfo series, int columns) {
		series.catRef.range.grow(0, columns);
		series.valRef.range.grow(0, columns);
	}

	/**
	 * Categories hit by inserted rows (their count arrives in applyShift's cols): the category and
	 * value ranges grow by that many rows; flush writes them back.
	 */
	private void shiftSeriesRight(SeriesInfo series, int rows) {
		series.catRef.range.grow(rows, 0);
		series.valRef.range.grow(rows, 0);
	}

	/**
	 * Removes every cached point child, then forgets the value node so later calls return early.
	 * In chartEx parts a vTag value node is removed together with all siblings after it.
	 */
	private void unlinkBinding(FormulaRef bindRef) {
		if (bindRef == null) return;
		XmlElement valueNode = bindRef.valueNode;
		if (valueNode == null) return;
		XmlElement ptTagCache;
		while ((ptTagCache = valueNode.getChild(ptTag)) != null) ptTagCache.remove();
		if (isChartEx && vTag.equals(valueNode.name)) {
			XmlElement prev;
			do {
				prev = valueNode.getNextSibling();
				valueNode.remove();
				valueNode = prev;
			} while (prev != null);
		}
		bindRef.valueNode = null;
	}

	/*
	 * Replaces the old sheet name with the new one in all references
	 */
	public final void renameReferences(String oldNameFormatted, String newNameFormatted) {
		// Matches the old name bare or quoted, so Q1 matches Q1 and 'Q1', and O'Neil matches
		// 'O''Neil'. The new name is stored in quoted form where needed.
		replaceRefInBinding(chartPart, oldNameFormatted, newNameFormatted);
		String newName = CellRange.quoteSheetName(newNameFormatted);
		String oldName = "'" + oldNameFormatted.replace("'", "''") + "'"; //quoted form of the old name
		for (FormulaRef updater : references) {
			if (updater.sheetName.equals(oldNameFormatted) || updater.sheetName.equals(oldName)) {
				dirty = true;
				updater.sheetName = newName;
			}
		}
	}

	/*
	 * Rewrites the sheet prefix of all formulas in the part to the sheet's new name
	 */
	public static void updateFormulas(DocumentEntry part, WorkbookReader ctx, DocumentEntry spreadsheet, DocumentEntry oldSpreadsheet, StringBuilder scratch) {
		// Formula elements are gathered first and rewritten afterwards. Each one with a sheet
		// prefix keeps its text from the last '!' on, and the 3D name computed for the new sheet
		// goes in front. So Old!$A$1 becomes New!$A$1 when that name is New.
		ArrayList<XmlElement> formulas = new ArrayList<>();
		part.getTree().forEachChild(c -> {
			if ("f".equals(c.name.name)) formulas.add(c);
		});
		for (XmlElement fml : formulas) {
			String s = fml.text;
			String sheetName = NamedRange.sheetNameOf(s);
			if (sheetName != null) {
				sheetName = ctx.get3DSheetName(sheetName, spreadsheet.path, oldSpreadsheet.path);
				scratch.setLength(0);
				scratch.append(CellRange.quoteSheetName(sheetName));
				scratch.append(s, s.lastIndexOf('!'), s.length());
				fml.setText(scratch.toString());
			}
		}
		String sheetName = ctx.getSheetTitle(spreadsheet.path);
		replaceRefInBinding(part, sheetName, ctx.get3DSheetName(sheetName, spreadsheet.path, oldSpreadsheet.path));
	}

	/*
	 * Replaces the sheet name between ']' and '!' of the source reference when it equals the old name
	 */
	private static void replaceRefInBinding(DocumentEntry pivotCacheDefPart, String oldSheetName, String newSheetName) {
		// Example: [1]Old!$A$1:$B$4 with old name Old becomes [1]New!$A$1:$B$4. Without ']' the
		// name is read from the start of the text.
		XmlElement wbSr = pivotCacheDefPart.getTree().getChild(SpreadsheetTags.pivotSource);
		if ((wbSr == null)) return;
		XmlElement chartName = wbSr.getChild(SpreadsheetTags.chartName);
		if (chartName == null) return;
		String fNameOnly = chartName.text;
		int idx = fNameOnly.indexOf(']');
		int sheetNameEnd = fNameOnly.lastIndexOf('!');
		if (sheetNameEnd < 0) return;
		boolean refresh = oldSheetName.equals(fNameOnly.substring(idx + 1, sheetNameEnd));
		if (refresh) {
			chartName.setText(fNameOnly.substring(0, idx + 1) + newSheetName + fNameOnly.substring(sheetNameEnd));
		}
	}

	/*
	 * Writes the changed references back into the document
	 */
	public final void flush() {
		// Each reference loses its cached values before formatTo writes its current form. Clearing
		// dirty makes a repeat call do nothing until the next change.
		if (!dirty) return;
		StringBuilder bd = this.buffer;
		for (FormulaRef ref : references) {
			unlinkBinding(ref);
			ref.formatTo(bd);
		}
		dirty = false;
	}
}
