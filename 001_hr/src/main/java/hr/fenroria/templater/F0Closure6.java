package hr.fenroria.templater;

/**
 * Holds a Store created with 16 and forwards resize calls to it.
 */
final class F0Closure6 extends StoreHolder {

    @Override
    public final void resize(int size) {

        ((Store) (getStore())).resize(size);
    }

    public F0Closure6() {

        super(new Store<>(16));
    }
}
