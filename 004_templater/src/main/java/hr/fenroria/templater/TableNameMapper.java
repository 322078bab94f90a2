/*
 * Maps each CacheRefBuilder to its tableName field.
 */
package hr.fenroria.templater;

final class TableNameMapper extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object arg1) {
        return ((CacheRefBuilder) arg1).tableName;
    }

    public TableNameMapper() {
    }
}
