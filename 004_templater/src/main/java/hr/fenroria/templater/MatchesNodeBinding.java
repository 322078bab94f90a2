/*
 * Tests whether a TemplateCell's rangeInfo holds exactly this TableTemplate, compared by reference
 * rather than with equals.
 */
package hr.fenroria.templater;

final class MatchesNodeBinding extends AbstractFunction implements Mapper {

	private final TableTemplate binding;
	@Override
	public final Object apply(Object cell) {
		return Boolean.valueOf(((TemplateCell) cell).cellInfo.rangeInfo.get() == this.binding);
	}

	public MatchesNodeBinding(TableTemplate binding) {
		super();
		this.binding = binding;
	}

}
