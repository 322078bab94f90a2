/*
 * Immutable key and value string pair tagged with its Sheet.
 */
package hr.fenroria.templater;

final class TagEntry extends Object
{
	public final Sheet type;
	public final String key, value;

	public TagEntry(String key, String value, Sheet type)
	{
		this.key = key;
		this.value = value;
		this.type = type;
	}
}
