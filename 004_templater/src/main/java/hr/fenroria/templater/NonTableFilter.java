/*
 * True for null or any value that is not a Table, so only tables fail the test.
 */
package hr.fenroria.templater;

final class NonTableFilter extends AbstractFunction1<Object, Object> implements Serializable {
    public NonTableFilter() {
        super();
    }

    @Override
    public final Object apply(Object value) {     return value == null || !(value instanceof Table);     }
}
