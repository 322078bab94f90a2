/*
 * Splits a conditional formatting element into one element per sqref range and makes shifted
 * copies when the cells it covers are repeated. create copies the element for every extra range,
 * and each instance parses its element's expression rules into Formula objects. expandRowsWithMap
 * and expandRows insert copies after the element, write a shifted sqref, rewrite the copies'
 * expression formulas and add new instances to the result list. render writes the current range
 * back into sqref. The shared StringBuilder is cleared before every use.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * A conditional formatting element bound to a single range of its
 * {@code sqref} attribute, together with its expression rules.
 */
final class RepeatedRow {
	private final XmlElement row;
	public final CellRange rowRef;
	private final StringBuilder builder;
	/**
	 * One Formula per expression cfRule of the element which has references
	 * or a named token, in order.
	 */
	public final Formula[] expressions;
	private static final RepeatedRow[] EMPTY = new RepeatedRow[0];
	private static final Formula[] EMPTY_EXPRS = new Formula[0];
	// Positions, among the expression rules with non-empty formula text, of the rules kept in expressions.
	private final BitSet keptRules = new BitSet();

	private RepeatedRow(XmlElement row, CellRange rowRef, StringBuilder builder, WorkbookReader ctx) {
		this.row = row;
		this.rowRef = rowRef;
		this.builder = builder;
		ArrayList<Formula> exprs = null;
		int ruleNo = 0;
		// Only expression rules with non-empty formula text are parsed. A formula with neither
		// references nor a named token is not kept, so expressions can be shorter than the
		// element's list of expression rules.
		for (XmlElement cfRule : row.getChildren()) {
			if (SpreadsheetTags.cfRule.equals(cfRule.name) && "expression".equals(cfRule.getAttributeValue(SpreadsheetTags.type))) {
				XmlElement formulaEl = cfRule.getChild(SpreadsheetTags.formulaElement);
				if (formulaEl == null || formulaEl.text == null || formulaEl.text.isEmpty()) continue;
				if (exprs == null) exprs = new ArrayList<>(1);
				Formula transform = new Formula(
						formulaEl, formulaEl.text, null, ctx.partResolver,
						sn -> ctx.getSheetTitle(sn), rowRef.sheet, ctx.sheetIndex, builder);
				if (transform.hasReferences || transform.hasNamedToken()) {
					exprs.add(transform);
					keptRules.set(ruleNo);
				}
				ruleNo++;
			}
		}
		this.expressions = exprs == null ? EMPTY_EXPRS : exprs.toArray(EMPTY_EXPRS);
	}

	/**
	 * Splits the space-separated {@code sqref} ranges of the element so that
	 * each range gets its own copy of the element.
	 */
	public static RepeatedRow[] create(XmlElement row, SheetWriter sheetData, StringBuilder builder, WorkbookReader ctx) {
		DocumentEntry part = sheetData.part;
		String spaceSep = row.getAttributeValue(SpreadsheetTags.sqref);
		// An empty sqref yields no instances and leaves the element unchanged.
		if (spaceSep.isEmpty()) return EMPTY;
		String[] sqrefs = Utils.splitOn(spaceSep, ' ');
		RepeatedRow[] ranges = new RepeatedRow[sqrefs.length];
		// Every range is parsed against this sheet. The first range stays on the original element.
		// For example, sqref "A1:A3 C1:C3" leaves A1:A3 on it and gives C1:C3 to a copy placed
		// right after.
		ranges[0] = new RepeatedRow(row, CellRange.parseQualified(sn -> part, part, sqrefs[0]), builder, ctx);
		for (int i = 1; i < ranges.length; i++) {
			//Copy the element and add it after the previous one
			XmlElement rowCopy = new XmlElement(row);
			row.insertAfter(rowCopy);
			// Advancing row makes the next copy go after this one, keeping the copies in sqref
			// order.
			row = rowCopy;
			ranges[i] = new RepeatedRow(row, CellRange.parseQualified(sn -> part, part, sqrefs[i]), builder, ctx);
		}
		return ranges;
	}

	public final void render() {
		StringBuilder sb = builder;
		sb.setLength(0);
		rowRef.appendTo(sb);
		row.setAttribute(SpreadsheetTags.sqref, sb.toString());
	}

	/**
	 * Adds {@code rowCount} copies of the element after itself, each with its
	 * range moved down by a multiple of {@code rowWidth}; named tokens matching
	 * a formula's key are replaced by the value from {@code rowExpansionMap}.
	 */
	public final void expandRowsWithMap(int rowCount, int rowWidth, ArrayList<RepeatedRow> result, WorkbookReader ctx, HashMap<String, String> rowExpansionMap) {
		// Each copy is made from the original and inserted right after it, with offsets produced
		// from largest to smallest. Example: rowCount 3, rowWidth 2 gives offsets 6, 4, 2, so the
		// elements end up ordered original, +2, +4, +6, while result receives them as +6, +4, +2.
		XmlElement row = this.row;
		StringBuilder sb = builder;
		while (--rowCount >= 0) {
			XmlElement copy = new XmlElement(row);
			row.insertAfter(copy);
			int currentRowWidth = rowWidth * (rowCount + 1);
			CellRange rngCopy = rowRef.offsetRows(currentRowWidth);
			sb.setLength(0);
			rngCopy.appendTo(sb);
			copy.setAttribute(SpreadsheetTags.sqref, sb.toString());
			int exprIdx = 0;
			int ruleNo = 0;
			for (XmlElement child = copy.getFirstChild(); child != null && exprIdx < expressions.length; child = child.getNextSibling()) {
				if (!SpreadsheetTags.cfRule.equals(child.name) || !"expression".equals(child.getAttributeValue(SpreadsheetTags.type))) continue;
				XmlElement formulaEl = child.getChild(SpreadsheetTags.formulaElement);
				if (formulaEl == null || formulaEl.text == null || formulaEl.text.isEmpty()) continue;
				if (!keptRules.get(ruleNo++)) continue;
				Formula rel = expressions[exprIdx++];
				StringBuilder fb = rel.builder;
				fb.setLength(0);
				DocumentEntry sheet = rowRef.sheet;
				// Non-fixed tokens on the element's sheet that contain or overlap its range move
				// by the offset. Other non-fixed tokens with a fixed start or end keep their
				// original text, and the rest are written from their range unchanged. A name token
				// equal to mapKey takes the mapped value when the map is not empty.
				for (int t = 0; t < rel.tokens.size(); t++) {
					Formula.Token token = rel.tokens.get(t);
					if (token.reference != null && token.reference.sheet == sheet) {
						CellRange tokenRange = token.reference;
						if (!tokenRange.wholeColumns) {
							if (tokenRange.containsRange(rowRef) || tokenRange.overlaps(rowRef)) {
								tokenRange.appendRowOffset(currentRowWidth, fb);
								continue;
							}
							if (tokenRange.absoluteStartRow || tokenRange.absoluteEndRow) {
								fb.append(token.text);
								continue;
							}
						}
						tokenRange.appendTo(fb);
					} else if (token.isPlaceholder && token.key.equals(rel.variableName) && rowExpansionMap.size() > 0) {
						fb.append(rowExpansionMap.get(rel.variableName));
					} else {
						fb.append(token.text);
					}
				}
				formulaEl.text = fb.toString();
			}
			result.add(new RepeatedRow(copy, rngCopy, sb, ctx));
		}
	}

	/**
	 * Copies the element as expandRowsWithMap does, but moves the range across columns. Each
	 * expression is produced by renderForCell from the element's range and the offset.
	 */
	public final void expandRows(int rowCount, int rowWidth, ArrayList<RepeatedRow> result, WorkbookReader ctx) {
		XmlElement row = this.row;
		StringBuilder sb = builder;
		while (--rowCount >= 0) {
			XmlElement copy = new XmlElement(row);
			row.insertAfter(copy);
			int currentRowWidth = rowWidth * (rowCount + 1);
			CellRange rngCopy = rowRef.offsetColumns(currentRowWidth);
			sb.setLength(0);
			rngCopy.appendTo(sb);
			copy.setAttribute(SpreadsheetTags.sqref, sb.toString());
			int exprIdx = 0;
			int ruleNo = 0;
			for (XmlElement child = copy.getFirstChild(); child != null && exprIdx < expressions.length; child = child.getNextSibling()) {
				if (SpreadsheetTags.cfRule.equals(child.name) && "expression".equals(child.getAttributeValue(SpreadsheetTags.type))) {
					XmlElement formulaEl = child.getChild(SpreadsheetTags.formulaElement);
					if (formulaEl != null && formulaEl.text != null && !formulaEl.text.isEmpty() && keptRules.get(ruleNo++)) {
						formulaEl.text = expressions[exprIdx++].renderForCell(rowRef, currentRowWidth);
					}
				}
			}
			result.add(new RepeatedRow(copy, rngCopy, sb, ctx));
		}
	}
}
