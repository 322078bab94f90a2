package hr.fenroria.templater;

/**
 * Maps null to -1, any other value to its int value
 *
 */
final class NullableIntMapper extends AbstractFunction<Object, Object> implements Mapper {
    @Override
    public final Object apply(Object value) {
        Object value_1 = value;
        int value_2;
        if (value == null) value_2 = -1;
        else {
            ValueHelper helper = ValueHelper.MODULE$;
            value_2 = helper.intValue(value_1);
        }

        return value_2;
    }

    public NullableIntMapper() {
    }
}
