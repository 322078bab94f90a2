package hr.fenroria.templater;

final class MsClosure extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(Object v1)
    {
        ((ElementWrapper) v1).changeListener.invalidate();
        return UnitValue.UNIT;
    }

    public MsClosure()
    {
    }
}
