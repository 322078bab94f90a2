/*
 * Predicate true when a writer's shared table option holds exactly the captured binder instance;
 * ColumnValueResolver filters items with it.
 */
package hr.fenroria.templater;

final class ParentMatcher extends AbstractFunction implements Function1 {
    private final ChartDataBinder parent;

    @Override
    public final Object apply(Object value) {
        return ((TemplateWriter) value).scope.sharedTable.get() == this.parent;
    }

    public ParentMatcher(ChartDataBinder parent) {
        super();
        this.parent = parent;
    }
}
