/*
 * Reports, as a Boolean, whether a relationship element's Type attribute equals the customXmlProps
 * relationship type held by DocxPartRules.instance.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class CustomXmlRelationshipFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        String relType = ((Element) o).getAttribute("Type");
        String customXmlPropsRelationshipType = DocxPartRules.instance.customXmlPropsRelationshipType;
        return relType != null && relType.equals(customXmlPropsRelationshipType);
    }

    public CustomXmlRelationshipFilter() {}
}
