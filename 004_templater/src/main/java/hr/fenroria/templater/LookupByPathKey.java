/*
 * Resolves a key string through the update's resolver, passing the update's keyBuilder and
 * sheetKey along with it, and returns whatever the resolver yields.
 */
package hr.fenroria.templater;

final class LookupByPathKey extends AbstractFunction implements Mapper {

	private final SheetTemplater.CellRowUpdate lookup;
	@Override
	public final Object apply(Object key) {
		return this.lookup.resolver.resolve(this.lookup.keyBuilder, this.lookup.sheetKey, (String) key);
	}

	public LookupByPathKey(SheetTemplater.CellRowUpdate lookup) {
		super();
		this.lookup = lookup;
	}

}
