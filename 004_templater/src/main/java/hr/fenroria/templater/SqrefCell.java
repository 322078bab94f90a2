/*
 * Pairs an element with a cell range and writes that range into the element's sqref attribute. The
 * cloning methods duplicate the element next to itself, offset each copy by a multiple of step in
 * columns or rows, and append the new cells to the caller's list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class SqrefCell
{
	private final Element element;
	final CellRange range;

	public final void updateSqref()
	{
		this.element.setAttribute("sqref", this.range.formatReference());
	}

	public final void cloneAcross(final int count, final int step, final ArrayList<SqrefCell> refs)
	{
		// Counting down while inserting straight after the original keeps copies in ascending
		// order: with count 3 and step 2, offsets 6, 4, 2 are inserted in turn, so the document
		// reads 2, 4, 6, while the list receives 6, 4, 2.
		for(int i = count - 1; i >= 0; i--)
		{
			final Element newNode = (Element) this.element.cloneNode(true);
			NodeOps.insertAfter(DomUtil.wrap(this.element), newNode);
			final CellRange offRange = this.range.offsetColumns((i + 1) * step);
			newNode.setAttribute("sqref", offRange.formatReference());
			refs.add(new SqrefCell(newNode, offRange));
		}
	}
	
	public final void cloneDown(final int count, final int step, final ArrayList<SqrefCell> refs)
	{
		for(int i = count - 1; i >= 0; i--)
		{
			final Element newNode = (Element) this.element.cloneNode(true);
			NodeOps.insertAfter(DomUtil.wrap(this.element), newNode);
			final CellRange offRange = this.range.offsetRows((i + 1) * step);
			newNode.setAttribute("sqref", offRange.formatReference());
			refs.add(new SqrefCell(newNode, offRange));
		}
	}

	public SqrefCell(final Element element, final CellRange range)
	{
		this.element = element;
		this.range = range;
	}
}
