/*
 * Tests whether a Tuple2's _1() equals the fixed DocumentSource, treating two nulls as equal and
 * otherwise delegating to _1().equals.
 */
package hr.fenroria.templater;

final class PairEqualsBinding extends AbstractFunction implements Mapper {

	private final DocumentSource binding;
	@Override
	public final Object apply(Object pair) {
		Object object;
		return (object = ((Tuple2) pair)._1()) == null ? this.binding == null : object.equals(this.binding);
	}

	public PairEqualsBinding(DocumentSource binding) {
		super();
		this.binding = binding;
	}

}
