package hr.fenroria.templater;

/**
 * True for null or values that are not row references
 *
 */
final class NotRowRefFilter extends AbstractFunction<Object, Object> implements Mapper {
    @Override
    public final Object apply(Object x) {
        boolean x_1;
        if (x == null) x_1 = true;
        else x_1 = !(x instanceof RowRef);
        return x_1;
    }

    public NotRowRefFilter() {
    }
}
