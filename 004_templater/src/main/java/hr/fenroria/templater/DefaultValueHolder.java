/*
 * Holds one shared supplier of UnitValue.VALUE as emptyProvider; the static initializer creates it
 * together with the singleton.
 */
package hr.fenroria.templater;

final class DefaultValueHolder
{
	public static DefaultValueHolder INSTANCE;
	public final StreamFactory<UnitValue> emptyProvider;

	private DefaultValueHolder()
	{
		super();
		DefaultValueHolder.INSTANCE = this;
		this.emptyProvider = new DefaultValueSupplier();
	}

	static
	{
		new DefaultValueHolder();
	}
}
