/*
 * Reads a form control's anchor cells and its link and list ranges, keeps them in memory while
 * rows and columns are inserted, and writes them back in flush. The constructor registers the
 * instance as observer of its section. registerWithCells attaches it to the sheet cells it points
 * at. shiftBy, shiftRows and the copy made by createControlProp only change cached positions and
 * set moved. Nothing reaches the shape XML or the control part until flush runs.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.function.Function;

/**
 * A form control's anchor (from/to cells of its shape) together with the
 * linked cell and list fill range stored in its control properties part.
 * <ul>
 * <li>{@code CheckBox} controls are one row too high, all others are precise</li>
 * </ul>
 */
final class ControlAnchor {
	private static final InternedKey OBJECT_TYPE_KEY = InternedKey.of("objectType");
	private final WorkbookReader context;
	public final DocumentEntry sheet;
	private DocumentEntry controlPart;
	private final XmlElement shapeNode, linkedNode, toRowNode, fromRowNode;
	private CellRange.CellPoint fromCellKey;
	private final XmlElement toColNode, fromColNode;
	private CellRange.CellPoint toCellKey;
	public final XmlElement anchorNode;
	public CellRange fromCells;
	public CellRange toCells;
	boolean moved;
	final StringBuilder scratch;
	private final int checkBoxOffset;

	public ControlAnchor(WorkbookReader ctx, DocumentEntry ctrlPart, DocumentEntry spreadsheetXml, XmlElement shapeNode, XmlElement linkedNode, SheetTemplater.Section section, StringBuilder scratch) {
		this.context = ctx;
		this.controlPart = ctrlPart;
		this.sheet = spreadsheetXml;
		this.shapeNode = shapeNode;
		this.linkedNode = linkedNode;
		this.scratch = scratch;
		section.setObserver(this);
		fromCells = CellRange.parseOrNull(spreadsheetXml, ctrlPart.getTree().getAttributeValue(SpreadsheetTags.fmlaLink));
		toCells = CellRange.parseOrNull(spreadsheetXml, ctrlPart.getTree().getAttributeValue(SpreadsheetTags.fmlaRange));
		// Set to 1 for CheckBox controls; toRange subtracts it from the bottom row.
		checkBoxOffset = "CheckBox".equals(ctrlPart.getTree().getAttributeValue(OBJECT_TYPE_KEY)) ? 1 : 0;
		XmlElement anchor = shapeNode.findFirst(x -> SpreadsheetTags.controlFrom.equals(x.name));
		if (anchor != null) {
			toRowNode = anchor.getChild(SpreadsheetTags.anchorCol);
			fromRowNode = anchor.getChild(SpreadsheetTags.anchorRow);
			// The XML row is zero-based and is stored one-based here; the column is kept as is, so
			// row 4, col 2 gives row 5, column 2. toRowNode holds the column element and
			// fromRowNode the row element, and flush writes them back in that same pairing.
			fromCellKey = new CellRange.CellPoint(XmlUtils.parseDecimal(fromRowNode.text) + 1, XmlUtils.parseDecimal(toRowNode.text));
			this.anchorNode = anchor.parent.parent;
			XmlElement controlTo = anchor.parent.getChild(SpreadsheetTags.controlTo);
			if (controlTo != null) {
				toColNode = controlTo.getChild(SpreadsheetTags.anchorCol);
				fromColNode = controlTo.getChild(SpreadsheetTags.anchorRow);
				toCellKey = new CellRange.CellPoint(XmlUtils.parseDecimal(fromColNode.text) + 1, XmlUtils.parseDecimal(toColNode.text));
			} else {
				fromColNode = toColNode = null;
				toCellKey = null;
			}
		} else {
			fromColNode = toColNode = fromRowNode = toRowNode = null;
			toCellKey = fromCellKey = null;
			anchorNode = null;
		}
	}

	/**
	 * Registers this control on the cell of its linked range and on the cells
	 * of its list fill range.
	 */
	public final void registerWithCells(SheetWriter target, Function<DocumentEntry, SheetWriter> sheetLookup) {
		// The linked cell is created if missing, and this control is appended to its
		// pendingSparklines, which grows by one per append.
		if (this.fromCells != null) {
			SheetWriter.Cell refCell = (fromCells.sheet == target.part ? target : sheetLookup.apply(this.fromCells.sheet))
					.createRow(this.fromCells.startRow, null).getOrCreateCell(this.fromCells.startColumn);
			ControlAnchor ctrlLayout = this;
			refCell.pendingSparklines = refCell.pendingSparklines == null ? new ControlAnchor[1] : Arrays.copyOf(refCell.pendingSparklines, refCell.pendingSparklines.length + 1);
			refCell.pendingSparklines[refCell.pendingSparklines.length - 1] = ctrlLayout;
		}
		if (toCells != null) {
			SheetWriter refCx = toCells.sheet == target.part ? target : sheetLookup.apply(toCells.sheet);
			SheetWriter.Row lastChecked = null;
			// For the list range only rows and cells that already exist are used. Cells are
			// visited from the first one at or after the start column while their column does
			// not pass endColumn.
			for (int r = toCells.startRow; r <= toCells.endRow; r++) {
				SheetWriter.Row row;
				if ((row = refCx.rowNear(lastChecked, r)) != null) {
					lastChecked = row;
					int cellIdx;
					if ((cellIdx = row.indexOfCellAtOrAfter(toCells.startColumn)) != -1) {
						SheetWriter.Cell refCell = row.cells.get(cellIdx);
						while (refCell.column <= toCells.endColumn) {
							{
								ControlAnchor ctrlLayout = this;
								refCell.sparklines = refCell.sparklines == null ? new ControlAnchor[1] : Arrays.copyOf(refCell.sparklines, refCell.sparklines.length + 1);
								refCell.sparklines[refCell.sparklines.length - 1] = ctrlLayout;
							}
							if (++cellIdx < row.cells.size()) refCell = row.cells.get(cellIdx);
							else break;
						}
					}
				}
			}
		}
	}

	/*
	 * Range covered by the control's anchor; falls back to the from cell when the to cell is not set
	 */
	public final CellRange toRange() {
		// When the to point is missing or has neither a positive row nor a positive column, the range collapses
		// to the from cell. The bottom row drops by checkBoxOffset but never above the top: a
		// CheckBox from row 3 to row 6 gives rows 3-5, and from row 3 to row 3 gives row 3.
		CellRange.CellPoint help = toCellKey == null || toCellKey.column <= 0 && toCellKey.row <= 0 ? fromCellKey : toCellKey;
		return new CellRange(sheet, CellRange.columnName(fromCellKey.column), fromCellKey.row
				, CellRange.columnName(help.column), Math.max(fromCellKey.row, help.row - checkBoxOffset));
	}

	/**
	 * The linked range expands or moves right only when it contains the changed range. The list
	 * range expands when it is below the changed range and moves right when it is above it. Both
	 * anchor points always move: from (5,2) with rows 3 becomes (8,2).
	 */
	public final void shiftBy(CellRange which, int rows, int cols) {
		this.moved = true;
		if (rows > 0 && fromCells != null && fromCells.containsRange(which)) fromCells.expandRows(rows);
		if (cols > 0 && fromCells != null && fromCells.containsRange(which)) fromCells.shiftColumns(cols);
		if (rows > 0 && toCells != null && toCells.isBelow(which)) toCells.expandRows(rows);
		if (cols > 0 && toCells != null && toCells.isAbove(which)) toCells.shiftColumns(cols);
		fromCellKey = new CellRange.CellPoint(fromCellKey.row + rows, fromCellKey.column + cols);
		if (toCellKey != null) toCellKey = new CellRange.CellPoint(toCellKey.row + rows, toCellKey.column + cols);
	}

	/**
	 * Copies the control (shape, linked shape and control properties part)
	 * for the given section and moves the copy by the given extension.
	 */
	final void createControlProp(CellRange shape, SheetTemplater.Section ref, int extensionX, int extensionY) {
		// The copy gets ref.shapeName as its control's shape id and joins the original's parent.
		// The linked copy takes "_x0000_s" plus that name as its spid when the original has one,
		// or as its id when the original id has that prefix. A new control part is made from this
		// one and related to the sheet. The new anchor observes ref and is shifted by the
		// extension, rows by extensionY.
		XmlElement newShape = new XmlElement(shapeNode);
		XmlElement controlNode = newShape.findFirst(x -> SpreadsheetTags.control.equals(x.name));
		controlNode.setAttribute(SpreadsheetTags.shapeId, ref.shapeName);
		this.shapeNode.parent.addChild(newShape);
		XmlElement newLinked = this.linkedNode != null ? new XmlElement(this.linkedNode) : null;
		if (newLinked != null) {
			this.linkedNode.parent.addChild(newLinked);
			scratch.setLength(0);
			scratch.append("_x0000_s").append(ref.shapeName);
			if (linkedNode.getAttributeValue(SpreadsheetTags.officeSpid).length() > 0) {
				newLinked.setAttribute(SpreadsheetTags.officeSpid, scratch.toString());
			} else if (linkedNode.getAttributeValue(XmlUtils.idAttribute).startsWith("_x0000_s")) {
				newLinked.setAttribute(XmlUtils.idAttribute, scratch.toString());
			}
		}
		DocumentEntry newPart = this.context.pkg.copyPart("xl/ctrlProps", "ctrlProp", "application/vnd.ms-excel.controlproperties+xml", this.controlPart);
		String relID = this.context.pkg.addRelationship(this.sheet.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/ctrlProp", newPart);
		controlNode.setAttribute(XmlUtils.relationshipId, relID);
		ControlAnchor anchor = new ControlAnchor(context, newPart, this.sheet, newShape, newLinked, ref, scratch);
		anchor.shiftBy(shape, extensionY, extensionX);
	}

	public final void shiftRows(CellRange arrayWriter, int newRows) {
		// Nothing changes when the from point lies inside the array range. Otherwise only a list
		// range containing it grows by newRows, and the control is marked moved.
		if (fromCellKey.isWithin(arrayWriter)) return;
		if (toCells != null && toCells.containsRange(arrayWriter)) {
			toCells.grow(newRows, 0);
			this.moved = true;
		}
	}

	public final void flush() {
		if (!moved) return;
		// Ranges go to the control part's link and range attributes, and anchor rows are written
		// back zero-based, so a stored row 8 becomes 7. Clearing moved makes further calls do
		// nothing until the next shift.
		if (fromCells != null) controlPart.getTree().setAttribute(SpreadsheetTags.fmlaLink, fromCells.render(scratch));
		if (toCells != null) controlPart.getTree().setAttribute(SpreadsheetTags.fmlaRange, toCells.render(scratch));
		if (fromRowNode != null && toRowNode != null) {
			fromRowNode.text = Integer.toString(fromCellKey.row - 1);
			toRowNode.text = Integer.toString(fromCellKey.column);
		}
		if (fromColNode != null && toColNode != null) {
			fromColNode.text = Integer.toString(toCellKey.row - 1);
			toColNode.text = Integer.toString(toCellKey.column);
		}
		this.moved = false;
	}
}
