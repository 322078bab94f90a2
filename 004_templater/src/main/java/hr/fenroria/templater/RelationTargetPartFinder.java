/*
 * Maps a relationship element to the first element of the stream whose part name matches the
 * element's normalized Target attribute. The match comes back as an option, which is empty when no
 * part matches.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RelationTargetPartFinder extends AbstractFunction implements Mapper {
    private final ElementStream stream;

    @Override
    public final Object apply(Object o) {
        Element element = (Element) o;
        RelationTargetPartFinder self = this;
        DomUtil dom = DomUtil.MODULE$;
        String target = DomUtil.normalizeTarget(element.getAttribute("Target"));
        OptionUtil options = OptionUtil.MODULE$;
        return OptionUtil.optionOf(self.stream.findFirst(new PartNameFilter(target)));
    }

    public RelationTargetPartFinder(ElementStream stream) {
        super();
        this.stream = stream;
    }
}
