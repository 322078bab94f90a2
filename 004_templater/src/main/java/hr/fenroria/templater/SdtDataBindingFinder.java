/*
 * Maps a content element to the data-binding element under its sibling properties element. It
 * takes the parent's first properties child, then that child's data-binding child. The result is
 * `None` when either step finds nothing.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class SdtDataBindingFinder extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object input) {
        Element element = (Element) input;
        Optional sdtPropsOpt = ElementOps.toSource(XmlNodes.firstChildNamed(DomUtil.identityNode(element.getParentNode()), WordmlTags.INSTANCE.sdtPropsTag));
        if(!sdtPropsOpt.isEmpty()) {
            return DataBindingChildFinder.dataBindingOf((Element) sdtPropsOpt.get());
        }
        return None.INSTANCE;
    }

    public SdtDataBindingFinder() {}
}
