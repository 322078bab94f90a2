/*
 * Sets an element's sheet attribute to the value the linker source's sheetLookup returns for the
 * stored name. The lookup also receives the relations of the linker's first and second parts,
 * reached through the owning SheetNameHandler.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SheetAttrSetter extends AbstractFunction implements Mapper
{
	public final void setSheetAttr(final Element referencedNode)
	{
		referencedNode.setAttribute("sheet",
			this.owner.parent.source.sheetLookup.lookup(sheetName, this.owner.parent.first.relations, this.owner.parent.second.relations));
	}

	@Override
	public final Object apply(Object r)
	{
		setSheetAttr((Element) r);
		return UnitValue.VALUE;
	}

	public SheetAttrSetter(final SheetNameHandler owner, final String sheetName)
	{
		super();
		if(owner == null)
		{
			throw new NullPointerException();
		}
		this.owner = owner;
		this.sheetName = sheetName;
	}

	private final SheetNameHandler		owner;
	private final String					sheetName;
}
