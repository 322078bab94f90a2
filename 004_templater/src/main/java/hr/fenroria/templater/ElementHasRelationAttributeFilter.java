/*
 * Predicate that is true when an element carries the attribute named by
 * WordmlTags$.MODULE$.storeItemIdTag.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementHasRelationAttributeFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object v1) {
        return ((Element) v1).hasAttribute(WordmlTags$.MODULE$.storeItemIdTag);
    }

    public ElementHasRelationAttributeFilter() {}
}
