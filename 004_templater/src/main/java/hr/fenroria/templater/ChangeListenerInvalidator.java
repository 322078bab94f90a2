/*
 * Calls invalidate on the change listener of each element wrapper and returns unit.
 */
package hr.fenroria.templater;

final class ChangeListenerInvalidator extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        ((ElementWrapper) v1).changeListener.invalidate();
        return UnitValue.UNIT;
    }

    public ChangeListenerInvalidator()
    {
    }
}
