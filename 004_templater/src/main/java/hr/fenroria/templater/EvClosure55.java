package hr.fenroria.templater;

import org.w3c.dom.Element;

final class EvClosure55 extends Supplier<Element> implements Mapper {
    private final LazyStringSetHolder holder;

    @Override
    public final Object get() {
        return (Element) holder.value;
    }

    public EvClosure55(LazyStringSetHolder holder) {
        this.holder = holder;
        super();
    }
}
