/*
 * Splits an element's space-separated sqref attribute and gives each range its own element. The
 * first range stays on the template, and each later one goes to a deep clone inserted after the
 * previous element, so document order follows sqref order. Each part is parsed by RangeParser with
 * a mapper that always returns the given document.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SqrefParser
{
	public static SqrefParser	MODULE$;
	
	public static SqrefCell[] parseSqref(final Element template, final DocumentSource d)
	{
		final String[] sqref = new StringOps(template.getAttribute("sqref")).split(' ');
		final SqrefCell[] cells = new SqrefCell[sqref.length];
		{
			// always resolves to the given document
			final class FirstRangeSource extends AbstractFunction implements Mapper
			{
				private final DocumentSource source;

				@Override
				public final Object apply(Object r)
				{
					return source;
				}

				public FirstRangeSource(final DocumentSource source)
				{
					super();
					this.source = source;
				}
			}
			final Optional range = RangeParser.MODULE$.parseRange(new FirstRangeSource(d), d, sqref[0]);
			cells[0] = new SqrefCell(template, (CellRange) range.get());
		}
		Element node = template;
		// node tracks the last inserted element: "A1 B2 C3" leaves A1 on the template, then a
		// clone for B2, then one for C3 after it.
		for(int i = 1; i < cells.length; i++)
		{
			// Clones keep the template's full sqref attribute; only the SqrefCell holds the single
			// range until updateSqref writes it.
			final Element newNode = NodeOps.toElement(DomUtil.wrap(template.cloneNode(true)));
			NodeOps.insertAfter(DomUtil.wrap(node), newNode);
			node = newNode;
			// always resolves to the given document
			final class NextRangeSource extends AbstractFunction implements Mapper
			{
				private final DocumentSource source;

				@Override
				public final Object apply(Object r)
				{
					return source;
				}

				public NextRangeSource(final DocumentSource source)
				{
					super();
					this.source = source;
				}
			}
			final Optional range = RangeParser.MODULE$.parseRange(new NextRangeSource(d), d, sqref[i]);
			cells[i] = new SqrefCell(newNode, (CellRange) range.get());
		}
		return cells;
	}
	
	private SqrefParser()
	{
		MODULE$ = this;
	}
	
	static
	{
		new SqrefParser();
	}
}
