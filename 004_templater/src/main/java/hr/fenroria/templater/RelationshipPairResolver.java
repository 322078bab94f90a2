/*
 * Maps an element to an XPath binding that the renderer builds from the element's store item id
 * and xpath attributes.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

final class RelationshipPairResolver extends AbstractFunction implements Mapper {
    private final TemplateRenderer renderer;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        RelationshipPairResolver relationshipPairResolver = this;
        Attr attributeNode = element.getAttributeNode(WordmlTags$.MODULE$.storeItemIdTag);
        Attr attributeNode2 = element.getAttributeNode(WordmlTags$.MODULE$.xpathTag);
        // Both attribute nodes must exist, since getAttributeNode returns null for an absent
        // attribute. If either is missing the result is None$ and the renderer is not called;
        // otherwise both values are wrapped in Box.
        return (attributeNode == null || attributeNode2 == null) ? None$.MODULE$ : relationshipPairResolver.renderer.createXPathBinding(new Box(attributeNode.getValue()), new Box(attributeNode2.getValue()));
    }

    public RelationshipPairResolver(TemplateRenderer templateRenderer) {
        this.renderer = templateRenderer;
    }
}
