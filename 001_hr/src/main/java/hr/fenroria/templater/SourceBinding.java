/*
 * Captures a Token's sheet and cell reference when it is constructed.
 */
package hr.fenroria.templater;

final class SourceBinding
{
	public final Sheet key;
	public final CellRef node;

	SourceBinding(Token token)
	{
		key = token.sheet;
		node = token.cellRef;
	}
}
