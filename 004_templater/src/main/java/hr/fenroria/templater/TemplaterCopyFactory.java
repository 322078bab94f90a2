/*
 * Builds a new WordTemplater over the owner's source, transforms, resolver and mode, with the
 * boolean flag set to false. The argument is only unboxed as an int, so every call yields an
 * equivalent new templater.
 */
package hr.fenroria.templater;

final class TemplaterCopyFactory extends AbstractFunction implements UnaryFunction
{
    private final WordTemplater owner;
    @Override
    public final Object apply(Object unused)
    {
        BoxedValues.toInt(unused);
        return new WordTemplater(owner.source, false, owner.transforms, owner.resolver, owner.mode);
    }
    public TemplaterCopyFactory(WordTemplater owner)
    {
        this.owner = owner;
    }
}
