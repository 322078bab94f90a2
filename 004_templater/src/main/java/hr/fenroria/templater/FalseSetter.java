/*
 * Calls flush(false) on each FormulaCell it receives and returns the unit value.
 */
package hr.fenroria.templater;

final class FalseSetter extends AbstractFunction implements Mapper
{
	public FalseSetter()
	{
		super();
	}

	@Override
	public final Object apply(Object r)
	{
		((FormulaCell) r).flush(false);
		return UnitValue.VALUE;
	}
}
