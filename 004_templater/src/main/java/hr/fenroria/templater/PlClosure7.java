package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PlClosure7 extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object it) {
        String attribute = ((Element) it).getAttribute("name");
        return attribute == null ? name == null : attribute.equals(name);
    }

    private final String name;
    public PlClosure7(String name) {
        super();
        this.name = name;
    }
}
