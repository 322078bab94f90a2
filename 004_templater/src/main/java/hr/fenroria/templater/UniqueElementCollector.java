/*
 * Records writer aliases in the captured set and returns true only the first time an alias is
 * seen, which makes it usable as a dedupe filter.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class UniqueElementCollector extends AbstractFunction implements Function1 {
    private final HashSet seen;

    @Override
    public final Object apply(Object value) {
        TemplateWriter writer = (TemplateWriter) value;
        return this.seen.add(writer.options.alias);
    }

    public UniqueElementCollector(HashSet seen) {
        super();
        this.seen = seen;
    }
}
