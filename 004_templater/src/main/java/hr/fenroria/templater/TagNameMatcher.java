/*
 * Tests whether an element's node name is exactly w:tc; the match is case-sensitive and includes
 * the prefix.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TagNameMatcher extends AbstractFunction1 implements Serializable {
    @Override
    public final Object apply(Object candidate) {
        String tagName = ((Element) candidate).getNodeName();
        String tag = WordmlTags.MODULE$.cellTag;
        return tagName != null && tagName.equals(tag);
    }
}
