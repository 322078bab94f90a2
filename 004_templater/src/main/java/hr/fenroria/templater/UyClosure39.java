package hr.fenroria.templater;

final class UyClosure39 extends AbstractFunction implements UnaryFunction
{
    private final WordTemplater owner;
    @Override
    public final Object apply(Object unused)
    {
        BoxedValues.toInt(unused);
        return new WordTemplater(owner.source, false, owner.transforms, owner.resolver, owner.mode);
    }
    public UyClosure39(WordTemplater owner)
    {
        this.owner = owner;
    }
}
