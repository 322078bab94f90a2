/*
 * Predicate that matches a relationship element whose Type attribute equals the kind of the
 * HFElement given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RelationTypeFilter extends AbstractFunction implements Mapper {
    private final TemplateRenderer.HFElement relation;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        RelationTypeFilter relationTypeFilter = this;
        String attribute = element.getAttribute("Type");
        String str = relationTypeFilter.relation.kind;
        // The comparison handles null: a null Type matches only a null kind; otherwise
        // String.equals decides.
        return attribute == null ? str == null : attribute.equals(str);
    }

    public RelationTypeFilter(TemplateRenderer.HFElement relation) {
        this.relation = relation;
    }
}
