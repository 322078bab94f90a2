/*
 * For each SheetParts it receives, clears the processor's shared element buffer and collects the
 * sheet part's formula elements using the sheet formula tag. It then rewrites each element's text
 * through FormulaCell with the name, formula and id maps. Sheet-name and defined-name lookups go
 * through the processor's workbook. The buffer belongs to the processor, so calls must not
 * overlap.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

final class SharedTextRewriter extends AbstractFunction implements Mapper {
	final SheetProcessor processor;
	private final HashMap idMap;
	private final HashMap nameMap;
	private final HashMap formulaMap;

	@Override
	public final Object apply(final Object v1) {
		final TemplateContext.SheetParts ci = (TemplateContext.SheetParts) v1;
		// Clearing stops elements from a previous sheet from being processed again.
		processor.elements.clear();
		DomUtil.MODULE$.collectElements(ci.sheet.getRootElement(), SheetTags.MODULE$.formula, processor.elements);
		for (int i = 0; i < processor.elements.size(); i++) {
			final Element node = (Element) processor.elements.get(i);
			// Maps a string to a sheet name through the current workbook.
			final class SheetNameLookup extends AbstractFunction implements Mapper {
				private final SharedTextRewriter owner;

				@Override
				public final Object apply(final Object v1) {
					return owner.processor.context.workbook.sheetName((String) v1);
				}

				public SheetNameLookup(SharedTextRewriter owner) {
					this.owner = owner;
				}
			}
			final class NameLookup extends AbstractFunction implements Mapper {
				private final SharedTextRewriter owner;

				@Override
				public final Object apply(final Object v1) {
					return owner.processor.context.workbook.names.resolve((String) v1);
				}

				public NameLookup(SharedTextRewriter owner) {
					this.owner = owner;
				}
			}
			// The maps are passed to rewrite as name, formula, id, which differs from the
			// constructor's order.
			node.setTextContent(new FormulaCell(
				node,
				node.getTextContent(),
				processor.visitor,
				new SheetNameLookup(this),
				ci.sheet,
				new NameLookup(this)
			).rewrite(nameMap, formulaMap, idMap));
		}
		return UnitValue.INSTANCE;
	}

	public SharedTextRewriter(SheetProcessor processor, final HashMap idMap, final HashMap nameMap, final HashMap formulaMap) {
		this.processor = processor;
		this.idMap = idMap;
		this.nameMap = nameMap;
		this.formulaMap = formulaMap;
	}
}
