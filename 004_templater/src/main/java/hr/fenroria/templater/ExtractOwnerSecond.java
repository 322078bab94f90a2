/*
 * Maps a CacheRefBuilder to the CellRange stored in its range field.
 */
package hr.fenroria.templater;

final class ExtractOwnerSecond extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object builder) {
		return ((CacheRefBuilder) builder).range;
	}

	public ExtractOwnerSecond() {}

}
