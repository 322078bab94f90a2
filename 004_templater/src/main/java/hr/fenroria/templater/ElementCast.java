/*
 * Casts each mapped value to a DOM Element and returns it unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementCast extends AbstractFunction implements Mapper
{
	public ElementCast()
	{
		super();
	}

	@Override
	public final Object apply(Object r)
	{
		return (Element) r;
	}
}
