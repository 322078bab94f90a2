/*
 * For each cell part it receives, clears the processor's shared element buffer and fills it with
 * the formula elements found under the part's root. It then replaces each element's text with the
 * result of FormulaCell.rewrite, using the name, formula and id maps supplied at construction. Two
 * local lookups resolve sheet names and defined names through the processor's workbook. The buffer
 * belongs to the processor, so calls must not overlap with other users of it.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

final class CellTextRewriter extends AbstractFunction implements Mapper {
	final SheetProcessor processor;
	private final HashMap idMap;
	private final HashMap nameMap;
	private final HashMap formulaMap;

	@Override
	public final Object apply(final Object v1) {
		final Mixin.Cell t = (Mixin.Cell) v1;
		// The buffer is reused across calls, so without clearing it, elements from an earlier part
		// would be rewritten again.
		processor.elements.clear();
		DomUtil.MODULE$.collectElements(t.part.getRootElement(), CellTags.MODULE$.formula, processor.elements);
		for (int i = 0; i < processor.elements.size(); i++) {
			final Element node = (Element) processor.elements.get(i);
			// Gives FormulaCell a way to map a string to a sheet name through the current
			// workbook.
			final class CellSheetNameLookup extends AbstractFunction implements Mapper {
				private final CellTextRewriter owner;

				@Override
				public final Object apply(final Object v1) {
					return owner.processor.context.workbook.sheetName((String) v1);
				}

				public CellSheetNameLookup(CellTextRewriter owner) {
					this.owner = owner;
				}
			}
			final class CellNameLookup extends AbstractFunction implements Mapper {
				private final CellTextRewriter owner;

				@Override
				public final Object apply(final Object v1) {
					return owner.processor.context.workbook.names.resolve((String) v1);
				}

				public CellNameLookup(CellTextRewriter owner) {
					this.owner = owner;
				}
			}
			// The maps are passed to rewrite as name, formula, id, which is not the order the
			// constructor takes them in.
			node.setTextContent(new FormulaCell(
				node, node.getTextContent(),
				processor.visitor,
				new CellSheetNameLookup(this),
				t.part,
				new CellNameLookup(this))
			.rewrite(nameMap, formulaMap, idMap));
		}
		return UnitValue.INSTANCE;
	}

	public CellTextRewriter(SheetProcessor processor, final HashMap idMap, final HashMap nameMap, final HashMap formulaMap) {
		this.processor = processor;
		this.idMap = idMap;
		this.nameMap = nameMap;
		this.formulaMap = formulaMap;
	}
}
