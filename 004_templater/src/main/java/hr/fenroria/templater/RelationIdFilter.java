/*
 * Predicate that matches a relationship element whose Id attribute equals the binding of the
 * HFElement given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RelationIdFilter extends AbstractFunction implements Mapper {
    private final TemplateRenderer.HFElement relation;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        RelationIdFilter relationIdFilter = this;
        String attribute = element.getAttribute("Id");
        String str = relationIdFilter.relation.binding;
        // The comparison handles null: a null Id matches only a null binding; otherwise
        // String.equals decides.
        return attribute == null ? str == null : attribute.equals(str);
    }

    public RelationIdFilter(TemplateRenderer.HFElement relation) {
        this.relation = relation;
    }
}
