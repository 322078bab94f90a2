package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PlClosure17 extends AbstractFunction implements Mapper {
    @Override
    public final Object map(Object rel) {
        String attribute = ((Element) rel).getAttribute("Id");
        return attribute == null ? id == null : attribute.equals(id);
    }

    private final String id;
    public PlClosure17(String id) {
        super();
        this.id = id;
    }
}
