/*
 * A fallback supplier that yields nothing: each get call throws IllegalArgumentException.
 */
package hr.fenroria.templater;

final class MissingRowSupplier extends Supplier<NoValue> implements Mapper {
	@Override
	public final Object get() {
		throw new IllegalArgumentException("Unable to find row");
	}

	public MissingRowSupplier() {}
}
