/*
 * Sets the name attribute of an optional element from a key. setName builds a NameAttrSetter for
 * the key and applies it only when the optional holds an element, so an empty optional makes the
 * call a no-op.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SheetEntryNameSetter extends AbstractFunction implements Mapper
{
	public final void setName(final String displayName)
	{
		final NameAttrSetter setAttr = new NameAttrSetter(this, displayName);
		final Optional names = this.names;
		if(!names.isEmpty())
		{
			setAttr.applyName((Element) names.get());
		}
	}

	@Override
	public final Object apply(Object r)
	{
		setName((String) r);
		return UnitValue.VALUE;
	}

	public SheetEntryNameSetter(final PivotTableLinker owner, final Optional names)
	{
		super();
		if(owner == null)
		{
			throw new NullPointerException();
		}
		this.owner = owner;
		this.names = names;
	}

	final PivotTableLinker				owner;
	private final Optional				names;
	/**
	 * Writes not the key itself but the displayName of the TableTemplate.Entry stored under the
	 * key in cacheIds of the PivotTableLinker, which it reaches through owner.owner.
	 */
	private class NameAttrSetter extends AbstractFunction implements Mapper
	{
		public final void applyName(final Element elem)
		{
			elem.setAttribute("name", ((TableTemplate.Entry) owner.owner.cacheIds.get(key)).displayName);
		}

		@Override
		public final Object apply(Object r)
		{
			applyName((Element) r);
			return UnitValue.VALUE;
		}

		public NameAttrSetter(final SheetEntryNameSetter owner, final String key)
		{
			super();
			if(owner == null)
			{
				throw new NullPointerException();
			}
			this.owner = owner;
			this.key = key;
		}

		private final SheetEntryNameSetter			owner;
		private final String				key;
	}
}
