/*
 * An element function that returns its argument unchanged, passing the notify mode upward.
 */
package hr.fenroria.templater;

final class F0Closure5 extends ElementFunction {

    @Override
    public final Object apply(ElementValue value) {

        return value;
    }

    public F0Closure5(NotifyMode notify) {

        super(notify);
    }
}
