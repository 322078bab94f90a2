/*
 * Immutable pairing of a Sheet with the Cell array it groups, which is stored by reference.
 */
package hr.fenroria.templater;

final class EntryGroup2
{
	public final Sheet key;
	public final Cell[] entries;

	public EntryGroup2(Sheet key, Cell[] entries)
	{
		this.key = key;
		this.entries = entries;
	}
}
