/*
 * For a writer, finds the first scope candidate that TableTagMatcher accepts, converts it to a key
 * with NumberChecks.toKey, and returns that key paired with the writer. The result is empty when
 * no candidate matches.
 */
package hr.fenroria.templater;

import java.util.Collection;

final class CandidateKeyPairer extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object scopeObj)
    {
        TemplateWriter scope = (TemplateWriter)scopeObj;
        OptionalValue found;
        OptionalValue result;

        if((found = CollectionOps.first(Names.asIterable((Collection)scope.scope.candidates), new TableTagMatcher())) instanceof Box)
        {
            Box location = (Box)found;
            Object key = NumberChecks.toKey(location.value);
            result = new Box<>(new Pair<>(key, scope));
        }
        else result = EmptyValue.MODULE$;

        return result;
    }
    public CandidateKeyPairer()
    {
    }
}
