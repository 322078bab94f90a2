/*
 * Holds the state for processing one template row: its element, an optional table template, column
 * cache builders, an optional cell range and precomputed sqref parts. The constructor keeps
 * supplied parts as given. Without them it uses the shared holder's array when there is no
 * template, or the text of the row's child element as the only part.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RowContext
{
	public final Optional<TableTemplate>	sheetRef;
	final String[]							sqrefParts;
	final CacheRefBuilder[]					columns;
	Optional<CellRange>						cellRange;
	final boolean							partsMissing;
	public final Element					rowElement;
	private final Optional<String[]>		partsOpt;

	public final Element findChild()
	{
		return DomUtil.childNamed(this.rowElement, XmlNames.MODULE$.rowTag);
	}

	public final int getRowNumber()
	{
		final Element rEl = this.findChild();
		// A row without that child reports row number 0.
		final int rOldIndex = Never.notNull(rEl) ? DomUtil.toInt(Never.get(rEl).getAttribute("r")) : 0;
		return rOldIndex;
	}

	public RowContext(final Element rowElement, final Optional<TableTemplate> sheetRef, final CacheRefBuilder[] columns,
			Optional<String[]> all, final Optional<CellRange> cellRange)
	{
		super();
		this.rowElement = rowElement;
		this.sheetRef = sheetRef;
		this.columns = columns;
		this.cellRange = cellRange;
		this.partsMissing = all.isEmpty();
		this.partsOpt = all.isDefined() ? all : 
			sheetRef.isEmpty() ? StringArrayHolder.MODULE$.emptyParts : (Optional<String[]>) (Optional) EmptyOptional.MODULE$;
		// let's precalculate this part
		this.sqrefParts = this.partsOpt instanceof Box ? ((Box<String[]>) this.partsOpt).value :
			new String[] { DomUtil.textOf(Never.get(this.findChild())) };
	}
}
