package hr.fenroria.templater;

import org.w3c.dom.Element;

final class UyClosure37 extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object o)
    {
        return ElementInfo.of((Element) o);
    }
    public UyClosure37()
    {
    }
}
