/*
 * Takes a pair whose first element is a (key, TagList) pair and whose second element is a
 * TemplateContext2. It adds the context to the list; once the list reports completion, it removes
 * the key from the owner's placeholders and returns the removal result. A null argument raises
 * MatchFailure.
 */
package hr.fenroria.templater;

final class TagListCompleter extends AbstractFunction implements UnaryFunction
{
    private final WordTemplater owner;
    @Override
    public final Object apply(final Object arg)
    {
        final Pair pair;
        if((pair = (Pair)arg) != null)
        {
            TagList tags;
            (tags = (TagList)((Pair)pair.first()).second()).add((TemplateContext2)pair.second());
            if(tags.isComplete())
            {
                return owner.placeholders.remove(((Pair)pair.first()).first());
            }
            return UnitValue.value;
        }
        else throw new MatchFailure(pair);
    }
    public TagListCompleter(WordTemplater owner)
    {
        this.owner = owner;
    }
}
