/*
 * Tests whether a Tuple2's _1() equals the fixed binding, with null-aware equality. Two nulls
 * match; otherwise _1().equals(binding) decides, and the result is boxed as a Boolean.
 */
package hr.fenroria.templater;

final class MatchesBindingValue extends AbstractFunction implements Mapper {

	private final DocumentSource binding;
	@Override
	public final Object apply(Object pair) {
		Object object;
		return Boolean.valueOf((object = ((Tuple2) pair)._1()) == null ? this.binding == null : object.equals(this.binding));
	}

	public MatchesBindingValue(DocumentSource binding) {
		super();
		this.binding = binding;
	}

}
