/*
 * Predicate that casts its argument to Element and returns true when the tag name equals
 * WordmlTags.INSTANCE.tableTag. A null tag name gives false.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TableTagMatcher extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object value) {
        String tagName = ((Element) value).getTagName();
        String tableTag = WordmlTags.INSTANCE.tableTag;
        return tagName != null && tagName.equals(tableTag);
    }

    public TableTagMatcher() {}
}
