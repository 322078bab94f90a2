/*
 * Takes a display name and, only when the optional sheet source holds an element, sets that
 * element's sheet attribute through a SheetAttrSetter bound to this handler and the name. The
 * parent linker, rejected when null, supplies the lookup state.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SheetNameHandler extends AbstractFunction implements Mapper
{
	public SheetNameHandler(final PivotTableLinker parent, final Optional sheetSource)
	{
		super();
		if(parent == null)
		{
			throw new NullPointerException();
		}
		this.parent = parent;
		this.sheetSource = sheetSource;
	}

	@Override
	public final Object apply(Object r)
	{
		final String displayName = (String) r;
		final SheetAttrSetter setSheetAttr = new SheetAttrSetter(this, displayName);
		final Optional sheetSource = this.sheetSource;
		if(!sheetSource.isEmpty())
		{
			setSheetAttr.setSheetAttr((Element) sheetSource.get());
		}
		return UnitValue.VALUE;
	}

	final PivotTableLinker					parent;
	private Optional	sheetSource;
}
