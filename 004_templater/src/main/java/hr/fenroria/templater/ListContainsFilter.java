package hr.fenroria.templater;

import java.util.ArrayList;

/**
 * Predicate that is true when the candidate is in the given list by equals. The list is consulted
 * live on each call.
 */
final class ListContainsFilter extends AbstractFunction<Object, Object> implements UnaryFunction
{
    private final ArrayList list;
    @Override
    public final Object apply(Object candidate)
    {
        return list.contains(candidate);
    }
    public ListContainsFilter(ArrayList list)
    {
        this.list = list;
    }
}
