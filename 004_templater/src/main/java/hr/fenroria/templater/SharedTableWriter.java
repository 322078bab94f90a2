/*
 * Writes text into a fragment held in a Box. apply reads the Fragment from the box's value on each
 * call, so it sees later updates to the box. It then copies the string into the fragment's
 * children and element through DomUtil.copyInto, passing true and the owner's text buffer.
 */
package hr.fenroria.templater;

final class SharedTableWriter extends AbstractFunction implements Function1 {
    private final WordTemplater owner;
    private final Box pair;

    @Override
    public final Object apply(Object value) {
        String text = (String) value;
        DomUtil.copyInto(((TemplateRenderer.Fragment) this.pair.value).children, ((TemplateRenderer.Fragment) this.pair.value).getElement(), text, true, this.owner.textBuffer);
        return UnitValue.VALUE;
    }

    public SharedTableWriter(WordTemplater owner, Box pair) {
        super();
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
            this.pair = pair;
        }
    }
}
