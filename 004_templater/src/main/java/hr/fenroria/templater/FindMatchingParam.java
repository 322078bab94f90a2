/*
 * Finds the table template that covers a parameter name on the update's sheet and returns it as an
 * Optional. The update's matchedSheet wins when it is defined and covers the name. Otherwise the
 * first covering entry of tableInfos is returned, and None if there is none.
 */
package hr.fenroria.templater;

final class FindMatchingParam extends AbstractFunction implements Mapper {

	private final SheetTemplater.CellRowUpdate update;
	@Override
	public final Object apply(Object param) {
		Optional matchedNode;
		if (this.update.matchedSheet.isDefined() ? ((TableTemplate) this.update.matchedSheet.get()).covers(this.update.context.sheet, (String) param) : false)
			matchedNode = this.update.matchedSheet;
		else {
			matchedNode = None.MODULE$;
			// The loop stops at the first hit, so earlier tableInfos entries take precedence over
			// later ones.
			for (int i = 0; matchedNode.isEmpty() && i < this.update.tableInfos.length; i++)
				if (this.update.tableInfos[i].covers(this.update.context.sheet, (String) param))
					matchedNode = new Box<>(this.update.tableInfos[i]);
		}
		return matchedNode;
	}

	public FindMatchingParam(SheetTemplater.CellRowUpdate update) {
		super();
		this.update = update;
	}

}
