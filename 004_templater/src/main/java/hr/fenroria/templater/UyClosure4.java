package hr.fenroria.templater;

import java.util.ArrayList;

final class UyClosure4 extends AbstractFunction<Object, Object> implements UnaryFunction
{
    private final ArrayList list;
    @Override
    public final Object apply(Object candidate)
    {
        return list.contains(candidate);
    }
    public UyClosure4(ArrayList list)
    {
        this.list = list;
    }
}
