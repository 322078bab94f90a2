/*
 * Returns whether an element's Type attribute equals the type value held by DomUtil's singleton; a
 * null attribute matches only a null expected value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TypeAttrFilter extends AbstractFunction implements Mapper
{
	public TypeAttrFilter()
	{
		super();
	}

	@Override
	public final Object apply(Object r)
	{
		final String typeValue = ((Element) r).getAttribute("Type");
		return typeValue == null ? DomUtil.MODULE$.typeValue == null : typeValue.equals(DomUtil.MODULE$.typeValue);
	}
}
