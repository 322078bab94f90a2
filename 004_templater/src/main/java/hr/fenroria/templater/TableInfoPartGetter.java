/*
 * Maps a TableTemplate.TableInfo to its part field; an argument of any other type fails the cast
 * with a ClassCastException.
 */
package hr.fenroria.templater;

final class TableInfoPartGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object t) {
        return ((TableTemplate.TableInfo) t).part;
    }

    public TableInfoPartGetter() {
    }
}
