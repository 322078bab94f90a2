/*
 * Maps a TableTemplate.TableInfo to the value of its part field.
 */
package hr.fenroria.templater;

final class ExtractNodeValue extends AbstractFunction implements Mapper {

	@Override
	public final Object apply(Object node) {
		return ((TableTemplate.TableInfo) node).part;
	}

	public ExtractNodeValue() {}

}
