/*
 * Predicate over DOM elements that is true when the element's node name equals the
 * structured-document-tag content tag. `ElementContext` uses it to pick the nearest such ancestor.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SdtContentFilter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object input) {
        String nodeName = ((Element) input).getNodeName();
        String sdtContentTag = WordmlTags.INSTANCE.sdtContentTag;
        // A null node name yields `false` rather than throwing.
        return nodeName != null && nodeName.equals(sdtContentTag);
    }

    public SdtContentFilter() {}
}
