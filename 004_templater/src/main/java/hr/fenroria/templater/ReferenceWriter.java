/*
 * Feeds one CloneData back into template processing. apply takes the WordTemplater from the
 * captured pair's first slot. It calls processNodes on the clone's elements with no option, the
 * clone's part name and the empty provider.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class ReferenceWriter extends AbstractFunction implements Function1 {
    private final Tuple2 pair;

    @Override
    public final Object apply(Object value) {
        TemplateRenderer.CloneData data = (TemplateRenderer.CloneData) value;
        // The pair's first slot must hold a WordTemplater, or this cast fails.
        WordTemplater templater = (WordTemplater) this.pair.first();
        ArrayList elements = data.elements;
        None none = None.INSTANCE;
        String partName = data.partName;
        this.pair.first();
        templater.processNodes(elements, (Option) none, partName, WordTemplater.emptyProvider());
        return UnitValue.VALUE;
    }

    public ReferenceWriter(Tuple2 pair) {
        super();
        this.pair = pair;
    }
}
