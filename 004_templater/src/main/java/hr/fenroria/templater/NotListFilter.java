package hr.fenroria.templater;

import java.util.List;

/**
 * True for null or values that are not lists
 *
 */
final class NotListFilter extends AbstractFunction<Object, Object> implements Mapper {
    @Override
    public final Object apply(Object v) {
        boolean v_1;
        if (v == null) v_1 = true;
        else v_1 = !(v instanceof List);
        return v_1;
    }

    public NotListFilter() {
    }
}
