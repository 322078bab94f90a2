/*
 * Tests whether a TableTemplate's sheetPart is the very same DocumentSource object as the fixed
 * binding, compared by reference and not with equals.
 */
package hr.fenroria.templater;

final class MatchesBindingOwner extends AbstractFunction implements Mapper {

	private final DocumentSource binding;
	@Override
	public final Object apply(Object node) {
		return Boolean.valueOf(((TableTemplate) node).sheetPart == this.binding);
	}

	public MatchesBindingOwner(DocumentSource binding) {
		super();
		this.binding = binding;
	}

}
