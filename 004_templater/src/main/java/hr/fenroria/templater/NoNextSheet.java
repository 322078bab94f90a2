/*
 * Supplier whose get always throws IllegalArgumentException, reporting that no next sheet was
 * found.
 */
package hr.fenroria.templater;

final class NoNextSheet extends Supplier<NoValue> implements Mapper
{
	public NoNextSheet()
	{
		super();
	}

	@Override
	public final NoValue get()
	{
		throw new IllegalArgumentException("Can't find next sheet");
	}
}
