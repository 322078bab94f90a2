/*
 * Tests null-aware equality between a TemplateCell's part and the fixed DocumentSource. Two nulls
 * match; otherwise the cell part's equals decides.
 */
package hr.fenroria.templater;

final class MatchesOwnBinding extends AbstractFunction implements Mapper {

	private final DocumentSource binding;
	@Override
	public final Object apply(Object cell) {
		DocumentSource part;
		return (part = ((TemplateCell) cell).part) == null ? this.binding == null : part.equals(this.binding);
	}

	public MatchesOwnBinding(DocumentSource binding) {
		super();
		this.binding = binding;
	}

}
