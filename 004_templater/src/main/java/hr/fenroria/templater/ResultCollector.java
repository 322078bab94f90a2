/*
 * Processes a whole document source. apply wraps the source's root element in a one-element list.
 * It runs the owner's processNodes on that list with no option, the source's systemId as part name
 * and the empty provider.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ResultCollector extends AbstractFunction implements Function1 {
    private final WordTemplater owner;

    @Override
    public final Object apply(Object value) {
        DocumentSource source = (DocumentSource) value;
        ArrayList roots;
        (roots = new ArrayList<>(1)).add(source.getRootElement());
        this.owner.processNodes(roots, (Option) None.INSTANCE, source.systemId, WordTemplater.emptyProvider());
        return UnitValue.VALUE;
    }

    public ResultCollector(WordTemplater owner) {
        super();
        if (owner == null) {
            throw null;
        } else {
            this.owner = owner;
        }
    }
}
