/*
 * Writes each SqrefCell's current range into its element's sqref attribute, returning unit.
 */
package hr.fenroria.templater;

final class SqrefApplier extends AbstractFunction implements Mapper
{
	public SqrefApplier()
	{
		super();
	}

	@Override
	public final Object apply(Object r)
	{
		((SqrefCell) r).updateSqref();
		return UnitValue.VALUE;
	}
}
