/*
 * Tracks comment cells whose references must move when template rows or columns are shifted or
 * copied. The constructor pairs comment elements with x:ClientData shape data by position into
 * RefCell objects. shift and shiftRefs change only the in-memory position and set dirty flags.
 * writeRef later pushes a changed position into the comment's ref attribute and the shape's x:Row
 * and x:Column. copyRows clones both elements, registers the copies and offsets them.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RowRefSet
{
	public static final class RefCell
	{
		/**
		 * Joins the text of the comment's t elements in document order using the owner's shared
		 * buffer, so calls on cells of one set must not overlap.
		 */
		public final String getText()
		{
			final StringBuilder buf = this.owner.textBuffer;
			buf.setLength(0);
			for(int i = 0; i < this.textNodes.size(); i++)
			{
				final Node el = this.textNodes.get(i);
				buf.append(el.getTextContent());
			}
			return buf.toString();
		}
		
		final Element		rowElement;
		private final Attr	refAttr;
		final Element		cellElement;
		final RowRefSet		owner;
		boolean				changed;
		/**
		 * Position last written to the DOM; writeRef compares the current range with it to get the
		 * delta for the shape's coordinates.
		 */
		private int			baseRow;
		private int			baseCol;
		final ArrayList<Element> textNodes;
		
		public final void shift(final int rd, final int cd)
		{
			this.changed = true;
			this.range = new CellRange.IndexedCell(this.range.row + rd, this.range.column + cd);
			this.owner.dirty = true;
		}
		
		public final void writeRef()
		{
			if(this.changed)
			{
				this.changed = false;
				final String refValue = Names.MODULE$.combine(RangeParser.MODULE$.columnName(this.range.column), Integer.toString(this.range.row));
				this.refAttr.setValue(refValue);
				
				// Shape coordinates are moved by the change since the last write rather than set
				// from the ref, so any offset they keep from the ref survives: base row 4 and
				// current row 7 add 3, turning an x:Row of 3 into 6.
				final int rd = this.range.row - this.baseRow;
				final int cd = this.range.column - this.baseCol;
				this.baseRow = this.range.row;
				this.baseCol = this.range.column;
				final Element values = NodeOps.firstChildNamed(DomUtil.wrap(this.cellElement), "x:ClientData");
				if(Never.notNull(values))
				{
					final Element txtRows = NodeOps.firstChildNamed(DomUtil.wrap(Never.get(values)), "x:Row");
					final Element txtCols = NodeOps.firstChildNamed(DomUtil.wrap(Never.get(values)), "x:Column");
					
					if((rd != 0) && Never.notNull(txtRows))
					{
						final int row = DomUtil.toInt(Never.get(txtRows).getTextContent()) + rd;
						Never.get(txtRows).setTextContent(Integer.toString(row));
					}
					if((cd != 0) && Never.notNull(txtCols))
					{
						final int col = DomUtil.toInt(Never.get(txtCols).getTextContent()) + cd;
						Never.get(txtCols).setTextContent(Integer.toString(col));
					}
				}
			}
		}
		
		public RefCell(final Element rowElement, final Attr refAttr, final Element cellElement, final RowRefSet owner)
		{
			this.rowElement = rowElement;
			this.refAttr = refAttr;
			this.cellElement = cellElement;
			this.owner = owner;

			this.changed = false;
			this.range = RangeParser.MODULE$.parseIndex(refAttr.getValue());
			this.baseRow = this.range.row;
			this.baseCol = this.range.column;
			
			this.textNodes = DomUtil.MODULE$.elementsNamed(rowElement, "t");
		}
		
		CellRange.IndexedCell range;
	}

	public RowRefSet(final DocumentSource comments, final DocumentSource data)
	{
		final ArrayList<Element> dataElems = DomUtil.MODULE$.elementsNamed(data.getRootElement(), "x:ClientData");
		final ArrayList<Element> commentElems = DomUtil.MODULE$.elementsNamed(comments.getRootElement(), XmlNames.MODULE$.commentTag);
		// Elements are matched by index and pairing stops at the shorter list, so the i-th comment
		// belongs to the i-th shape.
		for(int i = 0; i < dataElems.size() && i < commentElems.size(); i++)
		{
			final Element dataElem = dataElems.get(i);
			final Element commentElem = commentElems.get(i);
			final Attr attr = commentElem.getAttributeNode("ref");
			if(attr == null)
			{
				continue;
			}
			
			this.refs.add(new RefCell(commentElem, attr, NodeOps.toElement(DomUtil.wrap(dataElem.getParentNode())), this));
		}
	}
	
	/**
	 * Returns the cells whose current position lies inside range; with no cells at all it returns
	 * the shared empty list, which callers must not add to.
	 */
	public final ArrayList<RefCell> findRefs(final CellRange range)
	{
		if(this.refs.size() == 0)
		{
			return EmptyRefCells.MODULE$.empty;
		}
		final ArrayList<RefCell> list = new ArrayList<RefCell>();
		for(int i = 0; i < refs.size(); i++)
		{
			final RefCell ref;
			if((ref = refs.get(i)).range.containsCellIn(range))
			{
				list.add(ref);
			}
		}
		return list;
	}

	public final void shiftRefs(final CellRange range, final int shift)
	{
		for(int i = 0; i < refs.size(); i++)
		{
			final RefCell ref = refs.get(i);
			// Only cells strictly right of the start column and within the rows move: with start
			// column 2, rows 3 to 5 and shift 2, a cell at column 4, row 4 moves to column 6,
			// while one at column 2 stays.
			if((ref.range.column > range.startColumnIndex) && (ref.range.row >= range.startRow) && (ref.range.row <= range.endRow))
			{
				ref.shift(0, shift);
			}
		}
	}
	
	public final ArrayList<RefCell> copyRows(final ArrayList<RefCell> rows, final int rowDelta, final int colDelta)
	{
		if(rows.isEmpty())
		{
			return EmptyRefCells.MODULE$.empty;
		}
		final ArrayList<RefCell> copy = new ArrayList<RefCell>(rows.size());
		for(int i = 0; i < rows.size(); i++)
		{
			final RefCell row = rows.get(i);
			final RefCell r;
			// Pending moves are written first so the clone carries the current ref and shape
			// coordinates, making the new cell's base equal its parsed position.
			row.writeRef();
			
			final Element rowParent = Never.get(NodeOps.maybeElement(DomUtil.wrap(row.rowElement.getParentNode())));
			// The clone is inserted through the parent and then read back as the parent's next
			// element sibling, so both calls must agree on where it lands.
			NodeOps.insertAfter(DomUtil.wrap(rowParent),
					NodeOps.toElement(DomUtil.wrap(row.rowElement.cloneNode(true))));
			final Element newRow = Never.get(NodeOps.nextElementSibling(DomUtil.wrap(rowParent)));
			final Element cellParent = Never.get(NodeOps.maybeElement(DomUtil.wrap(row.cellElement.getParentNode())));
			NodeOps.insertAfter(DomUtil.wrap(cellParent),
					NodeOps.toElement(DomUtil.wrap(row.cellElement.cloneNode(true))));
			final Element newCell = Never.get(NodeOps.nextElementSibling(DomUtil.wrap(cellParent)));
			
			r = new RefCell(newRow, newRow.getAttributeNode("ref"), newCell, row.owner);
			r.shift(rowDelta, colDelta);
			row.owner.dirty = true;
			
			this.refs.add(r);
			copy.add(r);
		}
		this.dirty = true;
		return copy;
	}
	
	final ArrayList<RefCell>	refs	= new ArrayList<RefCell>();
	boolean						dirty	= false;
	
	final StringBuilder textBuffer = new StringBuilder();
}
