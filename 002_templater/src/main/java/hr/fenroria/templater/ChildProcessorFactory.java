package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Creates a child processor for each value store, sharing the outer context, options, analysis and
 * tags.
 */
final class ChildProcessorFactory extends AbstractFunction1<ValueStore, TemplateProcessor> implements Serializable {
    private final TemplateProcessor outer;

    @Override
    public final Object apply(Object v1) {
        ValueStore store = (ValueStore) v1;
        // The false flag sets the child apart from the outer processor.
        return new TemplateProcessor(this.outer.context, false, this.outer.options, this.outer.analysis, this.outer.tags, store);
    }

    public ChildProcessorFactory(TemplateProcessor outer2) {
        this.outer = outer2;
    }
}
