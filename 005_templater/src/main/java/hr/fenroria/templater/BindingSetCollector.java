/*
 * Flattens the per-tag binding lists into one list without repeats, keeping first-seen order. seen
 * and uniqueBindings are shared across calls, so a binding listed under several tags is kept once.
 * Bindings compare by identity.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final
class BindingSetCollector extends AbstractFunction1<ArrayList<TemplateSheet.Binding>, BoxedUnit> implements Serializable {
    private final HashSet seen;
    private final ArrayList uniqueBindings;

    @Override
    public final BoxedUnit apply(final ArrayList<TemplateSheet.Binding> input) {
        for (int i = 0; i < input.size(); ++i)
            if (this.seen.add(input.get(i)))
                this.uniqueBindings.add(input.get(i));
        return BoxedUnit.UNIT;
    }

    BindingSetCollector(final HashSet seen, final ArrayList uniqueBindings) {
        this.seen = seen;
        this.uniqueBindings = uniqueBindings;
    }
}
