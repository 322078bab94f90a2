/*
 * Adapts a TemplateCell into a one-argument function: each call stores the argument with setValue
 * and returns the unit value.
 */
package hr.fenroria.templater;

final class ConsumerAdapter extends AbstractFunction1 implements Serializable {
    public ConsumerAdapter(TemplateCell consumer) {
        this.consumer = consumer;
    }

    private final TemplateCell consumer;

    @Override
    public final Object apply(Object value) {
        consumer.setValue(value);
        return BoxedUnit.UNIT;
    }
}
